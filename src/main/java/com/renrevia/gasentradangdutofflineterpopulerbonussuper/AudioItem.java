package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

/**
 * One track of a playlist. The type tells {@link TrackLoader} how the path is found.
 */
public class AudioItem {

    public String path;
    public String title;
    public String description;
    public String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
