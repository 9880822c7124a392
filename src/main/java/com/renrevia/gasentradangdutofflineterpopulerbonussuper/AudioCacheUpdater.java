/*
 * Only the SET_DOWNLOADED action is handled. It takes the map registered for AUDIO_CACHE_FILENAME,
 * or else reads that file, or else starts an empty map at the default capacity. It then marks the
 * KEY entry as cached at PATH with status DOWNLOADED and writes the map back, reusing
 * AudioCacheLoader.readCache and AudioCacheSaver.writeCache. Success broadcasts SAVED with every
 * incoming extra; failure broadcasts ERROR; both carry KEY.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.renrevia.gasentradangdutofflineterpopulerbonussuper.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file other than the active one that a download for it has finished
 * (SET_DOWNLOADED), then broadcasts SAVED with the extras it was given, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY");
        String path = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.cacheFor(filename);
            if (map == null) {
                try {
                    // A read error other than a missing file goes to the outer catch, so an
                    // unreadable file is not rewritten.
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Path and cached are set before the status, so a status listener on a registered map
            // sees the finished entry.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, map);
            broadcast = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.SAVED");
            // Copies every extra of the request, so receivers also get the filename and path back.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after both branches, so SAVED and ERROR alike carry the key.
        broadcast.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
