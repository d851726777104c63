package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist operations (load, expand, save, cancel) on a background thread and reports
 * their results through local broadcasts.
 */
public class Audioplayer_1592479312_da210452d1_PlaylistManager extends IntentService {

    /* Intent action names that can be sent to this service. */

    /** Loads or reloads a playlist from a local file. */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /** Expands the current playlist into a full playlist. */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /** Saves the current playlist to a local file. */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /** Cancels the loading/expanding of a playlist. */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";


    /* Parameter names used for communication to/from the PlaylistManager. */

    /** Filename parameter being sent to an intent. */
    public static final String EXTRA_FILENAME = "com.alsario.dev41191.PlaylistManager.extra.FILENAME";

    /** PlaylistStatus parameter being sent to an intent. */
    public static final String EXTRA_STATUS = "com.alsario.dev41191.PlaylistManager.extra.STATUS";

    /** Maximum age of a playlist in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alsario.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Playlist identifier is being sent or received by an intent. */
    public static final String EXTRA_PLAYLIST_ID = "com.alsario.dev41191.PlaylistManager.extra.PLAYLIST_ID";

    /** Resource id of a string array of filenames. */
    public static final String EXTRA_FILES_RES_ID = "com.alsario.dev41191.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of a string array of song titles. */
    public static final String EXTRA_TITLES_RES_ID = "com.alsario.dev41191.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id of a string array of song descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alsario.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource id of a string array of the type of each track in the playlist. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alsario.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Boolean parameter to save playlist after expanding it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alsario.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /* Broadcast action names for communication from the PlaylistManager. */

    /**
     * A broadcast intent sent by the PlaylistManager used to notify listeners that an operation
     * failed or was cancelled. An EXTRA_STATUS extra can be used to get a more detailed status.
     */
    public static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * A broadcast intent sent by the PlaylistManager used to notify listeners of the successful
     * load of a playlist.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast intent sent by the PlaylistManager used to notify listeners of the failed
     * load of a playlist.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** A broadcast intent sent after a playlist has been expanded. */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** A broadcast intent sent after a playlist has been saved. */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";


    /**
     * Volatile because onStartCommand sets this on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing shown resets it, so once set it stays true for every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared by all of them. LOAD,
     * EXPAND and SAVE all read or replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates the service with the name of its worker thread.
     */
    public Audioplayer_1592479312_da210452d1_PlaylistManager() {
        super("Audioplayer_1592479312_da210452d1_PlaylistManager");
    }


    /** Creates an Intent to load a playlist from a local file without a maximum age. */
    static Intent createLoadIntent(Context context, String filename) {

        // build load intent
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1592479312_da210452d1_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit, because loadPlaylist treats values <= 0 as infinite. The one-day
        // default in onHandleIntent applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return loadIntent;
    }
    /**
     * Loads a playlist from a local file (synchronous operation).
     *
     * This method blocks while reading and parsing the playlist from the local file and should
     * not be called from UI threads.  If the file is not found, a status of 'NOT_FOUND'
     * is set.
     *
     * @param filename path to a local file that contains the playlist
     * @param maxAgeMillis the maximum age of a playlist before it should be reloaded (<= 0 = infinite,
     * > 0 = millisecs).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // create a new PlaylistLoader to read/parse the playlist
        Playlist playlist = null;
        // The field is replaced on every load and save, so onStartCommand and onDestroy only
        // cancel the most recent loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // load and parse the playlist (may throw FileNotFoundException)
                long timestampMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // no playlist is returned if the loader was cancelled or failed
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                } else {
                    // check whether playlist was loaded too long ago
                    long timeSinceLoadMillis = timestampMillis - loader.timestamp;
                    // A negative age, where the stored timestamp is after now, also counts as
                    // stale. With maxAgeMillis 86,400,000 and a load 90,000,000 ms old, the result
                    // is STALE and null is returned.
                    if (maxAgeMillis > 0 && (timeSinceLoadMillis < 0
                            || timeSinceLoadMillis > maxAgeMillis)) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist is not too old, parse the loaded playlist
                        playlist = loader.parse(this);

                        // successfully loaded and parsed the playlist
                        setStatus(PlaylistStatus.FRESH);

                        // notify service that the playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(final FileNotFoundException x) {
                // This must stay ahead of the IOException catch: FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns the PlaylistManager status stored by the last operation (if any).
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The preferences file is the prefix without its trailing dot. It must match the name used
        // in putStatus, or status written there is never read here.
        SharedPreferences prefs = ctx.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant, for example after a constant is renamed.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * The service preference prefix.
     */
    public static String getPrefix() {
        // Action and broadcast names and the preferences file name all derive from this. Changing
        // it orphans any status stored under the old file name.
        return "com.alsario.dev41191.Audioplayer_1592479312_da210452d1.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist curr){
        currentPlaylist = curr;
    }

    /** Saves the given playlist to a local file (synchronous operation). */
    private void savePlaylist(Playlist playlist, String filename) {

        // validate the input parameters
        if (playlist != null && filename != null && !"".equals(filename)) {

            // create a new PlaylistLoader to save the playlist to a local file
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // attempt to save the playlist to the local file (may throw IOException)
                    loader.save(this, filename);

                    // successfully saved the playlist
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return keeps a successful save from falling through to the error
                    // broadcast.
                    return;
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }

        // could not save the playlist because it was not valid or an error occurred saving it
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then omits the extra.
        broadcastError(filename, null);
    }

    /** Sets the status of the service that can be retrieved (even if app is not active). */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also persisted, so getStatus can read it from other components even when
        // this service is not running.
        putStatus("STATUS", status);
    }

    /** Broadcasts a successful save. */
    private void broadcastPlaylistSaved(final String filename) {

        // broadcast an intent to notify listeners that the playlist was saved successfully
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /** Stores the status */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(getPrefix()
                        .substring(0, getPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the value is stored by the time setStatus
                // returns.
                edit.commit();
            }
        }
    }

    /** Broadcasts an operation error. */
    private void broadcastError(String filename, String playlistID) {

        // broadcast an intent to notify listeners that an operation failed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, so callers set the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // get local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {

        // cancel a running loader unless a save is in progress, and cancel a running expander
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isStarted())) {
            expander.cancel();
        }

        // pass destroy events on to superclass
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // perform a playlist load operation
            if (ACTION_LOAD.equals(action)) {

                // note that a load process has started
                setStatus(PlaylistStatus.LOADING);

                // get the local filename being asked to be loaded
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get the maximum age parameter for the playlist (default to 1 day)
                int maxAgeDays = 1;
                // This is computed in int: 1 * 1000 * 60 * 60 * 24 = 86,400,000. Above 24 days the
                // product exceeds Integer.MAX_VALUE before it is widened to long.
                long defaultMaxAgeMillis = maxAgeDays * 1000 * 60 * 60 * 24;
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);

                // validate load parameters
                if (filename == null || "".equals(filename)) {

                    // filename is invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // load playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);


                    // check for a cancel call
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // a cancel call has been received, exit the loader immediately
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // check whether a playlist was successfully loaded or not
                        if (playlist != null) {
                            // post the loaded playlist to listeners
                            if (playlist != null) {

                                // broadcast an intent to notify that a playlist was loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, non-cancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // playlist was not loaded, inform listeners of the failure
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            // perform a playlist expand operation
            else if (ACTION_EXPAND.equals(action)) {

                // note that an expand process has started
                setStatus(PlaylistStatus.EXPANDING);

                // expand the playlist that is currently loaded
                Playlist playlist = currentPlaylist;

                // validate playlist parameter
                if (playlist == null) {

                    // invalid parameters received
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String playlistID = playlist.id;

                    // get parameters from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string disables saving. A null filename still allows it, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // check if operation was cancelled
                    if (cancelled) {

                        // a cancel call has been received, skip the expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {
                            // create a new PlaylistExpander to expand the playlist
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                // get static playlist arrays from local resources
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the playlist properties to the expander
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;

                                // expand the playlist with the resource arrays
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // check for cancellation of expand operation
                    if (expander != null && expander.isCancelled()) {

                        // exit immediately after a cancel call stops the expand operation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {

                        // the playlist was expanded, so mark it as expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // post the expanded playlist to listeners
                        if (expandedPlaylist != null) {

                            // broadcast an intent to notify listeners that an expand completed
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // optionally save the expanded playlist to a local file
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final stored status here.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // no expanded playlist was produced
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // note that a save process has started
                setStatus(PlaylistStatus.SAVING);

                // get parameters from the intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the currently loaded or expanded playlist to a local file
                savePlaylist(currentPlaylist, filename);
            }
            // cancel the load/expand process
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check if it is a high-priority cancel message
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // flag the cancellation and stop any running loader or expander
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            /* stop the service */
            stopSelf();
        }

        // pass start commands on to the superclass
        return super.onStartCommand(intent, flags, startId);
    }
}
