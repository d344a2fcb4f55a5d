package com.evdenix.mamamooallsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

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
     * Static, so the playlist outlives one service instance. It is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;
     private LocalBroadcastManager broadcastManager;
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     private volatile Playlist.PlaylistFile playlistFile;
     private volatile Playlist.PlaylistBuilder playlistBuilder;
     private volatile boolean cancelled;
    public Audio522841_PlaylistManager() {
        super("Audio522841_PlaylistManager");
    }
    /**
     * EXPANDING counts as saving and as loading, so both checks report true during an expand.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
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
     * The status is stored in preferences so other components can query it without a service
     * instance. The stored string must be a PlaylistStatus name, because valueOf throws for any
     * other value.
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
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522841_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", str);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so the new status is on disk before any broadcast that
        // follows.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCES_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver tells error kinds apart by this status, so setStatus must run before this
        // call.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (str != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", str);
        if (str2 != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", str2);
        broadcastManager.sendBroadcast(intent);
    }
    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // While SAVING, the file being written keeps its state; only a pending or running load is
        // marked cancelled.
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
                String str = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                long max_age_millisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                if (str == null || "".equals(str)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(str, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(str, max_age_millisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(str, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra(EXTRA_PREFIX + "FILENAME", str);
                        intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the file ends FAILED without throwing.
                    Intent intent3 = new Intent();
                    intent3.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    intent3.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                    intent3.putExtra(EXTRA_PREFIX + "FILENAME", str);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by the last successful load or expand; with none, the
                // expand fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str2 = playlist.id;
                int intExtra = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String stringExtra = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An empty filename disables the save. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean z = !"".equals(stringExtra) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null && (resources = getResources()) != null) {
                    this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (this.playlistBuilder != null) {
                        String[] stringArray = resources.getStringArray(intExtra);
                        String[] stringArray2 = resources.getStringArray(intExtra2);
                        String[] stringArray3 = resources.getStringArray(intExtra3);
                        String[] stringArray4 = resources.getStringArray(intExtra4);
                        this.playlistBuilder.settings = playlist.settings;
                        this.playlistBuilder.flags = playlist.flags;
                        this.playlistBuilder.metadata = playlist.metadata;
                        this.playlistBuilder.extras = playlist.extras;
                        expandedPlaylist = this.playlistBuilder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                    }
                }
                // When no builder was created, this counts as not cancelled, and the result alone
                // decides between EXPANDED and ERROR_EXPANDING.
                if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent4.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before the file is written.
                        if (z)
                            savePlaylist(expandedPlaylist, stringExtra);
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str2);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, str2);
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent handles
        // intents one at a time on a worker thread. A cancel handled there would wait behind the
        // running job, so the flags are set here instead; that is why the shared fields are
        // volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears the flag, so it stays set for the rest of this service
            // instance.
            this.cancelled = true;
            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (this.playlistBuilder != null)
                this.playlistBuilder.cancel();
            // The service stops once no start request is still in progress; queued intents that
            // have not run yet are not processed.
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }

    private Playlist loadPlaylist(String str, long j2) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, str);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long j3 = currentTimeMillis - this.playlistFile.savedAtMillis;
                    // A max age of 0 or less turns the age check off. A negative age (saved time
                    // later than now) counts as stale. Example: max 86400000 (24 hours), saved
                    // 90000000 ms ago, so the playlist is STALE and null is returned.
                    if (j2 > 0 && (j3 < 0 || j3 > j2)) {
                        playlistStatus = PlaylistStatus.STALE;
                        setStatus(playlistStatus);
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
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
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(str, MODE_PRIVATE)));
                    this.playlistFile.write(dataOutputStream);
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
                } catch (IOException e2) {
                    // Rethrown so the outer catch reports ERROR_SAVING; the finally block still
                    // flushes and closes the stream.
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e2;
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // SAVED is set only after the stream is flushed and closed without an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", str);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or any IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }
}
