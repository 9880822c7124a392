package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

final class Audioplayer_1616655569_6d786b74f0$16
implements TrackLoader.TrackLoadListener {
    final Audioplayer_1616655569_6d786b74f0 activity;
    final AudioItem item;

    Audioplayer_1616655569_6d786b74f0$16(Audioplayer_1616655569_6d786b74f0 audioplayer_1616655569_6d786b74f0, AudioItem audioItem) {
        this.activity = audioplayer_1616655569_6d786b74f0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1616655569_6d786b74f0.access$3300(this.activity, this.item, trackResult);
    }

    @Override
    public final void onTrackError(String message, int errorCode) {
        // only these error codes keep their message
        if (errorCode == -3 || errorCode == -1) {
            this.activity.trackErrorMessage = message;
        }
    }
}
