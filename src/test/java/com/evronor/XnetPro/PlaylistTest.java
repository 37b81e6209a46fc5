/*
 * Tests Playlist's navigation and its JSON file round trip directly, and
 * Radio94682_PlaylistManager through intents run by AndroidHost. The manager's outcome is read two
 * ways. readStatus returns its saved status, and a local receiver records each broadcast as its
 * short action name plus any STATUS extra. setUp first clears the manager's static loaded
 * playlist, so each test starts with no playlist loaded.
 */
package com.evronor.XnetPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules and the playlist manager's jobs and error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Actions and broadcasts use this prefix, while extras use the EXTRA prefix.
	 */
	private static final String PKG = "com.evronor.XnetPro.Radio94682.PlaylistManager.";
	private static final String EXTRA = "com.evronor.XnetPro.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp()
	{
		Radio94682_PlaylistManager.setLoadedPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(PKG + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Example: an ERROR broadcast whose STATUS is ERROR_SAVING is recorded as "ERROR
				// ERROR_SAVING".
				received.add(intent.getAction().replace(PKG + "broadcast.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private static Playlist playlist(int tracks)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		for (int i = 0; i < tracks; i++)
		{
			builder.addTracks(new String[] { "http://localhost/" + i + ".mp3" }, new String[] { "Track " + i },
					new String[] { "" }, new String[] { "FILE" });
		}
		return builder.build();
	}

	private Intent manager(String action, String filename)
	{
		Intent intent = new Intent(PKG + "action." + action, null, app, Radio94682_PlaylistManager.class);
		return (filename != null) ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	/**
	 * Settles the host first, so the status and the last broadcast both reflect the finished job.
	 */
	private void assertStatus(PlaylistStatus status, String broadcast)
	{
		host.run();
		assertEquals(status, Radio94682_PlaylistManager.readStatus(app));
		assertEquals(broadcast, received.get(received.size() - 1));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// At the last track the default repeat mode gives -1 and keeps the index at 2.
		assertEquals(-1, playlist.next(Playlist.AddMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats 2 on an automatic advance, but a manual next from 0 still moves to 1.
		assertEquals(2, playlist.next(Playlist.AddMode.AUTOMATIC));
		playlist.setCurrentIndex(0);
		assertEquals(1, playlist.next(Playlist.AddMode.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, playlist.next(Playlist.AddMode.AUTOMATIC));
		assertEquals(2, playlist.previous());

		playlist.mode = Playlist.PlaylistMode.SHUFFLE;
		Set<Integer> drawn = new HashSet<>();
		for (int i = 0; i < 100; i++)
		{
			int current = playlist.getCurrentIndex();
			// Shuffle never redraws the current track, and over 100 draws every track turns up.
			int next = playlist.next(Playlist.AddMode.AUTOMATIC);
			assertNotEquals(current, next);
			drawn.add(next);
		}
		assertEquals(Set.of(0, 1, 2), drawn);
	}

	@Test
	public void theJsonFileKeepsEveryFieldAndAMissingOneIsNotFound() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		builder.name = "name";
		builder.folder = "music";
		builder.ownerClassName = Radio94682.class.getName();
		builder.mode = Playlist.PlaylistMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.repeatCount = 2;
		builder.repeatFrom = 1;
		builder.repeatToAkaOutroFrom = 3;
		// One file track and one live stream, so both track types are written.
		Playlist original = builder.addTracks(new String[] { "a.mp3", "http://localhost:8000/" }, new String[] { "A", "B" },
				new String[] { "first", "second" }, new String[] { "FILE", "LIVE_STREAM" }).build();
		original.items.get(0).album = "Album";
		original.items.get(0).artist = "Artist";
		original.items.get(0).year = "1999";
		// A current index of 1 must survive the file as well.
		original.setCurrentIndex(1);
		new Playlist.PlaylistFileTask(original).write(app, "list.json");

		Playlist.PlaylistFileTask task = new Playlist.PlaylistFileTask();
		task.read(app, "list.json");
		// The Playlist is rebuilt from what the task read.
		Playlist copy = new Playlist(task, app);
		assertEquals(original.items, copy.items);
		// source was never set on the builder, so its default, AUTOMATIC, is what round-trips.
		assertEquals("id Title name music " + Radio94682.class.getName() + " AUTOMATIC SHUFFLE ALL_TRACKS 2 1 3 1",
				copy.id + " " + copy.title + " " + copy.name + " " + copy.folder + " " + copy.ownerClassName + " "
				+ copy.source + " " + copy.mode + " " + copy.repeatMode + " " + copy.repeatCount + " "
				+ copy.repeatFrom + " " + copy.repeatToAkaOutroFrom + " " + copy.getCurrentIndex());
		// The timestamp read back must lie within the last minute.
		assertTrue(System.currentTimeMillis() - task.timestamp < 60000);

		try
		{
			// A missing file surfaces as FileNotFoundException from read.
			new Playlist.PlaylistFileTask().read(app, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void theManagerExpandsSavesAndLoads()
	{
		Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder(app);
		source.name = "Radio94682/radio_playlist_0";
		Radio94682_PlaylistManager.setLoadedPlaylist(source.build());
		// EXPAND fills the loaded playlist from the four resource arrays, and SAVE_AFTER_EXPANDING
		// then writes it to saved.json, so PLAYLIST_EXPANDED comes before PLAYLIST_SAVED.
		host.deliver(manager("EXPAND", "saved.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio94682_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio94682_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio94682_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio94682_track_types));
		assertStatus(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		assertEquals("PLAYLIST_EXPANDED", received.get(0));
		Playlist expanded = Radio94682_PlaylistManager.getLoadedPlaylist();
		// The second entry of the resource arrays is a live stream.
		assertEquals("Xnet Jazz", expanded.getItem(1).title);
		assertTrue(expanded.getItem(1).type.isLiveStream());

		// A maximum age of one day, 86400000 ms; the file just written counts as FRESH.
		host.deliver(manager("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertStatus(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		assertEquals(expanded.items, Radio94682_PlaylistManager.getLoadedPlaylist().items);
	}

	@Test
	public void theManagerReportsItsErrors()
	{
		// setUp leaves nothing loaded, and this SAVE ends in ERROR_SAVING. Then a LOAD with an
		// empty file name fails, and an EXPAND without the resource extras fails as well.
		host.deliver(manager("SAVE", "saved.json"));
		assertStatus(PlaylistStatus.ERROR_SAVING, "ERROR ERROR_SAVING");
		host.deliver(manager("LOAD", ""));
		assertStatus(PlaylistStatus.ERROR_LOADING, "ERROR ERROR_LOADING");
		host.deliver(manager("EXPAND", "saved.json"));
		assertStatus(PlaylistStatus.ERROR_EXPANDING, "ERROR ERROR_EXPANDING");
	}

	@Test
	public void aCancelDuringALoadEndsIt()
	{
		host.deliver(manager("LOAD", "saved.json"));
		// Both intents are delivered before host.run, so the load's background work has not run
		// when the cancel arrives; the outcome comes as an ERROR broadcast with the status
		// CANCELLED_LOADING.
		host.deliver(manager("CANCEL", null));
		assertStatus(PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
	}
}
