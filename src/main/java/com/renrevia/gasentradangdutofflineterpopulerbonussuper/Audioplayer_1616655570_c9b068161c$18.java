package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655570_c9b068161c$18 implements Runnable {

    final Audioplayer_1616655570_c9b068161c this$0;

    final AudioItem item;

    Audioplayer_1616655570_c9b068161c$18(Audioplayer_1616655570_c9b068161c audioplayer,
                                 AudioItem audioItem) {
        super();
        this.this$0 = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1616655570_c9b068161c.access$5300(this$0);
        Audioplayer_1616655570_c9b068161c.access$5500(this$0);
        this$0.infoTitle = item.title;
        // All tag fields are blanked so values from an earlier track don't appear; only title and
        // path come from the item.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1616655570_c9b068161c.access$5100(this$0);
        // Set before showDialog so dialog 2 is built with the reset fields.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);

    }
}
