package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655570_c9b068161c$17 implements TrackInfoListener {

    final Audioplayer_1616655570_c9b068161c this$0;

    final AudioItem item;

    Audioplayer_1616655570_c9b068161c$17(Audioplayer_1616655570_c9b068161c audioplayer,
                                 AudioItem audioItem) {
        super();
        this.this$0 = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1616655570_c9b068161c.access$5300(this$0);
        this$0.infoTitle = item.title;
        // A null trackInfo gives empty strings, so the info fields are never null.
        if(trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // Cleared every time so a comment from an earlier track is not shown.
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1616655570_c9b068161c.access$5100(this$0);
        // Set before showDialog so dialog 2 is built from the fields filled above.
        this$0.trackInfoReady = true;
        Audioplayer_1616655570_c9b068161c.access$5500(this$0);
        this$0.showDialog(2);

    }
}
