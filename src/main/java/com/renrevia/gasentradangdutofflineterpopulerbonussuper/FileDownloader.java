/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras. downloadFile then resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtils.download with a
 * DownloadProgressListener. The broadcast helpers send DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is acted on as it arrives in onStartCommand, which sets the
 * volatile cancelled flags that the worker thread and the listener read; broadcastManager is set
 * in onCreate before any broadcast.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The FileDownloader intent service can be used to download files from URIs,
 * notifying interested components about the resulting download progress
 * through {@link android.support.v4.content.LocalBroadcastManager}.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set by a matching CANCEL or by onDestroy and never cleared in this class; onHandleIntent
     * checks it after downloadFile returns to choose a CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request the worker thread is handling, read on the main thread by
     * onStartCommand to decide whether a CANCEL targets it.
     */
    private volatile String currentUri;
    private volatile long lastTimestamp;
    /**
     * Replaced for each request, so a cancel raised from onStartCommand or onDestroy reaches the
     * transfer in progress.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file, or null when either argument is null or an IOException occurs,
     * after an ERROR broadcast. A directory toPath gets a name guessed from the URI appended, so a
     * URI ending in song.mp3 saved to a Music folder becomes Music/song.mp3; if no name can be
     * guessed it throws IllegalArgumentException.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                                       final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                                       final Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        if (file.isDirectory()) {
            final String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, guessedName);
        }
        // With overwrite off, an existing file is returned at once with no DOWNLOADING or PROGRESS
        // broadcast, and onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;
        WifiManager.WifiLock wifiLock = null;
        try {
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it. An acquire
                // that throws UnsupportedOperationException is logged and the download goes on
                // without the lock.
                wifiLock.setReferenceCounted(false);
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }
            final String filePath = file.getAbsolutePath();
            // broadcast that we're about to start downloading
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first so receivers can match the broadcast to their
            // request; the FROM_URI and TO_PATH put after them overwrite any values under the same
            // keys, with TO_PATH holding the resolved absolute path.
            if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
            // start downloading
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit from the try, including exceptions other than IOException, so the
            // lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Turns DownloadUtils callbacks into PROGRESS broadcasts and carries its own cancelled flag,
     * which the main thread sets.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // progress is reported every 5% of the total size, but no more often than every 2 MiB
        @Override
        public final int getProgressInterval() {
            // For 100 MiB total this gives 5242880 bytes. For 10 MiB it computes 524288, so the
            // 2097152 floor wins, as it does while totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent; the flag itself is handed back
            // to DownloadUtils.download on each call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are raised so a download still running when the service is destroyed sees the
        // cancel.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // A CANCEL is acted on in onStartCommand; here it only ends its turn in the queue.
        if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.action.CANCEL".equals(originalIntent.getAction())) return;
        currentUri = originalIntent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
        lastTimestamp = originalIntent.getLongExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TIMESTAMP", 0);
        final String toPath = originalIntent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH");
        final String acceptHeader = originalIntent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = originalIntent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.OVERWRITE", true);
        // A missing URI or destination sends ERROR without attempting a download; FROM_URI in that
        // broadcast may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), originalIntent);
            return;
        }
        final File file = downloadFile(
            currentUri, toPath, acceptHeader,
            unacceptableMimeTypes, overwrite, originalIntent);
        // A cancel that arrived during the download wins over its result, even if the file
        // finished.
        if (cancelled) {
            broadcastCancelled(currentUri, originalIntent);
            return;
        }
        // Here a null file only follows an IOException, whose ERROR was already broadcast in
        // downloadFile, so nothing more is sent.
        if (file != null) {
            broadcastDownloaded(currentUri, file.getAbsolutePath(), originalIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TIMESTAMP", 0);
                    // A timestamp of 0 on either side skips the check. Otherwise the CANCEL must
                    // be no older than the running request: a CANCEL stamped 1000 against a
                    // request stamped 1500 is ignored, so an old cancel cannot stop a newer
                    // download of the same URI.
                    final boolean isFresh = (timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp);
                    // A null FROM_URI cancels whatever is running, an empty one never matches, and
                    // a URI other than the current one is ignored.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && isFresh)) {
                        cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        // This broadcast carries currentUri and the CANCEL intent's extras, not
                        // the running request's extras.
                        broadcastCancelled(currentUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // super queues every intent, CANCEL intents included, so the service stops once all have
        // had their turn.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * TOTAL_BYTES is whatever setTotalBytes last stored on the listener.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message may be null when the exception carried none.
     */
    private void broadcastError(final String fromUri, final String error, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
