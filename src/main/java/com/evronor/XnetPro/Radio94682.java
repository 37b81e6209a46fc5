/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService. The playlist is either built in place from a
 * resource name or obtained from Radio94682_PlaylistManager through load, expand and save intents,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into title, time, seek bar and button updates, but only while the
 * service is playing this activity's playlist, which is the test isPlayingPlaylist makes. Context
 * menu entries lead to track info dialogs, sharing, cache downloads and ringtone setting; the
 * ringtone path goes through permission and settings screens and keeps the request in
 * pendingRequestCode and pendingItemIndex. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service-dependent paths work
 * only between the two.
 */
package com.evronor.XnetPro;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evronor.XnetPro.Playlist.AddMode;
import com.evronor.XnetPro.Playlist.PlaylistMode;
import com.evronor.XnetPro.Playlist.PlaylistSource;
import com.evronor.XnetPro.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the track click and context menu
 * listener of the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Radio94682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static final String RES_TYPE = "Radio";
	/**
	 * The same file name goes to the playlist manager for load, save and expand, and into the
	 * reload intent attached to download-and-play.
	 */
	private static final String DEFAULT_PLAYLIST_FILENAME = "Radio94682_playlist.json";
	/**
	 * Dialog ids for showDialog; showing GETTING_TRACK_INFO_DIALOG starts a fetch in
	 * onPrepareDialog, and the result replaces it with TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean enabled = true;
	private static AndromoActivity.ThemeChecker materialChecker = new AndromoActivity.ThemeChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description; captured in onSaveInstanceState, re-applied
	 * in onPrepareDialog and set to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are the text onPrepareDialog shows; a fetch listener or
	 * setTrackInfo fills them, and they are saved and restored so a recreated dialog shows the
	 * same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While it is non-null it is parcelled into the saved
	 * state, and onCreate counts it as a dialog being restored.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live stream whose uri equals this value is shown with empty stream info instead of being
	 * fetched; the value is carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadPageHtml;
	/**
	 * True when Playlist.isExpandable reports that the playlist comes through the manager service;
	 * it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; doAutoPlay or
	 * refreshPlaylistView consume it by playing track 0 once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; it is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel clear it, and
	 * it is restored after recreation.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private AudioCacheController pendingSession;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index into activity_000_classes found in onCreate, used to pick the title shared when no
	 * track text is available.
	 */
	int activityIndex = -1;
	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index held while a
	 * permission dialog or the settings screen is open; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control buttons and texts; applyToolbarTheme replaces the initial value and
	 * also derives accentColor from it.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Guard pair so onStart binds once: serviceBinding is set when the bind is requested,
	 * serviceBound when the connection arrives, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which context menu entries are added and which selections act;
	 * only sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to defer dialog removal and display out of dialog callbacks and
	 * fetch listeners.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none. It takes priority over
	 * autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each run flips the time text between visible and invisible, giving the blinking shown while
	 * paused; startBlinking and stopBlinking schedule and cancel it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the controls and list, restores the saved state and starts obtaining the playlist;
	 * playback state arrives only after onStart binds the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio94682_activity_title);

		// setInflatedId(View.NO_ID) leaves the inflated controls with the ids from radio_controls,
		// so the findViewById calls below can reach play, pause and stop.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already set; this activity becomes their listener,
		// and the taps end up in onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The list must be set up before the playlist is assigned, because refreshPlaylistView
		// returns early without a recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// activityIndex is this class's position in activity_000_classes, whose entries are
		// relative to the package. For example, "Radio94682" matches
		// "com.evronor.XnetPro.Radio94682". It stays -1 when the class is not listed, and it
		// selects the title used as share fallback text.
		if (activityIndex == -1)
		{
			String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String ourClassName = getClass().getName();
			String packageNamePrefix = getPackageName() + ".";

			for (int i = 0, n = parentClassNames.length; i < n; i++)
			{
				if (ourClassName.equals(packageNamePrefix + parentClassNames[i]))
				{
					activityIndex = i;
					break;
				}
			}
		}

		boolean restoredShowingTrackInfo = false;

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as a restored dialog, so the playlist below
			// loads without an age limit.
			restoredShowingTrackInfo |= (pendingTrack != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// Puts the last status text back in the title view so a rotation does not blank
				// it.
				setTitleText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedFromNotification = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Worked cases: a launch without a saved state and without fromNotification gives true; a
		// recreation or a notification launch gives false, so neither restarts playback.
		autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

		// When the manager is idle, an expandable playlist is requested with loadPlaylist and
		// arrives later through PlaylistManagerReceiver, while any other playlist is built here at
		// once; when it is busy, only the refresh flags are set and its broadcasts deliver the
		// result.
		if (!Radio94682_PlaylistManager.isBusyLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Maximum age handed to the manager: 0 while a track-info dialog is being
				// restored, otherwise one day.
				loadPlaylist(trackInfoShowing || restoredShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// The builder loads the resource playlist and then has source, mode and repeat
				// overridden; at this point playlist and audioService are both still null, so
				// getPlaylistMode yields SEQUENTIAL.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio94682/radio_playlist_0";
				builder.load(this);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.mode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// With no service bound yet, refreshPlaylistView skips its autoplay branch, which
				// leaves autoPlayPending for doAutoPlay after the connection arrives.
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			// If the menu does not exist yet, showRefreshAction only records progressPending for
			// onCreateOptionsMenu.
			if (Radio94682_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme resolve the colour from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the share text from a track: the title, then whichever of album, artist and year are
	 * non-empty in parentheses, then the uri for web tracks, wrapped in the listening_to string.
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". Without a
	 * title the uri alone is used.
	 */
	private String formatNowPlaying(AudioItem track)
	{
		String nowPlayingText = "";

		if (track != null)
		{
			String title = "";

			if (track.title != null && track.title.length() > 0)
			{
				title = track.title;

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (track.isWebUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += track.uri;
				}
			}
			else
			{
				if (track.uri != null && track.uri.length() > 0)
				{
					title = track.uri;
				}
			}

			nowPlayingText = title;
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
		// permission is now granted the stored request resumes, otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts the play action at the current index, or
	 * 0 without a playlist; pause and stop only send actions. Previous and next go to the service
	 * when it is playing this playlist, otherwise they only move the selection in the local
	 * playlist and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.evronor.XnetPro.extra.TRACK_INDEX", index);
				i.putExtra("com.evronor.XnetPro.extra.PLAYER_TYPE", 3);
				startService(i);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null)
			{
				playlist.next(AddMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes: a SEQUENTIAL playlist becomes SHUFFLE, anything else
			// becomes SEQUENTIAL, with a toast saying which.
			PlaylistMode newMode = (getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? PlaylistMode.SHUFFLE : PlaylistMode.SEQUENTIAL;

			if (newMode == PlaylistMode.SEQUENTIAL)
			{
				setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
			}
			else
			{
				setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from the
			// playlist or OFF when there is none.
			RepeatMode newMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();

			switch (newMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onTrackSelected(int trackIndex)
	{
		// The adapter may report a negative index; such a tap is ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
	}

	/**
	 * Each entry's group id names the action and its item id is the track index, and
	 * onContextItemSelected decodes both; the entries are added only for a valid index, and the
	 * track info entry only when the item exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, as reported by hasPhoneService.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on group id, with the item id as track index; an id of -1 carries no track and
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 6:
				// track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(id);

					if (track != null)
					{
						// pendingTrack must be set before showDialog, because onPrepareDialog
						// reads it to start the fetch.
						pendingTrack = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			case 4:
				// share
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(id);

						if (track != null)
						{
							String s = formatNowPlaying(track);

							if (s.length() == 0)
							{
								// Falls back to the activity title from activity_000_classes when
								// the track text is empty.
								s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				// download the track, then play it
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(id);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Two RequestCodeGenerator values keep the play and load PendingIntents
						// from matching each other or earlier ones, since PendingIntent identity
						// includes the request code.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.evronor.XnetPro.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evronor.XnetPro.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.evronor.XnetPro.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.evronor.XnetPro.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.evronor.XnetPro.extra.PLAYLIST_MANAGER_PREFIX", Radio94682_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.evronor.XnetPro.extra.TITLE", title);
						}

						Intent loadIntent = Radio94682_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
						playIntent.putExtra("com.evronor.XnetPro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(track.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.evronor.XnetPro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", track.uri);
								intent.putExtra("com.evronor.XnetPro.extra.AUTOPLAY", true);
								intent.putExtra("com.evronor.XnetPro.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12:
				// download the track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(id);

					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Plain download without autoplay, sent directly to the bound cache
						// service or as a DOWNLOAD intent without it.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.evronor.XnetPro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", track.uri);
							intent.putExtra("com.evronor.XnetPro.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.download(track.uri);
						}
					}
				}
				return true;
			case 13:
				// cancel a queued or running download
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(id);

					if (track != null)
					{
						AudioCacheService service = cacheService;
						String uri = track.uri;

						if (service.cache != null && uri != null && uri.length() > 0)
						{
							CacheItem.CacheState state = service.cache.getState(uri);

							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.evronor.XnetPro.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.evronor.XnetPro.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.evronor.XnetPro.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.evronor.XnetPro.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(id);
				return true;
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;
			case 18:
				// reset the track's progress
				if (audioService != null && playlist != null)
				{
					// The current track also has its position reset in the service; for other
					// tracks only the cache progress goes to 0. The list is redrawn whenever
					// either happened.
					boolean refreshAdapter = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetCurrentTrack();

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemKey(id), 0);
						}

						refreshAdapter = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemKey(id), 0);
						refreshAdapter = true;
					}

					if (refreshAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// delete the downloaded file
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(id);

					if (track != null)
					{
						// Deletes the cached file through the bound service, or with a DELETE
						// intent when it is not bound.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.evronor.XnetPro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.XnetPro.extra.FROM_URI", track.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteCachedFile(track.uri);
						}
					}
				}
				return true;
			case 1:
				// Groups 1 to 3 share a flow: with settings writable, setRingtoneWithPermission
				// runs at once, otherwise the user is asked to open the settings screen first. The
				// group number doubles as the request code.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, id);
					}
					else
					{
						requestWriteSettingsPermission(1, id);
					}
				}
				return true;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, id);
					}
					else
					{
						requestWriteSettingsPermission(2, id);
					}
				}
				return true;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, id);
					}
					else
					{
						requestWriteSettingsPermission(3, id);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton)
							{
								// Clearing trackInfoShowing stops a later recreation from showing
								// the dialog again.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						});
				dialog = trackInfoBuilder.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog builds a new one and onPrepareDialog starts a new fetch.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is on, the share item is forced into the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem exists only while refreshNeeded; a progress request recorded earlier in
		// progressPending is shown now that the item can be found.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any fetch so its listener does not touch a destroyed activity, and drops the
		// service reference.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				saveListScroll();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				// Share text order: the service's now-playing text unless it is empty or the
				// no_track string, with a web uri appended; otherwise the current playlist item
				// through formatNowPlaying; otherwise the activity title.
				String s = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isWebUri())
					{
						if (s.length() > 0)
						{
							s += " ";
						}

						s += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					s = formatNowPlaying(playlist.getCurrentItem());
				}

				if (s.length() == 0)
				{
					s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Persists the first fully visible row and the playlist's player state and current track
		// before the screen goes away.
		saveListScroll();

		configChanging = false;
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
	 * fetch that will replace it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// A dialog re-prepared while trackInfoShowing is false keeps its old contents.
				if (!trackInfoShowing)
				{
					return;
				}

				if (trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(s);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section shows its heading, divider and text only for non-empty text;
					// for example an empty artist sets all three artist views to GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);

					View albumLine = trackInfoView.findViewById(R.id.album_line);

					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);

					View yearLine = trackInfoView.findViewById(R.id.year_line);

					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);

					View descriptionLine = trackInfoView.findViewById(R.id.description_line);

					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Scrolling is posted so that it runs after the newly set
								// description has been laid out; otherwise the saved offset could
								// exceed the content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem audioItem = pendingTrack;

				// With no track to fetch, the progress dialog is removed in a posted runnable,
				// after the current show has completed.
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}

					return;
				}

				// Live streams fetch stream statistics unless their uri matches lastBadPageHtml,
				// in which case they show empty info at once; both paths finish in showTrackInfo.
				if (audioItem.type.isLiveStream())
				{
					if (isNewTrackHtml(audioItem.uri))
					{
						pendingTrack = audioItem;

						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(audioItem, info);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, StreamInfo.empty());
					}

					return;
				}

				pendingTrack = audioItem;

				TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(String title, String album, String artist, String year)
					{
						infoTask = null;
						pendingTrack = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						// The fetched title wins if it is non-empty, otherwise the playlist title
						// is used; descriptions always come from the playlist item, and the
						// stream-statistics text is blanked.
						trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};

				// Assets are read through a file descriptor from the playlist folder, for example
				// folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder the uri is
				// used as is.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackListener);
					infoTask = assetTask;

					try
					{
						String uri = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);
								}
							});
						}
					}

					return;
				}

				// Anything else is fetched remotely by its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
				infoTask = remoteTask;
				remoteTask.execute(audioItem.uri);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from setRingtoneWithPermission and match the RingtoneManager
		// type set on a grant; the pending request is cleared afterwards whatever the result.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, the manager's saved status picks the next step: EXPANDED
		// expands again, SAVED reloads with a one-day age limit, and any other status leaves the
		// list unchanged.
		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Radio94682_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadPageHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if (trackInfoShowing && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the audio service once, registers the three local receivers, then refreshes the
		// now-playing views if the service is already connected.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent i = new Intent("com.evronor.XnetPro.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.evronor.XnetPro.extra.PLAYER_TYPE", 3);
			// The connection arrives in audioConnection.onServiceConnected, which adopts or hands
			// over the playlist and runs doAutoPlay.
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.XnetPro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.XnetPro.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.XnetPro.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.XnetPro.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.XnetPro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it, to avoid
		// overlapping writes of the same file.
		if (playlistExpandable && !Radio94682_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title and seek bar views makes later updates look them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int defaultColor)
	{
		// A vibrant colour of -1 means the swatch had none, so the controls keep their background
		// and only the default colour is applied.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsContainer != null)
			{
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(defaultColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Resolves the control tint and tints the play, pause and stop buttons and the title and time
	 * text. With -1 the foreground colour of the toolbar theme is used, and if the theme attribute
	 * cannot be resolved themeColor keeps its previous value. The accent is derived from the same
	 * theme.
	 */
	private void applyToolbarTheme(int backupColor)
	{
		if (backupColor == -1)
		{
			int toolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				backupColor = ThemeResolver.getForegroundColor(ThemeResolver.resolveThemeValue(this, toolbarTheme));
				themeColor = backupColor;
			}
		}
		else
		{
			themeColor = backupColor;
		}

		accentColor = themeColor;

		int toolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			accentColor = ThemeResolver.getAccentColor(ThemeResolver.resolveThemeValue(this, toolbarTheme), themeColor);
		}

		ImageView playBtnView = (ImageView) findViewById(R.id.play);

		if (playBtnView != null)
		{
			playBtnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtnView = (ImageView) findViewById(R.id.pause);

		if (pauseBtnView != null)
		{
			pauseBtnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null)
		{
			titleText.setTextColor(themeColor);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);

		if (timeText != null)
		{
			timeText.setTextColor(themeColor);
		}

		ImageView stopBtnView = (ImageView) findViewById(R.id.stop);

		if (stopBtnView != null)
		{
			stopBtnView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Mode priority: the local playlist, then the service's playlist, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode;

		if (playlist != null)
		{
			mode = playlist.mode;
		}
		else if (audioService != null)
		{
			mode = audioService.getPlaylistMode();
		}
		else
		{
			mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * True when the service's playlist matches this activity's; most handlers act on playback only
	 * when this holds.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 writing system settings needs no runtime approval, so the check
		// passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request, then explains and on OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; Cancel, back or dismissal
	 * clear the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evronor.XnetPro"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		String mInfoMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(mInfoMessage, listener, cancelListener);
	}

	/**
	 * Storage permission is checked first. If it is missing, the user either sees a rationale
	 * dialog or gets the system prompt, and the answer arrives in onRequestPermissionsResult under
	 * the same request code. If it is granted, the request code maps straight to its
	 * RingtoneManager type.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String mPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending request code from the field is used here, since the
								// listener runs later than this method.
								ActivityCompat.requestPermissions(Radio94682.this, new String[] { mPermission }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				String mInfoMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(mInfoMessage, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Refuses without mounted external storage, for live streams, and for a ringtone on a device
	 * without phone service; otherwise passes the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(itemIndex))
			{
				item = playlist.getItem(itemIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.evronor.XnetPro.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.evronor.XnetPro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.evronor.XnetPro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int id = R.string.ringtone;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Seeds the manager with an empty playlist carrying name, source and modes through its static
	 * slot, then asks it to fill that playlist from the track resource arrays and save it; the
	 * result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evronor.XnetPro.Radio94682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94682_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio94682/radio_playlist_0";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.mode = getPlaylistMode();
		playlistBuilder.repeatMode = RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName(); // activity creating the playlist

		Radio94682_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94682_track_files);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94682_track_titles);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94682_track_descriptions);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94682_track_types);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the playlist file if it is no older than the given age; the reply
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long expiryMillis)
	{
		Intent intent = new Intent("com.evronor.XnetPro.Radio94682.PlaylistManager.action.LOAD", null, this, Radio94682_PlaylistManager.class);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.evronor.XnetPro.Radio94682.PlaylistManager.action.SAVE", null, this, Radio94682_PlaylistManager.class);
		intent.putExtra("com.evronor.XnetPro.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the save intent carries only the file name.
		Radio94682_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the request when
	 * the menu has not been created yet.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		// If the refresh item is not available it was never shown.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * Also stores the text in statusText so onSaveInstanceState can restore it.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setTimeText(String timeText)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null)
		{
			timeView.setText(timeText);
		}
	}

	/**
	 * Moves the selection, then plays the row only if the adapter returns an item for that index.
	 * titleView is reset so updateNowPlaying writes the new title, and if the service is not bound
	 * yet, binding with the play intent reconnects it.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.evronor.XnetPro.extra.TRACK_INDEX", index);
			startService(i);

			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's copy, then persists its name under
	 * PLAYLIST_MODE; a toast follows only for a non-empty message.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.mode = newMode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.mode = newMode;
		}

		SharedPreferences playerPrefs = getPlayerPreferences();

		if (playerPrefs != null)
		{
			SharedPreferences.Editor playerPrefsEditor = playerPrefs.edit();

			if (playerPrefsEditor != null)
			{
				playerPrefsEditor.putString("PLAYLIST_MODE", newMode.name());
				playerPrefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat, persisted under REPEAT_MODE and pushed to the
	 * service first.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		SharedPreferences playerPrefs = getPlayerPreferences();

		if (playerPrefs != null)
		{
			SharedPreferences.Editor playerPrefsEditor = playerPrefs.edit();

			if (playerPrefsEditor != null)
			{
				playerPrefsEditor.putString("REPEAT_MODE", newMode.name());
				playerPrefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses one Toast so rapid taps replace the message instead of queuing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Can be reached from a fetch listener, so the dialog swap and field updates are posted to the
	 * main handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		infoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo info)
	{
		String shoutcastText;

		// StreamInfo.empty() is compared by identity and means no statistics. With real info, the
		// title gets the current song after a blank line, for example "Radio X", a blank line,
		// then "Song", and the shoutcast text lists status, listeners, peak, maximum and bitrate
		// on separate lines.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private boolean isNewTrackHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadPageHtml);
	}

	// Adopts the given playlist in the audio service, keeping the service's current track selected
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist active = audioService.getPlaylist();

			if (active != null)
			{
				Playlist.prepare();

				if (!active.equals(playlist))
				{
					if (!active.matches(newPlaylist))
					{
						return;
					}

					int index = active.getCurrentIndex();

					if (index == -1 || !AudioItem.isSameItem(active.getItem(index), audioService.getCurrentItem()))
					{
						index = -1;
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							if (newPlaylist.items != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
								{
									if (current.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}

							if (index == -1)
							{
								String uri = current.uri;

								if (newPlaylist.items != null && uri != null)
								{
									for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so the new playlist's rows show the same
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.evronor.XnetPro.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the row saved under listIndex, or to the top when none was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, which happens for example with an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Cancels the scheduled blink, marks the timer stopped and forces the time text visible;
	 * nothing happens before the time view has been found.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeView != null)
		{
			BlinkTimer timer = blinker;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Schedules the blink only when the timer is not already running, so repeated Paused states do
	 * not stack callbacks.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			BlinkTimer timer = blinker;

			if (!timer.running)
			{
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Refreshes title, time and buttons only while the service plays this playlist. The title is
	 * written only when titleView is null, which is the case after playTrack or onStop cleared it.
	 * A position of -1 shows "0:00", and while playing, progressRunnable is scheduled one second
	 * later.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isPlayingPlaylist())
		{
			return;
		}

		if (audioService.hasCurrentTrack())
		{
			if (titleView == null)
			{
				setTitleText(audioService.getNowPlayingText());
			}

			int seekPos = audioService.getCurrentPosition();

			if (seekPos != -1)
			{
				setTimeText(TimeFormatter.format(seekPos));
			}
			else
			{
				setTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();

			if (playing && timeView != null)
			{
				timeView.postDelayed(progressRunnable, 1000L);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible: pause only while playing this playlist.
		boolean showPauseButton = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private static boolean isAutoPlayBlockedByCall()
	{
		return false;
	}

	private static RepeatMode getDefaultRepeatMode()
	{
		return RepeatMode.OFF;
	}

	/**
	 * On connection, the service's non-empty matching playlist replaces the local one so both
	 * share one object; an empty or missing service playlist is replaced by the local one instead;
	 * a non-matching playlist is left alone. doAutoPlay then starts any pending playback.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder holds the service in serviceRef; if it has been cleared, audioService
			// stays null and the later steps are skipped.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Update our playlist
			if (playlist != null && audioService != null)
			{
				Playlist active = audioService.getPlaylist();

				if (active != null && active.size() != 0)
				{
					if (playlist.matches(active))
					{
						playlist = active;
						audioService.playerType = 3;
						audioService.setAutoPlay(isAutoPlayBlockedByCall());

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(active);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoPlayBlockedByCall());
				}

				doAutoPlay();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// switch the service to the shared cache file
			String sharedCacheFile = "audio_cache.dat";
			AudioCacheService service = cacheService;

			if (sharedCacheFile.length() > 0)
			{
				if (service.cache != null)
				{
					if (!sharedCacheFile.equals(service.currentFileName))
					{
						if (service.currentFileName == null || service.currentFileName.length() <= 0)
						{
							service.loadCache(sharedCacheFile, true);
						}
						else
						{
							service.saveCache(service.currentFileName);
							service.closeCache(service.currentFileName);
							service.loadCache(sharedCacheFile, false);
						}
					}
				}
				else
				{
					service.loadCache(sharedCacheFile, false);
				}
			}

			// merge this activity's own cache file into the shared one
			String ownCacheFile = "Radio94682_cache.dat";
			boolean notFound = false;

			if (ownCacheFile.length() > 0)
			{
				SharedPreferences sharedPreferences = service.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if (sharedPreferences != null)
				{
					notFound = sharedPreferences.getBoolean("notfound_" + ownCacheFile, false);
				}

				if (!notFound && !ownCacheFile.equals(service.currentFileName))
				{
					Intent intent = new Intent(service, AudioCacheLoader.class);
					intent.putExtra("com.evronor.XnetPro.extra.FILENAME", ownCacheFile);
					intent.putExtra("com.evronor.XnetPro.extra.MERGE_AND_DELETE", true);
					service.startService(intent);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingSession = null;
		}
	};

	/**
	 * Updates seek bar and time from the service's position and reschedules itself every second
	 * while playing; a position of -1 sets the seek bar to -1 and the time text to "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPos = audioService.getCurrentPosition();

				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setTimeText(formatTime(seekPos));
				}
				else
				{
					seekBar.setProgress(seekPos);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				int seekPos = audioService.getCurrentPosition();

				if (seekPos != -1)
				{
					setTimeText(formatTime(seekPos));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Handles the service's playback broadcasts; all of them are ignored while the service is
	 * playing a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) // ignore broadcasts from other playlists
			{
				return;
			}

			if ("com.evronor.XnetPro.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.evronor.XnetPro.extra.STATE");

				// valueOf needs the STATE extra to be one of the PlaybackState names; the list is
				// redrawn after every state change so row indicators follow.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Stopped clears the title unless it already shows no_track or was never
						// set.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							// already had no track
						}
						else
						{
							setTitleText("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evronor.XnetPro.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.evronor.XnetPro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.evronor.XnetPro.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.evronor.XnetPro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.evronor.XnetPro.extra.NOW_PLAYING_TEXT");
				String s;

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else
				{
					s = nowPlayingText;

					// After a stop, a new now-playing text replaces a visible title with an empty
					// one rather than showing the stopped track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						s = "";
					}
				}

				setTitleText(s);
			}
			else if ("com.evronor.XnetPro.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.evronor.XnetPro.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the manager's results: loaded or expanded playlists replace the local one, a missing
	 * file triggers expansion, and expansion errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playOnLoad is computed before the playlist is replaced, so it compares the
				// service against the previous local playlist; repeat and shuffle settings are
				// carried over to the loaded one.
				boolean playOnLoad = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				Playlist loaded = Radio94682_PlaylistManager.getLoadedPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode; // restore these settings
					playlist.mode = playlistMode;

					mergePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is saved again after the merge, so the file holds the
					// merged selection.
					savePlaylist();

					if (playOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playOnLoad = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getDefaultRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				Playlist loaded = Radio94682_PlaylistManager.getLoadedPlaylist();

				if (loaded != null)
				{
					// Unlike the loaded case, no save follows here, because expandPlaylist asks
					// the manager to save after expanding.
					playlist = loaded;
					playlist.repeatMode = repeatMode; // restore these settings
					playlist.mode = playlistMode;

					mergePlaylist(playlist);
					refreshPlaylistView();

					if (playOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.evronor.XnetPro.Radio94682.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.evronor.XnetPro.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The intent's track takes priority over playing track 0 on a fresh launch, and each request
	 * is consumed once.
	 */
	private void doAutoPlay()
	{
		if (autoPlayTrack >= 0)
		{
			playTrack(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			playTrack(0);
			autoPlayPending = false;
		}
	}

	/**
	 * Creates or updates the adapter, restores the list position and, when a service is bound,
	 * runs any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// a paused session of this same playlist is left alone. autoPlayTrack is cleared
				// either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Reconciles cache entries of the playlist's tracks with the files on storage in the
	 * background and, with a service bound, also syncs the playback state of the current track.
	 * The activity field must be assigned before execute, since doInBackground reads everything
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio94682 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean stateChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadOnOpenAllowed = ConnectivityUtil.canDownload();

				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in as
					// current item, and trackIsCurrent is combined with isPlaying before any state
					// change.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							return stateChanged;
						}

						AudioItem track = activity.playlist.getItem(i);

						if (track == null)
						{
							continue;
						}

						String uri = track.uri;

						boolean trackIsCurrent = false;

						if (currentItem != null && track.uri != null && currentItem.uri != null)
						{
							String trackUri = AudioItem.normalizeUri(track.uri);
							String currentUri = AudioItem.normalizeUri(currentItem.uri);
							trackIsCurrent = trackUri.equalsIgnoreCase(currentUri);
						}

						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// An entry marked available whose file is missing, or whose storage is
							// not mounted, becomes unavailable; a DOWNLOADED entry that is not
							// available becomes available if its file exists and reverts to NONE
							// if it does not.
							if (cacheItem.available)
							{
								boolean fileExists = false;

								if (externalStorageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = activity.cacheService.getItemPath(uri);
									fileExists = (new File(filePath)).exists();
								}

								if (!fileExists)
								{
									activity.cacheService.setAvailable(uri, false);
									stateChanged = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (externalStorageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = activity.cacheService.getItemPath(uri);
										fileExists = (new File(filePath)).exists();
									}

									if (!fileExists)
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setAvailable(uri, true);
									}

									stateChanged = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads are started when ConnectivityUtil allows it;
							// PLAYING or STREAMING entries that are no longer the service's
							// current track are set to STOPPED.
							if (downloadOnOpenAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									activity.cacheService.download(track.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!trackIsCurrent || !isPlaying)
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									stateChanged = true;
								}
							}
						}

						if (trackIsCurrent && isPlaying)
						{
							CacheItem.CacheState cacheState;

							// The current track becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; in any other state its entry is left unchanged.
							if (activity.audioService.isPlaying())
							{
								cacheState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							activity.cacheService.setItemStatus(uri, cacheState);
							stateChanged = true;
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; playback states are not
					// touched.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							return stateChanged;
						}

						AudioItem track = activity.playlist.getItem(i);

						if (track == null)
						{
							continue;
						}

						String uri = track.uri;

						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.available)
							{
								boolean fileExists = false;

								if (externalStorageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									String filePath = activity.cacheService.getItemPath(uri);
									fileExists = (new File(filePath)).exists();
								}

								if (!fileExists)
								{
									activity.cacheService.setAvailable(uri, false);
									stateChanged = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (externalStorageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String filePath = activity.cacheService.getItemPath(uri);
										fileExists = (new File(filePath)).exists();
									}

									if (!fileExists)
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setAvailable(uri, true);
									}

									stateChanged = true;
								}
							}
						}
					}
				}
			}

			return stateChanged;
		}

		@Override
		protected void onPostExecute(Boolean stateChanged)
		{
			if (isCancelled())
			{
				return;
			}

			// The list is redrawn only when some entry changed and the task was not cancelled.
			if (!stateChanged || activity.recyclerView == null)
			{
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio94682_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return RES_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Same array onCreate searches to set activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only under the material theme, as reported by ThemeChecker.
		return materialChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the views onCreate looks up, such as recycler, music_controls
		// and contentAdLayout; onCreate dereferences the recycler without a null check.
		setContentView(R.layout.audio_main);
	}
}
