package com.alsario.dev41191;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file, a local path or an http(s) URL, with the platform's
 * MediaMetadataRetriever. It blocks, so it is run off the main thread.
 */
public class TrackInfoLoader {

    /** Told of the loaded info, or of the failure: code -1, no such file; -3, unreadable. */
    public interface TrackLoadListener {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    private TrackInfoLoader() {
    }

    public static void load(String file, TrackLoadListener listener) {
        boolean remote = file.startsWith("http://") || file.startsWith("https://");
        if (!remote && !new File(file).isFile()) {
            listener.onError("No such file: " + file, -1);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackDetails details;
        try {
            if (remote) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            details = (artist == null && album == null && genre == null) ? null
                    : new TrackDetails(artist != null ? artist : "", album != null ? album : "",
                            genre != null ? genre : "");
        } catch (RuntimeException x) {
            listener.onError("Unable to read " + file + ": " + x.getMessage(), -3);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException x) {
                // nothing more to free
            }
        }
        listener.onLoaded(new TrackInfo(details));
    }
}
