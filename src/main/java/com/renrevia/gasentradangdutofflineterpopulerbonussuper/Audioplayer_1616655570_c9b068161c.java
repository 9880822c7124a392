/*
 * Plays and describes the tracks of the playlist manager handed to the base PlayerActivity.
 * playTrack asks the TrackLoader, which answers before returning, so PlayOnLoad's error message is
 * ready to show right after the call. showTrackInfo shows dialog 3 while tags are read off the
 * main thread, then one of three callbacks on the main thread either fills the shared info fields
 * and swaps dialog 3 for dialog 2, or shows a toast.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Dialog;
import android.widget.Toast;

/**
 * A player of the tracks of Audioplayer_1616655570_c9b068161c_PlaylistManager; its track info
 * shows the track's path.
 */
public class Audioplayer_1616655570_c9b068161c extends PlayerActivity {

    /**
     * Written only by PlayOnLoad while a load runs, so it stays null after a successful load.
     */
    String trackLoadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    public Audioplayer_1616655570_c9b068161c() {
        super(Audioplayer_1616655570_c9b068161c_PlaylistManager.class,
                Audioplayer_1616655570_c9b068161c_PlaylistManager.getKeyPrefix(),
                Audioplayer_1616655570_c9b068161c_PlaylistManager::createLoadIntent,
                Audioplayer_1616655570_c9b068161c_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1616655570_c9b068161c_PlaylistManager::setLoadedPlaylist);
    }

    @Override
    void playTrack(AudioItem item) {
        // Cleared first so an earlier track's error is not shown again.
        trackLoadError = null;
        trackLoader.load(item, new PlayOnLoad(this, item));
        // Passes null when the track loaded and play was called.
        showTrackError(trackLoadError);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // InfoLoaded, InfoFallback and InfoFailure each remove dialog 3 when the read ends.
        showDialog(3);
        infoRequest = trackLoader.loadInfo(item, new InfoLoaded(this, item),
                new InfoFallback(this, item), new InfoFailure(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the info fields the callbacks set. An activity keeps a created dialog, so the
        // callbacks remove dialog 2 before showing it again to get fresh values.
        if (id == 2) {
            return trackInfoDialog(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
        }
        return super.onCreateDialog(id);
    }

    static final class PlayOnLoad implements TrackLoader.TrackLoadListener {

        final Audioplayer_1616655570_c9b068161c activity;

        final AudioItem item;

        PlayOnLoad(Audioplayer_1616655570_c9b068161c audioplayer,
                AudioItem audioItem) {
            super();
            this.activity = audioplayer;
            item = audioItem;
        }

        @Override
        public final void onTrackLoaded(TrackResult result) {
            activity.play(item, result);

        }

        @Override
        public final void onTrackError(String message, int errorCode) {
            // Keeps only the two codes TrackLoader.load sends: -1 for a missing raw resource and
            // -3 for an unknown type.
            if(errorCode == -3 || errorCode == -1) {
                activity.trackLoadError = message;
            }
        }
    }

    static final class InfoLoaded implements TrackInfoListener {

        final Audioplayer_1616655570_c9b068161c activity;

        final AudioItem item;

        InfoLoaded(Audioplayer_1616655570_c9b068161c audioplayer,
                AudioItem audioItem) {
            super();
            this.activity = audioplayer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.infoRequest = null;
            activity.infoTitle = item.title;
            // Single tags can still be null. For example, a track tagged only with an artist
            // leaves album and genre null here.
            if(trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.setTitle(activity.infoTitle);
            activity.trackInfoReady = true;
            // Drops the kept dialog so onCreateDialog builds it again with the values just set.
            activity.removeDialog(2);
            activity.showDialog(2);

        }
    }

    /**
     * Posted when the track has none of artist, album or genre. The dialog then shows only the
     * title and path, with empty tags.
     */
    static final class InfoFallback implements Runnable {

        final Audioplayer_1616655570_c9b068161c activity;

        final AudioItem item;

        InfoFallback(Audioplayer_1616655570_c9b068161c audioplayer,
                AudioItem audioItem) {
            super();
            this.activity = audioplayer;
            item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.infoRequest = null;
            activity.removeDialog(2);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.setTitle(activity.infoTitle);
            activity.trackInfoReady = true;
            activity.showDialog(2);

        }
    }

    /**
     * Posted when the tags can't be read. The info fields and infoRequest are left as they were,
     * and no dialog 2 is shown.
     */
    static final class InfoFailure implements Runnable {

        final Audioplayer_1616655570_c9b068161c activity;

        InfoFailure(Audioplayer_1616655570_c9b068161c audioplayer) {
            super();
            this.activity = audioplayer;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
