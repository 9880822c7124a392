/*
 * Each intent saves one registered cache map. The FILENAME extra is looked up with
 * AudioCacheService.cacheFor, and the map is written as JSON into the private file of that name.
 * The service stays in the foreground while it exists, using a notification builder that
 * AudioCacheUpdater also calls. A local broadcast ending in SAVED or ERROR carries FILENAME back.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file of the app's files folder and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService, on AudioCacheService's
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        // Builds an ongoing notification on the audio_cache channel with the system download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. The stream is closed after the
        // write even when it throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground once per service instance, before the first intent is handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.cacheFor(filename);
        // Stays ERROR both when no map is registered under the name and when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
