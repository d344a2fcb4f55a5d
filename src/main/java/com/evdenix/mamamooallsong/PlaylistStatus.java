/*
 * Each job phase (loading, expanding, saving) has an in-progress constant plus its outcome, error
 * and cancelled constants.
 */
package com.evdenix.mamamooallsong;

/** Status of the playlist manager's current job; stored by name in preferences and broadcasts. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
