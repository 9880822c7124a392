/*
 * A PlayerActivity that its constructor wires to
 * Audioplayer_1616655569_6d786b74f0_PlaylistManager: the class, its prefix, and method references
 * for building the load intent and getting and setting the current playlist. Playing a track calls
 * TrackLoader.load with a PlayOnLoad callback, then shows whatever error message that callback
 * stored. Track info shows dialog 3 until one of three callbacks removes it, then fills the track
 * fields and shows dialog 2 built from them. The nested classes hold the activity and item and
 * write directly into its package-private fields.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Dialog;
import android.widget.Toast;

/**
 * A player of the tracks of Audioplayer_1616655569_6d786b74f0_PlaylistManager; its track info
 * shows the track's description.
 */
public class Audioplayer_1616655569_6d786b74f0 extends PlayerActivity {

    /**
     * Only PlayOnLoad sets this, for codes -3 and -1, and each playTrack resets it to null first.
     */
    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * InfoLoaded and InfoFallback set this to true and this class never sets it back. InfoFailure
     * leaves it as it was.
     */
    boolean trackInfoAvailable;

    public Audioplayer_1616655569_6d786b74f0() {
        super(Audioplayer_1616655569_6d786b74f0_PlaylistManager.class,
                Audioplayer_1616655569_6d786b74f0_PlaylistManager.getPrefix(),
                Audioplayer_1616655569_6d786b74f0_PlaylistManager::createLoadIntent,
                Audioplayer_1616655569_6d786b74f0_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1616655569_6d786b74f0_PlaylistManager::setCurrentPlaylist);
    }

    @Override
    void playTrack(AudioItem item) {
        // Cleared first so an earlier track's message is not shown again.
        trackErrorMessage = null;
        trackLoader.load(item, new PlayOnLoad(this, item));
        // Reads the field right after load returns, so it shows a message stored by a callback
        // that ran during load.
        showTrackError(trackErrorMessage);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Dialog 3 is open before the request starts, which is why each of the three callbacks
        // removes it.
        showDialog(3);
        // The request is kept in infoRequest. InfoLoaded and InfoFallback clear it; InfoFailure
        // does not.
        infoRequest = trackLoader.loadInfo(item, new InfoLoaded(this, item),
                new InfoFallback(this, item), new InfoFailure(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built from the current fields each time it is created. The callbacks call
        // removeDialog(2) so a dialog holding old values is not reused.
        if (id == 2) {
            return trackInfoDialog(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
        return super.onCreateDialog(id);
    }

    static final class PlayOnLoad implements TrackLoader.TrackLoadListener {
        final Audioplayer_1616655569_6d786b74f0 activity;
        final AudioItem item;

        PlayOnLoad(Audioplayer_1616655569_6d786b74f0 audioplayer, AudioItem audioItem) {
            this.activity = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            // Hands the item, together with the loaded result, to the activity's play method.
            this.activity.play(this.item, trackResult);
        }

        @Override
        public final void onTrackError(String message, int errorCode) {
            // only these error codes keep their message
            if (errorCode == -3 || errorCode == -1) {
                // Other codes are dropped and leave trackErrorMessage null.
                this.activity.trackErrorMessage = message;
            }
        }
    }

    static final class InfoLoaded implements TrackInfoListener {
        final Audioplayer_1616655569_6d786b74f0 activity;
        final AudioItem item;

        InfoLoaded(Audioplayer_1616655569_6d786b74f0 audioplayer, AudioItem audioItem) {
            this.activity = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // The fields must be filled before showDialog(2) so the dialog can show them.
            this.activity.removeDialog(3);
            // Cleared because the request has finished.
            this.activity.infoRequest = null;
            this.activity.trackTitle = this.item.title;
            // A null result blanks artist, album and genre. Title and description always come from the
            // item.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            // The comment is always cleared.
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            // The activity's window title also becomes the track's title.
            this.activity.setTitle(this.activity.trackTitle);
            this.activity.trackInfoAvailable = true;
            // Removes the stored dialog so onCreateDialog builds it again from the new fields.
            this.activity.removeDialog(2);
            this.activity.showDialog(2);
        }
    }

    static final class InfoFallback implements Runnable {
        final Audioplayer_1616655569_6d786b74f0 activity;
        final AudioItem item;

        InfoFallback(Audioplayer_1616655569_6d786b74f0 audioplayer, AudioItem audioItem) {
            this.activity = audioplayer;
            this.item = audioItem;
        }

        /**
         * Fallback path: shows dialog 2 with only the item's title and description. It still sets
         * trackInfoAvailable to true.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.infoRequest = null;
            // This removal comes earlier than in InfoLoaded. Either order works, because the
            // dialog is rebuilt only by the showDialog call below.
            this.activity.removeDialog(2);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            this.activity.setTitle(this.activity.trackTitle);
            this.activity.trackInfoAvailable = true;
            this.activity.showDialog(2);
        }
    }

    static final class InfoFailure implements Runnable {
        final Audioplayer_1616655569_6d786b74f0 activity;

        InfoFailure(Audioplayer_1616655569_6d786b74f0 audioplayer) {
            this.activity = audioplayer;
        }

        /**
         * On failure, dialog 3 is closed and a toast is shown. trackInfoAvailable and the track fields
         * are left unchanged.
         */
        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
