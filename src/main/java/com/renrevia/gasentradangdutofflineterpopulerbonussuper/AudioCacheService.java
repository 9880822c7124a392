/*
 * Keeps a map from audio URIs to locally cached files, runs the downloads that fill it, and
 * persists the map to named cache files, coordinating helper services through local broadcasts.
 * Callers reach it by binding through ServiceBinder or by start intents, and call download,
 * cancelDownload, deleteCached, setCurrentCache and requestMerge. The work itself runs in
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose result broadcasts
 * return to the four inner receivers registered in onCreate. Those receivers update the current
 * AudioCacheMap, whose status changes are re-broadcast and stamp lastModified, and they release
 * the foreground notification through finishDownload. The shared state is the current map and its
 * name, a static registry of maps by file name, the pending-download set, a foreground counter and
 * the saving and loading names that keep saver and loader runs from repeating.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheMap.FileDeleteListener;
import com.renrevia.gasentradangdutofflineterpopulerbonussuper.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public cache methods delegate to cacheMap and tolerate it being null, which is the case
 * after onDestroy, by doing nothing or returning false, an empty string or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is current; empty until setCurrentCache or the first
     * switch. It is sent with each download and cancel request, and the downloader receiver
     * compares the name echoed back with this one to tell results for the current cache from
     * results for another.
     */
    private String currentName = "";

    /**
     * Does nothing once onDestroy has cleared cacheMap; updateItem, setStatus and setCached below
     * follow the same rule.
     */
    public final void setProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    public final void updateItem(String from, int progress, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.updateItem(from, progress, status);
        }
    }

    public final void setStatus(String from, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of started downloads whose result has not yet been handled.
     * startForegroundNotification raises it, finishDownload lowers it, and the notification is
     * removed only when it reaches zero. Example: two downloads start, count 2; the first
     * finishes, count 1 and the notification stays; the second finishes, count 0, the map is saved
     * if modified and the service leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Wall-clock milliseconds: lastModified is stamped on each status change and after a load or
     * merge, lastSaved when the saver reports SAVED; isModified compares the two.
     */
    private long lastModified, lastSaved;

    /**
     * Announces a finished download to local listeners with the source URI and destination path;
     * used both for direct downloader results and for results that came back through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    public final void setCached(String from, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(from, value);
        }
    }

    /**
     * Returns true when the URI is already pending (no second download starts), when a cached file
     * still exists and overwrite is off (status READY plus an ALREADY_IN_CACHE broadcast), or when
     * a new download was started. Returns false with no map, an empty URI, or no network. The
     * pending check comes first, so a repeat request answers true even before the map is examined.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A map entry whose file has vanished from disk does not count as cached; control falls
        // through and the file is downloaded again.
        if (!overwrite && cacheMap.hasFile(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Checked only after the cache lookup, so files already on disk are still served while
        // offline.
        if (!NetworkUtils.isOnline()) {
            return false;
        }

        // QUEUED is set before the downloader starts; cancelDownload acts only on QUEUED or
        // DOWNLOADING entries, so this makes a just-requested download cancellable.
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);

        File parent = new File(cacheMap.getDirectory());
        // The result of mkdirs is not checked; an existing directory leaves it false and the
        // download goes ahead either way.
        parent.mkdirs();

        // The temporary path is stored in the map first, and the TO_PATH extra is read back from
        // the map, so the map and the downloader agree on the destination.
        String tempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setPath(fromUri, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY", autoPlay);
        // The cache name current at request time travels with the download and is echoed in its
        // result broadcasts; if setCurrentCache switches caches meanwhile, the receiver sees a
        // different name and forwards the result through sendSetDownloaded.
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUDIO_CACHE_FILENAME", currentName);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The foreground notification is posted, and the count raised, only for a download that
        // starts, so each raise is matched by the finishDownload of its result.
        startForegroundNotification(progressNotification()
                .setContentText("")
                .build());
        startService(intent);

        // Recorded as pending only after the downloader is started; the receivers check this set
        // to decide whether a result must call finishDownload and balance the foreground count
        // raised just above.
        addPending(fromUri);
        return true;
    }

    /**
     * Returns an empty string instead of null when no map is current.
     */
    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Announces a removed cached file with its URI and former path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.DELETED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * The capacity argument given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    static int defaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty; broadcastErrorMessage is the
     * variant that carries a URI and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Created lazily by addPending and reset to null by removePending once empty, so null and
     * empty mean the same to isPending.
     */
    private Set<String> pendingDownloads;


    /**
     * Static registry of maps keyed by cache file name, shared by all instances of this service
     * and created on the first registerMap. startSaver registers a map here before starting the
     * saver, and switchCache and mergeCache look maps up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences;
     * requestMerge reads that flag and then starts no merge load for the name. Null or empty names
     * are ignored, and apply writes in the background.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + cacheFilename, true);
        editor.apply();
    }
    /**
     * A null map unregisters the name; a null or empty name is ignored; a second map under the
     * same name replaces the first.
     */
    public static void registerMap(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(cacheFilename, map);
        } else {
            cacheMaps.remove(cacheFilename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap cacheFor(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }

    // Cache management --------------------------------------------------------------------------
    private FileDeleteListener deleteListener = new FileDeleteListener() {
        // Receives deletion outcomes from the map: success becomes a DELETED broadcast, failure an
        // ERROR broadcast with a localized message naming the path.
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, message);
            }
        }
    };
    private StatusListener mapStatusListener = new StatusListener() {
        // Attached to each map that becomes current. Every status change stamps lastModified,
        // which later makes saveIfModified write the map, broadcasts STATUS_CHANGE with the status
        // name and URI, and is forwarded to statusListener when one is set.
        @Override
        public void onStatusChanged(String fromUri, CacheStatus status) {
            lastModified = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.STATUS", status.name());
            intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Starts with the delete listener only; onCreate attaches the status listener, so status
     * changes are not broadcast before onCreate runs.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    /**
     * With no map registered under the name, a fresh empty map is registered, and the loader is
     * started to fill it from the file. The map's listeners are rewired to this service and, if
     * merge is set, the current entries are folded into it before it becomes current.
     */
    private void switchCache(String cacheFilename, boolean merge) {
        // switch maps, loading the named cache when no map is registered for it
        AudioCacheMap map = cacheFor(cacheFilename);
        if (map == null) {
            map = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            registerMap(cacheFilename, map);
            startLoader(cacheFilename);
        }
        // Set on new and already registered maps alike, so a map created elsewhere and found in
        // the registry reports to this service.
        map.fileDeleteListener = deleteListener;
        map.statusListener = mapStatusListener;
        // Skipped when the target is the current map itself, so a map is never merged into itself.
        if (merge && cacheMap != null && map != cacheMap) {
            map.mergeFrom(cacheMap);
        }
        cacheMap = map;

        this.currentName = cacheFilename;
    }

    // Merges the map loaded for the given cache file into the current one and deletes that file.
    private boolean mergeCache(String cacheFilename) {
        // Returns false for an empty name or the current cache's own name, so the current cache is
        // never merged into itself and its file never deleted here.
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return false;
        }
        if (cacheFilename.equals(this.currentName)) {
            return false;
        }
        // Only a map the loader registered under this name can be merged; without one nothing
        // changes and false is returned.
        AudioCacheMap map = cacheFor(cacheFilename);
        if (map != null) {
            map.fileDeleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (map != cacheMap && cacheMap != null) {
                // The current entries are folded into the loaded map, which then becomes current
                // and is re-registered under the current name, so that name now points at the
                // combined map.
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
            registerMap(this.currentName, cacheMap);
            // The merged cache's file sits in the app's private files directory; it is deleted in
            // the background and the outcome is ignored.
            File file = getFileStreamPath(cacheFilename);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {

                    }
                });
                task.execute(path);
            }

            // Flags the name so requestMerge starts no merge load for it again.
            markNotFound(this, cacheFilename);

            if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
                // Drops the merged name from the registry; the map object itself lives on under
                // the current name.
                cacheMaps.remove(cacheFilename);
            }

            return true;
        }
        return false;
    }
    /**
     * Saves the current map under the given name, which may differ from currentName, as
     * setCurrentCache does for the outgoing name.
     */
    private void saveCache(String cacheFilename) {
        startSaver(cacheFilename, cacheMap);
    }
    /**
     * Runs from finishDownload and onDestroy, so the map is written when the last download ends or
     * the service stops, but only if a status changed since the last save.
     */
    private void saveIfModified() {
        boolean modified = isModified();
        if (modified) {
            startSaver(currentName, cacheMap);
        }
    }
    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED result at
     * 6000 ms makes it false until the next change.
     */
    private boolean isModified() {
        return lastModified > lastSaved;
    }

    // Downloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader results. Each action is accepted for the current cache, or for
         * another cache when the URI is already in the current map, and updates that map, local
         * broadcasts and the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUDIO_CACHE_FILENAME");
            // Null when the downloader did not echo a name, which counts as another cache.
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentName);
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                boolean valid = false;
                // Results for other caches whose URI the current map does not know are ignored
                // here.
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || cacheMap.contains(uri))) {
                    valid = true;
                }
                if (valid) {
                    String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH");
                    // Marks the URI pending again; the set ignores a repeat add, so a download
                    // started by download() is not counted twice.
                    cacheMap.setStatus(uri, CacheStatus.DOWNLOADING);
                    addPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // For DOWNLOADED the URI is accepted when it belongs to the current cache or is
            // already in the current map; both branches below reach the same outcome.
            boolean update = false;
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    update = isCurrentCache;
                    if (isCurrentCache) {
                        update = true;
                    } else if (cacheMap.contains(uri)) {
                        update = true;
                    }
                    boolean saveAndCancel = false;
                    if (update) {
                        String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH");
                        // The file is marked cached before the status change, so listeners
                        // reacting to DOWNLOADED already see the entry as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheStatus.DOWNLOADED);
                        // An autoplay request is honoured by sending the PendingIntent supplied
                        // with the download; a cancelled intent is silently skipped.
                        if (intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // The foreground count is lowered only for the current cache or a pending
                        // URI, matching downloads this service started. Example: a result for
                        // another cache whose URI is in the map but not pending updates the map
                        // without calling finishDownload.
                        if (!isCurrentCache && !isPending(uri)) {
                            saveAndCancel = false;
                        } else {
                            saveAndCancel = true;
                        }
                        removePending(uri);
                        // The downloaded broadcast goes out after the pending entry is removed, so
                        // a listener querying isPending then sees false.
                        broadcastDownloaded(uri, path);
                        if (saveAndCancel) {
                            finishDownload();
                        }
                    }
                    // Results for another cache are also handed to AudioCacheUpdater, whether or
                    // not the current map was updated above, so that cache's file records the
                    // download too.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH");
                        sendSetDownloaded(cacheFilename, uri, path, intent);
                    }
                }
            }
            // Progress only redraws the notification; the map is not touched. The shared builder
            // keeps its other settings, and notify with the same id as the foreground notification
            // replaces it. Example: 512 of 2048 bytes shows a bar a quarter full.
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                boolean valid = false;
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || cacheMap.contains(uri))) {
                    valid = true;
                }
                if (valid) {
                    long progressBytes = intent.getLongExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH");
                    // Shows just the last path segment as the notification text.
                    String name = path != null ? fileNameOf(path) : "";
                    Notification notification = progressNotification()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download keeps its map entry with status CANCELLED; the foreground count
            // drops only for the current cache or a pending URI.
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                boolean valid = false;
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || cacheMap.contains(uri))) {
                    valid = true;
                }
                if (valid) {
                    cacheMap.setStatus(uri, CacheStatus.CANCELLED);
                    if (isCurrentCache || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
            // The downloader's message, when present, is sent in the FILE extra of the ERROR
            // broadcast; without one the generic error with an empty FILE is sent.
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
                boolean valid = false;
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || cacheMap.contains(uri))) {
                    valid = true;
                }
                if (valid) {
                    cacheMap.setStatus(uri, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }
    /**
     * Does nothing unless the cache name, URI and path are all non-empty. The downloader's result
     * extras, including any autoplay intent, are copied first, then the name, KEY and PATH are set
     * so they take precedence over copied values, and AudioCacheUpdater is started as a foreground
     * service.
     */
    private void sendSetDownloaded(String cacheFilename, String uri, String path, Intent resultIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty()
                || uri == null || uri.isEmpty()
                || path == null || path.isEmpty()) {
            return ;
        }

        Intent setDownloadedIntent = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (resultIntent != null) {
            setDownloadedIntent.putExtras(resultIntent.getExtras());
        }
        setDownloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        setDownloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY", uri);
        setDownloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.PATH", path);
        ContextCompat.startForegroundService(this, setDownloadedIntent);

    }
    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache was
     * current, or that were forwarded for another cache. SAVED honours autoplay and broadcasts
     * DOWNLOADED; all three actions call finishDownload only for URIs still pending, so a result
     * already balanced by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.PATH");
                    if (intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Saver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, empty when idle. startSaver skips a name already being saved,
     * and saver results for any other name are ignored.
     */
    private String savingName;
    /**
     * On any saver outcome for the name being saved, clears savingName and then starts a load for
     * pendingName if one is waiting, so a load never overlaps the save before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingName)) {
                    // Stamped when the result arrives, which makes isModified false until the next
                    // status change.
                    lastSaved = System.currentTimeMillis();
                    Intent retIntent = new Intent();
                    retIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.SAVED");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
                    broadcastManager.sendBroadcast(retIntent);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingName)) {
                    broadcastCancelled(cacheFilename);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }
    /**
     * Each call raises the counter and reposts the same notification id, so concurrent downloads
     * share a single notification; finishDownload must be called once per call here.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Ignores an empty name, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts, and the intent carries only the name, so the
     * registry is what links the two.
     */
    private void startSaver(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0
                && cacheMap != null) {
            if (cacheFilename.equals(savingName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(cacheFilename, cacheMap);
            intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
            savingName = cacheFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Loader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, empty when idle; startLoader skips a repeat request for it.
     */
    private String loadingName;
    /**
     * A load to run after the current save ends; cleared once started or once its cache is loaded.
     */
    private String pendingName = "";
    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE merges the file into the
     * current cache; a plain load of the current name switches to the loaded map; loads for other
     * names only end the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // Merge loads end silently unless mergeCache succeeds; lastModified is bumped
                    // so the combined map is saved later.
                    if (intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(cacheFilename)) {
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                        }
                    } else if (cacheFilename.equals(AudioCacheService.this.currentName)) {
                        // Merging keeps entries the in-memory map gained while the file was
                        // loading, since the loaded map receives them before it becomes current.
                        switchCache(cacheFilename, true);
                        if (cacheFilename.equals(pendingName)) {
                            pendingName = "";
                        }
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                        loadingName = "";
                    } else if (cacheFilename.equals(loadingName)) {
                        // A cache that is not the active one stays registered for a later switch;
                        // its load has ended all the same.
                        loadingName = "";
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(loadingName)) {
                    broadcastCancelled(cacheFilename);
                    loadingName = "";
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                // A missing file in merge mode is recorded, so requestMerge will not try that name
                // again.
                if (intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE", false)) {
                    // mark for notFound
                    markNotFound(AudioCacheService.this, cacheFilename);
                } else {
                    if (cacheFilename != null && cacheFilename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            } else if ("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
                // Errors from merge loads are not broadcast; only the load matching loadingName
                // reports ERROR.
                if (!intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFilename != null && cacheFilename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }
    /**
     * Ignores an empty name and a name already loading. loadingName is set before the service
     * starts, so a second request arriving meanwhile is skipped.
     */
    final void startLoader(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        if (cacheFilename.equals(loadingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
        loadingName = cacheFilename;
        startService(intent);
        if (cacheFilename.equals(pendingName)) {
            pendingName = "";
        }
    }

    // Downloads --------------------------------------------------------------
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Returns the text after the last "/", or after the last "\" when the path has no "/", and the
     * path unchanged when it has neither. Example: "/a/b/song.mp3" gives "song.mp3"; a null path
     * gives "".
     */
    private String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        String sep = "/";
        int index = path.lastIndexOf('/');
        if (index < 0) {
            sep = "\\";
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index += sep.length();
            path = path.substring(index);
        }
        return path;
    }
    /**
     * False for a null URI or an empty set.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    /**
     * Drops the set once empty, so addPending creates a fresh one next time.
     */
    private void removePending(String uri) {
        if (pendingDownloads == null) {
            return;
        }
        pendingDownloads.remove(uri);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }
    /**
     * The counter is clamped at zero, so an extra result cannot drive it negative. Example: count
     * 1 becomes 0, the map is saved if modified and the notification removed; at 0 an extra call
     * yields 0 again and repeats the save check and stopForeground.
     */
    private void finishDownload() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Tells listeners a requested URI is already on disk, with its existing path, so no download
     * follows.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", uri);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // Notification management ------------------------------------------------
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Built once and reused; each caller mutates the same builder, which is why download() resets
     * the content text left over from earlier progress. Uses the "audio_cache" channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder progressNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    // Cache control ----------------------------------------------------------
    public final boolean requestDownload(String uri) {
        // Plain request: existing files are kept, with no autoplay.
        return download(uri, false, false, null);
    }
    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The request goes to FileDownloader with
     * the URI and current cache name; the status changes only when its CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return ;
        }
        CacheStatus status = cacheMap.getStatus(uri);
        if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING) {
            return ;
        }

        Intent intent = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI", uri);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUDIO_CACHE_FILENAME", currentName);
        startService(intent);
    }
    /**
     * Returns false for an empty URI, or when the map has no file for it. Otherwise
     * returns true right away. The actual result of an existing file's deletion comes later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cacheMap == null) {
            return false;
        }

        if (uri == null || uri.length() <= 0) {
            return false;
        }

        if (!cacheMap.hasFile(uri)) {
            return false;
        }

        final String path = cacheMap.getPath(uri);
        // An entry with an empty path is left as it is, yet true is still returned.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            String message = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(uri, message);
                        }
                    }
                });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is simply marked uncached and READY, with
                // no DELETED broadcast.
                cacheMap.setCached(uri, false);
                cacheMap.setStatus(uri, CacheStatus.READY);
            }
        }

        return true;
    }
    /**
     * ERROR broadcast carrying both the message and the URI it concerns.
     */
    final void broadcastErrorMessage(final String uri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns CacheItem.empty() instead of null when no map is current.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    /**
     * Reports whether the map records a file for the URI; the file on disk is not checked.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }
    /**
     * Starts a merge load of another cache file into the current one, unless that name is flagged
     * not-found or is the current name. The result arrives at the loader receiver with
     * MERGE_AND_DELETE set; loadingName is not set here, so merge loads are not tracked against
     * startLoader.
     */
    public final void requestMerge(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean requestMerge = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                     requestMerge = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
            }
            if (!requestMerge && !cacheFilename.equals(currentName)) {
                Intent start = new Intent(this, AudioCacheLoader.class);
                start.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
                start.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE", true);
                startService(start);
            }
        }
    }
    /**
     * An empty name is ignored and the same name is a no-op. The first name given switches with
     * merge, keeping entries gathered before any cache was named; a later switch first registers
     * and saves the current map under the old name, then switches without merge.
     */
    public final void setCurrentCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (cacheFilename.equals(currentName)) {
                    return ;
                }
                if (currentName == null || currentName.length() <= 0) {
                    switchCache(cacheFilename, true);
                    return ;
                }
                registerMap(currentName, cacheMap);
                saveCache(currentName);
            }

            switchCache(cacheFilename, false);
        }
    }
    /**
     * Announces that a cache file was loaded or merged into the current map.
     */
    final void broadcastLoaded(String cacheFilename) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.LOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
    /**
     * Announces a cancelled load or save by file name.
     */
    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }





    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this service through ServiceBinder.
        return new ServiceBinder<>(this);
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        // Sets up broadcasting, the notification channel and the current map, then registers each
        // result receiver once; all of them must exist before downloads, saves or loads report
        // back.
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel before a notification can post; it is low
        // importance, hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY_MAP is replaced with a fresh map owned by this service
        // before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be in progress when the receiver is first registered, so the saving
                // name starts empty.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result updates the map while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, since startSaver does nothing for a null map.
        saveIfModified();

        // Listeners are detached so the map, which may stay in the static registry, no longer
        // calls into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches start requests by action; START and SET_ITEM do nothing.
        String action = intent.getAction();
        if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.START")) {

        } else if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
            // Without a name the current cache is saved; if neither exists, saveCache receives an
            // empty or null name and startSaver ignores it.
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.currentName != null && this.currentName.length() > 0) {
                    cacheFilename = this.currentName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status changed since the last
            // save.
            if (!onlyIfChanged || isModified()) {
                saveCache(cacheFilename);
            }
        } else if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
            // Falls back to the current cache name; with neither, nothing is loaded.
            if (cacheFilename == null || cacheFilename.length() == 0) {
                if (this.currentName != null && this.currentName.length() > 0) {
                    cacheFilename = this.currentName;
                } else {
                    cacheFilename = null;
                }
            }
            if (cacheFilename != null) {
                startLoader(cacheFilename);
            }
        } else if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUTOPLAY_INTENT");
            // Start-intent form of download, with the same return rules, though the result is not
            // used here.
            download(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FROM_URI");
            deleteCached(uri);
        }

        // The system does not recreate this service after killing it unless start intents are
        // still pending delivery.
        return START_NOT_STICKY;
    }

    /**
     * External listener that mapStatusListener forwards each status change to when it is non-null.
     */
    private StatusListener statusListener;

}
