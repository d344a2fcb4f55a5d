/*
 * Worker service that loads one cache file, named in the request's FILENAME extra, and replies
 * through CacheWorker's send with FILE_NOT_FOUND, CANCELLED, LOADED or ERROR.
 */
package com.evdenix.mamamooallsong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the app's files folder) into a new AudioCacheMap and
 * registers it with AudioCacheService under that name before LOADED is sent. A file that
 * AudioCacheService marked as not found (a merged or missing merge file) is not looked for again.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        // Passes false to CacheWorker, whereas the saver and updater pass true.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        // FILE_NOT_FOUND is the default, so both the isNotFound skip and a FileNotFoundException
        // from readFile end with it.
        String result = "FILE_NOT_FOUND";
        try {
            if (!AudioCacheService.isNotFound(this, fileName)) {
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                cacheMap.readFile(getFileStreamPath(fileName));
                // Set before the destroyed check: the file was read, but if the service was
                // destroyed meanwhile the map is dropped rather than registered.
                result = "CANCELLED";
                if (!destroyed) {
                    AudioCacheService.registerCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            }
        } catch (FileNotFoundException e) {
            // result stays FILE_NOT_FOUND
        } catch (IOException e) {
            // Any other read failure, such as a wrong format version or an unknown status name,
            // becomes ERROR; FileNotFoundException is caught first because it is a subclass of
            // IOException.
            result = "ERROR";
        }
        send(result(result, request));
    }
}
