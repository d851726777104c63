package com.alsario.dev41191;

/**
 * The player's side of the playlists: the playlist managers tell it of each playlist they load or
 * expand, and it keeps the last one.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
