package com.alsario.dev41191;

/**
 * Receives the details of a track.
 */
public interface TrackDetailsListener {
    void onDetails(TrackDetails details);
}
