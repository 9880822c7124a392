package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655570_c9b068161c$16 implements TrackLoader.TrackLoadListener {

    final Audioplayer_1616655570_c9b068161c this$0;

    final AudioItem item;

    Audioplayer_1616655570_c9b068161c$16(Audioplayer_1616655570_c9b068161c audioplayer,
                                 AudioItem audioItem) {
        super();
        this.this$0 = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        // Passes the result to the outer player together with the item it was requested for.
        Audioplayer_1616655570_c9b068161c.access$3300(this$0, item, result);

    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only codes -3 and -1 store the message; other error codes are ignored.
        if(i == -3 || i == -1) {
            this$0.trackLoadError = s;
        }
    }
}
