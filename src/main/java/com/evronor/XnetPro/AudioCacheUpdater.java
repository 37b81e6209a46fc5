/*
 * Records one download in a cache file on the IntentService worker thread. It finds the map for
 * that file, marks the entry, writes the whole map back and broadcasts the outcome. Because it
 * registers any map it had to read or create, later AudioCacheSaver requests and AudioCacheService
 * lookups for the same file see the same object.
 */
package com.evronor.XnetPro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) as downloaded and pinned in the cache
 * file AUDIO_CACHE_FILENAME it belongs to - its registered map, else the file, else a new map -
 * and writes that file. Sends SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.AUDIO_CACHE_FILENAME");
		String key = pIntent.getStringExtra("com.evronor.XnetPro.extra.KEY");
		String path = pIntent.getStringExtra("com.evronor.XnetPro.extra.PATH");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// With no registered map, the file is read, or an empty map of the service's capacity
			// is started when the file does not exist yet. Either way the map is registered, so
			// the next request reuses it.
			if (map == null) {
				try {
					map = AudioCacheLoader.readCacheFile(file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				}
				AudioCacheService.putCacheMap(fileName, map);
			}
			map.setPath(key, path);
			// Pinning keeps later trims from evicting the downloaded file. setStatus comes last,
			// so a status listener already sees the path and the pin.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The map changes in memory even when the service is cancelled; only the file write is
			// skipped.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheSaver.writeCacheFile(file, map);
				result = "SAVED";
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.evronor.XnetPro.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the autoplay extras back
		// without the updater reading them.
		broadcast.putExtras(pIntent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
