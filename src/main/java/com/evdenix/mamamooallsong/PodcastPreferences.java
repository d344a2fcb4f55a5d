/*
 * Has no instances; getPlayerMode ignores its context and always returns PlayerMode.STREAM, so
 * every caller gets the same mode.
 */
package com.evdenix.mamamooallsong;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app only streams (a cached file is played when there is one). */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
