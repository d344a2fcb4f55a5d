/*
 * End-to-end tests of the audio cache, driven through Host, which runs the real activity and
 * services, while a JDK HttpServer serves the fixed SOUND bytes as the remote track. Tests seed
 * cache files with a throwaway AudioCacheMap, start work from context-menu groups or
 * AudioCacheService action intents, and check local broadcasts, the service's map, the files on
 * disk and posted notifications. The served Content-Type lives in the volatile type field, so a
 * test can switch the reply between acceptable and refused.
 */
package com.evdenix.mamamooallsong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache's jobs, from the track's context menu and from AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix from which these tests build action, broadcast and extra names.
     */
    static final String P = "com.evdenix.mamamooallsong.";
    static final String TRACK = "http://localhost:8765/rainy_walk.wav";
    static final String LIVE = "http://localhost:8765/stream";
    /**
     * 50000 bytes of a repeating pattern, so a copy that drops, reorders or truncates bytes fails
     * the byte comparison.
     */
    static final byte[] SOUND = new byte[50000];
    static {
        for (int i = 0; i < SOUND.length; i++)
            SOUND[i] = (byte) (i * 7);
    }
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * Set on the test thread and read on the server's handler thread, hence volatile.
     */
    volatile String type = "audio/wav";

    @Before
    public void setUp() {
        // External storage is reported as mounted, and every MediaPlayer source as a 60000 ms
        // track with no preparation delay, so playback can begin without real media.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    static IntentFilter listenTo(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(P + action);
        return filter;
    }

    /** Records the last part of each of these broadcasts' actions, in the order they are sent. */
    static List<String> listen(String sender, String... names) {
        IntentFilter filter = listenTo();
        for (String name : names)
            filter.addAction(P + sender + ".broadcast." + name);
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in
                // ".broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Local broadcasts are delivered through the main looper, so the list fills only when a
        // test runs Host.run or idles the looper.
        return heard;
    }

    static File file(String url) {
        // Where the app keeps the cached copy of url, taken from the shared EMPTY map.
        return new File(AudioCacheMap.EMPTY.createPath(url));
    }

    /** Writes a cache file that holds the urls as downloaded, with their files when withFiles. */
    void seed(String cacheFile, boolean withFiles, String... urls) throws IOException {
        // The map only writes the file: its paths point where the service will look, and writeFile
        // stores it in the app's private files directory.
        AudioCacheMap map = new AudioCacheMap(null);
        for (String url : urls) {
            map.setPath(url, file(url).getPath());
            map.setCached(url, true);
            if (withFiles) {
                file(url).getParentFile().mkdirs();
                Files.write(file(url).toPath(), SOUND);
            }
        }
        map.writeFile(app.getFileStreamPath(cacheFile));
    }

    /** Starts AudioCacheService with one of its actions, as another component would. */
    void send(Host host, String action, String extra, String value) {
        // startService only queues the explicit intent; host.run then delivers it and settles
        // everything it starts.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        host.run();
    }

    void serve() throws IOException {
        server = Host.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is sent up front, so the download knows its total, which the
            // progress notification's maximum must equal.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
    }

    @Test
    public void downloadsATrack() throws IOException {
        serve();
        Host host = new Host();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> heard = listen("AudioCache", "DOWNLOADED", "ALREADY_IN_CACHE");
        // The download notification, as it stands when each PROGRESS has reached the cache service.
        List<Notification> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, listenTo("FileDownloader.broadcast.PROGRESS"));

        // An HTML reply must be refused: the item ends in ERROR and no file is left behind.
        type = "text/html";
        send(host, "DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(CacheStatus.ERROR, cache.getItem(TRACK).status);
        assertFalse(file(TRACK).exists());

        type = "audio/wav";
        // With audio served again, the row's menu download must leave a file that matches SOUND
        // byte for byte.
        assertTrue(host.select(host.contextMenu(2), 12));
        assertArrayEquals(SOUND, Files.readAllBytes(file(TRACK).toPath()));
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(TRACK).status);
        // Already the first PROGRESS broadcast must find a notification whose maximum is the full
        // length and whose progress is above zero.
        assertEquals(SOUND.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // A second request for a cached track broadcasts ALREADY_IN_CACHE, and by then the
        // download notification has been removed.
        send(host, "DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(asList("DOWNLOADED", "ALREADY_IN_CACHE"), heard);
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadsThenPlaysFromTheCachedFile() throws IOException {
        serve();
        Host host = new Host();
        host.launch();
        // After this menu choice the track plays from its cached file, so the player must not be
        // streaming.
        assertTrue(host.select(host.contextMenu(2), 11));
        AudioService audio = host.service(AudioService.class);
        assertEquals(TRACK, audio.getCurrentItem().url);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelsARunningDownload() throws IOException {
        Host host = new Host();
        Audio522841 activity = host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        FileDownloader downloader = host.service(FileDownloader.class);
        // Download, then cancel from the menu before the downloader has got the track.
        activity.onContextItemSelected(Host.item(host.contextMenu(2), 12));
        activity.onContextItemSelected(Host.item(host.contextMenu(2), 13));
        // Neither menu choice went through Host.run, so both service intents are still queued;
        // taking them here lets the test decide when each one is handled.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        server = Host.serve(exchange -> {
            // Half the track, then the system hands the cancel to the running downloader.
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes the reply chunked, so the downloader cannot know its end; the
            // cancel is handed over mid-body on the server's thread.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(SOUND, 0, SOUND.length / 2);
            exchange.getResponseBody().flush();
            downloader.onStartCommand(cancel, 0, 0);
            exchange.close();
        });
        // Queues the download again, so run delivers it and the fetch meets the cancel halfway
        // through the track.
        app.startService(download);
        host.run();
        assertEquals(CacheStatus.CANCELLED, cache.getItem(TRACK).status);
        assertFalse(file(TRACK).exists());
        // A cancel must leave neither the finished file nor the partial .part file.
        assertFalse(new File(file(TRACK) + ".part").exists());
    }

    @Test
    public void aDownloadThatEndsWhileTheCacheIsSavedIsSavedToo() throws Exception {
        serve();
        Host host = new Host();
        Audio522841 activity = host.launch();
        host.service(AudioCacheSaver.class);
        activity.onContextItemSelected(Host.item(host.contextMenu(2), 12));
        // The fetch intent is held back while the save is requested, so the test can force the
        // order in which they are handled.
        Intent fetch = shadowOf(app).getNextStartedService();
        host.service(AudioCacheService.class).saveCache("audio_cache.dat");
        Intent save = shadowOf(app).getNextStartedService();
        // The track arrives later, and the saver writes the map before the service hears of it.
        Thread.sleep(10);
        // The fetch goes first and the save after it, yet the file read back must show the track
        // cached, so a download that finishes after the save still reaches the saved map.
        host.deliver(fetch);
        host.deliver(save);
        host.run();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFile(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(TRACK));
    }

    @Test
    public void deletesACachedTrack() throws IOException {
        seed("audio_cache.dat", true, TRACK);
        Host host = new Host();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> heard = listen("AudioCache", "DELETED");
        assertTrue(host.select(host.contextMenu(2), 19));
        assertFalse(file(TRACK).exists());
        assertFalse(cache.isCached(TRACK));

        // The file is written back and flagged by hand, so the DELETE action intent meets the same
        // state the menu did.
        Files.write(file(TRACK).toPath(), SOUND);
        cache.setCacheFlag(TRACK, true);
        send(host, "DELETE", "FROM_URI", TRACK);
        assertFalse(file(TRACK).exists());
        assertEquals(asList("DELETED", "DELETED"), heard);
    }

    @Test
    public void cacheSurvivesARestart() throws IOException {
        // The screen's own cache file of an earlier version holds the track.
        seed("Audio522841_cache.dat", true, TRACK);
        Host host = new Host();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // On start the old per-screen cache file is read, the service switches to audio_cache.dat
        // and the old file is removed.
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached(TRACK));
        assertFalse(app.getFileStreamPath("Audio522841_cache.dat").exists());
        send(host, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: LOAD_CACHE reads the file back, and the screen then works on that map.
        Host again = new Host();
        // A fresh Host clears the static registry and the broadcast manager, so only the saved
        // file carries the track across.
        send(again, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(TRACK));
        again.launch();
        assertTrue(again.service(AudioCacheService.class).isCached(TRACK));
    }

    @Test
    public void cacheSyncUnflagsATrackWhoseFileIsGone() throws IOException {
        // Online the playlist arrives after the cache file is loaded.
        seed("audio_cache.dat", true, TRACK, LIVE);
        // TRACK stays flagged but loses its file, while LIVE keeps its file and must stay cached.
        file(TRACK).delete();
        Host host = new Host();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached(TRACK));
        assertTrue(cache.isCached(LIVE));
        // Host.item throws when the menu lacks the group, so this checks the row offers group 12
        // again once TRACK's flag is cleared.
        Host.item(host.contextMenu(2), 12);
        // Offline the list is built at once and the cache file is loaded after it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        seed("audio_cache.dat", true, TRACK, LIVE);
        file(TRACK).delete();
        Host offline = new Host();
        // The service exists before the activity, which is built step by step so the observer can
        // be attached after create and before the cache file has been loaded.
        AudioCacheService offlineCache = offline.service(AudioCacheService.class);
        offline.controller = Robolectric.buildActivity(Audio522841.class).create();
        boolean[] redrawn = {false};
        ((RecyclerView) offline.controller.get().findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        // Each redraw overwrites the flag, so it ends true only if the last redraw
                        // came after TRACK's flag was cleared.
                        redrawn[0] = !offlineCache.isCached(TRACK);
                    }
                });
        offline.controller.start().postCreate(null).resume().visible();
        offline.run();
        assertFalse(offlineCache.isCached(TRACK));
        assertTrue(redrawn[0]);
        Host.item(offline.contextMenu(2), 12);
    }

    @Test
    public void withoutANetworkNothingStarts() throws IOException {
        seed("audio_cache.dat", true, TRACK);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host host = new Host();
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The delete choice is still offered offline; the checks below show that selecting it
        // leaves both file and flag in place.
        assertTrue(host.select(host.contextMenu(2), 19));
        // Both calls report failure at once rather than queueing work.
        assertFalse(cache.deleteCached(TRACK));
        assertFalse(cache.download(TRACK, true, false, null));
        host.run();
        assertTrue(file(TRACK).exists());
        assertTrue(cache.isCached(TRACK));
        // No downloader service was ever created and no notification was posted, so nothing
        // started in the background.
        assertFalse(host.services.containsKey(FileDownloader.class));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
