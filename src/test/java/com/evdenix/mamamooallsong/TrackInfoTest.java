/*
 * Tests the track-info flow: item 6 of a row's context menu shows a progress dialog and then the
 * info dialog, whose texts and section visibility are checked. A local HttpServer from Host.serve
 * plays the stream's stats page. Its handler blocks on gate until the test counts it down, which
 * lets a test cancel the progress while the fetch is still waiting. stopServer opens the gate
 * before stopping the server. MetadataTask.parse is also tested directly on page text.
 */
package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/** The context menu's track info: progress dialog 3, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog texts join their lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The artist, album and year sections must be GONE in every dialog that info() checks.
     */
    private static final int[] HIDDEN = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
            R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text};
    /**
     * The stats section is visible only for the live stream when its stats page was read.
     */
    private static final int[] STREAM = {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text};
    /**
     * A count of one means a single countDown releases every waiting handler, and any later
     * countDown does nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        // The gate is opened first so that no handler thread is left blocked in await after the
        // test.
        gate.countDown();
        if (server != null)
            server.stop(0);
    }

    /** Serves this status and body at /7.html (404 elsewhere), once the gate opens. */
    private void serve(int status, String body) throws IOException {
        server = Host.serve(exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped in
                // one.
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            boolean page = "/7.html".equals(exchange.getRequestURI().getPath());
            // Any other path gets 404 but still receives the same body.
            exchange.sendResponseHeaders(page ? status : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** The info dialog now showing (the progress dialog gone), checked for title and description. */
    private static Dialog info(String title, String description) {
        // Every ProgressDialog shown so far must be closed before the latest dialog is taken as
        // the info dialog.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertVisible(dialog, true, R.id.description_heading, R.id.description_line);
        assertVisible(dialog, false, HIDDEN);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertVisible(Dialog dialog, boolean visible, int... ids) {
        for (int id : ids)
            assertEquals(visible ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
    }

    @Test
    public void assetAndRemoteTracksShowTitleAndDescription() {
        Host host = new Host();
        host.launch();
        assertTrue(host.select(host.contextMenu(0), 6));
        Dialog dialog = info("Morning Bell", "A short bell tone, bundled with the app.");
        assertVisible(dialog, false, STREAM);
        // android.R.id.button1 is the dialog's positive button; after run() the dialog must be
        // dismissed.
        dialog.findViewById(android.R.id.button1).performClick();
        host.run();
        assertFalse(dialog.isShowing());

        assertTrue(host.select(host.contextMenu(2), 6));
        assertVisible(info("Rainy Walk", "A longer track played from the server."), false, STREAM);
    }

    @Test
    public void liveStreamShowsTheServersListenerStats() throws IOException {
        // The fields, in order, are 3 current, 1 status, 9 peak, 100 max, 5 unique and 128
        // bitrate; the rest, commas included, is the song title.
        serve(200, "<html><body>3,1,9,100,5,128,Song, with a comma</body></html>");
        // The gate opens before launch, so the fetch is never held.
        gate.countDown();
        Host host = new Host();
        host.launch();
        assertTrue(host.select(host.contextMenu(3), 6));
        // With stats, the title becomes the track title, a blank line, then the song title.
        Dialog dialog = info("Live Radio" + NL + NL + "Song, with a comma", "The server's live stream.");
        assertVisible(dialog, true, STREAM);
        assertEquals("Stream is online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingStopsTheFetchAndAFailingServerEndsTheProgress() throws IOException {
        // The gate stays closed, so the fetch waits on the server while the progress dialog is
        // cancelled.
        serve(500, "");
        Host host = new Host();
        Audio522841 activity = host.launch();
        // Calling onContextItemSelected directly lets the test read trackInfoTask right after the
        // fetch starts.
        activity.onContextItemSelected(Host.item(host.contextMenu(3), 6));
        InfoTask task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        gate.countDown();
        host.run();
        // Once the gate opens and the 500 response arrives, the cancelled task shows no dialog, so
        // the progress dialog is still the latest.
        assertSame(progress, ShadowDialog.getLatestDialog());

        assertTrue(host.select(host.contextMenu(3), 6));
        // With the 500 response, the info dialog still appears, but with no song in the title and
        // no stats section.
        assertVisible(info("Live Radio", "The server's live stream."), false, STREAM);
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void dialogIsShownAgainAfterRecreationAtItsScrollPosition() {
        Host host = new Host();
        host.launch();
        assertTrue(host.select(host.contextMenu(0), 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 50);
        assertEquals(50, dialog.findViewById(R.id.scrollview).getScrollY());

        // Recreation shows a new dialog instance with the same scroll position.
        host.controller.recreate();
        host.run();
        Dialog again = info("Morning Bell", "A short bell tone, bundled with the app.");
        assertNotSame(dialog, again);
        assertEquals(50, again.findViewById(R.id.scrollview).getScrollY());

        // Rotated while the fetch runs: the playlist is still being loaded when the fetch restarts.
        host.controller.get().onContextItemSelected(Host.item(host.contextMenu(0), 6));
        host.controller.recreate();
        host.run();
        info("Morning Bell", "A short bell tone, bundled with the app.");
    }

    @Test
    public void statsPageGivesItsFieldsInOrder() {
        // Tags are stripped and each field is trimmed; the song title keeps its inner comma, so "
        // A, B  " becomes "A, B".
        ListenerStats stats = MetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body> 3, 0,9,100,5 ,64,  A, B  </body></html>");
        assertEquals("3 0 9 100 5 64 A, B", stats.currentListeners + " " + stats.status + " " + stats.peakListeners
                + " " + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getSongTitle());
    }

    @Test
    public void malformedStatsPageGivesNoStats() {
        // Fewer than seven fields, or a field that is not a number, gives the shared
        // ListenerStats.empty() instance.
        assertSame(ListenerStats.empty(), MetadataTask.parse("<html><body>3,1,9,100</body></html>"));
        assertSame(ListenerStats.empty(), MetadataTask.parse("<html><body>3,1,many,100,5,128,Song</body></html>"));
    }
}
