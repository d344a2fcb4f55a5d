/*
 * Worker service that stamps one finished download into a cache file that may not be loaded in
 * memory, and replies SAVED, CANCELLED or ERROR.
 */
package com.evdenix.mamamooallsong;

import android.content.Intent;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) as cached and DOWNLOADED in the cache file it
 * was started for, AUDIO_CACHE_FILENAME, once that file is no longer the current one: in the map
 * registered under that name, else in the file's own entries, and writes the file again. It is
 * started with startForegroundService.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        String result = "CANCELLED";
        try {
            // A registered map is used first, so the in-memory copy and the file stay the same;
            // otherwise a fresh map is filled from the file.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                // A missing file is not an error: the new map then holds only this one entry when
                // it is written.
                if (file.exists()) {
                    cacheMap.readFile(file);
                }
            }
            if (!destroyed) {
                // putStatus runs last, so a listener told of DOWNLOADED already finds the cached
                // flag and the path in place.
                cacheMap.setCached(key, true);
                // setPath keeps only the file name of PATH.
                cacheMap.setPath(key, request.getStringExtra(EXTRA + "PATH"));
                cacheMap.putStatus(key, CacheStatus.DOWNLOADED);
                cacheMap.writeFile(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        send(result(result, request));
    }
}
