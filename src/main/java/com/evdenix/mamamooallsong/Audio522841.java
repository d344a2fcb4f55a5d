package com.evdenix.mamamooallsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control-bar button and as the adapter's track-select and
 * context-menu listener, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with row indexes that match the playlist.
 */
public class Audio522841 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    // Ad state
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    // Audio service stuff
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected and false on disconnect or in onStop;
     * bindRequested marks a bindService call made in onStart or playTrackAt, so onStart doesn't
     * bind a second time and onStop still unbinds while the connection hasn't arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * The cache-service pair plays the same roles as serviceBound and bindRequested; onStop
     * unbinds when either is set and then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * The activity's own playlist. It can be replaced by the service's object in
     * onServiceConnected, or by the manager's object when a load or expansion finishes, so after
     * those points changes made through it can be shared with the service.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheApi cacheLoadTask;

    // Some flags for enabling or disabling certain features...
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide both which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group; with a flag off the item is still reported
     * as handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options-menu share item is pinned to the action bar with a share icon; when
     * false the item is removed from the menu.
     */
    private boolean optionsShareEnabled = true;
    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate;
     * stays -1 when no entry matches. Share texts pass it to AppNames.getAppName as a fallback.
     */
    int activityIndex = -1;

    // Playlist views
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshRecyclerView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Player mode and status
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a fast series of shuffle or repeat toggles replaces
     * the text of one toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are overwritten by applyThemeColors in
     * onCreate and by onThemeChanged; the indicator methods pick one of them per mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set by onThemeChanged when a primary color is given and painted onto the control bar's
     * background.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitleText, stored even when the title view is missing. It is
     * saved in the instance state, and updatePlayerControls and the receivers compare it with the
     * no_track string to decide whether a real title is already showing.
     */
    private String statusText;

    // To track pending permissions
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType and pendingTrackIndex carry a set-as-sound request through the
     * explanation dialog, the system settings screen and the permission prompt; -1 in both means
     * nothing is pending. The type doubles as the permission request code, so it is 1, 2 or 3.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the newest reconciliation task only; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Seekbar and status indicators
    private SeekBar seekBar;
    /**
     * View fields are looked up lazily by the setters below; onStop nulls seekBar and
     * trackTitleView, and playTrackAt nulls trackTitleView, so they are found again on the next
     * update.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical offset of the description in the track-info dialog; written in onSaveInstanceState,
     * reset to 0 by showTrackInfo, and reapplied after the dialog is prepared.
     */
    int trackInfoScrollY;

    // For getting track info dialog
    String trackInfoTitle;
    /**
     * Texts shown by the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog hides
     * every section whose text is null or empty, and all are saved and restored with the instance
     * state so a recreated dialog shows the same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // In case we're downloading track info...
    AudioItem gettingTrackItem;
    /**
     * gettingTrackItem is the track whose info is being fetched while the progress dialog (id 3)
     * shows, and trackInfoTask is that fetch. showTrackInfo, the progress dialog's cancel listener
     * and onDestroy clear them; a non-null gettingTrackItem is saved with the instance state.
     */
    InfoTask trackInfoTask;
    /**
     * URL that isNewHtml compares against; a live stream with this exact URL skips the
     * listener-stats fetch and shows its info without stats. It is saved and restored with the
     * instance state and declared volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that this activity's tracks are loaded, expanded and
     * saved through the playlist manager instead of being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The options-menu refresh item, captured in onCreateOptionsMenu so its action view can be
     * swapped for a progress spinner while the playlist expands; null before the menu exists or
     * when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * it once the menu is built; saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists and it
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to request a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

    // Is there a setting for autoplaying a specific track?
    private int autoPlayTrack = -1;

    /**
     * On connect this takes the service object from the binder, refreshes the controls and
     * restarts the time blink if our playlist is paused. If the service holds a non-empty playlist
     * that isSameAs ours, the activity adopts the service's object and gives it to the adapter; if
     * the service holds none or an empty one, it receives ours. A non-matching non-empty service
     * playlist leaves both unchanged. Then an auto-play index from the launching intent, or a
     * pending refresh, starts playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; a null result leaves
            // audioService null, and the playlist steps below then do nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // Make sure we're using the service's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means both sides read and move the same
                    // current index and state. The resume position is zeroed and resume disabled
                    // so the service doesn't pick up a previously saved position for this list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        PlaylistAdapter adapter;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it is handed the activity's playlist,
                    // again with resume disabled.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // An AutoPlayTrack index takes precedence over a pending refresh, and both flags
                // are consumed here so refreshRecyclerView won't start the same track a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update the shuffle and repeat indicators in case service state changed them...
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // bindRequested stays true so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect this points the cache service at the shared cache file, asks AudioCacheLoader to
     * merge this activity's own cache file into it, and then starts a reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            AudioCacheService cacheService = audioCacheService;
            // With no cache map loaded the service simply switches to the shared file. With a map
            // loaded under another name, that file is saved and unloaded before switching; when no
            // name is recorded, switchCache is called with true instead. Nothing happens when the
            // shared file is already the open one.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.unloadCache(cacheService.currentFileName);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // The activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE.
            // This is skipped when that file is already loaded or is itself the service's open
            // file.
            String mergeFilename = "Audio522841_cache.dat";
            if (mergeFilename.length() > 0 && AudioCacheService.getCacheMap(mergeFilename) == null
                    && !mergeFilename.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", mergeFilename);
                intent.putExtra("com.evdenix.mamamooallsong.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Runs after cacheServiceBound is set, since startCacheSync does nothing while that
            // flag is false.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBindRequested stays set, so onStop still unbinds this connection.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    // Timer for blinking the time
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. startBlink
        // schedules ticks through the timer's handler and stopBlink removes them and forces the
        // view visible; nothing happens before the view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no looper argument while the activity is constructed, so it posts to that
     * thread's looper; showTrackInfo and onPrepareDialog use it to run dialog changes after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Pushes the service's position into the seek bar and current-time text, then reposts itself
     * one second later on the seek bar while the service is playing, so ticks stop once playback
     * pauses or stops. A position of -1 goes to the seek bar as is and shows 0:00. It returns at
     * once when no service is held.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                String timeString;

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormat.format(currentPosition);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(currentPosition);
                    timeString = "0:00";
                    setCurrentTimeText(timeString);
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Called by the adapter when a row is tapped; negative indexes, such as a row that no longer
     * has a position, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0)
            return;
        playTrackAt(index);
    }

    /**
     * A primaryColor of -1 leaves the control bar's background unchanged; the accent is always
     * passed on, and applyThemeColors derives a color from the toolbar theme when it is -1.
     */
    @Override
    protected final void onThemeChanged(int primaryColor, int accentColor) {
        // Only change the music controls background if primaryColor is not -1.
        // (0xffffffff means no alternate color specified.)
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The accent color might also be 0xffffffff, meaning no alternate color specified.
        // In this case we'll use ThemeUtils to derive the accent color programmatically.
        applyThemeColors(accentColor);
    }

    /**
     * Group ids name the action and item ids carry the track index, which onContextItemSelected
     * reads back: 1 to 4 set ringtone, notification, alarm and share; 6 track info; 11 to 13
     * download-and-play, download and cancel; 14 to 18 play, resume, pause, stop and restart; 19
     * delete the cached file. An invalid index or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneCapable())
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        // Without an item there is nothing to play or cache, so only the header and the sound and
        // share entries stay.
        if (audioItem == null)
            return;

        // Playback items act only on the track the service holds as current.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex);
        // current is false whenever no service is held, so the audioService calls are reached only
        // with a service. For the current track: paused gives resume, stop and restart; playing
        // gives pause, stop and restart; stopped gives play. Any other track gets play only.
        if (current && audioService.isPaused())
            menu.add(15, itemIndex, 0, R.string.audio_context_menu_resume);
        else if (!current || !audioService.isPlaying())
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        if (current && audioService.isPlaying())
            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        if (current && !audioService.isStopped()) {
            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
        }

        // Cache items follow the track's entry in the bound cache service.
        if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The status is read before isCached is checked; a cached file offers delete, a queued
            // or running download offers cancel, and any other state offers download-and-play and
            // plain download.
            CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(audioItem.url);
            if (audioCacheService.isCached(audioItem.url)) {
                menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
            } else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityPrefix() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio522841_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // The result is computed once and kept in the static adState, so later calls and other
        // instances of this activity reuse it without asking ActivityHelper again.
        if (!adState.checked) {
            adState.enabled = !"none".equals("none") || ActivityHelper.getAdProvider(this) != null;
            adState.checked = true;
        }
        return adState.enabled;
    }

    @Override
    protected final void loadContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdsLoaded() {
        // After the base handling, AdHelper is initialized again, as onCreate does.
        super.onAdsLoaded();
        findViewById(R.id.contentAdLayout);
        AdHelper.init();
    }

    /**
     * Builds a share text from the item's fields: the title, then a parenthesised list of the
     * non-empty album, artist and year, then the URL for remote items. Example: title T, empty
     * album, artist A and year Y give "T (A, Y)", and a remote item adds " " plus its URL. Without
     * a title only the URL is used; with no item or no URL the listening_to string gets an empty
     * argument.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }
                return getString(R.string.listening_to, title);
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    return getString(R.string.listening_to, audioItem.url);
                else
                    return getString(R.string.listening_to, "");
            }
        } else {
            return getString(R.string.listening_to, "");
        }
    }

    /**
     * Clears the fetch state, then posts the dialog work to the handler: the progress dialog (id
     * 3) is removed, the info fields are filled and dialog 2 is shown. Artist, album and year are
     * always set to empty strings here, so only the title, the stats block and the description can
     * appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stats are used only when they are not the shared empty instance. The
                    // stream's song title goes under the track title after a blank line, and the
                    // stats block lists online or offline status, current and unique listeners,
                    // peak and max listeners and bitrate, one per line.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (listenerStats.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        shoutcast = getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts the playlist's current index (0
     * with no playlist); pause and stop send their actions. Previous and next go to the service
     * only while it holds our playlist; otherwise they move our own current index and redraw the
     * list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // The service's own action string and class are used, so startService delivers the
                // command to the running AudioService; PLAYER_TYPE 0 matches the value used when
                // binding in onStart.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evdenix.mamamooallsong.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evdenix.mamamooallsong.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vid == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Toggle shuffle mode between off and on.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (vid == R.id.indicator_repeat) {
            // Cycle repeat mode between off, repeat one track, and repeat all tracks.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
            // setRepeatMode stores the new mode, updates the service and the indicator and shows
            // the toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    // on Item Selected Menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateTrackContextMenu; an id of -1 goes to
        // the base class, and otherwise the group id picks the action. Every known group returns
        // true even when its flag is off or its checks fail, so the selection is treated as
        // handled.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled)
                    ringtoneOrSoundMenu(1, trackIndex);
                return true;
            case 2:
                if (notificationEnabled)
                    ringtoneOrSoundMenu(2, trackIndex);
                return true;
            case 3:
                if (alarmEnabled)
                    ringtoneOrSoundMenu(3, trackIndex);
                return true;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // buildNowPlayingText always goes through the listening_to format
                            // string, so the app-name fallback applies only if that format yields
                            // an empty result.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, activityIndex));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the fetch for
                        // gettingTrackItem; the result later replaces it with dialog 2.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PendingIntent that asks AudioService to play this index of this
                        // playlist, carrying the playlist id, the manager's action prefix, the
                        // title when present and a second PendingIntent that loads this activity's
                        // playlist file. The cache service fires it once the download is done.
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // matching and replacing each other.
                        int intentId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evdenix.mamamooallsong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evdenix.mamamooallsong.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.evdenix.mamamooallsong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evdenix.mamamooallsong.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evdenix.mamamooallsong.extra.PLAYLIST_MANAGER_PREFIX", Audio522841_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evdenix.mamamooallsong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522841_PlaylistManager.createLoadIntent(this, "Audio522841_playlist.json");
                        playIntent.putExtra("com.evdenix.mamamooallsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY set carries the pending play
                        // intent, and startService creates the cache service if needed.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.evdenix.mamamooallsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as download-and-play, but the direct path only queues the URL
                        // and the intent sets AUTOPLAY to false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.evdenix.mamamooallsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.evdenix.mamamooallsong.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evdenix.mamamooallsong.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.evdenix.mamamooallsong.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // Resume and play both restart through playTrackAt, which sends a PLAY intent for
                // the index with resume disabled.
                playTrackAt(trackIndex);
                return true;
            case 16:
                // Pause and stop act only when our playlist isSameAs the service's and the index
                // is its current track, which is when the menu offered them.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // For the service's current track this seeks to 0 and zeroes the saved progress
                // kept in the cache service; for any other track only that saved progress is
                // zeroed, which needs the cache service. The list is redrawn when something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent carries the URL to the cache service.
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.evdenix.mamamooallsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the control bar from its stub, wires the buttons, sets up the list, finds
     * activityIndex, restores saved dialog and menu state, then either asks the playlist manager
     * to load the JSON file or builds the playlist from resource arrays. Services are bound later
     * in onStart, so audioService is still null when this runs on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio522841_activity_title);
        }

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need their click listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set up the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the index of the activity for looking up the app name later.
        if (this.activityIndex == -1) {
            // Each array entry is a class name relative to the package. Example: for package p, an
            // entry X matches when this class's full name is "p.X", and its position becomes
            // activityIndex.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (name.equals(packagePrefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }

        // Restore instance state...
        boolean playlistUpdated = false;
        // A restored gettingTrackItem means a track-info fetch was under way; playlistUpdated then
        // makes the load below ask for a max age of 0, as a showing dialog does.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null)
                playlistUpdated = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both the playlist and the service are ready; -1 when
            // the launching intent doesn't name one.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.refreshPending = false;

        // When the manager already has a load under way, no second load is started; the result
        // arrives later as a PLAYLIST_LOADED broadcast.
        if (!Audio522841_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                // Load the saved playlist; it is refreshed when older than a day
                // unless the track info dialog is being restored.
                this.needRefreshAction = true;
                // A max age of 0 is passed when the track info dialog or a track info fetch is being
                // restored.
                final long expireTime = (this.showingTrackInfo || playlistUpdated) ? 0L : DateUtils.DAY_IN_MILLIS;
                // DAY_IN_MILLIS is 86,400,000 ms, so a saved file older than one day is treated as
                // stale by the manager's load.
                Intent plIntent = new Intent("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.action.LOAD", null, this, Audio522841_PlaylistManager.class);
                plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.FILENAME", "Audio522841_playlist.json");
                plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
                startService(plIntent);
            } else {
                // The playlist is not expandable, so build it from the
                // track arrays shipped in the resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio522841/playlist_962668_810505_522841";
                playlistBuilder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NONE;
                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio522841_track_files),
                        trackTitles = resources.getStringArray(R.array.Audio522841_track_titles),
                        trackDesc = resources.getStringArray(R.array.Audio522841_track_descriptions),
                        trackTypes = resources.getStringArray(R.array.Audio522841_track_types);
                playlistBuilder.setTracks(trackFiles, trackTitles, trackDesc, trackTypes);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClass = getClass().getName();
                // The service isn't bound yet at this point, so refreshRecyclerView only attaches
                // the adapter and restores the scroll position; auto-play waits for
                // onServiceConnected.
                playlist = playlistBuilder.build();
                refreshRecyclerView();
            }
        } else {
            // The playlist manager is already working on the playlist.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            // The menu may not exist yet, in which case showRefreshItem only records the request
            // in showRefreshProgress for onCreateOptionsMenu.
            if (Audio522841_PlaylistManager.isExpanding(this)) {
                // The playlist manager is working to expand the playlist.
                showRefreshItem();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the ad layout.
        findViewById(R.id.contentAdLayout);

        // Initialize the header ad.
        AdHelper.init();

        // Remember the current display rotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, leaving lastRotation at -1.
        if (display != null)
            lastRotation = display.getRotation();

        // Set initial theme colors.
        applyThemeColors(0xffffffff);
    }

    /**
     * Two managed dialogs: 2 is the track-info alert, whose inflated view is kept in trackInfoView
     * for onPrepareDialog to fill; 3 is an indeterminate progress dialog shown while info is
     * fetched. Both OK and cancel on dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the fetch and removes the dialog, so the next
                        // showDialog(3) creates a new one; nothing happens when no fetch is held.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissal by back press goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener);
        // Cancel button shares the click listener.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show the share item on the options menu if optionsShareEnabled is true.
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If the playlist is expandable keep the refresh action menu item,
        // otherwise remove the Refresh menu item.
        if (this.needRefreshAction) {
            // refreshItem is captured so showRefreshItem can attach the spinner later; a request
            // made before the menu existed is shown now.
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping audioService keep late callbacks from reaching a
        // service through a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for both shuffle items, and for repeat items when there is no
        // playlist, so those also reach the base class's handler.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the manager is asked to rebuild the playlist
                // from the resource arrays.
                savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text when it is prepared, skipping the
                // no_track placeholder, and appends the URL of a remote current item. Otherwise
                // the text is built from our playlist's current track, and the app name is the
                // last fallback.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String shareMessage = audioService.getNowPlayingText();
                    if (shareMessage != null && shareMessage.length() > 0 && !shareMessage.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, shareMessage);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.url;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, activityIndex));
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // savePlaylistState commits synchronously, so the list position and current track are
        // stored before the activity can be stopped.
        super.onPause();

        // Save the list position and playback state.
        savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time showDialog is called for a managed dialog. For 2 it fills the info view
        // from the stored strings; for 3 it starts a fetch that matches the track type.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txtView;
                View view;
                String text;

                // Update title.
                txtView = trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    // A null or empty title shows track_has_no_title rather than a blank line.
                    text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    txtView.setText(text);
                }

                // Update artist.
                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together. showTrackInfo sets artist, album and year to empty strings, so
                // after a fetch those sections are hidden.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                txtView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistView != null)
                        artistView.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                // Update album.
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                txtView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                // Update year.
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                txtView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                // Update shoutcast.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }

                // Update description.
                view = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                txtView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out; it
                        // reapplies the offset saved across recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (txtView != null)
                        txtView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no track item, as after a restore where no fetch was saved, the progress dialog
            // is removed in a posted runnable so it happens after preparation finishes.
            final AudioItem gettingAudioItem = gettingTrackItem;

            if (gettingAudioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (gettingAudioItem.type.isLiveStream()) {
                // This is a live stream; fetch its listener stats unless its URL is the last bad one.
                if (isNewHtml(gettingAudioItem.url)) {
                    // Live streams fetch listener stats with MetadataTask unless the URL equals
                    // lastBadHtml; the callback hands the stats to showTrackInfo.
                    this.gettingTrackItem = gettingAudioItem;
                    InfoCallback infoCallback = new InfoCallback() {
                        @Override
                        public void onInfoReady(ListenerStats listenerStats) {
                            showTrackInfo(gettingAudioItem, listenerStats);
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(infoCallback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{gettingAudioItem.url});
                } else {
                    // For the last bad URL the dialog is shown at once with empty stats, so only
                    // the title and description appear.
                    showTrackInfo(gettingAudioItem, ListenerStats.empty());
                }
            } else {
                // This is an on demand stream.
                this.gettingTrackItem = gettingAudioItem;
                InfoCallback infoCallback = new InfoCallback() {
                    @Override
                    public void onInfoReady(ListenerStats listenerStats) {
                        showTrackInfo(gettingAudioItem, listenerStats);
                    }
                };
                // Assets are read through an AssetFileDescriptor; the path is prefixed with the
                // playlist's folder when one is set. Example: folder f and URL a.mp3 open
                // "f/a.mp3". A failing openFd, such as for a missing or compressed asset, clears
                // the fetch state and removes the progress dialog.
                if (gettingAudioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    String assetPath, folder;

                    try {
                        assetPath = gettingAudioItem.url;
                        // The playlist is null while a recreated screen waits for the manager's.
                        folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Any other on-demand track is read from its URL by StreamTrackInfoTask, which
                    // reports through the same callback.
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{gettingAudioItem.url});
                }
            }
        }
    }

    // onPrepare optionMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle menu item to be radio buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the sub-item that matches the stored shuffle mode so the submenu reads as a radio
        // choice.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // Update repeat menu item to be radio buttons.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // A mode without a case falls back to the off item.
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from checkStoragePermissionAndSet. On a grant they map to the
        // setAsSound types 1, 2 and 4, so an alarm request with code 3 becomes type 4. The pending
        // state is cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If the user grants the permission try again to set as sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    int audioType = -1;
                    switch (requestCode) {
                        case 1: {
                            audioType = 1;
                            break;
                        }
                        case 2: {
                            audioType = 2;
                            break;
                        }
                        case 3: {
                            audioType = 4;
                            break;
                        }
                    }
                    setAsSound(trackIndex, audioType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reloaded on restart only for expandable playlists.
        if (this.playlistExpandable)
            AdHelper.reload();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep track of any track whose info is being fetched.
        if (this.gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        // Store whether or not the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Store the current scrolled position of the track description.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is written only while the dialog shows; otherwise onCreate reads
            // the default of 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start from the podcast preferences.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind audio service.
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if it isn't running. Binding doesn't deliver
            // the intent's START action to onStartCommand; that happens only through startService.
            bindRequested = true;
            Intent intent = new Intent("com.evdenix.mamamooallsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evdenix.mamamooallsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind audio cache service.
        if (!cacheServiceBound) {
            // The cache service binds whenever it isn't connected yet; onStop unbinds and clears
            // both flags.
            cacheBindRequested = true;
            Intent intent = new Intent("com.evdenix.mamamooallsong.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set filter for receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
            // this app's process arrive; each is registered only if its field is null, and onStop
            // unregisters and nulls it.
            IntentFilter filter = new IntentFilter("com.evdenix.mamamooallsong.broadcast.STATE_CHANGED");
            filter.addAction("com.evdenix.mamamooallsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evdenix.mamamooallsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.evdenix.mamamooallsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.evdenix.mamamooallsong.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evdenix.mamamooallsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evdenix.mamamooallsong.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this activity's playlist
            // manager; saved has no branch in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // A LOADED broadcast from the cache service starts another reconciliation pass.
            IntentFilter filter = new IntentFilter("com.evdenix.mamamooallsong.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Update UI state.
        updatePlayerControls();
    }

    /**
     * Reconciles the cache entries with the files on disk while the cache service is bound: on
     * connecting, when the cache file is loaded and when the playlist arrives.
     */
    void startCacheSync() {
        // Each call starts a new task even if one is still running; only the newest is kept in
        // cacheSyncTask for onStop to cancel. The task does nothing without a playlist.
        if (cacheServiceBound) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file on stop unless the manager is
        // already saving.
        if (this.playlistExpandable && !Audio522841_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind audio service, also while a bind waits for its connection or after a disconnect.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Clear receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references to views.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears showRefreshProgress, so a restart doesn't show it until
        // an expansion asks again.
        hideRefreshItem();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, as in an empty list, and 0 is stored
            // instead. commit writes synchronously, so the values are stored before onPause
            // returns.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            // getPreferences uses a file private to this activity class; refreshRecyclerView reads
            // listIndex back to restore the scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track by index,
                        // which is -1 when there is no current track.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist rather than the
        // intent; the intent carries only the file name.
        Intent saveIntent = new Intent("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.action.SAVE", null, this, Audio522841_PlaylistManager.class);
        saveIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.FILENAME", "Audio522841_playlist.json");
        Audio522841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // The manager is seeded with a playlist built here without tracks, holding name, source,
        // modes and class, and receives the resource ids of the four track arrays, the file name
        // and a flag to save after expanding. The spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status reaches PlaylistManagerReceiver, or until onStop.
        Intent plIntent = new Intent("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio522841_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio522841/playlist_962668_810505_522841";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClass = getClass().getName();
        Audio522841_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522841_track_files);
        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522841_track_titles);
        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522841_track_descriptions);
        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522841_track_types);
        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.FILENAME", "Audio522841_playlist.json");
        plIntent.putExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
     * the saved row. With a service bound, it starts the auto-play track, or track 0 after a
     * refresh, only when the service is stopped or paused on another playlist, so a track already
     * playing is never interrupted; autoPlayTrack is consumed either way.
     */
    private void refreshRecyclerView() {
        if (this.recyclerView == null)
            return;

        PlaylistAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start the auto-play track, or the first track after a refresh, when
        // the service is stopped or is paused on a different playlist.
        if (playlist != null && audioService != null) {
            boolean sameAsServicePlaylist;
            if (this.autoPlayTrack >= 0) {
                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.refreshPending) {
                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play nor a refresh is pending, so there is nothing to start.
                return;
            }
            this.refreshPending = false;
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. When the service holds a playlist that
        // differs from our old one, the new list must be the same playlist as the service's, or
        // nothing is handed over; its current index is then set to the service's current track.
        // The new list always takes the service's play state before it replaces the service's
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                Playlist oldPlaylist = this.playlist;
                boolean isSame = true;
                // The same object counts as unchanged; otherwise every listed field must match.
                // instanceof is also false for null, so with no old playlist the two count as
                // different.
                if (oldPlaylist != servicePlaylist) {
                    if (oldPlaylist instanceof Playlist) {
                        if (!ListUtils.equal(servicePlaylist.name, oldPlaylist.name)
                                || !ListUtils.equal(servicePlaylist.id, oldPlaylist.id)
                                || !ListUtils.equal(servicePlaylist.activityClass, oldPlaylist.activityClass)
                                || !ListUtils.equal(servicePlaylist.folder, oldPlaylist.folder)
                                || !ListUtils.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                || !ListUtils.equal(servicePlaylist.source, oldPlaylist.source)
                                || !ListUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode)
                                || !ListUtils.equal(servicePlaylist.expanderState, oldPlaylist.expanderState)
                                || !ListUtils.equal(servicePlaylist.items, oldPlaylist.items)
                                || !ListUtils.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder)) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }
                if (!isSame) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item there equals the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by equals and then by URL ignoring case. Example: service index 3 points at
                    // a different item and the current item sits at position 5 of the new list, so
                    // 5 is used.
                    if (trackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            // Look the service's track up first by item, then by URL.
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean cacheFileExists(String filename) {
        // True only with a bound cache service and a non-empty name whose file exists at the path
        // the service resolves.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) writing system settings needs a separate grant checked with
        // Settings.System.canWrite; on older versions the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on devices
        // without a phone radio, means not capable.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages show nothing; the toast is created on first use with an empty
            // text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastString) {
        // Always update local Playlist.
        if (playlist != null) {
            // Our playlist is reshuffled on each switch to SHUFFLE; SEQUENTIAL only changes the
            // mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the service's playlist.
                boolean isSame = false;
                Playlist otherPlaylist = this.playlist;
                // The service copies our shuffle order when its sizes fit, so both sides play the
                // same order; otherwise it shuffles itself. Example: our order has 10 entries and
                // the service holds 10 items, so the order is copied; with 12 service items the
                // service reshuffles. A service with no items always takes the copy.
                if (otherPlaylist != null && otherPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || otherPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(otherPlaylist.shuffleOrder);
                    isSame = true;
                }
                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name in a preferences file shared with getShuffleMode and
        // getRepeatMode and committed synchronously, so it applies to later playlists.
        SharedPreferences prefs = getSharedPreferences("com.evdenix.mamamooallsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (showToastString != null && showToastString.length() > 0) {
            showToast(showToastString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;

        shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;

            // SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any
            // other value reset to the plain shuffle icon with the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;

                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evdenix.mamamooallsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored preference wins, defaulting to SEQUENTIAL when none is stored; valueOf
            // throws IllegalArgumentException if a stored name matches no mode. The fallbacks
            // below run only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastString) {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
        // its playlist object, and our playlist is updated alongside.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.evdenix.mamamooallsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showToastString != null && showToastString.length() > 0) {
            showToast(showToastString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;

        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;

            // ONE_TRACK switches to the repeat-one icon and takes the active color; OFF uses the
            // plain repeat icon with the inactive color, and ALL_TRACKS uses the plain icon with
            // the active color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.evdenix.mamamooallsong.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Stored preference first, defaulting to OFF; the same valueOf rule and fallbacks as
            // getShuffleMode apply.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void playTrackAt(int trackIndex) {
        AudioItem audioItem = null;
        // Our current index is moved even when no service is held, so a later play starts from
        // here.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter's playlist; an index with no item there stops the
        // call before anything reaches the service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(trackIndex);
        }
        if (audioItem == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evdenix.mamamooallsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // If not yet bound, the PLAY intent also serves to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSameAs ours, whether it is playing, paused
        // or stopped.
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkStoragePermissionAndSet(final int audioType, final int trackIndex) {
        this.pendingPermissionType = audioType;
        this.pendingTrackIndex = trackIndex;

        // Records the request, then: with storage permission granted, setAsSound runs at once with
        // types 1, 2 and 3 mapped to 1, 2 and 4; after an earlier refusal an explanation dialog's
        // OK requests the permission; otherwise it is requested directly. The request code is the
        // type, so onRequestPermissionsResult can pick the same mapping.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission confirmation dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so a grant
                                        // returns here as 1, 2 or 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio522841.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
            }
        } else {
            // We have permission. So now set the sound.
            switch (audioType) {
                case 1: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, 4);
                    break;
                }
            }
            // The sound is set immediately, so nothing stays pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // for single OnItem Menu
    private void ringtoneOrSoundMenu(final int dialogType, final int trackIndex) {
        // The write-settings grant is checked first; without it the user is sent to the system
        // screen, and onActivityResult continues to the storage check.
        if (canWriteSettings()) {
            this.checkStoragePermissionAndSet(dialogType, trackIndex);
        } else {
            requestWriteSettingsPermission(dialogType, trackIndex);
        }
    }

    private void requestWriteSettingsPermission(final int dialogType, final int trackIndex) {

        // Saves the request so onActivityResult can resume it after the settings screen returns;
        // declining or cancelling the dialog clears it.
        this.pendingPermissionType = dialogType;
        this.pendingTrackIndex = trackIndex;

        // Show permission confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for granting the write settings permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry on the write-settings
                                // screen, and request code 50 routes the return to
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.evdenix.mamamooallsong"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen, a grant resumes the saved request with the storage check; no
        // grant drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
            } else {
                // User may have denied the permission request.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setAsSound(int trackIndex, int soundType) {
        String saveState = Environment.getExternalStorageState();
        // Needs mounted external storage, then a playlist and a valid index. Live streams are
        // refused for any sound type, and a ringtone (type 1) is refused on a device without phone
        // capability; otherwise SetRingtoneService receives the item, the playlist's folder and
        // the type.
        if (android.os.Environment.MEDIA_MOUNTED.equals(saveState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream can't be used as a sound.
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a device with phone capability.
                    if (!isPhoneCapable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, folder and type travel as extras; the service reports back through
                    // the RINGTONE_SET and ERROR broadcasts that onStart registers for.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.evdenix.mamamooallsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.evdenix.mamamooallsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.evdenix.mamamooallsong.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringId = -1;
        // Only 1, 2 and 4 are valid; anything else, such as an unmapped menu group 3, throws
        // IllegalArgumentException.
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    private void applyThemeColors(int themeColor) {
        // -1 (0xffffffff) asks for a color derived from the toolbar theme; with no toolbar theme
        // the previous activeColor stays. The inactive color comes from the toolbar theme and the
        // active color, or equals the active color without a theme. Play, pause, previous, next,
        // the title and both times take the active color, and shuffle and repeat start with the
        // inactive one.
        if (themeColor == -1) {
            // No color given: derive it from the toolbar theme.
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is updated even when the view can't be found, so the text is kept and saved
        // across recreation.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // Update playButton and pauseButton.
        if (showPauseButton && isPlayingCurrentPlaylist())
            showPauseButton = true;
        else
            showPauseButton = false;

        // The pause button is shown only when asked for and the service holds our playlist;
        // otherwise play shows, so when both buttons exist exactly one is visible.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call because onStop nulls it. When the service
        // doesn't hold our playlist, everything resets to 0:00 and no_track and the list is
        // redrawn. Otherwise, once the player is prepared, the max becomes the duration, position
        // and total time are shown, and progressUpdater starts while playing.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            String title;

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Our activity's playlist isn't the one the service is playing.
                // So clear some fields.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            // Update the seekbar and times only if the player is prepared.
            if (audioService.isPrepared()) {
                int currentPosition, totalTime;
                String timeString;

                // Set up the seekbar...
                totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);

                // Set the track title if none is shown yet.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The title is replaced only when none has been shown or it reads no_track, so
                    // a status or error text set by a broadcast is kept.
                    title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }
                currentPosition = audioService.getCurrentPosition();
                // A position of -1 shows as 0 and 0:00; a duration of -1 also shows as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeString = TimeFormat.format(totalTime);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service holds our playlist; the time text
            // follows the thumb either way, with progress taken as the same unit the max was set
            // in.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
            });

            // Update playButton and pauseButton.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again if onStop cleared it.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinkTask != null) {
            BlinkTimer timer = this.blinkTask;
            // The running flag keeps a second call from scheduling another tick while one is
            // pending.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up, leaving the timer's state
        // unchanged.
        if (this.blinkTask != null && currentTimeView != null) {
            BlinkTimer timer = this.blinkTask;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewHtml(String newHtml) {
        // True for any non-null URL that differs from lastBadHtml, including whenever lastBadHtml
        // is null.
        return newHtml != null && !newHtml.equals(this.lastBadHtml);
    }

    private void showRefreshItem() {
        // Without a menu item yet, the request is stored so onCreateOptionsMenu can show the
        // spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private void hideRefreshItem() {
        // Passing a null view restores the refresh item's normal icon.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        showRefreshProgress = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evdenix.mamamooallsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evdenix.mamamooallsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs a new reconciliation pass against the freshly loaded cache entries.
            startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds our playlist. STATE_CHANGED maps
            // the state name to control updates and then redraws the list; POSITION_CHANGED moves
            // the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evdenix.mamamooallsong.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playState = intent.getStringExtra("com.evdenix.mamamooallsong.extra.STATE");
                // valueOf throws if the state extra is missing or names no state. Preparing shows
                // pause and resets the time, Stopped resets and blanks a real title, Playing
                // refreshes all controls, and Paused shows play and starts the blink.
                switch (AudioService.State.valueOf(playState)) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clear any status text once the player has stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Only a real title is blanked; the no_track placeholder stays.
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evdenix.mamamooallsong.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position from the extra defaults to 0 and moves the seek bar and time
                    // text without seeking.
                    int seekPosition = intent.getIntExtra("com.evdenix.mamamooallsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.evdenix.mamamooallsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String status = intent.getStringExtra("com.evdenix.mamamooallsong.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // service is stopped and a real title is already showing.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show status text once the player has stopped.
                    status = "";
                }
                setTrackTitleText(status);
            } else if ("com.evdenix.mamamooallsong.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.evdenix.mamamooallsong.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded both adopt the manager's playlist with the stored repeat and
            // shuffle modes, sync it to the service, redraw, update indicators and start a cache
            // pass. Loaded also saves the list back and refreshes controls and blink; expanded
            // hides the spinner. Not loaded starts an expansion, so a load that yields no playlist
            // falls back to building from the resource arrays.
            String action = intent.getAction();
            boolean sameAsServicePlaylist;
            if ("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true only with a service
                // that holds no playlist or one matching ours. The && makes a true value imply a
                // non-null audioService for the hand-over below.
                sameAsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manPlaylist = Audio522841_PlaylistManager.getCurrentPlaylist();
                if (manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the audio service immediately.
                    syncPlaylistWithService(playlist);

                    refreshRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    startCacheSync();

                    // Writes the loaded playlist, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update blink, time, and title if playing the current playlist.
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuilding from the resource arrays also shows the spinner until the expansion
                // reports back.
                expandPlaylist();

            } else if ("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameAsServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist manPlaylist = Audio522841_PlaylistManager.getCurrentPlaylist();
                if (manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize with the audio service immediately.
                    syncPlaylistWithService(playlist);

                    refreshRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    startCacheSync();

                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();

            } else if ("com.evdenix.mamamooallsong.Audio522841.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evdenix.mamamooallsong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Loading and saving errors change
                    // nothing here; only an expanding error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * doInBackground walks the playlist on a worker thread, reading the activity's fields and
     * calling cache service methods directly, and returns whether any entry changed; onPostExecute
     * then redraws the list on the UI thread unless the task was cancelled. With an audio service
     * bound it also reconciles play statuses; without one it checks cache flags only.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute; every read inside the task goes through this
         * reference.
         */
        Audio522841 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist playlist = activity.playlist;
            boolean needsRefresh = false;

            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since the task only checks whether cached files
                // exist.
                boolean hasStorage = android.os.Environment.MEDIA_MOUNTED.equals(state)
                        || android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Connectivity decides only whether QUEUED entries are handed back to the download
                // queue.
                boolean hasInternet = NetworkChecker.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item, and isCurrentPlaylist is false for every track.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check the cache flags for each track.
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends the
                    // walk at the next track.
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;

                        // Tracks are matched to the service's current item by normalized URL,
                        // ignoring case; a null URL on either side is never a match.
                        boolean isCurrentAudioItem = false;
                        if (currentAudioItem != null && audioItem.url != null && currentAudioItem.url != null) {
                            isCurrentAudioItem = AudioItem.normalizeUrl(audioItem.url)
                                    .equalsIgnoreCase(AudioItem.normalizeUrl(currentAudioItem.url));
                        }
                        // See if the cache has this audioItem.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Cached with the file missing or storage unavailable clears the flag.
                            // Not cached but DOWNLOADED sets the flag when the file exists,
                            // otherwise resets the status to NONE. Example: an entry marked cached
                            // whose file was removed loses its flag, and the list is redrawn.
                            if (cacheItem.cached) {
                                if (!(hasStorage && activity.cacheFileExists(cacheItem.filename))) {
                                    // The cached file is missing. Turn off the cached flag.
                                    activity.audioCacheService.setCacheFlag(url, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Flag a downloaded file as cached, or reset the status if it is missing.
                                if (hasStorage && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setCacheFlag(url, true);
                                } else {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                            // QUEUED entries are queued again only when online and downloadable.
                            // An entry left as PLAYING or STREAMING that isn't the service's
                            // current track becomes STOPPED.
                            if (hasInternet && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
                                // Add the track to the download queue if the status is QUEUED.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.url);
                                }
                            } else if ((cacheItemStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheItemStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentAudioItem)) {
                                // Marked as playing but not the current item: mark it as STOPPED.
                                activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.STOPPED);
                                needsRefresh = true;
                            }
                        }
                        // Update the status of the current item.
                        if (isCurrentPlaylist && isCurrentAudioItem) {
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, or PAUSED while paused; in any other state its
                            // status is left alone. This runs even when the cache holds no entry
                            // for the URL.
                            CacheItem.CacheStatus playStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    playStatus = CacheItem.CacheStatus.STREAMING;
                                else
                                    playStatus = CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                playStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.updateStatus(url, playStatus);
                            needsRefresh = true;
                        }
                    }
                } else {
                    // Without an audio service only the cache flag rules apply: existing cached
                    // files are skipped, missing ones lose their flag, and DOWNLOADED entries are
                    // flagged or reset as above.
                    final int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;
                        String url = audioItem.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (hasStorage && activity.cacheFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setCacheFlag(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (hasStorage && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setCacheFlag(url, true);
                                } else {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }
            // True when any entry was changed, which tells onPostExecute to redraw the list.
            return needsRefresh;
        }

        /**
         * Skips the redraw when cancelled or when nothing changed; the activity's recycler view
         * and adapter are checked for null first.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            boolean needsRefresh = result;
            if (!this.isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
