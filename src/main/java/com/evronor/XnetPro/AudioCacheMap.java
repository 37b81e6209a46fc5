/*
 * Holds the per-URI cache entries in an access-ordered LinkedHashMap, so iteration starts with the
 * least recently used entry. Setters create missing entries through getOrAdd, which trims first to
 * make room. Trimming hands file deletion to FileDeleteTask and reports each result to the removal
 * listener. The map is Serializable, but its listeners are transient, so they come back null after
 * a load and must be set again.
 */
package com.evronor.XnetPro;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The audio cache's entries by key (URI), least recently used first. Past its capacity the least
 * recently used entry that is not pinned is dropped and its file deleted. Methods are synchronized:
 * the map is used on the main thread and written out by the saver's thread.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Told when an evicted entry's file has been deleted, or could not be.
	 */
	public interface RemovalListener
	{
		void onFileRemoved(String key, String path, boolean success);
	}

	/** A map that holds nothing, for "no cache". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * The third argument, true, orders entries by access instead of insertion: get and put move an
	 * entry to the most recent end, while containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	public transient RemovalListener removalListener;
	public transient AudioCacheController.CacheStatusListener statusListener;

	public AudioCacheMap(int pCapacity, RemovalListener pRemovalListener)
	{
		capacity = pCapacity;
		removalListener = pRemovalListener;
	}

	/**
	 * The directory the cached files are kept in, on external storage.
	 */
	public String getCacheDirectory()
	{
		// Built from the external storage root plus a fixed per-package path, so no Context is
		// needed.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.evronor.XnetPro/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache directory named after the URI's file name; "-1", "-2", ... is added
	 * before the extension while the name is taken by a file or by another entry.
	 */
	public synchronized String createPath(String pKey)
	{
		// The name is derived from the URI alone, since no content disposition or MIME type is
		// passed.
		String name = URLUtil.guessFileName(pKey, null, null);
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 keeps a name that starts with a dot, such as ".mp3", whole, with no
		// extension split off.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File dir = new File(getCacheDirectory());
		// Example: for "song.mp3", when song.mp3 exists on disk and song-1.mp3 belongs to another
		// key, the loop tries song-1.mp3 and then song-2.mp3, and returns that path. A name held
		// by pKey itself never counts as taken.
		for (int i = 1; new File(dir, name).exists() || isNameTaken(name, pKey); i++) {
			name = base + "-" + i + extension;
		}
		return new File(dir, name).getAbsolutePath();
	}

	private boolean isNameTaken(String pName, String pKey)
	{
		for (CacheItem item : items.values()) {
			if (pName.equals(item.fileName) && !item.key.equals(pKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Folds the other map's entries into this one; where both hold a key, the other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap pOther)
	{
		CacheItem[] others;
		// The other map's values are copied under its own lock first, so the two locks are never
		// held together and two maps merging into each other cannot deadlock.
		synchronized (pOther) {
			others = pOther.items.values().toArray(new CacheItem[0]);
		}
		synchronized (this) {
			for (CacheItem item : others) {
				// A put on a key that already exists replaces the entry and also makes it the most
				// recently used.
				items.put(item.key, item.copy());
			}
			// Merging can push the map past its capacity, so it is trimmed back once, after all
			// the puts.
			trim(capacity);
		}
	}

	public synchronized boolean contains(String pKey)
	{
		return items.containsKey(pKey);
	}

	/**
	 * True when the entry's download is available.
	 */
	public synchronized boolean isCached(String pKey)
	{
		// In this access-ordered map, get counts as a use, so merely asking moves the entry away
		// from eviction. The same holds for getEnum, getState and getFileName.
		CacheItem item = items.get(pKey);
		return item != null && item.available;
	}

	/**
	 * A copy of the entry, or an empty one.
	 */
	public synchronized CacheItem getEnum(String pKey)
	{
		CacheItem item = items.get(pKey);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String pKey)
	{
		CacheItem item = items.get(pKey);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The entry's file name, or "" when it has none.
	 */
	public synchronized String getFileName(String pKey)
	{
		CacheItem item = items.get(pKey);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/**
	 * The full path of the entry's file, or "" when it has none.
	 */
	public synchronized String getFilePath(String pKey)
	{
		String name = getFileName(pKey);
		// The path is rebuilt from the stored name and the current cache directory, since only the
		// name is kept.
		return name.length() > 0 ? new File(getCacheDirectory(), name).getAbsolutePath() : "";
	}

	/**
	 * Sets the entry's state, adding the entry when missing; DOWNLOADED makes it available. The
	 * status listener is told when the state changes.
	 */
	public void setStatus(String pKey, CacheItem.CacheState pStatus)
	{
		boolean changed;
		synchronized (this) {
			CacheItem item = getOrAdd(pKey);
			// Computed before the write, so setting the same state twice notifies the listener
			// only once.
			changed = item.state != pStatus;
			item.state = pStatus;
			// Only DOWNLOADED sets available; other states leave it as it was, so an entry stays
			// available until setAvailable(false) is called.
			if (pStatus == CacheItem.CacheState.DOWNLOADED) {
				item.available = true;
			}
		}
		// The listener is read once into a local and called outside the lock. A concurrent reset
		// to null then cannot fall between the check and the call, and the callback can use the
		// map without this lock held.
		AudioCacheController.CacheStatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(pKey, pStatus);
		}
	}

	public void setProgressStatus(String pKey, int pPercent, CacheItem.CacheState pStatus)
	{
		setProgress(pKey, pPercent);
		setStatus(pKey, pStatus);
	}

	public synchronized void setProgress(String pKey, int pPercent)
	{
		getOrAdd(pKey).progress = pPercent;
	}

	/**
	 * Records the entry's file, kept by its name in the cache directory.
	 */
	public synchronized void setPath(String pKey, String pPath)
	{
		// Only the last path component is kept, and getFilePath later joins it to the cache
		// directory, so a path outside that directory resolves there afterwards.
		getOrAdd(pKey).fileName = new File(pPath).getName();
	}

	public synchronized void setPinned(String pKey, boolean pPinned)
	{
		getOrAdd(pKey).pinned = pPinned;
	}

	public synchronized void setAvailable(String pKey, boolean pAvailable)
	{
		getOrAdd(pKey).available = pAvailable;
	}

	/**
	 * Written out under the map's lock, so a save sees a consistent map.
	 */
	private synchronized void writeObject(ObjectOutputStream pOut) throws IOException
	{
		pOut.defaultWriteObject();
	}

	private CacheItem getOrAdd(String pKey)
	{
		CacheItem item = items.get(pKey);
		if (item == null) {
			// Trims to capacity - 1 before adding, so the new entry fits. Example: with capacity 3
			// and three unpinned entries, the least recently used one is dropped and then the new
			// one is added, leaving 3.
			trim(capacity - 1);
			item = new CacheItem(pKey);
			items.put(pKey, item);
		}
		return item;
	}

	/**
	 * Drops the least recently used unpinned entries while more than pMax are held, deleting
	 * their files in the background.
	 */
	private void trim(int pMax)
	{
		Iterator<CacheItem> it = items.values().iterator();
		// The loop also stops when the iterator runs out, so when only pinned entries remain the
		// size can stay above pMax.
		while (items.size() > pMax && it.hasNext()) {
			final CacheItem item = it.next();
			if (!item.pinned) {
				it.remove();
				if (item.fileName != null) {
					final String path = new File(getCacheDirectory(), item.fileName).getAbsolutePath();
					// An entry whose file is already gone is dropped without starting a task or
					// calling the listener.
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteListener() {

							@Override
							public void onDeleted(boolean pSuccess)
							{
								// Runs when the task reports back, after the entry has already
								// left the map; the key and path were captured as finals for this
								// call.
								RemovalListener listener = removalListener;
								if (listener != null) {
									listener.onFileRemoved(item.key, path, pSuccess);
								}
							}

						}).execute(path);
					}
				}
			}
		}
	}
}
