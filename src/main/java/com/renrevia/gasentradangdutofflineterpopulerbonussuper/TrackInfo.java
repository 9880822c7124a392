/*
 * Immutable holder of a track's artist, album and genre tags; any one of them may be null.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

/**
 * The tags read from a track.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
