/*
 * Holds the cache state of one track: whether its file in the cache folder is complete, that
 * file's name, its download or play status and its play progress. A lookup with no entry gets the
 * one shared empty item, never null.
 */
package com.evdenix.mamamooallsong;

/**
 * One entry of an AudioCacheMap: the cache state of a track, keyed by its URL in the map.
 */
public class CacheItem {
    /** Download and play states of a track. */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** True while the track's file in the cache folder is complete. */
    public boolean cached;
    /** Name of the track's file inside the cache folder ("" when none). */
    public String filename = "";
    public CacheStatus status = CacheStatus.NONE;
    /** Play progress in percent, kept so a track can be resumed or restarted. */
    public int progress;

    /** The shared item returned where there is no entry; it must not be changed. */
    public static CacheItem getEmptyItem() {
        return EMPTY;
    }
}
