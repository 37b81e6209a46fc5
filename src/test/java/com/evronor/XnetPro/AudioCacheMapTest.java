/*
 * Tests AudioCacheMap on its own, and also the loader, saver and download failures driven through
 * AndroidHost. The first three tests build maps directly. The broadcast test registers a local
 * receiver keyed by short action names and delivers intents straight to the services. It then
 * calls host.run, so their background work and broadcasts finish before the assertions.
 */
package com.evronor.XnetPro;

import static com.evronor.XnetPro.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** AudioCacheMap's rules and the cache's error paths. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * The prefix of the app's action and extra names; the receiver strips it to get short keys.
	 */
	private static final String P = "com.evronor.XnetPro.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void mergeFromAddsOtherEntriesAndOthersWin() {
		// A capacity of 8 is well above the three keys used, so eviction plays no part here.
		AudioCacheMap map = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
		map.setStatus("a", DOWNLOADED);
		map.setStatus("b", DOWNLOADED);
		other.setStatus("b", QUEUED);
		other.setStatus("c", ERROR);
		// b is in both maps and takes other's QUEUED; a, which is only here, keeps DOWNLOADED.
		map.mergeFrom(other);
		assertEquals(DOWNLOADED, map.getState("a"));
		assertEquals(QUEUED, map.getState("b"));
		assertEquals(ERROR, map.getState("c"));
	}

	@Test
	public void evictionSkipsPinnedAndNeverTheNewEntry() {
		// When c arrives, the older entries are pinned and c is the new entry, so nothing goes and
		// three entries remain; when d arrives, c is the oldest entry that can be evicted.
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setPinned("a", true);
		map.setPinned("b", true);
		map.setStatus("c", QUEUED);
		map.setStatus("d", QUEUED);
		assertTrue(map.contains("a") && map.contains("b") && map.contains("d"));
		assertFalse(map.contains("c"));
	}

	@Test
	public void createPathIsUniqueInDirectory() throws IOException {
		AudioCacheMap map = new AudioCacheMap(8, null);
		// createPath only picks a name; the test makes the directory and the file itself.
		File dir = new File(map.getCacheDirectory());
		dir.mkdirs();
		String key = "http://localhost/x/tune.mp3";
		assertEquals(new File(dir, "tune.mp3").getPath(), map.createPath(key));
		assertTrue(new File(dir, "tune.mp3").createNewFile());
		String second = map.createPath(key);
		assertEquals(new File(dir, "tune-1.mp3").getPath(), second);
		// A path recorded for another key counts as taken even though no file exists there, so the
		// next name is tune-2.mp3.
		map.setPath("http://localhost/y/tune.mp3", second);
		assertEquals(new File(dir, "tune-2.mp3").getPath(), map.createPath(key));
	}

	@Test
	public void loaderAndSaverReportMissingAndUnreadableFiles() throws IOException {
		AndroidHost host = new AndroidHost();
		Map<String, Intent> got = new HashMap<>();
		IntentFilter filter = new IntentFilter();
		for (String a : "AudioCacheLoader.broadcast.FILE_NOT_FOUND AudioCacheLoader.broadcast.ERROR AudioCacheSaver.broadcast.ERROR".split(" ")) {
			filter.addAction(P + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.put(i.getAction().substring(P.length()), i);
			}
		}, filter);
		// These bytes exist but are not a cache file, so this load ends in ERROR rather than
		// FILE_NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad.dat"))) {
			out.write("not a cache".getBytes());
		}
		for (String name : new String[] {"none.dat", "bad.dat"}) {
			host.deliver(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name)
					.putExtra(P + "extra.MERGE_AND_DELETE", true));
		}
		// No map is registered as unregistered.dat, and the saver answers with ERROR.
		host.deliver(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "unregistered.dat"));
		host.run();
		assertTrue(got.get("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
		assertEquals("bad.dat", got.get("AudioCacheLoader.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
		assertEquals("unregistered.dat", got.get("AudioCacheSaver.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
		// A failed load registers no map under its file name.
		assertNull(AudioCacheService.getCacheMap("bad.dat"));
	}

	@Test
	public void noNetworkStartsNoDownload() {
		AudioCacheService service = new AndroidHost().service(AudioCacheService.class);
		// With no active network, download returns false and no FileDownloader start is queued.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download("http://localhost/x.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
