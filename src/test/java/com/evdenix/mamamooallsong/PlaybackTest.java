/*
 * Drives the launched app's rows, buttons, options menu and context menu, then checks the state of
 * the AudioService and of the views. Each test launches through Host and calls idle, which runs
 * pending work and advances the main looper's clock before anything is asserted. Before each test,
 * ShadowMediaPlayer is set so that every data source reports a 60000 ms duration and takes 100 ms
 * to prepare. That is why time_total reads 1:00, why most actions are followed by idle(100), and
 * why finish() can compute how long a track has left to play.
 */
package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The music controls, through the launched app and the real AudioService (tracks last one minute). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio522841 a;
    private AudioService service;

    @Before
    public void decoder() {
        host = new Host();
        // MediaInfo(60000, 100) gives each source a 60000 ms duration and a 100 ms preparation
        // delay, whatever its URL.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    @After
    public void noListener() {
        // The create listener is static on ShadowMediaPlayer, so the one set in errorShowsAsTitle
        // would otherwise stay in place for later tests.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private void launch(Intent extras) {
        a = host.launch(extras);
        service = host.service(AudioService.class);
    }

    private void idle(long ms) {
        // Host.run is called on both sides of the clock advance, so pending work is handled both
        // before the delay and after the callbacks that fire during it.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    /** Plays the current track to its end, and prepares what comes next. */
    private void finish() {
        // Example: at position 2000 of 60000 this idles 58100 ms; the extra 100 ms matches the
        // preparation delay, so the next track is already prepared when the call returns.
        idle(service.getDuration() - service.getCurrentPosition() + 100);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle(100);
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition returns only rows that are laid out; the tests use rows
        // 0 to 3.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        // Reads the preferences file named after the activity class, where the modes are stored as
        // enum names such as SHUFFLE or ONE_TRACK.
        return a.getSharedPreferences("com.evdenix.mamamooallsong.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        launch(null);
        row(1).performClick();
        // 100 ms of preparation plus 2000 ms of playback is why time_current reads 0:02.
        idle(2100);
        assertPlaying(1);
        assertEquals("Evening Hum", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isSelected());
    }

    @Test
    public void transportButtons() {
        launch(null);
        click(R.id.play);
        assertPlaying(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // While paused, time_current blinks: it is hidden 450 ms after the pause and visible again
        // 500 ms later.
        idle(450);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // Another playlist in the service: the buttons only move this list's cursor.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        // The list has four rows, so next from nothing selects row 1, and two prev steps go from 1
        // to 0 and then wrap to row 3.
        click(R.id.next);
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(3).isSelected());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void seekBarDragSeeks() {
        launch(null);
        row(0).performClick();
        idle(100);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the 20 ms tolerance
        // allows for the clock moving during idle(10).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(10);
        assertEquals(30000, service.getCurrentPosition(), 20);
        assertEquals(30000, bar.getProgress(), 20);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        launch(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // Once shuffle is on, its indicator is tinted with the same color filter as the play
        // button.
        assertEquals(((ImageView) a.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        Playlist playlist = service.getPlaylist();
        // Rows are picked by their position in shuffleOrder, so next has to follow the shuffled
        // order rather than the row order.
        row(playlist.shuffleOrder.get(0)).performClick();
        click(R.id.next);
        assertPlaying(playlist.shuffleOrder.get(1));

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // With ONE_TRACK, a track that plays to its end starts again and the index does not
        // change.
        finish();
        assertPlaying(playlist.shuffleOrder.get(1));

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        // Position 3 is the last of the four shuffled tracks, so with ALL_TRACKS its completion
        // wraps to shuffleOrder position 0.
        row(playlist.shuffleOrder.get(3)).performClick();
        idle(100);
        finish();
        assertPlaying(playlist.shuffleOrder.get(0));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, completion still moves along shuffleOrder (0 to 1), but completing the
        // last position stops playback.
        finish();
        assertPlaying(playlist.shuffleOrder.get(1));
        row(playlist.shuffleOrder.get(3)).performClick();
        idle(100);
        finish();
        assertEquals(AudioService.State.Stopped, service.getState());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // In sequential order with ALL_TRACKS, row 3 is the last row, so its completion wraps to
        // row 0.
        row(3).performClick();
        idle(100);
        finish();
        assertPlaying(0);
    }

    @Test
    public void shareTellsWhatPlays() {
        launch(null);
        menu(R.id.share);
        // When nothing plays, the shared text names only the app; once a track plays, it carries
        // the track title and its URL.
        assertEquals("Listening to Songbook Player",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        idle(100);
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Rainy Walk http://localhost:8765/rainy_walk.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntent() {
        // The AutoPlayTrack extra is a row index; the track plays without any tap.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        idle(100);
        assertPlaying(2);
        assertEquals("Rainy Walk", text(R.id.track_title));
    }

    @Test
    public void contextMenuPlaybackItems() {
        launch(null);
        // Context menu items on row 1: 14 starts its track and is refused while that track plays,
        // 18 moves back to 0:00, 16 pauses, 15 resumes, and 17 stops, after which 16 is refused.
        assertTrue(host.select(host.contextMenu(1), 14));
        // Playing for about 5 s makes the jump back to 0:00 by item 18 visible in both the label
        // and the service position.
        idle(5000);
        assertPlaying(1);
        assertFalse(host.select(host.contextMenu(1), 14));
        assertTrue(host.select(host.contextMenu(1), 18));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, service.getCurrentPosition(), 20);
        assertTrue(host.select(host.contextMenu(1), 16));
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(host.select(host.contextMenu(1), 15));
        assertPlaying(1);
        assertTrue(host.select(host.contextMenu(1), 17));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(host.select(host.contextMenu(1), 16));
    }

    @Test
    public void errorShowsAsTitle() {
        launch(null);
        // setDataSource for this URL now throws the IOException, and its message becomes part of
        // the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/rainy_walk.wav"), new IOException("refused"));
        row(2).performClick();
        idle(100);
        assertEquals("Unable to play Rainy Walk: refused", text(R.id.track_title));
        ShadowMediaPlayer[] decoder = new ShadowMediaPlayer[1];
        // Captures the shadow of the next created player so that an error callback can be raised
        // on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> decoder[0] = shadow);
        row(3).performClick();
        // Only host.run here, so the player has been created but has not yet reached the 100 ms
        // preparation point when the error is raised.
        host.run();
        decoder[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(100);
        // The title shows the what and extra codes of the error callback, MEDIA_ERROR_UNKNOWN (1)
        // and MEDIA_ERROR_IO (-1004).
        assertEquals("Unable to play Live Radio: error 1 (-1004)", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws IOException {
        launch(null);
        // An empty file at the path createPath gives for the URL is enough for the service to play
        // that track from the file instead of streaming.
        File cached = new File(AudioCacheMap.EMPTY.createPath("http://localhost:8765/rainy_walk.wav"));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        row(2).performClick();
        idle(100);
        assertPlaying(2);
        assertFalse(service.isStreaming());
        // Row 3 has no cached file, so the service streams it.
        row(3).performClick();
        idle(100);
        assertTrue(service.isStreaming());
    }

    /** A PLAY of a playlist the service does not hold (as the cache sends after a download) loads it first. */
    @Test
    public void playOfAnotherPlaylistLoadsIt() {
        launch(null);
        String id = service.getPlaylist().id;
        // The first pass keeps the saved playlist file; the second pass deletes it first, and the
        // PLAY must still load the playlist and play index 1.
        for (boolean saved : new boolean[] {true, false}) {
            service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
            if (!saved)
                a.deleteFile("Audio522841_playlist.json");
            Intent load = Audio522841_PlaylistManager.createLoadIntent(a, "Audio522841_playlist.json");
            // The intent carries the wanted playlist id and a PendingIntent to the playlist
            // manager's load action, which the service uses when it holds another playlist.
            a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class)
                    .putExtra("com.evdenix.mamamooallsong.extra.TRACK_INDEX", 1)
                    .putExtra("com.evdenix.mamamooallsong.extra.PLAYLIST_ID", id)
                    .putExtra("com.evdenix.mamamooallsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1, load, 0)));
            idle(100);
            assertEquals(id, service.getPlaylist().id);
            assertPlaying(1);
            // Stopping between passes means each pass starts from the stopped state.
            a.startService(new Intent(service.getStopAction(), null, a, AudioService.class));
            host.run();
        }
    }
}
