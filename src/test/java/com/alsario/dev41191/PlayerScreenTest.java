/*
 * Robolectric tests of the player screen, driven through the activity
 * Audioplayer_1592479312_da210452d1. Each test resets the local broadcast manager and the current
 * playlist, can write a playlist file with Playlist.PlaylistLoader, then opens the activity and
 * runs the service it started. Tests then read the RecyclerView grid that forms the screen. The
 * track tests click a grid item and poll the main looper until a second dialog or a toast appears.
 * Tags come from ShadowMediaMetadataRetriever, which is seeded with each file's path.
 */
package com.alsario.dev41191;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // This runs before the activity is built, so the activity's receivers register with the
        // fresh instance.
        Host.newBroadcastManager();
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test in the same JVM, so the current playlist is cleared before
        // every test.
        Audioplayer_1592479312_da210452d1_PlaylistManager.setCurrentPlaylist(null);
    }

    private RecyclerView openScreen() throws Exception {
        Audioplayer_1592479312_da210452d1 activity =
                Robolectric.setupActivity(Audioplayer_1592479312_da210452d1.class);
        // Robolectric only records started services, so the activity's first service is run here,
        // synchronously, before the grid is read.
        Host.runStartedService();
        // The grid is the first child of android.R.id.content, because the activity sets the
        // RecyclerView itself as its content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    private static String text(RecyclerView grid, int position) {
        // This needs the item to be laid out, or the view holder lookup gives null; each item view
        // is a TextView.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView)
                .getText().toString();
    }

    private void putPlaylist(String... files) throws Exception {
        Playlist playlist = new Playlist("mine", "Mine");
        for (String file : files) {
            // The title is the file name, so "/music/b.mp3" becomes "b.mp3"; the description is
            // empty and the type is "music".
            playlist.tracks.add(new AudioItem(new File(file).getName(), file, "", "music"));
        }
        // The playlist is saved under the activity's own PLAYLIST_FILE, so the started service
        // finds it.
        new Playlist.PlaylistLoader(playlist).save(app,
                Audioplayer_1592479312_da210452d1.PLAYLIST_FILE);
    }

    @Test
    public void startShowsTheTracksOfThePlaylistFile() throws Exception {
        putPlaylist("/music/a.mp3", "/music/b.mp3");
        RecyclerView grid = openScreen();
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 shows "b.mp3", so the file's track order reaches the grid unchanged.
        assertEquals("b.mp3", text(grid, 1));
    }

    @Test
    public void startWithoutAFileExpandsAndSavesTheAppsPlaylist() throws Exception {
        RecyclerView grid = openScreen();
        // With no file present, a second started service is run, and after it the grid holds one
        // item for each entry of playlist_titles.
        Host.runStartedService();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        assertEquals(titles[0], text(grid, 0));
        assertTrue(app.getFileStreamPath(Audioplayer_1592479312_da210452d1.PLAYLIST_FILE).exists());
    }

    @Test
    public void gridKeepsItsBaselineColumnsOnADefaultScreen() throws Exception {
        RecyclerView grid = openScreen();
        // Default qualifiers give three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void gridGainsColumnsOnALargeScreenInLandscape() throws Exception {
        RecyclerView grid = openScreen();
        int screenWidth = ScreenUtils.getScreenWidth(app);
        assertTrue(grid.getWidth() > screenWidth);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Detaching and reattaching the grid must leave the span count at four.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * The toast flag picks what ends the wait: a toast, or a dialog shown after the first.
     */
    private void chooseTrack(RecyclerView grid, int position, boolean toast) throws Exception {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The first dialog shows at once on the click, before any track info is ready.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The loop polls up to 500 times, 10 ms apart, which is about five seconds. A timeout
        // returns silently, and the caller's assertions then fail.
        for (int i = 0; i < 500; i++) {
            Host.idle();
            if (toast ? ShadowToast.getLatestToast() != null
                    : ShadowDialog.getShownDialogs().size() > 1) {
                return;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void aTrackWithTagsShowsThemInDialog2() throws Exception {
        File file = new File(app.getFilesDir(), "tagged.mp3");
        // An empty file is enough, since the shadow retriever answers by data source path, not by
        // file content.
        new FileOutputStream(file).close();
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        putPlaylist(file.getPath());
        chooseTrack(openScreen(), 0, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Tags appear in a fixed order between Title and File.
        assertEquals("Title: tagged.mp3\nArtist: The Band\nAlbum: First Album\nGenre: Jazz\nFile: "
                + file.getPath(), shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndFile() throws Exception {
        File file = new File(app.getFilesDir(), "plain.mp3");
        new FileOutputStream(file).close();
        putPlaylist(file.getPath());
        chooseTrack(openScreen(), 0, false);
        // Tags that were never seeded are left out, so only the Title and File lines remain.
        assertEquals("Title: plain.mp3\nFile: " + file.getPath(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aMissingOrUnreadableTrackFileShowsTheToast() throws Exception {
        File unreadable = new File(app.getFilesDir(), "broken.mp3");
        new FileOutputStream(unreadable).close();
        // This makes the shadow retriever throw for this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()),
                new IllegalArgumentException("not audio"));
        // The first path does not exist, while the second exists but cannot be read, so both cases
        // must end in the same toast.
        putPlaylist("/no/such/track.mp3", unreadable.getPath());
        RecyclerView grid = openScreen();
        for (int position = 0; position < 2; position++) {
            // The reset keeps the toast from position 0 from ending the wait for position 1.
            ShadowToast.reset();
            chooseTrack(grid, position, true);
            assertEquals(app.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
