/*
 * Turns a millisecond count into a clock string with Locale.US digits; minutes are zero-padded
 * only when an hour part is shown.
 */
package com.evdenix.mamamooallsong;

import java.util.Locale;

/** Formats play times for the player controls. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        // Truncates, so 59999 ms shows as "0:59"; 3725000 ms is 3725 s, which gives 1 h 2 min 5 s,
        // or "1:02:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
