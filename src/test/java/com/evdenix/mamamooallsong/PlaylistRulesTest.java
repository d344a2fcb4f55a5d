/*
 * Checks Playlist's movement through its tracks without a service: sequential and shuffled order,
 * the repeat modes for manual and completed advances, wrapping at both ends, the empty list, and
 * identity by id. It also checks how TimeFormat turns milliseconds into text.
 */
package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenix.mamamooallsong.Playlist.AdvanceReason;
import com.evdenix.mamamooallsong.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The play-order rules of Playlist, and TimeFormat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Each track uses the same "t" + index string for the three text arguments, and every track
     * has the type asset.
     */
    private static Playlist playlist(String id, int tracks) {
        String[] names = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            names[i] = "t" + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(names, names, names, types).build();
    }

    @Test
    public void sequentialOrderAndRepeatAtTheEnds() {
        Playlist p = playlist("p", 3);
        // A fresh playlist is at index -1, so the first manual next goes to 0.
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat off, a completed advance at the last track returns false and leaves the
        // index in place, while a manual one wraps to 0.
        assertFalse(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // previous from index 0 wraps to the last track.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK affects only COMPLETED advances; a MANUAL next still moves on to the next
        // track.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        // With no tracks, next and previous both return false and the index stays -1.
        Playlist empty = playlist("e", 0);
        assertFalse(empty.next(AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsFollowedBothWays() {
        Playlist p = playlist("p", 5);
        // shuffle must produce a permutation of all indices, which sorting the copy checks.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // Starting from -1, completed advances visit shuffleOrder exactly once, and the loop ends
        // when the last one returns false.
        while (p.next(AdvanceReason.COMPLETED))
            played.add(p.getCurrentIndex());
        assertEquals(order, played);
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(order.get(0), (Integer) p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(order.get(4), (Integer) p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(order.get(3), (Integer) p.getCurrentIndex());
    }

    @Test
    public void sameIdIsTheSamePlaylist() {
        Playlist p = playlist("p", 2);
        // Only the id counts: a playlist with the same id and four tracks is the same, and null is
        // not.
        assertTrue(p.isSameAs(playlist("p", 4)));
        assertFalse(p.isSameAs(playlist("q", 2)));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void timeFormat() {
        // Milliseconds are truncated to whole seconds, so 999 gives 0:00; from one hour on, an
        // hour field is added (3607000 ms is 1:00:07).
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:07", TimeFormat.format(3607000));
    }
}
