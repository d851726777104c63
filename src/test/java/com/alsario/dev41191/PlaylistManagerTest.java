/*
 * Shared JUnit tests of the jobs that a playlist manager IntentService performs: loading, saving,
 * expanding and cancelling. A subclass supplies the service class, its action prefix, a load
 * intent and access to the manager's static playlist and status. setUp registers a receiver that
 * collects every broadcast sent under the prefix. Each job goes through handle, and events turns
 * the collected intents into strings such as "PLAYLIST_NOT_LOADED STALE". Tests compare those
 * strings, in order, with the expected sequence.
 */
package com.alsario.dev41191;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of a playlist manager; each manager's test class runs them. */
public abstract class PlaylistManagerTest {

    /**
     * Extras use this fixed key prefix, so for example the file name goes under EXTRA +
     * "FILENAME", whatever prefix() returns.
     */
    private static final String EXTRA = "com.alsario.dev41191.PlaylistManager.extra.";

    abstract Class<? extends IntentService> manager();

    abstract String prefix();

    abstract Intent createLoadIntent(String filename);

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    abstract PlaylistStatus getStatus();

    /**
     * This reports whether either flag is set, and it must be false once a job has finished.
     */
    abstract boolean isLoadingOrExpanding();

    abstract boolean isSavingOrExpanding();

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.newBroadcastManager();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static playlist keeps one test's playlist out of the next.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix() + "broadcast." + event);
        }
        // The added category lets broadcasts that carry CATEGORY_DEFAULT match as well. Broadcasts
        // with no category match in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // This is an explicit intent for the manager class, with an action such as prefix() +
        // "action.SAVE".
        return new Intent(prefix() + "action." + action, null, app, manager());
    }

    private void handle(Intent intent) {
        Robolectric.buildIntentService(manager(), intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so idling is what moves them
        // into broadcasts.
        Host.idle();
    }

    /** The events broadcast so far, each with the status it carries, if any. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The prefix plus "broadcast." is cut off, so prefix() + "broadcast.ERROR" with status
            // ERROR_SAVING becomes "ERROR ERROR_SAVING".
            events.add(intent.getAction().substring(prefix().length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return events;
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("road", "On the road");
        playlist.author = "Sam";
        playlist.tracks.add(new AudioItem("One", "/music/one.mp3", "first", "music"));
        playlist.tracks.add(new AudioItem("Two", "/music/two.mp3", "second", "talk"));
        return playlist;
    }

    private Intent expandIntent() {
        // Expanding needs all four array resource ids: files, titles, descriptions and track
        // types.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        setCurrentPlaylist(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "road.json"));
        // Clearing the playlist here means the load alone must supply it.
        setCurrentPlaylist(null);
        handle(createLoadIntent("road.json"));

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events());
        assertEquals("road", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // A load also hands the same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("On the road", loaded.title);
        assertEquals("Sam", loaded.author);
        assertEquals(2, loaded.tracks.size());
        AudioItem two = loaded.tracks.get(1);
        assertEquals(List.of("Two", "/music/two.mp3", "second", "talk"),
                List.of(two.title, two.file, two.description, two.type));
    }

    @Test
    public void aPlaylistTooOldOrMissingIsNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "old.json");
        JSONObject json = new JSONObject(
                new String(Files.readAllBytes(app.getFileStreamPath("old.json").toPath())));
        // The timestamp is set 25 hours back. The next LOAD allows 24 h, that is 86,400,000 ms, so
        // it reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes());
        }
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        // The same file loads through createLoadIntent, which passes no max age.
        handle(createLoadIntent("old.json"));
        handle(createLoadIntent("missing.json"));
        // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        handle(createLoadIntent(""));

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), events());
    }

    @Test
    public void expandingAddsTheArraysTracksAndSaves() throws Exception {
        Playlist playlist = playlist();
        // With no tracks to begin with, the track count after expanding equals the number of
        // titles.
        playlist.tracks.clear();
        setCurrentPlaylist(playlist);
        handle(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        Playlist expanded = getCurrentPlaylist();
        assertEquals(titles.length, expanded.tracks.size());
        // Index 2 checks that titles and files from the arrays stay paired in order.
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[2],
                expanded.tracks.get(2).file);
        // Expanding keeps the playlist's other fields, such as its author.
        assertEquals("Sam", expanded.author);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistFails() {
        // Neither call has a current playlist, so both fail.
        handle(expandIntent());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        setCurrentPlaylist(playlist());
        // A playlist without a FILENAME extra also fails to save.
        handle(intent("SAVE"));
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"),
                events());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "road.json");
        setCurrentPlaylist(playlist());
        for (Intent intent : new Intent[] {createLoadIntent("road.json"), expandIntent()}) {
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager(), intent).create();
            // CANCEL reaches the service through onStartCommand before handleIntent runs the load
            // or expansion, so each job runs already cancelled.
            controller.get().onStartCommand(intent("CANCEL"), 0, 1);
            controller.handleIntent();
        }
        // A single idle delivers the broadcasts from both jobs, in order.
        Host.idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events());
    }

    @Test
    public void otherComponentsReadTheLastStatus() throws Exception {
        // Content that is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike the
        // empty name, which gives an ERROR broadcast.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(createLoadIntent("bad.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), events());
        // The manager keeps its last status, along with its flags, for other components to read
        // after the job ends.
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus());
        assertFalse(isLoadingOrExpanding());
        assertFalse(isSavingOrExpanding());

        setCurrentPlaylist(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "road.json"));
        assertEquals(PlaylistStatus.SAVED, getStatus());
        assertFalse(isLoadingOrExpanding());
    }
}
