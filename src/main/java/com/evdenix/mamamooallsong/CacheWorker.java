/*
 * Shared plumbing for the cache's IntentService workers. A subclass passes a name, which fixes the
 * prefix of its result broadcasts, and says whether it is started as a foreground service. When it
 * is, onStartCommand puts it in the foreground before the base class queues the intent for
 * onHandleIntent. Results are built with result, which copies every extra of the request. They are
 * sent with send through LocalBroadcastManager, so they stay inside the app's process.
 */
package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's worker services (FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater): each handles its intents one at a time on its own thread and reports every
 * result as the local broadcast "&lt;name&gt;.broadcast.&lt;RESULT&gt;", which carries the extras of the
 * request it answers.
 */
abstract class CacheWorker extends IntentService {
    static final String EXTRA = "com.evdenix.mamamooallsong.extra.";

    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Each worker instance takes its own id, so the foreground notifications of different workers
     * do not replace one another.
     */
    private final int notificationId = IdGenerator.nextId();
    /** Set when the service is destroyed; work it had not finished then ends as CANCELLED. */
    volatile boolean destroyed;

    /** foreground: the service is started with startForegroundService. */
    CacheWorker(String name, boolean foreground) {
        super(name);
        // For the name FileDownloader, a DOWNLOADED result has the action
        // com.evdenix.mamamooallsong.FileDownloader.broadcast.DOWNLOADED.
        this.broadcastPrefix = "com.evdenix.mamamooallsong." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /**
     * On API 26 and later a service started with startForegroundService must enter the
     * foreground at once. The "audio_cache" channel is made by AudioCacheService, which starts it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** The broadcast of a result, holding the request's extras. */
    Intent result(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        // Receivers' filters must also list CATEGORY_DEFAULT, because a filter matches only if it
        // holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
