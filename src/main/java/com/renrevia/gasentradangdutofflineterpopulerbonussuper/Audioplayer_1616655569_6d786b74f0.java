package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Dialog;

/**
 * A player of the tracks of Audioplayer_1616655569_6d786b74f0_PlaylistManager; its track info
 * shows the track's description.
 */
public class Audioplayer_1616655569_6d786b74f0 extends PlayerActivity {

    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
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
        trackErrorMessage = null;
        trackLoader.load(item, new Audioplayer_1616655569_6d786b74f0$16(this, item));
        showTrackError(trackErrorMessage);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        infoRequest = trackLoader.loadInfo(item, new Audioplayer_1616655569_6d786b74f0$17(this, item),
                new Audioplayer_1616655569_6d786b74f0$18(this, item), new Audioplayer_1616655569_6d786b74f0$19(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return trackInfoDialog(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the track's title as the activity's title.
     */
    static void access$5100(Audioplayer_1616655569_6d786b74f0 activity) {
        activity.setTitle(activity.trackTitle);
    }
}
