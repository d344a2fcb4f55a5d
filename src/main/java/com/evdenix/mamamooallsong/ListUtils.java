/*
 * Static helpers only; the private constructor stops instances, and Playlist.isSameAs uses equal
 * for ids that may be null.
 */
package com.evdenix.mamamooallsong;

public final class ListUtils {
    private ListUtils() {
    }

    /** Null-safe equality: two nulls are equal, otherwise a.equals(b) (element-wise for lists). */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
