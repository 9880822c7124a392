package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655569_6d786b74f0$17
implements TrackInfoListener {
    final Audioplayer_1616655569_6d786b74f0 activity;
    final AudioItem item;

    Audioplayer_1616655569_6d786b74f0$17(Audioplayer_1616655569_6d786b74f0 audioplayer_1616655569_6d786b74f0, AudioItem audioItem) {
        this.activity = audioplayer_1616655569_6d786b74f0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The fields must be filled before showDialog(2) so the dialog can show them.
        this.activity.removeDialog(3);
        Audioplayer_1616655569_6d786b74f0.access$5300(this.activity);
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
        Audioplayer_1616655569_6d786b74f0.access$5100(this.activity);
        this.activity.trackInfoAvailable = true;
        Audioplayer_1616655569_6d786b74f0.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
