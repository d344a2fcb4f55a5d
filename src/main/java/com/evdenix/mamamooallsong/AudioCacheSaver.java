/*
 * Worker service that saves one registered cache map to its file and replies SAVED, CANCELLED or
 * ERROR.
 */
package com.evdenix.mamamooallsong;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder. It is started with startForegroundService.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(EXTRA + "FILENAME");
        // CANCELLED when the service was destroyed before the write began; nothing is written
        // then.
        String result = "CANCELLED";
        if (!destroyed) {
            try {
                // Writes the map registered under fileName, replacing the whole content of the
                // file.
                AudioCacheService.getCacheMap(fileName).writeFile(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        send(result(result, request));
    }
}
