/*
 * Tests AudioService through start intents, with AndroidHost playing the system and
 * ShadowMediaPlayer acting as the device. setUp builds a two-track playlist of file sources, each
 * 180000 ms long under AndroidHost. It records every state, now-playing and error broadcast as a
 * single string. Track ends are reached by advancing the main looper's clock, so no real time
 * passes.
 */
package com.evronor.XnetPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player's rules: state changes, the next track at the end of one, the error path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final List<String> received = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		service = host.service(AudioService.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		// The notification's content intent opens this class, as the first test checks.
		builder.ownerClassName = Radio94682.class.getName();
		playlist = builder.addTracks(new String[] { "http://localhost/a.mp3", "http://localhost/b.mp3" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "FILE", "FILE" }).build();
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter("com.evronor.XnetPro.broadcast.STATE_CHANGED");
		filter.addAction("com.evronor.XnetPro.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.evronor.XnetPro.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each broadcast carries one of the three extras; joining them and dropping "null"
				// leaves just that text.
				String extras = intent.getStringExtra("com.evronor.XnetPro.extra.STATE") + intent.getStringExtra("com.evronor.XnetPro.extra.NOW_PLAYING_TEXT")
						+ intent.getStringExtra("com.evronor.XnetPro.extra.ERROR_MESSAGE");
				received.add(extras.replace("null", ""));
			}
		}, filter);
	}

	/**
	 * An index of -1 is sent with actions that take no track.
	 */
	private void send(String action, int index)
	{
		host.deliver(new Intent("com.evronor.XnetPro.audio.action." + action, null, app, AudioService.class)
				.putExtra("com.evronor.XnetPro.extra.TRACK_INDEX", index));
		host.run();
	}

	private void playToTheEnd()
	{
		// Advances one millisecond past a file's reported length, so the player's completion
		// fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.FILE_DURATION_MS + 1));
	}

	@Test
	public void playPauseResumeAndStopGoOutAsStateChanges()
	{
		send("PLAY", 0);
		// A first play reports the title, then Preparing, then Playing.
		assertEquals(List.of("A", "Preparing", "Playing"), received);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Radio94682.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		Object player = ReflectionHelpers.getField(service, "player");
		send("PAUSE", -1);
		send("PLAY", 0);
		// Resuming after a pause keeps the same MediaPlayer instead of making a new one.
		assertSame(player, ReflectionHelpers.getField(service, "player"));
		send("STOP", -1);
		assertEquals(List.of("A", "Preparing", "Playing", "Paused", "Playing", "Stopped"), received);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theEndOfATrackPlaysTheNextByTheRepeatMode()
	{
		send("PLAY", 0);
		// Under the default repeat mode the end of A moves to B, and the end of B, the last track,
		// stops playback.
		playToTheEnd();
		assertEquals("B", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		playToTheEnd();
		assertTrue(service.isStopped());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays A when it ends.
		send("PLAY", 0);
		playToTheEnd();
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// NEXT moves from A to B, and the end of B wraps back to A under ALL_TRACKS.
		send("NEXT", -1);
		playToTheEnd();
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError()
	{
		// Makes setDataSource throw for B, the way an unreachable source would.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/b.mp3"), new IOException("gone"));
		send("PLAY", 1);
		assertTrue(service.isStopped());
		assertEquals("Unable to play B", received.get(received.size() - 1));
		// The player that failed is dropped.
		assertNull(ReflectionHelpers.getField(service, "player"));
	}

	@Test
	public void aRefreshedPlaylistReachesTheServicePlayingIt()
	{
		send("PLAY", 1);
		Playlist refreshed = new Playlist.PlaylistBuilder("id", "Title").addTracks(new String[] { "http://localhost/b.mp3" },
				new String[] { "B" }, new String[] { "" }, new String[] { "FILE" }).build();
		// Called statically, so the caller needs no reference to the service.
		AudioService.onPlaylistLoaded(refreshed);
		host.run();
		assertSame(refreshed, service.getPlaylist());
		// The current index points at B, which is index 0 of the refreshed list.
		assertEquals(0, refreshed.getCurrentIndex());
	}
}
