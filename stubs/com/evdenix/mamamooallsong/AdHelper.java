package com.evdenix.mamamooallsong;

/**
 * STAND-IN: ads are not rebuilt in this project. This no-op takes the place of the ad library's
 * helper so the screen's calls compile and run; it loads and shows nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would initialise the header ad; does nothing. */
    public static void init() {
    }

    /** Would reload the ads after a restart; does nothing. */
    public static void reload() {
    }
}
