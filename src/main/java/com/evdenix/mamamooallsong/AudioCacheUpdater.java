package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME) when
 * that file is no longer the current one: the registered map of that name, or else the file's
 * own contents, gets the entry marked cached and DOWNLOADED, and the file is written again.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.evdenix.mamamooallsong.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    private final int notificationId = IdGenerator.nextId();
    /** Set when the service is destroyed; an update not yet written then ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                if (file.exists()) {
                    cacheMap.readFile(file);
                }
            }
            if (destroyed) {
                send("CANCELLED", key, null);
                return;
            }
            cacheMap.setCached(key, true);
            cacheMap.setPath(key, path);
            cacheMap.putStatus(key, CacheStatus.DOWNLOADED);
            cacheMap.writeFile(file);
            send("SAVED", key, intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send("ERROR", key, null);
        }
    }

    /** Sends a result; SAVED also carries PATH and the autoplay extras of the request. */
    private void send(String name, String key, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        if (request != null) {
            intent.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
