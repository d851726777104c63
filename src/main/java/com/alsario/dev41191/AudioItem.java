/*
 * Holds one playlist track's title, file, description and type as fixed strings set once at
 * construction.
 */
package com.alsario.dev41191;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public final String title;
    public final String file;
    public final String description;
    public final String type;

    public AudioItem(String title, String file, String description, String type) {
        this.title = title;
        this.file = file;
        this.description = description;
        this.type = type;
    }
}
