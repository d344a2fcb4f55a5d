/*
 * Start-up wiring that gives two static helpers what they need before any screen or service runs.
 */
package com.evdenix.mamamooallsong;

import android.app.Application;

import java.io.File;

/**
 * Hands the application context to NetworkChecker and the cache folder to AudioCacheMap, whose
 * static methods take no context.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(getApplicationContext());
        File folder = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache folder is used instead.
        AudioCacheMap.setCacheFolder(folder != null ? folder : getCacheDir());
    }
}
