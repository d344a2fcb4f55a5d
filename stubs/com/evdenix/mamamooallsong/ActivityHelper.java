package com.evdenix.mamamooallsong;

import android.app.Activity;

/**
 * STAND-IN: ads are not rebuilt in this project. There is no ad provider, so the screen treats
 * ads as disabled.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** No ad provider is configured: always null. */
    public static Object getAdProvider(Activity activity) {
        return null;
    }
}
