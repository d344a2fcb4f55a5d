/*
 * Service that turns PLAY, PAUSE, STOP, PREVIOUS and NEXT intents into MediaPlayer calls on the
 * current Playlist, and reports every change through LocalBroadcastManager. A PLAY for a playlist
 * it does not hold is parked in pendingPlaylistId and pendingTrackIndex until the playlist manager
 * reports that playlist loaded or expanded; handOver then moves to the main thread and starts it.
 * Each track gets a fresh MediaPlayer prepared asynchronously: onPrepared starts it, onCompletion
 * advances through the playlist, and onError stops with a message. The prepared flag guards
 * position, duration and seek calls.
 */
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
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** The running service, for the playlist manager's static calls. */
    private static WeakReference<AudioService> runningService = new WeakReference<>(null);

    /** Position (ms) a track starts from when resume is enabled. */
    public int resumePosition;
    private boolean resumeEnabled;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer, and guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Recomputed by playTrack; it is false for assets and cached files.
     */
    private boolean streaming;
    private State state = State.Stopped;
    /**
     * Starts empty; playTrack sets it to the title, or to the URL when the title is null or empty.
     */
    private String nowPlayingText = "";
    /** A play that waits for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; -1 means the first track, since play maps
     * it to 0.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces any earlier reference, so only the most recently created instance receives
        // hand-overs.
        runningService = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // Frees the native player before the service goes; no state broadcast is sent here.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service just returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent, which play treats as the first track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Without a playlist id the held playlist plays; with a different id, or with no
            // playlist yet, the request waits for a load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist's track: have it loaded, and play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // With no load intent attached, the play still waits, and it starts only if that
                // playlist is reported loaded or expanded.
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait is dropped when the load cannot be sent, so a later hand-over of
                    // that playlist does not start playback.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless a track is playing, so the Preparing and Stopped states are
            // left as they are.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Stop releases the player, so a later PLAY finds state Stopped and starts the track
            // over through playTrack.
            releasePlayer();
            setState(State.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when the playlist reports that it moved; the new current
            // index then starts from the beginning.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // Passes MANUAL here, whereas onCompletion passes COMPLETED.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        // Not sticky: if the process is killed, the system does not restart the service just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager (on its worker thread) when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gives the playlist to the running service when a play waits for it, and plays. */
    private static void handOver(final Playlist playlist) {
        // Posted to the main looper because the caller is a worker thread, and the service's
        // fields are touched only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                // Only a playlist whose id equals the pending one is taken; any other load or
                // expansion leaves the service unchanged.
                if (service != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Starts the track at index (-1: the first track); the paused track resumes, the playing one goes on. */
    private void play(int index) {
        // With no playlist, or an empty one, nothing happens and no state is broadcast.
        if (playlist == null || playlist.size() == 0)
            return;
        if (index < 0)
            index = 0;
        // Paused on index 2 and asked for index 2, the player resumes; playing index 2 and asked
        // again, nothing changes; stopped, or asked for an unequal item, a fresh start follows.
        if (state == State.Stopped || !AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playTrack(index);
        } else if (state == State.Paused) {
            // The index is updated because an equal item may sit at a different position in the
            // list.
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        }
    }

    /** Starts the track at index from the beginning (or from resumePosition when enabled). */
    private void playTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A null item ends in Stopped without an error broadcast.
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // A title "Song" gives "Song"; a null or empty title falls back to the URL.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
        // TRACK_CHANGED goes out before preparation, so listeners hear of the new track even if it
        // then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder when it has one: folder music
                // and url a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.url : currentItem.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed as soon as setDataSource returns; the player keeps its own reference
                    // to the data.
                    fd.close();
                }
            } else {
                // A download of the URL is saved to the path the cache creates for it, once whole.
                File cached = new File(AudioCacheMap.EMPTY.createPath(currentItem.url));
                // An existing file plays from disk; otherwise the URL is streamed, and isStreaming
                // reports true.
                streaming = !cached.exists();
                player.setDataSource(streaming ? currentItem.url : cached.getPath());
            }
            // onPrepared or onError follows later through the listeners set above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        // Set only after the source is in place, so a failure above leaves the Stopped state set
        // by fail.
        setState(State.Preparing);
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast(intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so prepared is never true while player is null.
        prepared = false;
    }

    /** Stops and tells why the current track could not be played. */
    private void fail(String reason) {
        releasePlayer();
        setState(State.Stopped);
        // The unable_to_play string wraps nowPlayingText, and ": reason" is appended when a reason
        // exists.
        broadcastError(getString(R.string.unable_to_play, nowPlayingText) + (reason != null ? ": " + reason : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // resumePosition is not reset after use, so every track started while resume is enabled
        // seeks to the same position.
        if (resumeEnabled && resumePosition > 0)
            mp.seekTo(resumePosition);
        mp.start();
        setState(State.Playing);
    }

    /** Advances by the repeat and shuffle modes; after the last track (repeat off) the player stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, the player is released and Stopped is broadcast instead.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("error " + what + " (" + extra + ")");
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps a copy of the state, so anyone holding the playlist sees it too.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        broadcast(intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's intent filter must list it
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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

    /** Seeks the prepared track to ms and tells the new position. */
    public void seekTo(int ms) {
        // Ignored while nothing is prepared, and no broadcast is sent then.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            broadcast(intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms));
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
        // Without a playlist the defaults are SEQUENTIAL here and OFF for the repeat mode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist, because the mode lives on the playlist and not on the
        // service.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }
}
