/*
 * Receives a track's tags once a read has found them.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
