package com.alsario.dev41191;

/**
 * The artist, album and genre tags of a track; a missing tag is "".
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
