/*
 * Sends actions directly to Audio522841_PlaylistManager as started-service intents and checks the
 * broadcasts it sends, as recorded by StartAppTest.record. Action names are built from
 * ACTION_PREFIX plus "action." plus the name, and the file name travels in the FILENAME extra when
 * one is given. Each start is followed by host.run, so the service has handled it before anything
 * is asserted.
 */
package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/** The playlist manager's rules: cancel, a missing file name, load and save errors, the stored status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio522841_PlaylistManager.ACTION_PREFIX;
    private static final String EXTRA = "com.evdenix.mamamooallsong.PlaylistManager.extra.";
    private final Host host = new Host();
    private final List<String> broadcasts = StartAppTest.record();

    private void start(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio522841_PlaylistManager.class);
        if (fileName != null)
            intent.putExtra(EXTRA + "FILENAME", fileName);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void aCancelEndsTheLoadsThatFollow() {
        // A CANCEL received before any load still applies, so the LOAD that follows reports
        // CANCELLED_LOADING instead of loading.
        start("CANCEL", null);
        start("LOAD", "Audio522841_playlist.json");
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());
    }

    @Test
    public void aLoadWithoutFileNameOrOfABrokenFileFails() throws Exception {
        // A LOAD without a file name gives a single ERROR broadcast; the truncated JSON in
        // broken.json gives ERROR followed by PLAYLIST_NOT_LOADED.
        start("LOAD", null);
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        start("LOAD", "broken.json");
        assertEquals("[ERROR ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString());
    }

    @Test
    public void savingWithoutAPlaylistFails() {
        // With no playlist to save, the manager broadcasts ERROR_SAVING and creates no file.
        start("SAVE", "Audio522841_playlist.json");
        assertEquals("[ERROR ERROR_SAVING]", broadcasts.toString());
        assertFalse(host.app.getFileStreamPath("Audio522841_playlist.json").exists());
    }

    @Test
    public void theStatusKeptInPreferencesStopsANewStartFromLoading() {
        // A stored EXPANDING status makes both isLoading and isSaving true, so a new launch starts
        // no load, sends no broadcast and shows the refresh item's action view.
        host.app.getSharedPreferences("com.evdenix.mamamooallsong.Audio522841.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(Audio522841_PlaylistManager.isLoading(host.app) && Audio522841_PlaylistManager.isSaving(host.app));
        host.launch();
        assertEquals("[]", broadcasts.toString());
        assertTrue(host.optionsMenu().findItem(R.id.refresh).getActionView() != null);
    }
}
