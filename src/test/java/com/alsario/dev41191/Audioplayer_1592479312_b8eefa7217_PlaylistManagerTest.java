/*
 * Runs the PlaylistManagerTest cases it inherits against
 * Audioplayer_1592479312_b8eefa7217_PlaylistManager. Each override passes straight through to that
 * manager's static method for the same purpose, with the Robolectric application as the context
 * where one is needed.
 */
package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1592479312_b8eefa7217_PlaylistManagerTest extends PlaylistManagerTest {

    /**
     * Names the IntentService class that the inherited tests run.
     */
    @Override
    Class<? extends IntentService> manager() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.class;
    }

    /**
     * Read from the manager, not written out, so it always matches what the manager reports.
     */
    @Override
    String prefix() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592479312_b8eefa7217_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus getStatus() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * The busy checks, like getStatus, read through the application context.
     */
    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication());
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1592479312_b8eefa7217_PlaylistManager.isSavingOrExpanding(RuntimeEnvironment.getApplication());
    }
}
