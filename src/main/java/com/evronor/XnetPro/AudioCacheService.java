/*
 * Runs an Android service that owns the in-memory audio cache map for one cache file at a time and
 * coordinates separate loader, saver, downloader and updater services through local broadcasts.
 * Requests arrive as start intents or as direct calls from bound clients. Results come back to
 * four receivers, which update the map, the file-name guards and the download counter, and then
 * re-broadcast them as AudioCache events. Maps pass to other components by file name through a
 * static registry. Unsaved changes are detected by comparing timestamps, and a save starts on
 * request, on destroy, or when the last active download ends, which also takes the service out of
 * the foreground.
 */
package com.evronor.XnetPro;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Static registry from cache file name to map, shared by every instance and by any caller of
	 * getCacheMap. It is created lazily on the first put, so lookups return null before that;
	 * ConcurrentHashMap allows calls from other threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Registers a map under a file name, or removes the entry when the map is null; a null or
	 * empty name is ignored. startSaver and loadCache register a map here before starting a
	 * service whose intent carries only the file name.
	 */
	public static void putCacheMap(String pFileName, AudioCacheMap pCacheMap)
	{
		if (pFileName != null && pFileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (pCacheMap != null) {
					cacheMaps.put(pFileName, pCacheMap);
				} else {
					cacheMaps.remove(pFileName);
				}
			}
		}
	}

	/**
	 * Called by a map when it removes an item's file. Success becomes a DELETED broadcast with key
	 * and path; failure becomes an ERROR broadcast whose message names the path. Every map this
	 * service adopts is given this listener.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {

		@Override
		public void onFileRemoved(String pKey, String pPath, boolean pSuccess)
		{
			if (pSuccess) {
				broadcastDeleted(pKey, pPath);
			} else {
				broadcastErrorMessage(pKey, getString(R.string.unable_to_delete_file, pPath));
			}
		}

	};

	/**
	 * Fixed capacity passed to every map created in this class.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}

	/**
	 * Created with the instance, before onCreate runs. onCreate replaces it only when it is null
	 * or AudioCacheMap.EMPTY, and onDestroy sets it to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), removalListener);
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles AudioCacheLoader results. Without MERGE_AND_DELETE, a result counts only for the
	 * current file or the load in flight. With it, a loaded file is folded into the current map
	 * and its file is then deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if ("com.evronor.XnetPro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// merge the loaded map into the current cache, then drop its file
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The map comes from the static registry under the loaded file's name;
							// nothing happens when none is registered there.
							AudioCacheMap otherMap = getCacheMap(fileName);
							if (otherMap != null) {
								otherMap.removalListener = removalListener;
								otherMap.statusListener = cacheStatusListener;
								// mergeFrom receives the current map unless it is the same object.
								// The loaded map then becomes the current one and is registered
								// under currentFileName, so later saves write it to the current
								// file, not to the loaded one.
								if (otherMap != cache && cache != null) {
									otherMap.mergeFrom(cache);
								}
								cache = otherMap;
								putCacheMap(currentFileName, cache);
								// getFileStreamPath resolves the name in the app's private files
								// directory. The delete runs asynchronously and its result is
								// ignored.
								File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteListener() {

										@Override
										public void onDeleted(boolean pSuccess)
										{

										}

									}).execute(path);
								}
								// The loaded file is flagged as not found in preferences and
								// dropped from the registry, since its entries now sit in the
								// current map.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								// Moving lastStatusTime forward makes hasChangedSinceSave true, so
								// the merged map is written by the next saveIfChanged.
								lastStatusTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						// A LOADED result for a file that is no longer current is ignored. For the
						// current file, loadCache with merge true adopts the map registered under
						// the name and passes the previous map to mergeFrom when they differ.
						// Example: LOAD_CACHE "b" while "a" is current makes "b" current at once,
						// and the later LOADED "b" lands here.
						if (fileName.equals(currentFileName)) {
							loadCache(fileName, true);
							if (fileName.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							// As with merging, the freshly loaded map counts as changed since the
							// last save.
							lastStatusTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Clearing loadingFileName lets startLoader start another load of the
							// same name.
							loadingFileName = "";
						}
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				// Cancel and error results matter only for the load in flight. They report through
				// broadcastCancelled or broadcastError and clear loadingFileName.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.evronor.XnetPro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				boolean mergeAndDelete = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is only flagged in preferences; nothing is
				// broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				boolean mergeAndDelete = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE", false);
				// Errors from a merge load produce no broadcast.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}

	}

	/**
	 * Name of the file whose map is in cache; empty means no file is current.
	 */
	String currentFileName = "";
	/**
	 * Name of the load in flight, or empty. startLoader refuses a second start of the same name
	 * while it is set; savingFileName plays the same role for startSaver.
	 */
	private String loadingFileName;
	private String pendingLoadFileName = "";
	private String savingFileName;
	/**
	 * Keys of downloads this service counts as active. The set is created on the first add and
	 * reset to null when emptied, so null means none; isPending accounts for that.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started by startDownload whose end has not been seen yet.
	 * showForegroundNotification raises it, each pending end lowers it, and it is clamped at zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles results from AudioCacheUpdater for downloads forwarded for a cache file that is not
	 * current. Each end of a pending key lowers activeDownloads the same way the downloader
	 * receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if ("com.evronor.XnetPro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = pIntent.getStringExtra("com.evronor.XnetPro.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.PATH");
					boolean autoplay = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.evronor.XnetPro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							// A PendingIntent that was cancelled throws CanceledException, which
							// is ignored so the rest of the handling still runs.
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}
					// A key that is not pending still gets its DOWNLOADED broadcast but leaves the
					// counter alone.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// When the last active download ends, changes are saved and
						// stopForeground(true) drops the foreground state along with its
						// notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = pIntent.getStringExtra("com.evronor.XnetPro.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Cancel and error results only settle the counter; nothing is broadcast
						// for them here.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = pIntent.getStringExtra("com.evronor.XnetPro.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheSaver results for the save in flight only; a result for another name is
	 * ignored. Each outcome clears savingFileName and then starts any load queued in
	 * pendingLoadFileName, so a queued load starts once the save has ended, whatever the outcome.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if ("com.evronor.XnetPro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a successful save moves lastSavedTime forward, to the time the save
					// started, so a change made while it ran still counts as unsaved. After a cancel
					// or error, hasChangedSinceSave stays true and the next saveIfChanged retries.
					lastSavedTime = savingTime;
					// Success is re-broadcast as this service's own SAVED event with the file
					// name.
					Intent intent = new Intent();
					intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evronor.XnetPro.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(intent);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.evronor.XnetPro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}

	}

	/**
	 * Start time in milliseconds of the last successful save.
	 */
	private long lastSavedTime;
	/**
	 * Start time of the save in flight; it is copied to lastSavedTime only on success.
	 */
	private long savingTime;
	/**
	 * Time of the last status change or load, compared against lastSavedTime.
	 */
	private long lastStatusTime;
	/**
	 * Extra listener that receives each status change after the local broadcast, when it is set.
	 */
	private AudioCacheController.CacheStatusListener statusListener;

	/**
	 * Saves the current map under currentFileName only when something changed since the last save.
	 * startSaver still skips an empty name or a save of that name already in flight.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Attached to the current map. It stamps lastStatusTime, which drives hasChangedSinceSave,
	 * broadcasts STATUS_CHANGE with the state's enum name and the key, and then forwards the
	 * change to statusListener.
	 */
	private AudioCacheController.CacheStatusListener cacheStatusListener = new AudioCacheController.CacheStatusListener() {

		@Override
		public void onStatusChanged(String pKey, CacheItem.CacheState pStatus)
		{
			lastStatusTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.evronor.XnetPro.extra.STATUS", pStatus.name());
			intent.putExtra("com.evronor.XnetPro.extra.FILE", pKey);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(pKey, pStatus);
			}
		}

	};

	@Override
	public IBinder onBind(Intent pIntent)
	{
		// Clients bind to this instance through ServiceBinder and call the public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast manager is fetched first because every receiver below is registered with
		// it and every broadcast is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.init(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on, and "audio_cache" must exist before a
		// notification built on it is posted. It is low importance, hidden on the lock screen,
		// with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or EMPTY map with a fresh one, then attaches the status listener so
		// that status changes from here on are broadcast.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getCacheCapacity(), removalListener);
		}
		cache.statusListener = cacheStatusListener;
		// Each receiver is registered once, guarded by its null field; onDestroy unregisters it
		// and sets the field back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evronor.XnetPro.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evronor.XnetPro.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evronor.XnetPro.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evronor.XnetPro.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evronor.XnetPro.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver and loader receivers also resets savingFileName and
				// loadingFileName to empty; both start out null.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evronor.XnetPro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evronor.XnetPro.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evronor.XnetPro.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evronor.XnetPro.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evronor.XnetPro.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save. The map's listeners are then detached
		// so the dropped map no longer calls into this service.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		// Dispatches start commands by action; START and SET_ITEM do nothing. START_NOT_STICKY
		// means the system does not recreate the service after a kill unless new start intents are
		// pending.
		String action = pIntent.getAction();
		if (action.equals("com.evronor.XnetPro.AudioCache.action.START")) {
			
		} else if (action.equals("com.evronor.XnetPro.AudioCache.action.SAVE_CACHE")) {
			String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFileName, when one is set.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped when hasChangedSinceSave is false. Without
			// it, saveCache runs regardless, and startSaver still drops an empty name.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.evronor.XnetPro.AudioCache.action.LOAD_CACHE")) {
			String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// Another file becomes the current one first, so its LOADED result is applied.
			if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
				loadCache(fileName, false);
			} else {
				// For the current file, startLoader reloads it. An empty name, when no file is
				// current, makes startLoader return at once.
				startLoader(fileName);
			}
		} else if (action.equals("com.evronor.XnetPro.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.evronor.XnetPro.AudioCache.action.DOWNLOAD")) {
			String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
			boolean overwrite = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.OVERWRITE", false);
			boolean autoplay = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.evronor.XnetPro.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.evronor.XnetPro.AudioCache.action.DELETE")) {
			// DELETE takes the item key from the FROM_URI extra.
			String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
			deleteCachedFile(fileName);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent pIntent)
	{
		super.onTaskRemoved(pIntent);
	}

	@Override
	public boolean onUnbind(Intent pIntent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	private boolean hasChangedSinceSave()
	{
		// Both times start at zero, so nothing counts as changed until a status change or a load.
		// Example: a status change at 500 followed by a save that starts at 800 and succeeds gives
		// 500 > 800, which is false, so the map is unchanged.
		return lastStatusTime > lastSavedTime;
	}

	private void showForegroundNotification(Notification notification)
	{
		// Each call counts one more active download. Repeated startForeground calls with the same
		// id keep a single notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Flags a cache file as not found under a "notfound_" key in this service's private
	 * preferences; apply writes asynchronously. A null or empty name is skipped.
	 */
	private static void markNotFound(Context pContext, String pCacheFile)
	{
		if (pCacheFile == null || pCacheFile.length() == 0) return;
		SharedPreferences prefs = pContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + pCacheFile, true);
				editor.apply();
			}
		}
	}

	/**
	 * Handles FileDownloader events. match is true when the download was started for the current
	 * cache file; otherwise an event is used only when the current map already contains the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			String action = pIntent.getAction();
			String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.AUDIO_CACHE_FILENAME");
			boolean match = fileName != null && fileName.equals(currentFileName);
			if ("com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (match || cache.contains(fromUri))) {
					String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// The key is also added to pendingDownloads; the set keeps it only once if it
					// is already there.
					trackDownload(fromUri);
					Intent intent = new Intent();
					intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", fromUri);
					intent.putExtra("com.evronor.XnetPro.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
				}
			}
			if ("com.evronor.XnetPro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (match || cache.contains(fromUri)) {
						String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED in the current map.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = pIntent.getBooleanExtra("com.evronor.XnetPro.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.evronor.XnetPro.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {}
							}
						}
						// pending is computed before the key leaves the set. A match counts as
						// pending even when the key was never tracked.
						boolean pending = match || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!match) {
						// the download belongs to another cache file: let the updater record it there
						String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
								path != null && path.length() > 0) {
							// The forwarded intent carries all the original extras plus the cache
							// file name, key and path. The outcome returns as an AudioCacheUpdater
							// broadcast, handled by AudioCacheUpdaterReceiver.
							Intent intent = new Intent("com.evronor.XnetPro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (pIntent != null) {
								intent.putExtras(pIntent.getExtras());
							}
							intent.putExtra("com.evronor.XnetPro.extra.AUDIO_CACHE_FILENAME", fileName);
							intent.putExtra("com.evronor.XnetPro.extra.KEY", fromUri);
							intent.putExtra("com.evronor.XnetPro.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, intent);
						}
					}
				}
			} else if ("com.evronor.XnetPro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (match || cache.contains(fromUri))) {
					// Byte counts are cast to int for the progress bar.
					long progress = pIntent.getLongExtra("com.evronor.XnetPro.extra.PROGRESS_BYTES", 0);
					long max = pIntent.getLongExtra("com.evronor.XnetPro.extra.TOTAL_BYTES", 0);
					String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.TO_PATH");
					String title = "";
					if (path != null) {
						title = path;
						// The title is the last path segment, split on '/' or, when there is none,
						// on a backslash. Example: "/x/a/song.mp3" gives "song.mp3"; a path with
						// neither keeps the whole string, and a null path leaves the title empty.
						int p = title.lastIndexOf('/');
						if (p < 0) {
							p = title.lastIndexOf('\\');
						}
						if (p >= 0) {
							title = title.substring(p + 1);
						}
					}
					Notification notification = getNotificationBuilder().setContentText(title).setProgress((int)max, (int)progress, false).build();
					// Uses the same id as the foreground notification, so this replaces its
					// content with the new progress.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.evronor.XnetPro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (match || cache.contains(fromUri))) {
					// A cancelled download sets its state and settles the counter like a finished
					// one, but without pinning.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					boolean pending = match || isPending(fromUri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.evronor.XnetPro.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = pIntent.getStringExtra("com.evronor.XnetPro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (match || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String message = pIntent.getStringExtra("com.evronor.XnetPro.extra.ERROR_MESSAGE");
					// A message from the downloader is broadcast with the key; without one,
					// broadcastError sends an empty FILE extra.
					if (message != null && message.length() > 0) {
						Intent intent = new Intent();
						intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.evronor.XnetPro.extra.FILE", fromUri);
						intent.putExtra("com.evronor.XnetPro.extra.ERROR_MESSAGE", message);
						broadcastManager.sendBroadcast(intent);
					} else {
						broadcastError();
					}
					boolean pending = match || isPending(fromUri);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * The builder is created once and shared. Each use sets its content text again, because the
	 * last value stays on the builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet keeps each key once, so tracking the same key twice is harmless.
	 */
	private void trackDownload(String fromUri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final void saveCache(String pCacheFile)
	{
		// Saves the current map under the given name whether or not anything changed.
		startSaver(pCacheFile, cache);
	}

	private void startSaver(String pCacheFile, AudioCacheMap pCacheMap)
	{
		// Returns without saving for an empty name or a null map, or when that name is already
		// being saved.
		if (pCacheFile == null || pCacheFile.length() == 0 || pCacheMap == null) {
			return;
		}
		if (pCacheFile.equals(savingFileName)) return;
		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		// The map is registered before the service starts, and savingTime is taken at the start so
		// that changes made during the save stay unsaved.
		putCacheMap(pCacheFile, pCacheMap);
		serviceIntent.putExtra("com.evronor.XnetPro.extra.FILENAME", pCacheFile);
		savingFileName = pCacheFile;
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
	}

	final void broadcastDownloaded(String pUri, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", pUri);
		intent.putExtra("com.evronor.XnetPro.extra.TO_PATH", pPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes pCacheFile current. With no map registered under it, a new empty map is registered and
	 * the loader is started. Otherwise the registered map is adopted with this service's
	 * listeners, and with pMerge its mergeFrom receives the previous map. Either way
	 * currentFileName changes at once, before any load result arrives.
	 */
	final void loadCache(String pCacheFile, boolean pMerge)
	{
		AudioCacheMap localMap = getCacheMap(pCacheFile);
		if (localMap == null) {
			cache = new AudioCacheMap(getCacheCapacity(), removalListener);
			cache.statusListener = cacheStatusListener;
			putCacheMap(pCacheFile, cache);
			startLoader(pCacheFile);
		} else {
			localMap.removalListener = removalListener;
			localMap.statusListener = cacheStatusListener;
			if (pMerge && cache != null && localMap != cache) {
				localMap.mergeFrom(cache);
			}
			cache = localMap;
		}
		currentFileName = pCacheFile;
	}

	final void startLoader(String pCacheFile)
	{
		// Starts AudioCacheLoader for a file unless the name is empty or that file is already
		// loading. loadingFileName is set before the start so a repeated request is dropped, and a
		// queued pendingLoadFileName of the same name is cleared.
		if (pCacheFile == null || pCacheFile.length() == 0) {
			return;
		}
		if (pCacheFile.equals(loadingFileName)) return;
		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.evronor.XnetPro.extra.FILENAME", pCacheFile);
		loadingFileName = pCacheFile;
		startService(serviceIntent);
		if (pCacheFile.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	final void broadcastLoaded(String pCacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FILENAME", pCacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String pCacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FILENAME", pCacheFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String pKey, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", pKey);
		intent.putExtra("com.evronor.XnetPro.extra.TO_PATH", pPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so receivers cannot tie this error to an item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String pKey, String pMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.ERROR_MESSAGE", pMessage);
		intent.putExtra("com.evronor.XnetPro.extra.FILE", pKey);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports a request for an item whose file is already present, with its key and path.
	 */
	private void broadcastAlreadyInCache(String pKey, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.evronor.XnetPro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", pKey);
		intent.putExtra("com.evronor.XnetPro.extra.TO_PATH", pPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tells whether a key is among the tracked downloads; a null key or a null set gives false.
	 */
	final boolean isPending(String pCacheFile)
	{
		return pendingDownloads != null && pCacheFile != null &&
				pendingDownloads.contains(pCacheFile);
	}

	/**
	 * Looks up the static registry. Returns null for an empty name, before any registration, or
	 * for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String pCacheFile)
	{
		if (pCacheFile == null || pCacheFile.length() == 0 || cacheMaps == null) return null;
		return cacheMaps.get(pCacheFile);
	}

	/**
	 * This accessor and the ones below it return "", false or CacheItem.empty() when no map is
	 * set, as after onDestroy.
	 */
	public final String getCachePath()
	{
		String path = "";
		if (cache != null) {
			path = cache.getCacheDirectory();
		}
		return path;
	}

	public final boolean containsItem(String pUri)
	{
		boolean contains = false;
		if (cache != null) {
			contains = cache.contains(pUri);
		}
		return contains;
	}

	public final String getItemPath(String pUri)
	{
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(pUri);
		}
		return path;
	}

	public final String getItemName(String pUri)
	{
		String name = "";
		if (cache != null) {
			name = cache.getFileName(pUri);
		}
		return name;
	}

	public final CacheItem getCacheItem(String pUri)
	{
		CacheItem item;
		if (cache != null) {
			item = cache.getEnum(pUri);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean isItemCached(String pUri)
	{
		boolean contains = false;
		if (cache != null) {
			contains = cache.isCached(pUri);
		}
		return contains;
	}

	/**
	 * Starts a download without overwrite or autoplay; the result is that of startDownload.
	 */
	public final boolean download(String pUri)
	{
		return startDownload(pUri, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or newly
	 * queued. Returns false with no cache, an empty key or no connectivity. The foreground
	 * notification is shown only for a queued download, whose end lowers the count again.
	 */
	public final boolean startDownload(String pUri, boolean pOverwrite, boolean pAutoplay, PendingIntent pAutoplayIntent)
	{
		if (isPending(pUri)) return true;
		// The notification is built before any check, so the shared builder's text becomes empty
		// even when nothing is queued.
		Notification notification = getNotificationBuilder().setContentText("").build();
		if (cache != null && pUri != null && pUri.length() > 0) {
			// Without overwrite, a cached item whose file still exists is set READY and reported
			// as already in cache. A cached item whose file is gone is downloaded again.
			if (!pOverwrite && cache.isCached(pUri)) {
				String path = cache.getFilePath(pUri);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(pUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(pUri, path);
					return true;
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				// The item is QUEUED before the downloader starts. The path sent is read back
				// after setPath, so it is whatever the map stores.
				cache.setStatus(pUri, CacheItem.CacheState.QUEUED);
				File cacheDir = new File(cache.getCacheDirectory());
				cacheDir.mkdirs();
				String path = cache.createPath(pUri);
				cache.setPath(pUri, path);
				Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				serviceIntent.putExtra("com.evronor.XnetPro.extra.FROM_URI", pUri);
				path = cache.getFilePath(pUri);
				serviceIntent.putExtra("com.evronor.XnetPro.extra.TO_PATH", path);
				serviceIntent.putExtra("com.evronor.XnetPro.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.evronor.XnetPro.extra.AUTOPLAY", pAutoplay);
				serviceIntent.putExtra("com.evronor.XnetPro.extra.AUDIO_CACHE_FILENAME", currentFileName);
				serviceIntent.putExtra("com.evronor.XnetPro.extra.TIMESTAMP", System.currentTimeMillis());
				if (pAutoplayIntent != null) {
					serviceIntent.putExtra("com.evronor.XnetPro.extra.AUTOPLAY_INTENT", pAutoplayIntent);
				}
				serviceIntent.putExtra("com.evronor.XnetPro.extra.OVERWRITE", pOverwrite);
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				serviceIntent.putStringArrayListExtra("com.evronor.XnetPro.extra.UNACCEPTABLE_MIME_TYPES", list);
				// The counter is raised before the service starts, and the key is tracked
				// afterwards. The early isPending check makes a repeat request return without
				// counting twice.
				showForegroundNotification(notification);
				startService(serviceIntent);
				trackDownload(pUri);
				return true;
			}
		}
		return false;
	}

	public final void setPinned(String pUri, boolean pPinned)
	{
		// Like the other setters below, this does nothing when no map is set.
		if (cache != null) {
			cache.setPinned(pUri, pPinned);
		}
	}

	public final void setAvailable(String pUri, boolean pAvailable)
	{
		if (cache != null) {
			cache.setAvailable(pUri, pAvailable);
		}
	}

	/**
	 * Leaves the named file's map, when it is the current one, for a new empty map and no file.
	 * The map stays registered, so a save already started still finds it.
	 */
	public final void closeCache(String pCacheFile)
	{
		if (cache != null && pCacheFile != null && pCacheFile.equals(currentFileName)) {
			// Listeners are detached from the old map first, so its later status changes and
			// removals no longer reach this service.
			cache.statusListener = null;
			cache.removalListener = null;
			cache = new AudioCacheMap(getCacheCapacity(), removalListener);
			cache.statusListener = cacheStatusListener;
			currentFileName = "";
		}
	}

	public final void setItemStatus(String pUri, CacheItem.CacheState pStatus)
	{
		if (cache != null) {
			cache.setStatus(pUri, pStatus);
		}
	}

	public final void setItemProgress(String pUri, int pPercent)
	{
		if (cache != null) {
			cache.setProgress(pUri, pPercent);
		}
	}

	public final void setItemProgressStatus(String pUri, int pPercent, CacheItem.CacheState pStatus)
	{
		if (cache != null) {
			cache.setProgressStatus(pUri, pPercent, pStatus);
		}
	}

	public final boolean deleteCachedFile(final String pUri)
	{
		// Needs a map, a non-empty key, connectivity and a cached item; otherwise it returns
		// false. Once these hold it returns true, even when the stored path is empty and before
		// the asynchronous delete has finished.
		if (cache != null && pUri != null && pUri.length() > 0 && ConnectivityUtil.isAvailable() && cache.isCached(pUri)) {
			final String path = cache.getFilePath(pUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteListener() {

						@Override
						public void onDeleted(boolean pSuccess)
						{
							// On success the item is unpinned, set READY and reported as DELETED.
							// The listener reads the cache field as it stands when the delete
							// ends.
							if (pSuccess) {
								cache.setPinned(pUri, false);
								cache.setStatus(pUri, CacheItem.CacheState.READY);
								broadcastDeleted(pUri, path);
							} else {
								broadcastErrorMessage(pUri,
									getString(R.string.unable_to_delete_file, path));
							}
						}

					}).execute(path);
				} else {
					// A file that is already gone is treated as deleted, but no DELETED broadcast
					// is sent.
					cache.setPinned(pUri, false);
					cache.setStatus(pUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

}
