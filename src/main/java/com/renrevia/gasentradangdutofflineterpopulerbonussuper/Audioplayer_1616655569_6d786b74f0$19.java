package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.widget.Toast;

final class Audioplayer_1616655569_6d786b74f0$19
implements Runnable {
    final Audioplayer_1616655569_6d786b74f0 activity;

    Audioplayer_1616655569_6d786b74f0$19(Audioplayer_1616655569_6d786b74f0 audioplayer_1616655569_6d786b74f0) {
        this.activity = audioplayer_1616655569_6d786b74f0;
    }

    /**
     * On failure, dialog 3 is closed and a toast is shown. trackInfoAvailable and the track fields
     * are left unchanged.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
