package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.app.Dialog;

/**
 * A player of the tracks of Audioplayer_1616655570_c9b068161c_PlaylistManager; its track info
 * shows the track's path.
 */
public class Audioplayer_1616655570_c9b068161c extends PlayerActivity {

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
        trackLoadError = null;
        trackLoader.load(item, new Audioplayer_1616655570_c9b068161c$16(this, item));
        showTrackError(trackLoadError);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        infoRequest = trackLoader.loadInfo(item, new Audioplayer_1616655570_c9b068161c$17(this, item),
                new Audioplayer_1616655570_c9b068161c$18(this, item), new Audioplayer_1616655570_c9b068161c$19(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return trackInfoDialog(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the track's title as the activity's title.
     */
    static void access$5100(Audioplayer_1616655570_c9b068161c activity) {
        activity.setTitle(activity.infoTitle);
    }
}
