package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evdenix.mamamooallsong.";
    private static final String BROADCAST = PREFIX + "AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private final int notificationId = IdGenerator.nextId();
    /** Set when the service is destroyed; a save not yet written then ends as CANCELLED. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, as API 26 and later
     * require. The "audio_cache" channel is created by AudioCacheService, which starts it.
     */
    static void enterForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(notificationId, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, notificationId);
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
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            send("ERROR", fileName);
            return;
        }
        if (destroyed) {
            send("CANCELLED", fileName);
            return;
        }
        try {
            cacheMap.writeFile(getFileStreamPath(fileName));
            send("SAVED", fileName);
        } catch (IOException e) {
            e.printStackTrace();
            send("ERROR", fileName);
        }
    }

    private void send(String name, String fileName) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
