/*
 * Holds one cache entry: its URI key, download or playback state, play progress, pin flag and file
 * name. Being Serializable lets entries be stored whole, and copy gives a snapshot a caller can
 * change without touching the original.
 */
package com.evronor.XnetPro;

import java.io.Serializable;

/**
 * One entry of the audio cache: the state of a URI's download and the name of its file in the
 * cache directory.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
		CANCELLED, ERROR
	}

	public String key;
	public CacheState state = CacheState.NONE;
	/** Percent of the track already played. */
	public int progress;
	/** A pinned entry is never evicted. */
	public boolean pinned;
	/** True while the downloaded file is there to be played. */
	public boolean available;
	/** Name of the file in the cache directory, null before a path is set. */
	public String fileName;

	CacheItem(String pKey)
	{
		key = pKey;
	}

	/**
	 * An entry for no URI, in state NONE.
	 */
	public static CacheItem empty()
	{
		// The key is an empty string rather than null, so code that reads the key gets no null
		// from an empty entry.
		return new CacheItem("");
	}

	/**
	 * Field-by-field copy; every field is a primitive, an enum or a String, so the copy shares
	 * nothing mutable with this entry.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem(key);
		item.state = state;
		item.progress = progress;
		item.pinned = pinned;
		item.available = available;
		item.fileName = fileName;
		return item;
	}
}
