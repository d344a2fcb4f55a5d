/*
 * Contract between the audio cache and its users, covering status and progress updates keyed by
 * track URL, download requests, and lookups of entries, cached flags and file paths.
 */
package com.evdenix.mamamooallsong;

import android.app.PendingIntent;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

/** What the audio cache offers its clients; AudioCacheService implements it. */
public interface AudioCacheApi {
    /** Told of every status change of a cache entry. */
    interface CacheStatusListener {
        /**
         * AudioCacheMap.putStatus passes the entry's key here, so fileName receives the track URL
         * key, and only when the status really changed.
         */
        void updateStatus(String fileName, CacheStatus status);
    }

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheStatus status);

    /**
     * Downloads fromUri into the cache unless it is there: true when it is there or on its way,
     * false without a network.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setCacheFlag(String key, boolean cached);

    String getPath(String key);
}
