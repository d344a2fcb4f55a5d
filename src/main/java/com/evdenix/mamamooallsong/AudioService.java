package com.evdenix.mamamooallsong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Asset tracks play from the app's assets, a
 * track the cache holds plays from its file, and any other track streams from its URL. State
 * changes, position, now-playing text and errors are sent as local broadcasts. Every action runs
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.evdenix.mamamooallsong.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the playlist manager's static calls. */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /** Position (ms) a track starts from when resume is enabled. */
    public int resumePosition;
    private boolean resumeEnabled;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /** A play that waits for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService.get() == this) {
            runningService = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager (on its worker thread) when it has expanded a playlist. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Gives the playlist to the running service if a play waits for it. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.playlist = playlist;
                    service.play(index);
                }
            }
        });
    }

    /** Asks for the playlist with this id to be loaded, then plays index once it arrives. */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            broadcastError(e.toString());
        }
    }

    /** Resumes the track at index when it is the paused one, else starts it (0 when none is given). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (player != null && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
                return;
            } else if (state == State.Playing || state == State.Preparing) {
                return;
            }
        }
        playTrack(index);
    }

    /** Starts the track at index from the beginning (or from resumePosition when enabled). */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // createPath depends only on the key, so any map gives the file a download of
                // this URL is saved to.
                File cached = new File(AudioCacheMap.EMPTY.createPath(currentItem.url));
                if (cached.exists()) {
                    player.setDataSource(cached.getAbsolutePath());
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.url);
                }
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.toString());
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (prepared && resumeEnabled) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /** Advances by the repeat and shuffle modes; at the end of the list the player stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    /** Position in ms, -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** True when the current track plays from its URL rather than an asset or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
