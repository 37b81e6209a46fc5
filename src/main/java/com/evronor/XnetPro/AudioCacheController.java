/*
 * Declares the callback through which changes to a cache entry's state are reported, keyed by the
 * entry's URI.
 */
package com.evronor.XnetPro;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheController
{
	/**
	 * Told of each change of an entry's state.
	 */
	interface CacheStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
