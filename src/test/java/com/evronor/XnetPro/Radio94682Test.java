/*
 * Drives the Radio94682 activity under Robolectric and checks what the user would see, what the
 * AudioService does, and which local broadcasts go out. setUp clears the playlist manager's loaded
 * playlist and gets the AudioService from the host. It also registers a receiver that records each
 * playlist-manager and player broadcast in received as a short string. Each test then calls
 * launch(), acts on views, menu items or dialogs, and calls settle() before asserting. The order
 * matters: launch() clears received, so only broadcasts from that launch onward are checked. The
 * track-info test needs a separate ShoutcastServer process listening on port 8000.
 */
package com.evronor.XnetPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The station screen as a user drives it, with AndroidHost as the Android system. */
@RunWith(RobolectricTestRunner.class)
public class Radio94682Test
{
	/**
	 * Action prefix of the playlist manager's broadcasts; onReceive uses it to tell them from the
	 * player's broadcasts, which start with PLAYER.
	 */
	private static final String MANAGER = "com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.";
	private static final String PLAYER = "com.evronor.XnetPro.broadcast.";

	/**
	 * received is filled by the receiver registered in setUp and read by the assertions, and it is
	 * cleared before each launch or action under test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final List<String> received = new ArrayList<>();
	private AudioService service;
	private ActivityController<Radio94682> controller;

	@Before
	public void setUp()
	{
		// The loaded playlist is set through a static call, so a playlist from an earlier test
		// could otherwise be in place, and a fresh launch would not report PLAYLIST_NOT_LOADED
		// NOT_FOUND.
		Radio94682_PlaylistManager.setLoadedPlaylist(null);
		// The service comes from the host before any launch, so the assertions on service look at
		// the same instance the activity drives; tapping a row is seen as
		// service.getCurrentItem().
		service = host.bindable(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(MANAGER + action);
		}
		filter.addAction(PLAYER + "STATE_CHANGED");
		// An intent whose categories are not all in the filter does not match, so adding
		// CATEGORY_DEFAULT lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Manager broadcasts carry their status under the PlaylistManager STATUS extra and
				// player broadcasts carry their state under the STATE extra; either may be absent,
				// giving null.
				String extra = intent.getStringExtra(intent.getAction().startsWith(MANAGER)
						? "com.evronor.XnetPro.PlaylistManager.extra.STATUS" : "com.evronor.XnetPro.extra.STATE");
				// The greedy pattern strips everything up to the last dot. Example: MANAGER +
				// "PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
				// NOT_FOUND", and a broadcast with no extra is recorded as its name alone, such as
				// "PLAYLIST_EXPANDED".
				received.add(intent.getAction().replaceAll(".*\\.", "") + (extra != null ? " " + extra : ""));
			}
		}, filter);
	}

	private Radio94682 launch()
	{
		received.clear();
		// setup() takes the activity through create, start and resume to a visible screen before
		// the host runs, so the work started while launching is already queued.
		controller = Robolectric.buildActivity(Radio94682.class).setup();
		host.run();
		return controller.get();
	}

	/**
	 * Runs the host's work, then lets the main looper run what is due within the next 100 ms, so
	 * UI updates posted after a click or broadcast have happened before the asserts.
	 */
	private void settle()
	{
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(Radio94682 activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View row(Radio94682 activity, int index)
	{
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	/**
	 * Lists the laid-out rows as "title;" with a "> " prefix on the selected one, so "> Xnet
	 * Pop;Xnet Jazz;" means the first of two stations is selected. Only child views the
	 * RecyclerView has created are included.
	 */
	private static String rows(Radio94682 activity)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			rows.append(row.isSelected() ? "> " : "").append(((TextView) row.getChildAt(0)).getText()).append(';');
		}
		return rows.toString();
	}

	private Intent nextSharedIntent()
	{
		// getNextStartedActivity hands out each started intent once, so a second share needs a
		// second call. It gives null when nothing was started, which fails here.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent;
	}

	@Test
	public void aFreshLaunchBuildsTheStationsFromTheArraysSavesThemAndPlaysTheFirst()
	{
		Radio94682 activity = launch();
		assertEquals("XnetPro Radio", activity.getSupportActionBar().getTitle());
		assertTrue(received.containsAll(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "STATE_CHANGED Playing")));
		// The playlist built from the arrays is written to the app's files directory, and the next
		// test reads this same file.
		assertTrue(new File(app.getFilesDir(), "Radio94682_playlist.json").exists());
		assertEquals("> Xnet Pop;Xnet Jazz;", rows(activity));
		assertEquals("Xnet Pop", text(activity, R.id.track_title));
		// While a station plays, only the pause button shows.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void aLaterLaunchLoadsTheSavedStationsAndRebuildsThemWhenADayOld() throws Exception
	{
		launch();
		// Destroying the first activity makes the next launch a later launch, which finds the
		// saved playlist instead of building a new one.
		controller.pause().stop().destroy();
		host.run();
		Radio94682 activity = launch();
		// The message lists every recorded broadcast when the assertion fails.
		assertTrue(received.toString(), received.contains("PLAYLIST_LOADED"));
		assertFalse(received.contains("PLAYLIST_EXPANDED"));
		assertEquals("> Xnet Pop;Xnet Jazz;", rows(activity));

		controller.pause().stop().destroy();
		host.run();
		File file = new File(app.getFilesDir(), "Radio94682_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// This moves the saved timestamp back 90,000,000 ms (25 hours), more than a day's
		// 86,400,000 ms, so the next launch reports the playlist as STALE and rebuilds it.
		json.put("timestamp", System.currentTimeMillis() - 90000000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		activity = launch();
		assertTrue(received.toString(), received.containsAll(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED")));
		// The selection marker is stripped because which row is selected after the rebuild is not
		// part of this check.
		assertEquals("Xnet Pop;Xnet Jazz;", rows(activity).replace("> ", ""));
	}

	@Test
	public void tappingAStationPlaysIt()
	{
		Radio94682 activity = launch();
		received.clear();
		// Row 1 is Xnet Jazz, the second station in the arrays.
		row(activity, 1).performClick();
		settle();
		assertEquals("Xnet Jazz", service.getCurrentItem().title);
		assertTrue(received.contains("STATE_CHANGED Playing"));
		assertEquals("Xnet Jazz", text(activity, R.id.track_title));
		assertEquals("Xnet Pop;> Xnet Jazz;", rows(activity));
	}

	@Test
	public void pauseBlinksTheTimePlayResumesAndStopClearsTheControls()
	{
		Radio94682 activity = launch();
		View time = activity.findViewById(R.id.time_current);
		activity.findViewById(R.id.pause).performClick();
		settle();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Two samples half a second apart must show different visibilities of the current time,
		// which is the blink while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != time.getVisibility());

		activity.findViewById(R.id.play).performClick();
		settle();
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		// Stop resets the time to 0:00 and blanks the title. The lines after it replay a station
		// and stop it again from the options menu, so both stop paths are covered.
		activity.findViewById(R.id.stop).performClick();
		settle();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("", text(activity, R.id.track_title));

		row(activity, 1).performClick();
		settle();
		shadowOf(activity).clickMenuItem(R.id.stop);
		settle();
		assertTrue(service.isStopped());
		assertEquals("", text(activity, R.id.track_title));
	}

	@Test
	public void aPlayerErrorShowsItsMessageInTheTitle()
	{
		Radio94682 activity = launch();
		// The service's MediaPlayer is read from its private field "player", so renaming that
		// field breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		// This simulates a playback error, MEDIA_ERROR_UNKNOWN with extra 0, through the shadow's
		// error listener.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		settle();
		assertTrue(service.isStopped());
		assertEquals("Unable to play Xnet Pop", text(activity, R.id.track_title));
	}

	@Test
	public void theOptionsMenuSharesRefreshesAndSetsRepeatAndShuffle()
	{
		Radio94682 activity = launch();
		shadowOf(activity).clickMenuItem(R.id.share);
		// The share text is built from the current station's title and its stream URL.
		assertEquals("Listening to Xnet Pop http://localhost:8000/", nextSharedIntent().getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		received.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the playlist is being rebuilt. It
		// collapses once the host has run and PLAYLIST_EXPANDED has arrived.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertTrue(received.contains("PLAYLIST_EXPANDED"));
		assertFalse(refresh.isActionViewExpanded());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
		// Both modes are persisted in the "com.evronor.XnetPro.AudioActivity" preferences under
		// REPEAT_MODE and PLAYLIST_MODE.
		assertEquals("ONE_TRACK SHUFFLE", app.getSharedPreferences("com.evronor.XnetPro.AudioActivity", 0).getString("REPEAT_MODE", "")
				+ " " + app.getSharedPreferences("com.evronor.XnetPro.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
		// A second refresh must keep the repeat and shuffle modes the user chose.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
	}

	/** Long-presses a station row and returns the context menu it shows. */
	private AlertDialog contextMenu(Radio94682 activity, int index)
	{
		row(activity, index).performLongClick();
		// The long press shows the context menu as a dialog, so it is taken as the latest dialog
		// Robolectric recorded.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogText(int id)
	{
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view gives "", so a hidden field and an empty one compare alike in the
		// assertions.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void longPressingAStationOffersTrackInfoAndShare()
	{
		Radio94682 activity = launch();
		AlertDialog menu = contextMenu(activity, 1);
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		// Item 1 is Share; Xnet Jazz streams from port 8001.
		shadowOf(menu).clickOnItem(1);
		assertEquals("Listening to Xnet Jazz http://localhost:8001/", nextSharedIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsWhatTheStationsServerReportsAndSurvivesRecreation() throws Exception
	{
		// The Java launcher runs the single-file server from its source, relative to the working
		// directory, on port 8000 only, so the Jazz station on 8001 gets no answer. The song
		// property sets the title the stats page reports.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsong=Artist - Song",
				"stubs/ShoutcastServer.java", "8000").inheritIO().start();
		try
		{
			// The server compiles itself before listening, so the test polls every 100 ms and
			// gives up after 600 tries, about a minute.
			for (int tries = 0; !answers(8000); tries++)
			{
				assertTrue(tries < 600);
				Thread.sleep(100);
			}
			Radio94682 activity = launch();
			shadowOf(contextMenu(activity, 0)).clickOnItem(0);
			// A progress dialog shows while the lookup runs, and settle() lets the lookup finish.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			settle();
			assertEquals("Xnet Pop\n\nArtist - Song", dialogText(R.id.title_text));
			assertEquals("Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbps",
					dialogText(R.id.shoutcast_text));
			assertEquals("Pop hits around the clock", dialogText(R.id.description_text));

			// the second station's server (port 8001) is down: the info shows its title alone
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(contextMenu(activity, 1)).clickOnItem(0);
			settle();
			assertEquals("Xnet Jazz", dialogText(R.id.title_text));
			assertEquals("", dialogText(R.id.shoutcast_text));
			// Every progress dialog shown during the lookups must be closed by the time the info
			// dialogs are up.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			}
		}
		finally
		{
			// waitFor makes sure the server process has ended, and has given up port 8000, before
			// the test goes on.
			server.destroy();
			server.waitFor();
		}
		// After recreation the activity must show the Jazz info dialog again, with the server
		// already gone.
		controller.recreate();
		settle();
		assertEquals("Xnet Jazz", dialogText(R.id.title_text));
	}

	@Test
	public void cancellingTheLookupShowsNoTrackInfo()
	{
		Radio94682 activity = launch();
		shadowOf(contextMenu(activity, 0)).clickOnItem(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		settle();
		// After a cancel, no info dialog follows: the flag stays false and the cancelled progress
		// dialog is still the latest dialog shown.
		assertFalse(activity.trackInfoShowing);
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	private static boolean answers(int port)
	{
		// A completed TCP connect means the port answers; try-with-resources closes the probe
		// socket at once.
		try (Socket socket = new Socket("localhost", port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
