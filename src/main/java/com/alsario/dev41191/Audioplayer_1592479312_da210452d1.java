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

    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoFile;
    boolean showingInfo;
    /** The text of dialog 2, made from the info fields. */
    private String infoText = "";

    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView grid;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1592479312_da210452d1_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                // there is no playlist file yet: make it from the app's own playlist
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(
                        Audioplayer_1592479312_da210452d1_PlaylistManager.EXTRA_STATUS))) {
                    expandPlaylist();
                }
            } else {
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Sets a new current playlist and expands it from the app's arrays, saving it to its file. */
    private void expandPlaylist() {
        Audioplayer_1592479312_da210452d1_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.app_name)));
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
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    /** Shows dialog 3 while the track's info is read off the main thread. */
    private void showTrackInfo(final AudioItem item) {
        trackErrorMessage = null;
        showDialog(3);
        final TrackInfoLoader.TrackLoadListener listener =
                new Audioplayer_1592479312_da210452d1$16(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfoLoader.load(item.file, listener);
                // the listener keeps the message of a failed load
                if (trackErrorMessage != null) {
                    runOnUiThread(new Audioplayer_1592479312_da210452d1$19(
                            Audioplayer_1592479312_da210452d1.this));
                }
            }
        }).start();
    }

    /** The track's info is loaded: dialog 2 shows it, with its details where it has them. */
    static void access$3300(final Audioplayer_1592479312_da210452d1 activity, final AudioItem item,
            final TrackInfo info) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (info.details != null) {
                    new Audioplayer_1592479312_da210452d1$17(activity, item).onDetails(info.details);
                } else {
                    new Audioplayer_1592479312_da210452d1$18(activity, item).run();
                }
            }
        });
    }

    /** Makes the text of dialog 2 from the info fields, leaving out the empty ones. */
    static void access$5100(Audioplayer_1592479312_da210452d1 activity) {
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
            text.append(text.length() > 0 ? "\n" : "").append(getString(format, value));
        }
    }

    /** Clears the info of the track shown before. */
    static void access$5300(Audioplayer_1592479312_da210452d1 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoFile = "";
        activity.infoText = "";
    }

    /** Drops dialog 2 as it was made for the track before, so it is made anew. */
    static void access$5500(Audioplayer_1592479312_da210452d1 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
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
            return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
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
