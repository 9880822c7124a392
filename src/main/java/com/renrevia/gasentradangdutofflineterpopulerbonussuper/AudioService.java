/*
 * Plays one stream at a time, making a fresh MediaPlayer for each track and preparing it
 * synchronously. The playlist is a static field set through onPlaylistLoaded and
 * onPlaylistExpanded, so all instances share it and it can change between tracks. When a track
 * ends, the item after the one whose path equals trackPath is resolved through TrackLoader and
 * played. The service stops itself when there is no playlist, no match, no next item, a load error
 * or a playback failure.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the track a player hands it, then the tracks after it in the playlist that the playlist
 * managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioService.action.PLAY";
    static final String EXTRA_TRACK_PATH = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.AudioService.extra.TRACK_PATH";

    /**
     * Volatile because it is written from outside the service's own callbacks and read when a
     * track completes.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private String trackPath;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The data URI is what gets played; the path extra only locates the track in the
            // playlist when the next one is chosen.
            play(intent.getData(), intent.getStringExtra(EXTRA_TRACK_PATH));
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated unless new
        // intents are pending.
        return START_NOT_STICKY;
    }

    private void play(Uri uri, String path) {
        // The previous player is released first, so each service holds at most one MediaPlayer.
        releasePlayer();
        trackPath = path;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, uri);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        final AudioItem next = nextTrack();
        if (next == null) {
            stopSelf();
            return;
        }
        new TrackLoader(this).load(next, new TrackLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(TrackResult result) {
                // Passes the next item's path as trackPath, so the following completion continues
                // from that item.
                play(result.uri, next.path);
            }

            @Override
            public void onTrackError(String message, int errorCode) {
                stopSelf();
            }
        });
    }

    private AudioItem nextTrack() {
        // Copied once, so the whole search uses one playlist even if it is replaced meanwhile.
        Playlist current = playlist;
        if (current == null) {
            return null;
        }
        List<AudioItem> tracks = current.tracks;
        // Stops before the last index, which has no successor. The first match wins, so with
        // duplicate paths playback continues after the first one.
        for (int i = 0; i + 1 < tracks.size(); i++) {
            if (tracks.get(i).path.equals(trackPath)) {
                return tracks.get(i + 1);
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            // Release frees the native player before the reference is dropped.
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
