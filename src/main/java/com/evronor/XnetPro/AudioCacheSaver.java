/*
 * Serialises one registered cache map to a private file on the IntentService worker thread and
 * reports the result with a local broadcast. It runs in the foreground with a notification that
 * AudioCacheUpdater reuses. A request whose file name has no registered map ends as ERROR without
 * touching the file.
 */
package com.evronor.XnetPro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file in
 * the app's files dir, then sends SAVED, CANCELLED or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
	{
		// Goes foreground on every start command, before the intent is queued, so the service
		// stays in the foreground while the write is waiting and running.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

	@Override
	public void onDestroy()
	{
		// A save still running when the service is destroyed ends as cancelled.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// A cancelled service reports CANCELLED and leaves the file as it was.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				writeCacheFile(getFileStreamPath(fileName), map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.evronor.XnetPro.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evronor.XnetPro.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void writeCacheFile(File pFile, AudioCacheMap pMap) throws IOException
	{
		// Try-with-resources closes the stream even when writeObject throws, and the map's
		// synchronized writeObject holds the map's lock while it is serialised.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(pFile)))) {
			out.writeObject(pMap);
		}
	}

	/**
	 * The notification the cache's file services run in the foreground with.
	 */
	static Notification createNotification(Context pContext)
	{
		// Posted on the "audio_cache" channel id. setOnlyAlertOnce stops repeated posts of this
		// notification from alerting again.
		return new NotificationCompat.Builder(pContext, "audio_cache")
				.setContentTitle(pContext.getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
}
