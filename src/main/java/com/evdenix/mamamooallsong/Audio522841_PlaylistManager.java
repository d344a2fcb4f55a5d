/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a private file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * isSaving/isLoading/isExpanding checks work without a service instance. Results reach listeners
 * as local broadcasts whose actions start with ACTION_PREFIX, and the loaded or expanded playlist
 * is kept in a static slot shared with callers. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running file or builder so the worker can stop early.
 */
package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 플레이 목록의 생성*/
public class Audio522841_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.evdenix.mamamooallsong.Audio522841.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PREFERENCES_FILE = "com.evdenix.mamamooallsong.Audio522841.PlaylistManager";
    private static final String PREFERENCES_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.evdenix.mamamooallsong.PlaylistManager.extra.";
    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;
     private LocalBroadcastManager broadcastManager;
     /**
      * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
      * runs on the worker thread.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private volatile Playlist.PlaylistFile playlistFile;
     private volatile Playlist.PlaylistBuilder playlistBuilder;
     /**
      * Once set, this stays true for the rest of this instance, so any work queued after a cancel
      * is reported as cancelled.
      */
     private volatile boolean cancelled;
    public Audio522841_PlaylistManager() {
        super("Audio522841_PlaylistManager");
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving here and as loading in isLoading, so an expansion blocks both
        // kinds of work for callers.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Reads the persisted value, not the instance field, and gives UNKNOWN when nothing has been
     * stored yet.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
                (PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_KEY))
            status = PlaylistStatus.valueOf(sharedPreferences.getString
                    (PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522841_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A max age of 0 skips the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the default is one day.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * commit() writes synchronously, so a status read straight after this call sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCES_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name so receivers can tell an error, a cancellation or a missing file
        // apart on the one error action.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A save in progress is not flagged, so a write under way is not marked cancelled while
        // the service is being torn down.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (this.playlistBuilder != null && (this.playlistBuilder.state == Playlist.PlaylistBuilder.ExpanderState.PENDING || this.playlistBuilder.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING))
            this.playlistBuilder.cancel();
        super.onDestroy();
    }
    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing name fails at once, before any file is touched.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel that arrives after a
                // successful load is still reported as cancelled and the playlist is dropped.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                        loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist (for example STALE or NOT_FOUND) tells
                    // receivers why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A null file name passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null && (resources = getResources()) != null) {
                    this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (this.playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Settings, flags, metadata and extras are carried over from the current
                        // playlist, so only the track list changes.
                        this.playlistBuilder.settings = playlist.settings;
                        this.playlistBuilder.flags = playlist.flags;
                        this.playlistBuilder.metadata = playlist.metadata;
                        this.playlistBuilder.extras = playlist.extras;
                        expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A builder cancelled while it was working gives CANCELLED_EXPANDING even if
                // build() returned a playlist.
                if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent reaches the worker
                // thread.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a cancel handled only in
        // onHandleIntent would wait behind the work it is meant to stop; here it acts at once on
        // the main thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (this.playlistBuilder != null)
                this.playlistBuilder.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only on the FRESH path; stale, cancelled, failed, missing or unreadable
     * files all give null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;
        // Stored in the field so a cancel or onDestroy can flag the file while it loads.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                // If the file ends as FAILED without throwing, no status is set here and the
                // status stays LOADING.
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long ageMillis = currentTimeMillis - this.playlistFile.savedAtMillis;
                    // With maxAgeMillis of one day (86,400,000), a file saved two days ago has an
                    // age of 172,800,000 and is STALE; a save time in the future gives a negative
                    // age and is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlistStatus = PlaylistStatus.STALE;
                        setStatus(playlistStatus);
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any rejected input or write failure falls through to ERROR_SAVING and an error broadcast;
     * success returns early.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so state changes are visible to onStartCommand and onDestroy.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of this name in the app's private
                    // storage.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    this.playlistFile.write(dataOutputStream);
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
                } catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    // Rethrown so the outer catch skips the SAVED status and the broadcast, and
                    // the code falls through to the error path.
                    throw e;
                } finally {
                    // The nested finally closes the stream even when flush throws.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
