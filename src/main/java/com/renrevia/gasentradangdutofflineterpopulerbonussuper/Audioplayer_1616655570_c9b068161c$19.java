package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.widget.Toast;

final class Audioplayer_1616655570_c9b068161c$19 implements Runnable {

    final Audioplayer_1616655570_c9b068161c this$0;

    Audioplayer_1616655570_c9b068161c$19(Audioplayer_1616655570_c9b068161c audioplayer) {
        super();
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, so it doesn't stay open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
