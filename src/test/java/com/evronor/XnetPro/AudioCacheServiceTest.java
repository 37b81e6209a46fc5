/*
 * Drives AudioCacheService and FileDownloader against a real HTTP server on a free local port.
 * Each request gets zero bytes typed audio/mpeg, or text/html for .html paths. A /slow path sends
 * 1000 bytes and then blocks on the release latch before sending the last 3000, which gives the
 * cancel test a download that is reliably in progress. Broadcasts from both services are collected
 * in arrival order. Most tests go through send, which delivers one intent, settles the host and
 * returns the item's path.
 */
package com.evronor.XnetPro;

import static com.evronor.XnetPro.CacheItem.CacheState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** AudioCacheService and FileDownloader against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String P = "com.evronor.XnetPro.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * started opens once a slow response has sent its first 1000 bytes; release lets that response
	 * finish.
	 */
	private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
	private final List<Intent> got = new ArrayList<>();
	private HttpServer server;
	private String base;
	private AndroidHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is 4000 for slow paths and 1000 otherwise, matching what the
			// handler writes.
			ex.sendResponseHeaders(200, slow ? 4000 : 1000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				if (slow) {
					started.countDown();
					// The wait is capped at 10 s, so a slow handler cannot block forever if a test
					// fails before releasing it.
					release.await(10, SECONDS);
					out.write(new byte[3000]);
				}
			} catch (InterruptedException e) {
				// The exchange handler may only throw IOException, so an interrupt is wrapped in
				// one.
				throw new IOException(e);
			}
		});
		// A thread pool keeps a blocked slow handler from stalling other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		host = new AndroidHost();
		service = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		// Every name is registered under both prefixes; combinations that no service sends simply
		// never match.
		for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED PROGRESS CANCELLED".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + a);
			filter.addAction(P + "FileDownloader.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Frees any slow handler still waiting before the server stops.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Returns the latest broadcast with that action, or null if none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : got) {
			if (i.getAction().equals(P + action)) found = i;
		}
		return found;
	}

	private Intent cacheIntent(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Returns the item's path even when no file was kept there.
	 */
	private String send(String action, String uri) {
		host.deliver(cacheIntent(action, uri));
		host.run();
		return service.getItemPath(uri);
	}

	@Test
	public void downloadKeepsPinnedFileAndSecondDownloadIsAlreadyInCache() {
		String uri = base + "a/song.mp3";
		File file = new File(send("DOWNLOAD", uri));
		assertEquals(new File(service.getCachePath(), "song.mp3"), file);
		assertEquals(1000, file.length());
		CacheItem item = service.getCacheItem(uri);
		assertEquals(DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		send("DOWNLOAD", uri);
		assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlResponseEndsInErrorWithNoFile() {
		String uri = base + "page.html";
		// An HTML content type is refused, leaving an ERROR item and no file.
		assertFalse(new File(send("DOWNLOAD", uri)).exists());
		assertEquals(ERROR, service.getCacheItem(uri).state);
		assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(uri, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void deleteRemovesFile() {
		String uri = base + "gone.mp3";
		File file = new File(send("DOWNLOAD", uri));
		send("DELETE", uri);
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(uri).pinned);
		assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String uri = base + "slow.mp3";
		// The FileDownloader start is handed over directly instead of through host.run, which
		// leaves the test thread free to watch the download while the server holds back the rest
		// of the body.
		host.deliver(cacheIntent("DOWNLOAD", uri));
		host.deliver(shadowOf(app).getNextStartedService());
		assertTrue(started.await(10, SECONDS));
		// the downloader has read the first bytes and waits for the rest when the cancel comes
		for (int tries = 0; last("FileDownloader.broadcast.PROGRESS") == null
				|| last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0) < 1000; tries++) {
			// Polls up to 1000 times at 10 ms, about 10 s, until a PROGRESS broadcast reports at
			// least 1000 bytes; idling the main looper delivers the broadcasts posted from the
			// download thread.
			assertTrue(tries < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", uri));
		FileDownloader downloader = host.service(FileDownloader.class);
		// stopSelf: the system destroys the service, dropping the queued cancel intent
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		// The test plays the system here: onDestroy first, then the handler's queued messages are
		// removed so the cancel intent never runs as a request.
		downloader.onDestroy();
		((Handler) ReflectionHelpers.getField(downloader, "mServiceHandler")).removeCallbacksAndMessages(null);
		// Only now is the rest of the body sent, so the running download can notice the cancel and
		// end; the join waits up to 10 s for the service thread.
		release.countDown();
		((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).getThread().join(10000);
		// Runs the broadcasts and cache updates that the ended download posted.
		host.run();
		assertEquals(CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void savedCacheLoadsInFreshService() {
		String uri = "http://localhost/kept.mp3";
		// These items are set directly; no file is downloaded for them.
		service.setItemStatus(uri, QUEUED);
		service.setPinned(uri, true);
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "saved.dat");
		host.deliver(save);
		// SystemClock.sleep advances Robolectric's clock, so the change below is later than the
		// save request.
		SystemClock.sleep(1);
		service.setItemStatus("http://localhost/later.mp3", ERROR); // changed while the save runs
		host.run();
		assertNotNull(last("AudioCache.broadcast.SAVED"));
		got.clear();
		// ONLY_IF_CHANGED still writes, since later.mp3 changed after the first save was
		// requested.
		host.deliver(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertNotNull(last("AudioCache.broadcast.SAVED"));
		AudioCacheService.putCacheMap("saved.dat", null); // a new process has no registered maps
		// Built outside the host's one-instance map and started by hand, so it begins with none of
		// service's items.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "saved.dat"), 0, 1);
		host.run();
		assertEquals(QUEUED, fresh.getCacheItem(uri).state);
		assertTrue(fresh.getCacheItem(uri).pinned);
		assertNotNull(last("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void pastCapacityOldestUnpinnedFileIsDeleted() {
		// A pinned key that the flood of new keys below must leave alone.
		service.setPinned("pinned", true);
		String uri = base + "old.mp3";
		File file = new File(send("DOWNLOAD", uri));
		service.setPinned(uri, false);
		// Fills the map past its capacity with new unpinned keys; old.mp3 is then its oldest
		// unpinned entry, so both the entry and its file go.
		for (int i = 0; i < 1023; i++) {
			service.setItemStatus("k" + i, QUEUED);
		}
		host.run();
		assertFalse(file.exists());
		assertFalse(service.containsItem(uri));
		assertTrue(service.containsItem("pinned"));
		assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void downloadOfAnotherCacheFileIsRecordedThere() {
		service.loadCache("first.dat", false);
		String uri = base + "moved.mp3";
		// The download is requested while first.dat is open; that cache is closed and second.dat
		// opened before host.run lets the download finish.
		host.deliver(cacheIntent("DOWNLOAD", uri));
		service.closeCache("first.dat");
		service.loadCache("second.dat", false);
		host.run();
		assertFalse(service.containsItem(uri));
		// The result still lands in the map registered as first.dat, which is also written to its
		// file.
		assertEquals(DOWNLOADED, AudioCacheService.getCacheMap("first.dat").getState(uri));
		assertTrue(app.getFileStreamPath("first.dat").exists());
		assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void fileDownloaderWithoutUrlSendsErrorAndNamesFileInDirectoryFromUrl() {
		// TO_PATH without FROM_URI is refused as invalid parameters.
		host.deliver(new Intent(app, FileDownloader.class).putExtra(P + "extra.TO_PATH", "x"));
		host.run();
		assertEquals(app.getString(R.string.error_invalid_parameters),
				last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		// A directory given as TO_PATH gets the URL's last segment as the file name.
		host.deliver(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "d/tune.mp3")
				.putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath()));
		host.run();
		assertEquals(new File(app.getFilesDir(), "tune.mp3").getPath(),
				last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// a cancel of another download is no request of its own; one without extras cancels all
		got.clear();
		host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", base + "other.mp3"));
		host.run();
		assertTrue(got.isEmpty());
		// Nothing is running, yet a cancel without extras still answers with CANCELLED and no
		// ERROR.
		host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
		host.run();
		assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
		assertNull(last("FileDownloader.broadcast.ERROR"));
	}
}
