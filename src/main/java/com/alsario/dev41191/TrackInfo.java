package com.alsario.dev41191;

/**
 * What TrackInfoLoader read from a track's file: its details, or null where the file has none.
 */
public class TrackInfo {

    public final TrackDetails details;

    public TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
