package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import android.net.Uri;

/**
 * A loaded track: the Uri it plays from.
 */
public class TrackResult {

    public final Uri uri;

    public TrackResult(Uri uri) {
        this.uri = uri;
    }
}
