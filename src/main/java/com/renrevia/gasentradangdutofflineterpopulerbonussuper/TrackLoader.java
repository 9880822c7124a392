package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds the Uri a track plays from, and reads its tags. A track of type "raw" is the raw resource
 * its path names.
 */
public class TrackLoader {

    public interface TrackLoadListener {
        void onTrackLoaded(TrackResult result);

        void onTrackError(String message, int errorCode);
    }

    private static final ExecutorService INFO_READER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TrackLoader(Context context) {
        this.context = context;
    }

    private int rawId(AudioItem item) {
        return "raw".equals(item.type)
                ? context.getResources().getIdentifier(item.path, "raw", context.getPackageName()) : 0;
    }

    private Uri uriOf(int rawId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawId);
    }

    /**
     * Answers at once: -1 for a track that can't be found, -3 for a type this loader doesn't know.
     */
    public void load(AudioItem item, TrackLoadListener listener) {
        if (!"raw".equals(item.type)) {
            listener.onTrackError(context.getString(R.string.unknown_track_type, item.type), -3);
            return;
        }
        int id = rawId(item);
        if (id == 0) {
            listener.onTrackError(context.getString(R.string.track_not_found, item.path), -1);
            return;
        }
        listener.onTrackLoaded(new TrackResult(uriOf(id)));
    }

    /**
     * Reads the track's tags off the main thread and answers on it: the listener gets the tags,
     * fallback runs when the track has none, and failure when the track can't be read.
     */
    public Future<?> loadInfo(AudioItem item, final TrackInfoListener listener, final Runnable fallback,
                              final Runnable failure) {
        final int id = rawId(item);
        return INFO_READER.submit(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (id == 0) {
                    throw new IllegalArgumentException("no such track");
                }
                retriever.setDataSource(context, uriOf(id));
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (artist == null && album == null && genre == null) {
                    mainHandler.post(fallback);
                } else {
                    final TrackInfo info = new TrackInfo(artist, album, genre);
                    mainHandler.post(() -> listener.onTrackInfoLoaded(info));
                }
            } catch (RuntimeException e) {
                mainHandler.post(failure);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing held
                }
            }
        });
    }
}
