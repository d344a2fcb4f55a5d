package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (in the app's files folder) into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name before LOADED is sent. A merge load of a file that was
 * already merged (or found missing) reports FILE_NOT_FOUND without looking again.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evdenix.mamamooallsong.";
    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed; a load still running then ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (fileName == null || fileName.length() == 0) {
            send("ERROR", fileName, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(fileName);
        if ((mergeAndDelete && AudioCacheService.isNotFound(this, fileName)) || !file.exists()) {
            send("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            cacheMap.readFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            send("ERROR", fileName, mergeAndDelete);
            return;
        }
        if (destroyed) {
            send("CANCELLED", fileName, mergeAndDelete);
            return;
        }
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        send("LOADED", fileName, mergeAndDelete);
    }

    private void send(String name, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
