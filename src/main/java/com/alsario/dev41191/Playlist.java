/*
 * Holds a playlist's properties and tracks, and moves them in and out of storage. PlaylistLoader
 * writes a playlist to a private app file as a JSON object with a save timestamp, and reads it
 * back. PlaylistExpander builds a playlist from parallel arrays. Another thread can stop either
 * one through a volatile state or flag. A caller checks the loader's state after load and calls
 * parse only after LOADED; on the expander it calls expand before toPlaylist, and a cancel may
 * arrive at any point.
 */
package com.alsario.dev41191;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String version;
    /**
     * The list is final and filled in place: parse and toPlaylist add to it, never replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file of the app's files directory, and writes one. The file is a JSON
     * object holding the playlist and the time it was saved.
     */
    public static class PlaylistLoader {

        /**
         * load moves the state through LOADING to LOADED or FAILED, and save through SAVING to
         * SAVED or FAILED; the loader itself never sets CANCELLED.
         */
        public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED by the playlist managers to stop the loader. */
        public volatile LoaderState state = LoaderState.READY;

        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /**
         * Only for loading: save reads the playlist field, which only the other constructor sets.
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException and one that can't be read
         * another IOException. A file that can't be parsed leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // This overwrites any earlier state, including a CANCELLED set before the call.
            state = LoaderState.LOADING;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                // Reads 8 KiB at a time and checks for a cancel between chunks, so a cancel stops
                // the copy after the current chunk; try-with-resources still closes the stream.
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) > 0 && !isCancelled()) {
                    buffer.write(chunk, 0, count);
                }
            }
            // A cancelled load leaves json unset, so parse must not follow it.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, as save encodes it. A missing or non-numeric timestamp makes
                // getLong throw JSONException, so that file counts as FAILED even if the rest
                // parses.
                json = new JSONObject(buffer.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException x) {
                state = LoaderState.FAILED;
            }
        }

        /** Gives the loaded playlist. */
        public Playlist parse(Context context) {
            // Needs a LOADED loader, since only load sets json. org.json's put drops a key given
            // null, so save leaves null properties out of the file, and the null fallback of
            // optString gives them back as null.
            Playlist parsed = new Playlist(json.optString("id", null), json.optString("title", null));
            parsed.description = json.optString("description", null);
            parsed.artwork = json.optString("artwork", null);
            parsed.author = json.optString("author", null);
            parsed.genre = json.optString("genre", null);
            parsed.version = json.optString("version", null);
            JSONArray tracks = json.optJSONArray("tracks");
            // A file without a tracks array gives a playlist with no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                parsed.tracks.add(new AudioItem(track.optString("title", null),
                        track.optString("file", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return parsed;
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // The same value goes into the file and, after the write succeeds, into timestamp, so
            // a later load of this file reads back exactly this number.
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("file", item.file)
                            .put("description", item.description).put("type", item.type));
                }
                text = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("genre", playlist.genre).put("version", playlist.version)
                        .put("tracks", tracks).toString();
            } catch (JSONException x) {
                state = LoaderState.FAILED;
                // Wrapped so that callers handle only IOException; state stays FAILED.
                throw new IOException(x);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            timestamp = now;
            state = LoaderState.SAVED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist's tracks from four parallel arrays (files, titles, descriptions, track
     * types), one entry a track; arrays of different lengths give no playlist.
     */
    public static class PlaylistExpander {

        public String description;
        public String artwork;
        public String author;
        public String genre;
        public String version;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            expanding = true;
            // The lengths decide failed for each expand call. Example: three files with two titles
            // sets failed, the loop adds no track, and toPlaylist returns null.
            failed = titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length;
            // cancelled is volatile and checked before each track, so a cancel from another thread
            // stops the loop before the next track.
            for (int i = 0; !failed && !cancelled && i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            expanding = false;
            return this;
        }

        /** Gives the expanded playlist with the properties copied into it, or null. */
        public Playlist toPlaylist() {
            // A cancel at any time, even after expansion has finished, makes this return null.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.version = version;
            // The new playlist gets its own list, holding the same AudioItem objects.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isExpanding() {
            return expanding;
        }
    }
}
