/*
 * Runs an Android service that keeps the current map of cached audio items, keyed by source URL,
 * and persists that map to named cache files. Requests arrive as start intents or as AudioCacheApi
 * calls. Downloading, saving, loading and updating other cache files are handed to separate
 * services started by intent. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. Those receivers update the map, re-broadcast AudioCache events and keep
 * the shared state: the in-flight save and load names, the pending URL set and the active download
 * count that decides when the foreground notification ends. Every status change stamps
 * lastUseTime, so saveCurrent writes only when the map changed after the last confirmed save.
 */
package com.evdenix.mamamooallsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evdenix.mamamooallsong.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current AudioCacheMap in cacheMap. The AudioCacheApi query methods delegate to it and
 * return empty or false values while it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static registry of maps by cache file name, shared by every instance and created on first
	 * registerCacheMap. The saver is given only a file name, so a map must be registered under
	 * that name before a save starts. ConcurrentHashMap rejects null values, so a null map is
	 * removed instead of stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Downloads started by download() and not yet ended. Each end path decrements it and clamps it
	 * at zero. Reaching zero saves the map if it changed and removes the foreground notification.
	 */
	private int activeDownloads;
	/**
	 * Handles saver results. Each branch acts only when the broadcast names the save in flight
	 * (savingFileName), so results of an earlier, replaced save are ignored. After any matching
	 * result the save slot is freed and a waiting load, if any, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra(
												"com.evdenix.mamamooallsong.extra.FILENAME");
				if (fileName != null
										&& fileName.equals(savingFileName))
				{
					// Marks the map as saved as of the save's start, so hasChangedSinceSave stays
					// false until the next status change or load. A change made while the save ran,
					// whose own save was skipped, is saved now.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					// Must be cleared before saveCurrent, because startSaver refuses a name equal
					// to savingFileName. Without this the catch-up save of the same file would be
					// skipped.
					savingFileName = "";
					saveCurrent();
					// A name left in pendingFileName is loaded only once no save holds the slot.
					// It is then cleared so it is not loaded twice.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(
					"com.evdenix.mamamooallsong.extra.FILENAME");
				if (fileName != null
					&& fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra(
					"com.evdenix.mamamooallsong.extra.FILENAME");
				if (fileName != null
					&& fileName.equals(savingFileName))
				{
					// The generic error broadcast carries an empty FILE extra, so listeners cannot
					// tell which save failed.
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results. LOADED either folds a side cache file into the open map and deletes
	 * that file (MERGE_AND_DELETE), or, for the file being opened, switches the service to the
	 * loaded map. The other actions report failures for the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(
												"com.evdenix.mamamooallsong.extra.FILENAME");
				// Example of the merge path with current file "a" and a loaded "b" flagged
				// MERGE_AND_DELETE. The map registered as "b" gets merge(current map), becomes the
				// current map and is registered under "a". File "b" is then deleted, marked not
				// found and dropped from the registry.
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(
									"com.evdenix.mamamooallsong.extra.MERGE_AND_DELETE", false);
					boolean merged = false;
					if (mergeAndDelete)
					{
						// merge the loaded cache into the current one, then delete its file
						if (fileName.length() > 0
							&& !fileName.equals(currentFileName))
						{
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null)
							{
								merged = true;
								if (cacheMap != null)
								{
									// The listeners are moved onto the loaded map so its status
									// changes and deletions report through this service.
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = mapStatusListener;
									if (cacheMap != AudioCacheService.this.cacheMap
										&& AudioCacheService.this.cacheMap != null)
									{
										cacheMap.merge(AudioCacheService.this.cacheMap);
									}
									AudioCacheService.this.cacheMap = cacheMap;
									registerCacheMap(currentFileName,
												AudioCacheService.this.cacheMap);
								}
								File file = getFileStreamPath(fileName);
								String pathStr = file.getAbsolutePath();

								if (file.exists())
								{
									// Deletion runs asynchronously and its result is not used. The
									// registry entry and the preference flag below are updated
									// whether or not it succeeds.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									})
													.execute(pathStr);
								}
								// Records that file "b" is gone, so isNotFound reports true for it
								// afterwards.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0
									&& cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
							}
						}
					}
					// Stamping lastUseTime makes hasChangedSinceSave true, so the next saveCurrent
					// writes the merged map to the current file. loadingFileName is left as is on
					// this path.
					if (merged)
					{
						lastUseTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
					}
					else if (!mergeAndDelete && fileName.equals(currentFileName))
					{
						// switchCache takes the map the loader registered under this name and
						// merges the previous map into it. loadingFileName is cleared only after
						// this call, so a startLoader call inside switchCache for the same name is
						// skipped.
						switchCache(fileName, true);
						if (fileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						// A fresh load counts as a change, so the next saveCurrent rewrites the
						// file.
						lastUseTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra(
				"com.evdenix.mamamooallsong.extra.FILENAME");
				if (fileName != null
					&& fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// A missing side file is only flagged in preferences. A missing current file is
				// reported as an error and frees the load slot, provided it is the load in flight.
				boolean mergeAndDelete = false;
				String fileName = intent.getStringExtra(
				"com.evdenix.mamamooallsong.extra.FILENAME");
				mergeAndDelete = intent.getBooleanExtra(
												"com.evdenix.mamamooallsong.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null
					&& fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				boolean mergeAndDelete = intent.getBooleanExtra(
												"com.evdenix.mamamooallsong.extra.MERGE_AND_DELETE", false);
				// Errors while loading a merge-and-delete file are dropped silently. Only the load
				// in flight is reported.
				if (!mergeAndDelete)
				{
					String fileName = intent.getStringExtra(
					"com.evdenix.mamamooallsong.extra.FILENAME");
					if (fileName != null
						&& fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Ignores null or empty names. Storing under an existing name replaces the earlier map. The
	 * lazy creation is not synchronized.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(fileName, cacheMap);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, for a name never registered, or before the registry
	 * exists.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0
			&& cacheMaps != null)
		{
			cacheMap = cacheMaps.get(fileName);
		}
		return cacheMap;
	}

	/**
	 * Reads the flag stored by markNotFound from the private "AudioCacheService" preferences,
	 * defaulting to false. fileName must be non-null because its length is read unguarded, and an
	 * empty name always gives false.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
			"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				notFound = prefs.getBoolean("notfound_"
								+ fileName, false);
			}
		}
		return notFound;
	}
	
	/**
	 * Stores "notfound_" + name = true. apply() writes in the background, but later reads in this
	 * process see the value at once. Nothing in this class sets the flag back to false.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Times from System.currentTimeMillis. lastUseTime is stamped on each status change and load,
	 * lastSaveTime on each confirmed save, and saveStartTime when a save starts.
	 */
	private long lastUseTime;
	private long lastSaveTime;
	/**
	 * Example: a save starts at 1000 and a status change happens at 1500. SAVED then sets
	 * lastSaveTime to 1000, which is below 1500, so the map still counts as changed and the
	 * catch-up save runs.
	 */
	private long saveStartTime;
	/**
	 * Empty means no cache file is open. Downloads, saves and the downloader receiver compare
	 * against it.
	 */
	String currentFileName = "";
	/**
	 * Name of the save in flight, or "" when none. It is null until onCreate registers the saver
	 * receiver. Only one name is tracked, so a second save of another name replaces it.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or "". startLoader uses it to avoid starting the same load
	 * twice.
	 */
	private String loadingFileName;
	private String pendingFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Strictly greater, so a change in the same millisecond as the save start counts as already
	 * saved.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastUseTime > lastSaveTime;
	}
	
	/**
	 * Saves under currentFileName. While no file is open the name is empty and startSaver ignores
	 * it.
	 */
	private void saveCurrent()
	{
		if (hasChangedSinceSave())
		{
			startSaver(currentFileName, cacheMap);
		}
	}
	
	/**
	 * Built once and reused for the foreground notification and for every progress update. Fields
	 * a caller does not set, such as progress, carry over from the previous build. The channel id
	 * must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat
															.Builder(getApplicationContext(), "audio_cache")
									.setContentTitle(getString(R.string.status_downloading))
									.setCategory(NotificationCompat.CATEGORY_SERVICE)
									.setSmallIcon(android.R.drawable.stat_sys_download)
									.setTicker("")
									.setOnlyAlertOnce(true)
									.setOngoing(true)
									.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service. Clients reach the AudioCacheApi
		// methods through it.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them. Each is guarded by a null check, so a repeated onCreate on the same
		// instance does not register it twice.
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels are new in API 26 (and not a part of the Android Support package, so we check this here)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Notification channels are new in Android O, so you have to create one before posting any Notification.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
																			getString(R.string.audio_manager_notification_channel),
																			NotificationManager.IMPORTANCE_LOW);

			// keep the notification off the lock screen
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already made a map. It is replaced only when null or the shared
		// EMPTY instance.
		if (cacheMap == null
			|| cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Every status change goes through mapStatusListener, which counts as a use and is
		// broadcast.
		cacheMap.statusListener = mapStatusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evdenix.mamamooallsong.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evdenix.mamamooallsong.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evdenix.mamamooallsong.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.evdenix.mamamooallsong.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evdenix.mamamooallsong.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resetting the slot here ensures startSaver compares against "" rather than null.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before saveCurrent. The save started below therefore
		// reports to no receiver here, and clearing savingFileName first keeps startSaver from
		// being blocked by an older save.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		// The map may stay in the static registry, so its listeners are detached to stop callbacks
		// into the destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action. The intent and its action must be non-null because both are
	 * dereferenced unguarded. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fileName;
		String action = intent.getAction();
		if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.SAVE_CACHE"))
		{
			fileName = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FILENAME");
			// An empty or missing FILENAME falls back to the open file. If both are empty,
			// startSaver ignores the request.
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED false the save runs regardless of hasChangedSinceSave.
			boolean onlyIfChanged = intent.getBooleanExtra("com.evdenix.mamamooallsong.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.LOAD_CACHE"))
		{
			fileName = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// The load result arrives later through AudioCacheLoaderReceiver.
			startLoader(fileName);
		}
		else if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra(
						"com.evdenix.mamamooallsong.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
				"com.evdenix.mamamooallsong.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
				"com.evdenix.mamamooallsong.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(
				"com.evdenix.mamamooallsong.extra.AUTOPLAY_INTENT");
			// A missing FROM_URI makes download return false without effect.
			download(fromUri, overwrite, autoplay, autoPlayIntent);
		}
		else if (action.equals("com.evdenix.mamamooallsong.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra(
				"com.evdenix.mamamooallsong.extra.FROM_URI");
			deleteCached(fromUri);
		}

		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}




	/**
	 * updateProgress and updateStatus are no-ops while no map is held.
	 */
	@Override
	public final void updateProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void updateStatus(String key, CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.putStatus(key, status);
		}
	}

	/**
	 * Returns true when the URL is already pending, a download was started, or the item is already
	 * cached on disk. Returns false with no map, an empty URL, or no network. Example: an item
	 * marked cached whose file has vanished is downloaded again. A cached item with its file
	 * present gets READY and an ALREADY_IN_CACHE broadcast.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}
		if (cacheMap != null
			&& fromUri != null && fromUri.length() > 0)
		{
			// verify that it's not already downloaded
			if (overwrite || !cacheMap.isCached(fromUri)
				|| !(new File(cacheMap.getPath(fromUri))).exists())
			{
				// Offline, the method falls through to return false without changing the item's
				// status.
				if (NetworkChecker.isAvailable())
				{
					// The counter and the foreground notification are taken only when a download
					// starts. The notification id matches the one used for progress updates, so
					// each progress notify replaces this foreground notification.
					Notification notification = getNotificationBuilder()
												.setContentText("")
												.build();
					activeDownloads++;
					startForeground(R.id.audio_download_notification,
						notification);
					// QUEUED is set before the downloader starts, so listeners see the item before
					// any DOWNLOADING broadcast.
					cacheMap.putStatus(fromUri, CacheStatus.QUEUED);
					// create its caches dir if needed
					new File(cacheMap.getSubfolder()).mkdirs();
					// The target path is generated and stored in the map first. TO_PATH is then
					// read back from the map, so map and downloader agree on it.
					String toPath = cacheMap.createPath(fromUri);
					cacheMap.setPath(fromUri, toPath);
					Intent aIntent = new Intent(this, FileDownloader.class);
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", fromUri);
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.TO_PATH", cacheMap.getPath(fromUri));
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.ACCEPT_HEADER", "audio/*");
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY", autoplay);
					// Tags the download with the cache file open now. Result receivers compare it
					// with currentFileName to choose between the open map and AudioCacheUpdater.
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.AUDIO_CACHE_FILENAME", currentFileName);
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						aIntent.putExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// Responses typed text/html are listed as unacceptable in the request.
					unacceptableMimeTypes.add("text/html");
					aIntent.putStringArrayListExtra("com.evdenix.mamamooallsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(aIntent);
					// Marks the URL pending so a second request returns early and the end handlers
					// know to decrement activeDownloads.
					addPendingUrl(fromUri);
					return true;
				}
			}
			else
			{
				String toPath = cacheMap.getPath(fromUri);
				cacheMap.putStatus(fromUri, CacheStatus.READY);
				// already in cache
				Intent intent = new Intent();
				intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", fromUri);
				intent.putExtra("com.evdenix.mamamooallsong.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public final boolean queueDownload(String fromUri)
	{
		// Plain download: no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true only when network is available and the item is marked cached, even if no path
	 * is stored. Removing the file happens asynchronously, and only a successful delete clears the
	 * cached flag and broadcasts DELETED. A failure sends an ERROR broadcast with a message naming
	 * the path.
	 */
	@Override
	public final boolean deleteCached(final String fileName)
	{
		if (cacheMap != null
			&& fileName != null && fileName.length() > 0)
		{
			if (NetworkChecker.isAvailable())
			{
				if (cacheMap.isCached(fileName))
				{
					final String path = cacheMap.getPath(fileName);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public void onDeleteResult(boolean success)
								{
									if (success)
									{
										cacheMap.setCached(fileName, false);
										cacheMap.putStatus(fileName, CacheStatus.READY);
										broadcastDeleted(fileName, path);
									}
									else
									{
										broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
									}
								}
							})
												.execute(path);
						}
						else
						{
							// nothing to delete really
							cacheMap.setCached(fileName, false);
							cacheMap.putStatus(fileName, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Saves the open map under any given name, registering it there, regardless of whether it
	 * changed.
	 */
	final void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Lets go of the open map when it is the one of this name. The map stays registered under its
	 * name, so a saver started before still finds it.
	 */
	final void unloadCache(String fileName)
	{
		// Detaches the old map's listeners so it stops reporting here. A fresh empty map with both
		// listeners takes its place.
		if (fileName != null && fileName.equals(currentFileName))
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = mapStatusListener;
			currentFileName = "";
		}
	}

	/**
	 * The full path of a file name in the cache folder.
	 */
	final String getCachePath(String fileName)
	{
		// The folder comes from the map currently held.
		return new File(cacheMap.getSubfolder(), fileName).getPath();
	}

	@Override
	public final CacheItem getItem(String fileName)
	{
		// With no map held, an empty item is returned instead of null. Otherwise the map decides
		// what an unknown key yields.
		CacheItem item = null;
		if (cacheMap != null)
		{
			item = cacheMap.get(fileName);
		}
		else
		{
			item = CacheItem.getEmptyItem();
		}
		return item;
	}

	@Override
	public final boolean hasItem(String fileName)
	{
		boolean hasItem = false;
		if (cacheMap != null)
		{
			hasItem = cacheMap.hasItem(fileName);
		}
		return hasItem;
	}

	@Override
	public final boolean isCached(String fileName)
	{
		boolean isCached = false;
		if (cacheMap != null)
		{
			isCached = cacheMap.isCached(fileName);
		}
		return isCached;
	}

	@Override
	public final void setCacheFlag(String fileName, boolean isCached)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(fileName, isCached);
		}
	}

	@Override
	public final String getPath(String fileName)
	{
		// Returns "" with no map held.
		String path = "";
		if (cacheMap != null)
		{
			path = cacheMap.getPath(fileName);
		}
		return path;
	}

	/**
	 * Handles downloader broadcasts. isCurrent is true when the download was tagged with the open
	 * cache file. A download tagged with another file still updates the open map if that map
	 * already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String currentFile = intent.getStringExtra("com.evdenix.mamamooallsong.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (currentFile != null && currentFile.equals(currentFileName));
			// Marks the URL pending even when it was started outside download(). Its later end
			// then decrements the counter, which the clamp at zero absorbs.
			if ("com.evdenix.mamamooallsong.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.evdenix.mamamooallsong.extra.TO_PATH");
						cacheMap.putStatus(fromUri, CacheStatus.DOWNLOADING);
						addPendingUrl(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// Separate ifs rather than else-if. The actions differ, so at most one branch runs per
			// broadcast.
			if ("com.evdenix.mamamooallsong.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						// Put this in the cache list
						String toPath = intent.getStringExtra("com.evdenix.mamamooallsong.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.putStatus(fromUri, CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.evdenix.mamamooallsong.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored, so autoplay simply
									// does not happen.
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Taken before the URL leaves pendingUrls, since isPending would report
						// false afterwards.
						boolean wasPending = (isCurrent || isPending(fromUri));

						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUri);
							// An empty set is dropped to null. isPending and addPendingUrl both
							// handle the null case.
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// When the last active download ends, the map is saved if it changed.
						// stopForeground(true) also removes the notification.
						if (wasPending)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is recorded in that file through
					// AudioCacheUpdater, whose result returns through AudioCacheUpdaterReceiver.
					// The updater receives all original extras plus KEY and PATH.
					if (!isCurrent)
					{
						// let AudioCacheUpdater record the download in the cache file it belongs to
						String toPath = intent.getStringExtra("com.evdenix.mamamooallsong.extra.TO_PATH");
						if (currentFile != null && !currentFile.isEmpty()
							&& toPath != null && !toPath.isEmpty())
						{
							Intent uIntent = new Intent("com.evdenix.mamamooallsong.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								final Bundle extras = intent.getExtras();
								uIntent.putExtras(extras);
							}
							uIntent.putExtra("com.evdenix.mamamooallsong.extra.AUDIO_CACHE_FILENAME", currentFile);
							uIntent.putExtra("com.evdenix.mamamooallsong.extra.KEY", fromUri);
							uIntent.putExtra("com.evdenix.mamamooallsong.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, uIntent);
						}
					}
				}
			}
			if ("com.evdenix.mamamooallsong.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						long currentAmount = intent.getLongExtra("com.evdenix.mamamooallsong.extra.PROGRESS_BYTES", 0);
						long totalAmount = intent.getLongExtra("com.evdenix.mamamooallsong.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.evdenix.mamamooallsong.extra.TO_PATH");
						// Keeps the part after the last '/', or after the last '\\' when there is
						// none. Example: "/x/caches/song.mp3" gives "song.mp3". A path with
						// neither is shown whole.
						String fileName = "";
						if (toPath != null)
						{
							fileName = toPath;
							int slash = fileName.lastIndexOf('/');
							if (slash < 0)
							{
								slash = fileName.lastIndexOf('\\');
							}
							if (slash >= 0)
							{
								fileName = fileName.substring(slash + 1);
							}
						}
						Notification notification = getNotificationBuilder()
														.setContentText(fileName)
														.setProgress((int) totalAmount, (int) currentAmount, false)
														.build();
						// Uses the same id as startForeground, so each update replaces the
						// foreground notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.evdenix.mamamooallsong.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						// Cancellation and error end a download just like DOWNLOADED: status set,
						// URL un-pended, counter decremented.
						cacheMap.putStatus(fromUri, CacheStatus.CANCELLED);
						if (isCurrent || isPending(fromUri))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.evdenix.mamamooallsong.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.evdenix.mamamooallsong.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						cacheMap.putStatus(fromUri, CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.evdenix.mamamooallsong.extra.ERROR_MESSAGE");
						// A downloader message is forwarded as is. Otherwise the generic error
						// with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.evdenix.mamamooallsong.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						if (isCurrent || isPending(fromUri))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fromUri);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the open
	 * one. Only keys still pending here affect the counter and foreground state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.evdenix.mamamooallsong.extra.KEY");
				if (key != null && key.length() > 0)
				{
					{
						String path = intent.getStringExtra(
							"com.evdenix.mamamooallsong.extra.PATH");
						boolean autoplay = intent.getBooleanExtra(
						"com.evdenix.mamamooallsong.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.evdenix.mamamooallsong.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						if (isPending(key))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}
							// DOWNLOADED is broadcast whether or not the key was pending. Only a
							// pending key also ends an active download.
							broadcastDownloaded(key, path);
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
						else
						{
							broadcastDownloaded(key, path);
						}
					}
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.evdenix.mamamooallsong.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.evdenix.mamamooallsong.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.evdenix.mamamooallsong.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The broadcast helpers send in-process intents with CATEGORY_DEFAULT. Download events carry
	 * FROM_URI and TO_PATH, file events carry FILENAME, and errors carry FILE.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", fromUri);
		intent.putExtra("com.evdenix.mamamooallsong.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", fromUri);
		intent.putExtra("com.evdenix.mamamooallsong.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FROM_URI", fileName);
		intent.putExtra("com.evdenix.mamamooallsong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shares the ERROR action with broadcastError. This variant adds the message and the affected
	 * key.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status is sent as its enum constant name, not as the enum itself.
	 */
	final void broadcastStatusChange(final String fileName, final CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.evdenix.mamamooallsong.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evdenix.mamamooallsong.extra.STATUS", status.name());
		intent.putExtra("com.evdenix.mamamooallsong.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Ignores empty names and a name whose load is already in flight. The loader gets only the
	 * name, and its result comes back to AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void startLoader(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				Intent aIntent = new Intent(this, AudioCacheLoader.class);
				aIntent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(aIntent);
				if (fileName.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Registers the map under the name before starting the saver, which receives only the name. A
	 * repeat request for the save in flight is ignored. saveStartTime is taken before the service
	 * starts, so changes during the save stay newer than the eventual lastSaveTime.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheToSave)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheToSave != null)
			{
				if (!fileName.equals(savingFileName))
				{
					Intent aIntent = new Intent(this, AudioCacheSaver.class);
					registerCacheMap(fileName, cacheToSave);
					aIntent.putExtra("com.evdenix.mamamooallsong.extra.FILENAME", fileName);
					savingFileName = fileName;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(AudioCacheService.this, aIntent);
				}
			}
		}
	}

	/**
	 * Opens a cache by name. With no map registered, an empty one is registered and loaded, and
	 * the LOADED handler later switches to it. Otherwise the registered map gets this service's
	 * listeners and, when useNewCache is true, absorbs the current map's entries before replacing
	 * it.
	 */
	final void switchCache(String fileName, boolean useNewCache)
	{
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerCacheMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			if (newCache != null)
			{
				newCache.deleteListener = deleteListener;
				newCache.statusListener = mapStatusListener;
				if (useNewCache && cacheMap != null
						&& newCache != cacheMap)
				{
					newCache.merge(cacheMap);
				}
				cacheMap = newCache;
			}
		}
		// Set in both cases, so download tags and saves use the new name even while its load is
		// still running.
		this.currentFileName = fileName;
	}
	/**
	 * Given to every map this service creates. It turns the map's delete results into DELETED
	 * broadcasts or ERROR broadcasts naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(String fileName, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fileName, path);
			}
			else
			{
				broadcastErrorMessage(fileName,
					getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	private void addPendingUrl(String fromUri)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUri);
	}
	/**
	 * URLs whose download end this service still expects. Null when empty.
	 */
	private Set<String> pendingUrls;

	// true while a download of this URL was started here and has not finished yet
	final boolean isPending(String fromUri)
	{
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}
	/**
	 * Field initializers run in source order, and deleteListener is declared above, so it is
	 * already non-null here.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Optional outside listener. Each map status change is forwarded to it after the broadcast.
	 */
	private AudioCacheApi.CacheStatusListener statusListener = null;

	/**
	 * Attached to every map this service holds. Each status change stamps lastUseTime, which makes
	 * hasChangedSinceSave true, and is broadcast as STATUS_CHANGE.
	 */
	private AudioCacheApi.CacheStatusListener mapStatusListener = new AudioCacheApi.CacheStatusListener()
	{
		@Override
		public void updateStatus(String fileName, CacheStatus cacheStatus)
		{
			lastUseTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, cacheStatus);
			if (statusListener != null)
			{
				statusListener.updateStatus(fileName, cacheStatus);
			}
		}

	};


}
