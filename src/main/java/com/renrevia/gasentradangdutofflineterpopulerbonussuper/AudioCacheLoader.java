/*
 * Each intent is handled on the IntentService worker thread. Its FILENAME extra names a file in
 * the app's private files folder, which is parsed as a JSON cache map at the default capacity and
 * handed to AudioCacheService.registerMap. The outcome goes out as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes FILENAME and the MERGE_AND_DELETE
 * flag so a receiver can match it to the request.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a new map, registers it with
 * {@link AudioCacheService#registerMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the cache file is missing.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's files folder. Try-with-resources
        // closes the stream even when parsing throws.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            return AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME");
        // The result starts as LOADED and only a catch changes it, so registerMap runs only for a
        // map that was fully read.
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, readCache(this, filename));
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass. A missing file registers nothing and is reported separately from other
            // read errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.FILENAME", filename);
        broadcast.putExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.renrevia.gasentradangdutofflineterpopulerbonussuper.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
