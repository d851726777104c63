/*
 * Shows the tracks of the current playlist in a RecyclerView grid and opens an info dialog for a
 * tapped track. On create it registers for the playlist manager's local broadcasts, then asks that
 * service to load PLAYLIST_FILE. If the file is reported NOT_FOUND, it builds the playlist from
 * the app's resource arrays and saves it. A tap shows loading dialog 3 while TrackInfoLoader runs
 * on a new thread, and its callbacks hop back to the UI thread. There they fill the info fields
 * and infoText, which onCreateDialog reads when it builds dialog 2, or they show an error toast.
 */
package com.alsario.dev41191;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid; choosing one shows its info.
 */
public class Audioplayer_1592479312_da210452d1 extends Activity {

    /** The app's playlist file, in its files directory. */
    static final String PLAYLIST_FILE = "playlist.json";

    /** The baseline number of columns of the grid. */
    private static final int SPAN_COUNT = 3;

    /**
     * Only the listener's onError sets this, and the loader thread reads it after
     * TrackInfoLoader.load returns.
     */
    String trackErrorMessage;
    /**
     * The info fields are written on the UI thread by the result runnables and are reset by
     * clearInfo before each new track.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoFile;
    /**
     * Set true just before dialog 2 is shown, and set false again by that dialog's dismiss
     * listener.
     */
    boolean showingInfo;
    /** The text of dialog 2, made from the info fields. */
    private String infoText = "";

    /**
     * The adapter's backing list; showTracks refills it in place, so the adapter never needs
     * replacing.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView grid;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NOT_LOADED broadcast with any status other than NOT_FOUND, such as a read error,
            // is ignored and leaves the grid as it was.
            if (Audioplayer_1592479312_da210452d1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // there is no playlist file yet: make it from the app's own playlist
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(
                        Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_STATUS))) {
                    expandPlaylist();
                }
            } else {
                // LOADED and EXPANDED are handled alike: both re-read the manager's current
                // playlist rather than anything carried in the intent.
                showTracks(Audioplayer_1592479312_da210452d1_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);

        // The receiver is registered before the load service is started, so a fast result
        // broadcast is not missed.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1592479312_da210452d1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1592479312_da210452d1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1592479312_da210452d1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1592479312_da210452d1_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the broadcast manager from holding the receiver, and through it
        // this activity, after destroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Sets a new current playlist and expands it from the app's arrays, saving it to its file. */
    private void expandPlaylist() {
        // The new empty playlist, named after the package and the app, becomes current before the
        // EXPAND intent is sent.
        Audioplayer_1592479312_da210452d1_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.app_name)));
        // The action is the manager's prefix plus "action.EXPAND". The extras name four array
        // resources plus the target file, and they ask for a save once expanding is done.
        Intent intent = new Intent(Audioplayer_1592479312_da210452d1_PlaylistManager.getPrefix()
                + "action.EXPAND", null, this, Audioplayer_1592479312_da210452d1_PlaylistManager.class);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.playlist_files);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.playlist_titles);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_FILENAME,
                PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // A null playlist leaves the list empty, so the grid shows no tracks.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    /** Shows dialog 3 while the track's info is read off the main thread. */
    private void showTrackInfo(final AudioItem item) {
        // This is reset first so an error from an earlier track does not raise a toast for this
        // one.
        trackErrorMessage = null;
        showDialog(3);
        final TrackInfoLoader.TrackLoadListener listener = new TrackInfoListener(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfoLoader.load(item.file, listener);
                // the listener keeps the message of a failed load
                if (trackErrorMessage != null) {
                    runOnUiThread(new ShowInfoError(Audioplayer_1592479312_da210452d1.this));
                }
            }
        }).start();
    }

    /** The track's info is loaded: dialog 2 shows it, with its details where it has them. */
    private static void onTrackInfoLoaded(final Audioplayer_1592479312_da210452d1 activity,
            final AudioItem item, final TrackInfo info) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null details takes the title-and-file path, and non-null details take the
                // fuller path.
                if (info.details != null) {
                    new ShowTrackDetails(activity, item).onDetails(info.details);
                } else {
                    new ShowTitleAndFile(activity, item).run();
                }
            }
        });
    }

    /** Makes the text of dialog 2 from the info fields, leaving out the empty ones. */
    private static void makeInfoText(Audioplayer_1592479312_da210452d1 activity) {
        // Lines are joined by single newlines with none at the start; for example, with only title
        // and file set, the text is two lines.
        StringBuilder text = new StringBuilder();
        activity.appendInfo(text, R.string.info_title, activity.infoTitle);
        activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
        activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
        activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
        activity.appendInfo(text, R.string.info_file, activity.infoFile);
        activity.infoText = text.toString();
    }

    private void appendInfo(StringBuilder text, int format, String value) {
        if (value != null && value.length() > 0) {
            // The value is formatted into the given string resource, so the resource decides the
            // label wording.
            text.append(text.length() > 0 ? "\n" : "").append(getString(format, value));
        }
    }

    /** Clears the info of the track shown before. */
    private static void clearInfo(Audioplayer_1592479312_da210452d1 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoFile = "";
        activity.infoText = "";
    }

    /** Drops dialog 2 as it was made for the track before, so it is made anew. */
    private static void removeInfoDialog(Audioplayer_1592479312_da210452d1 activity) {
        // Managed dialogs are cached after their first creation, so without this, dialog 2 would
        // keep the text of the first track shown.
        activity.removeDialog(2);
    }

    private static final class TrackInfoListener implements TrackInfoLoader.TrackLoadListener {
        final Audioplayer_1592479312_da210452d1 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(TrackInfo info) {
            onTrackInfoLoaded(activity, item, info);
        }

        @Override
        public void onError(String message, int code) {
            // The message is stored for the loader thread to check; this callback does not touch
            // the UI.
            if (code == -3 || code == -1) {
                activity.trackErrorMessage = message;
            }
        }
    }

    private static final class ShowTrackDetails implements TrackDetailsListener {
        final Audioplayer_1592479312_da210452d1 activity;
        final AudioItem item;

        ShowTrackDetails(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onDetails(TrackDetails details) {
            // This dismisses the loading dialog 3 before the info dialog replaces it.
            activity.removeDialog(3);
            clearInfo(activity);
            activity.infoTitle = item.title;
            // Values come from details when present; TrackDetails gives "" for a missing tag, so
            // appendInfo drops such tags from the text.
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoGenre = details.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }

            activity.infoNotes = "";
            activity.infoFile = item.file;
            // infoText must be ready before showDialog(2), since onCreateDialog reads it when it
            // builds the dialog.
            makeInfoText(activity);
            // showingInfo is set before removeInfoDialog runs and before the dialog is shown.
            activity.showingInfo = true;
            removeInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    private static final class ShowTitleAndFile implements Runnable {
        final Audioplayer_1592479312_da210452d1 activity;
        final AudioItem item;

        ShowTitleAndFile(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            clearInfo(activity);
            // Unlike the details callback, removeInfoDialog runs here before the fields are filled
            // and before showingInfo is set.
            removeInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoNotes = "";
            activity.infoFile = item.file;
            makeInfoText(activity);
            activity.showingInfo = true;
            activity.showDialog(2);
        }
    }

    private static final class ShowInfoError implements Runnable {
        final Audioplayer_1592479312_da210452d1 activity;

        ShowInfoError(Audioplayer_1592479312_da210452d1 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // On failure, the loading dialog is taken down and a long toast is shown instead of
            // dialog 2.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is fixed when the dialog is created, which is why removeDialog(2) must
            // run before each new showDialog(2).
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingInfo = false;
                }
            });
            return dialog;
        } else if (id == 3) {
            // The loading dialog has no buttons and is removed by whichever result runnable runs.
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // This converts 16 dp to pixels, truncating; for example, at density 1.5 it gives 24
            // px on each side.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // A new listener is bound on every bind, so a recycled view always opens the track now
            // at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
