/*
 * Robolectric tests that start the Audio522841 activity through Host and check what it shows: the
 * action bar title, the track rows, the music controls and the options menu. The screen and titles
 * helpers read only the RecyclerView's attached child rows, not the adapter's full item count. The
 * record helper must run before the launch or click whose playlist broadcasts a test checks,
 * because it only collects broadcasts sent after it registers. The online test chains three starts
 * that share the playlist file saved in the app's files directory, so their order matters.
 */
package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Starts the app from its launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Builds a printable dump of the screen: a title line, one line per attached row ("row 0
     * [current] title - description" when the row is selected), then the controls line as "track
     * current / total".
     */
    static String screen(Audio522841 activity) {
        StringBuilder out = new StringBuilder("title: " + activity.getSupportActionBar().getTitle() + "\n");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            out.append("row ").append(i).append(row.isSelected() ? " [current] " : " ")
                    .append(((TextView) row.findViewById(R.id.item_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.item_description)).getText()).append('\n');
        }
        return out.append("controls: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).toString();
    }

    /**
     * The array length is the number of attached child rows, so a playlist longer than the screen
     * gives fewer titles than tracks.
     */
    static String[] titles(Audio522841 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = new String[recycler.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString();
        return titles;
    }

    @Test
    public void startsOfflineFromTheTrackArrays() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityManager reports no connection, so this launch
        // sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host host = new Host();
        Audio522841 activity = host.launch();
        System.out.println(screen(activity));

        // Offline, the options menu has no refresh item, so findItem returns null.
        assertNull(host.optionsMenu().findItem(R.id.refresh));
        assertEquals("All Songs", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        // The offline list must match the bundled track-titles array exactly, in the same order.
        String[] expected = activity.getResources().getStringArray(R.array.Audio522841_track_titles);
        org.junit.Assert.assertArrayEquals(expected, titles(activity));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void startsOnlineByExpandingThenLoadingTheSavedPlaylist() throws Exception {
        Host host = new Host();
        // Recording starts before the launch so that broadcasts sent during startup are captured.
        List<String> broadcasts = record();
        Audio522841 activity = host.launch();
        System.out.println(screen(activity));
        assertEquals(4, titles(activity).length);
        // No saved file exists yet on the first start, so loading reports NOT_FOUND, and the
        // playlist is then expanded.
        assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED null"));
        File saved = activity.getFileStreamPath("Audio522841_playlist.json");
        assertTrue(saved.exists());

        // A second start loads the saved playlist.
        host.controller.pause().stop().destroy();
        host.run();
        Host second = new Host();
        // Each record() call returns a new list, so the earlier list stops seeing the broadcasts
        // this test checks.
        broadcasts = record();
        activity = second.launch();
        // Exact order: the saved playlist is loaded and then saved again, and it is not expanded.
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertEquals(4, titles(activity).length);

        // A playlist saved more than a day ago is stale and expanded again.
        second.controller.pause().stop().destroy();
        second.run();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 2 * 86400000 ms is two days, older than the one-day limit, so the next start treats the
        // file as stale.
        json.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Host third = new Host();
        broadcasts = record();
        activity = third.launch();
        // STALE must be the very first broadcast, ahead of the expansion that follows it.
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED null"));
        assertEquals(4, titles(activity).length);
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpanded() {
        Host host = new Host();
        Audio522841 activity = host.launch();
        MenuItem refresh = host.optionsMenu().findItem(R.id.refresh);
        List<String> broadcasts = record();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the expansion is pending, the refresh item carries an action view as its progress
        // indicator.
        assertNotNull(refresh.getActionView());
        host.run();
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertNull(refresh.getActionView());

        // An expansion that fails ends the progress too.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Clearing the current playlist before run() makes this second expansion fail; the action
        // view must still be removed.
        Audio522841_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertNull(refresh.getActionView());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio522841 activity = new Host().launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played since launch, so only a toast appears.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** The playlist manager's broadcasts, as action and status. */
    static List<String> record() {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(Audio522841_PlaylistManager.ACTION_PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action's last dot-separated part plus the STATUS extra, for example
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing extra is concatenated as "null",
                // giving "PLAYLIST_SAVED null".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        return broadcasts;
    }
}
