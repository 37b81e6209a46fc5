/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus
 * both to a field and to SharedPreferences, so the static readStatus helpers can tell other
 * components what the service is doing. The static loadedPlaylist carries results between
 * requests: a successful load or expand stores it, and a later expand or save reads it. Expand
 * therefore needs a prior load, or else it ends in ERROR_EXPANDING. A cancel request arrives on
 * the main thread in onStartCommand and sets volatile flags that the worker checks after loading
 * and after building.
 */
package com.evronor.XnetPro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94682_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances and static callers and null until the first successful load.
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLoadedPlaylist replace it; expand
	 * and save read it.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String PREFS = "com.evronor.XnetPro.Radio94682.PlaylistManager";
	private static final String PKG = "com.evronor.XnetPro.Radio94682.PlaylistManager.";
	private static final String ACTION_LOAD = PKG + "action.LOAD";
	private static final String ACTION_EXPAND = PKG + "action.EXPAND";
	private static final String ACTION_SAVE = PKG + "action.SAVE";
	private static final String ACTION_CANCEL = PKG + "action.CANCEL";
	private static final String EXTRA_MAX_AGE = "com.evronor.XnetPro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.evronor.XnetPro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.evronor.XnetPro.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.evronor.XnetPro.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER = "com.evronor.XnetPro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_ID = "com.evronor.XnetPro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = "com.evronor.XnetPro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = "com.evronor.XnetPro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_ID = "com.evronor.XnetPro.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";

	/**
	 * Preference key under PREFS that holds the status as its enum name.
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Written on the main thread by a cancel request and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever file task ran last, either a read or a write, so that cancel and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFileTask fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return PKG;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which applies only when the age
	 * is above 0, so a playlist of any age is accepted. An intent built without this extra falls
	 * back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio94682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxPlaylistAge = 0L;
		intent.putExtra(EXTRA_MAX_AGE, maxPlaylistAge);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing. Otherwise valueOf parses the
	 * stored name, which setStatus always writes from an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The string names the worker thread that runs onHandleIntent.
	 */
	public Radio94682_PlaylistManager() {
		super("Radio94682_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses broadcaster, so it has to be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing. A pending or running read is marked
		// cancelled, and a pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null
					&& (fileTask.state == Playlist.PlaylistFileTask.FileTaskState.PENDING
					|| fileTask.state == Playlist.PlaylistFileTask.FileTaskState.RUNNING)) {
				fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
			}
		}
		if (expandTask != null
				&& (expandTask.state == Playlist.PlaylistBuilder.ExpandTaskState.PENDING
				|| expandTask.state == Playlist.PlaylistBuilder.ExpandTaskState.RUNNING)) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here because IntentService queues intents for onHandleIntent one
		// after another, so a queued cancel would only run once the current work had ended. The
		// cancel intent is still passed to super and queued, but onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistFileTask.FileTaskState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before reading so that isBusyLoading returns true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends in ERROR_LOADING and an error broadcast, with no
				// attempt to read.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel check comes after loadPlaylist returns. It overrides whatever
					// status the load set with CANCELLED_LOADING and skips the loaded broadcast,
					// so loadedPlaylist keeps its previous value.
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers the stale, not-found, failed and IO-error cases, and
					// the not-loaded broadcast carries the status that tells them apart.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field so that every later step, including the
				// AudioService call, uses the same playlist even if setLoadedPlaylist runs
				// meanwhile.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				
				Playlist expandedPlaylist = null;
				
				boolean saveAfter = false;
				// Resource ids of four string arrays that are passed together to addTracks as the
				// files, titles, descriptions and types of the tracks.
				int filesId = 
						intent.getIntExtra(EXTRA_FILES_ID, 0);
				int titlesId = 
						intent.getIntExtra(EXTRA_TITLES_ID, 0);
				int descriptionsId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
				int trackTypesId = 
						intent.getIntExtra(EXTRA_TRACKTYPES_ID, 0);
				String savePlaylistFilename = 
						intent.getStringExtra(EXTRA_FILENAME); 
				// Saving after expansion is only requested through this extra. savePlaylist still
				// rejects a null or empty filename with ERROR_SAVING.
				if (!"".equals(savePlaylistFilename)) {
					saveAfter = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(
									originalPlaylist.id,
									originalPlaylist.title);
							if (expandTask != null) {
								String[] files =
										resources.getStringArray(filesId);
								String[] trackTitles =
										resources.getStringArray(titlesId);
								String[] trackDescriptions =
										resources.getStringArray(descriptionsId); 
								String[] trackTypes =
										resources.getStringArray(trackTypesId);
								
								// Copies the repeat settings and source name onto the builder so
								// that the expanded playlist keeps them.
								expandTask.sourcePlaylistName = originalPlaylist.name;
								expandTask.repeatCount = originalPlaylist.repeatCount;
								expandTask.repeatFrom = originalPlaylist.repeatFrom;
								expandTask.repeatToAkaOutroFrom = originalPlaylist.repeatToAkaOutroFrom;
								expandedPlaylist = expandTask
										.addTracks(files, trackTitles,
												trackDescriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy while it builds.
				// In that case any result is discarded and loadedPlaylist is left unchanged.
				boolean cancelledExpanding =
						expandTask != null && expandTask.isCancelled();
				if (cancelledExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the original playlist before broadcastPlaylistExpanded
					// replaces loadedPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// When saving follows, the status moves from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, savePlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at the moment. A null playlist ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
		
	}
	
	/**
	 * Returns a Playlist only when the read is neither cancelled nor failed and the file's age is
	 * within the limit, and it sets a status for each other outcome. A cancelled read leaves the
	 * status at LOADING, and the caller then replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistFileTask();
		if (fileTask != null) {
			try {
				/* timestamp taken before reading the file */
				long timeStamp = System.currentTimeMillis();
				fileTask.read(this, filename);
				if (!fileTask.isCancelled() && 
						fileTask.state != Playlist.PlaylistFileTask.FileTaskState.FAILED) {
					/* file was not cancelled and not excepted 
					 * while reading */
					long playlistAge = timeStamp - fileTask.timestamp;
					// The age is measured from the timestamp taken before reading. For example,
					// with a one-day limit of 86,400,000 ms and a file stamped two days earlier,
					// the age is 172,800,000, which is above the limit, so the result is STALE and
					// null. A negative age, where the stamp is in the future, also counts as
					// stale.
					if (maxPlaylistAgeMillis > 0
							&& (playlistAge < 0
									|| playlistAge > maxPlaylistAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(fileTask, this);
						setStatus(PlaylistStatus.FRESH);
						/* Considering the playlist as loaded, 
						 * perform any actions associated to it */
						AudioService.onPlaylistLoaded(result);
					} 
				} else if (fileTask.state == Playlist.PlaylistFileTask.FileTaskState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * The field supplies the status name in broadcasts, and the persisted copy answers readStatus
	 * calls from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable on the worker thread and means
				// the status is stored before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Storing the playlist here is what makes it available to later expand and save requests.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Replacing fileTask with the write task lets cancel reach it. onDestroy skips it, though,
	 * because the status is SAVING while the write runs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFileTask(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
