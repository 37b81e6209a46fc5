/*
 * Runs on the IntentService worker thread, one request at a time. It deserialises a cache map from
 * a file and registers it for other components. It reports the outcome as a local broadcast whose
 * action ends in the result name. The map is registered only when no cancellation arrived during
 * the read.
 */
package com.evronor.XnetPro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map of the file FILENAME in the app's files dir, registers it under that name
 * (AudioCacheService.putCacheMap) and sends LOADED; or FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		// A load still running when the service is destroyed ends as cancelled.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		String fileName = pIntent.getStringExtra("com.evronor.XnetPro.extra.FILENAME");
		// Stays ERROR for read, class or cast failures, so every path still sends exactly one
		// broadcast.
		String result = "ERROR";
		try {
			AudioCacheMap map = readCacheFile(getFileStreamPath(fileName));
			// Checked after the read, so a map that finishes loading while the service is being
			// destroyed is dropped and never registered.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.evronor.XnetPro.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evronor.XnetPro.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is not used here; it is only echoed back to whoever receives the
		// broadcast.
		broadcast.putExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE",
				pIntent.getBooleanExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap readCacheFile(File pFile) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(pFile)))) {
			// A file holding some other serialised type fails this cast with ClassCastException,
			// which onHandleIntent reports as ERROR.
			return (AudioCacheMap) in.readObject();
		}
	}
}
