/*
 * Robolectric tests of AudioCacheMap: merging two maps, which changes reach the status listener,
 * where cache paths point, and how AudioCacheLoader handles a cache file that is absent or
 * unreadable. The loader test hears broadcasts through CacheTest.listen and then checks the static
 * registry behind AudioCacheService.getCacheMap.
 */
package com.evdenix.mamamooallsong;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheMap's rules, and how the loader meets a cache file it cannot use. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    static final String A = "http://localhost:8765/a/track.mp3";
    static final String B = "http://localhost:8765/b/track.mp3";

    @Test
    public void mergeLetsTheOtherMapWinAndDeletesTheFileItDropped() throws IOException {
        // Runs AsyncTasks on the calling thread, so any background work merge starts is done
        // before the looper idles and the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        // Each deletion is recorded as key plus success flag; the expected list holds exactly one,
        // a successful one for A.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        File old = new File(mine.getSubfolder(), "old.mp3");
        old.getParentFile().mkdirs();
        old.createNewFile();
        mine.setPath(A, old.getPath());
        mine.setCached(A, true);
        // B exists only in this map, so it must keep its ERROR status through the merge.
        mine.putStatus(B, CacheStatus.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        // The other map gives A a different path and a QUEUED status, which leaves the old file
        // with no entry pointing at it.
        other.setPath(A, other.createPath(A));
        other.putStatus(A, CacheStatus.QUEUED);

        mine.merge(other);
        shadowOf(getMainLooper()).idle();
        assertEquals(other.createPath(A), mine.getPath(A));
        assertEquals(CacheStatus.QUEUED, mine.getStatus(A));
        assertFalse(mine.isCached(A));
        assertEquals(CacheStatus.ERROR, mine.getStatus(B));
        assertFalse(old.exists());
        assertEquals(asList(A + " true"), deleted);
    }

    @Test
    public void statusListenerHearsEveryChangeOfStatusOnly() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        map.putStatus(A, CacheStatus.QUEUED);
        // The repeated QUEUED, the cached flag and the progress change no status, so the listener
        // hears only two events.
        map.putStatus(A, CacheStatus.QUEUED);
        map.setCached(A, true);
        map.setProgress(A, 50);
        map.putStatus(A, CacheStatus.DOWNLOADED);
        assertEquals(asList(A + " QUEUED", A + " DOWNLOADED"), heard);
    }

    @Test
    public void pathsLieInTheCacheFolderOneFilePerUrl() {
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.createPath(A);
        assertEquals(map.getSubfolder(), new File(path).getParent());
        // Matches EMPTY's path for the same URL, which lets other code find a download's file
        // without the live map.
        assertEquals(AudioCacheMap.EMPTY.createPath(A), path);
        assertNotEquals(path, map.createPath(B));
        // An unknown key reads as an empty path, not null.
        assertEquals("", map.getPath(A));
        map.setPath(A, path);
        // The entry keeps only the file name, yet getPath still returns the full path that was
        // set.
        assertEquals(new File(path).getName(), map.get(A).filename);
        assertEquals(path, map.getPath(A));
    }

    @Test
    public void loaderReportsAMissingOrCorruptFileAndRegistersNoMap() throws IOException {
        List<String> heard = CacheTest.listen("AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "ERROR");
        AudioCacheLoader loader = Robolectric.setupService(AudioCacheLoader.class);
        File corrupt = RuntimeEnvironment.getApplication().getFileStreamPath("corrupt.dat");
        Files.write(corrupt.toPath(), "not a cache".getBytes());
        // onHandleIntent is called directly, so each file is handled synchronously, and the
        // broadcasts reach the listener only when the looper idles.
        loader.onHandleIntent(new Intent().putExtra(CacheTest.P + "extra.FILENAME", "missing.dat"));
        loader.onHandleIntent(new Intent().putExtra(CacheTest.P + "extra.FILENAME", "corrupt.dat"));
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("FILE_NOT_FOUND", "ERROR"), heard);
        assertNull(AudioCacheService.getCacheMap("missing.dat"));
        assertNull(AudioCacheService.getCacheMap("corrupt.dat"));
    }
}
