package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655569_6d786b74f0$18
implements Runnable {
    final Audioplayer_1616655569_6d786b74f0 activity;
    final AudioItem item;

    Audioplayer_1616655569_6d786b74f0$18(Audioplayer_1616655569_6d786b74f0 audioplayer_1616655569_6d786b74f0, AudioItem audioItem) {
        this.activity = audioplayer_1616655569_6d786b74f0;
        this.item = audioItem;
    }

    /**
     * Fallback path: shows dialog 2 with only the item's title and description. It still sets
     * trackInfoAvailable to true.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1616655569_6d786b74f0.access$5300(this.activity);
        Audioplayer_1616655569_6d786b74f0.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audioplayer_1616655569_6d786b74f0.access$5100(this.activity);
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
