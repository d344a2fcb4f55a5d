package com.evdenix.mamamooallsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Starts the app from its launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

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
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio522841 activity = new Host().launch();
        System.out.println(screen(activity));

        assertEquals("All Songs", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        String[] expected = activity.getResources().getStringArray(R.array.Audio522841_track_titles);
        org.junit.Assert.assertArrayEquals(expected, titles(activity));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void startsOnlineByExpandingThenLoadingTheSavedPlaylist() {
        Host host = new Host();
        Audio522841 activity = host.launch();
        System.out.println(screen(activity));
        File saved = activity.getFileStreamPath("Audio522841_playlist.json");
        assertTrue(saved.exists());
        assertEquals(4, titles(activity).length);
    }
}
