/*
 * Owns one MediaPlayer at a time and drives it through the PlaybackState values. play builds a new
 * player for the chosen track and prepares it asynchronously, onPrepared starts it, and
 * onCompletion asks the playlist for the next index. onError or stop releases the player. Control
 * comes from start intents carrying the action strings and from bound clients through
 * ServiceBinder. Every state change is copied into the playlist's playerState and broadcast with
 * the player type. The static instance lets handOver swap in a reloaded playlist without
 * restarting playback.
 */
package com.evronor.XnetPro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, as a bound and started service. Its state and
 * now-playing text go out as local broadcasts; while a track is loaded a notification reopens the
 * playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.evronor.XnetPro.audio.action.";
	private static final String BROADCAST = "com.evronor.XnetPro.broadcast.";
	private static final String EXTRA = "com.evronor.XnetPro.extra.";
	private static final String CHANNEL = "audio_playback";

	/** The running instance, for the playlist manager's hand-overs. */
	private static AudioService instance;

	/** The kind of player the last client set; sent along with each state change. */
	public int playerType;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * Only setState changes this after start-up, which keeps the broadcast and the playlist's copy
	 * in step.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private LocalBroadcastManager broadcaster;

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Cleared in onDestroy only while it still refers to this object, so an older instance
		// never clears a newer one.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android 8 (O), and this one is registered before
		// startForeground posts on it; IMPORTANCE_LOW makes it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Frees the native player; this path neither leaves the foreground nor broadcasts a state.
		releasePlayer();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is made for each bind, and clients reach this service through it.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leaves action null, so none of the branches below run.
		String action = (intent != null) ? intent.getAction() : null;
		if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE"))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		}
		if (getPlayAction().equals(action))
		{
			// TRACK_INDEX defaults to -1, which play turns into the current track or the first
			// one.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPrevAction().equals(action) && playlist != null)
		{
			play(playlist.previous());
		}
		else if (getNextAction().equals(action) && playlist != null)
		{
			// MANUAL marks a user skip, unlike the AUTOMATIC advance at the end of a track. -1
			// means there is no next track, and nothing changes.
			int next = playlist.next(Playlist.AddMode.MANUAL);
			if (next != -1)
			{
				play(next);
			}
		}
		// If the process is killed, the service is not restarted until a new start command
		// arrives.
		return START_NOT_STICKY;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/** Whether a playlist handed over by the playlist manager starts playing at once. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		// Only a stream that is playing counts; a paused live stream does not.
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean hasCurrentTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The current track's title (its uri when it has none), or the no-track text. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return getString(R.string.no_track);
		}
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/** The play position in milliseconds, or -1 with nothing loaded. */
	public int getCurrentPosition()
	{
		// Preparing and Stopped give -1, since the player is not yet, or no longer, ready for
		// position queries.
		return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
				? player.getCurrentPosition() : -1;
	}

	/** Takes the current track back to its start. */
	public void resetCurrentTrack()
	{
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
		{
			player.seekTo(0);
		}
		// Sent whether or not a seek happened.
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", 0);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Plays the track at index; an invalid index plays the current track, or the first. The paused
	 * current track resumes where it was.
	 */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// Example: with 5 tracks, index 9 or -1 becomes the current index when that is valid,
			// and 0 otherwise.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		// equals compares every field, so a refreshed item with changed metadata counts as a
		// different track and starts again from the beginning instead of resuming.
		if (state == PlaybackState.Paused && player != null && item.equals(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before the new one is built, so at most one exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
				// folder the uri is used as it is.
				String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns, so the try-with-resources block ends here.
				try (AssetFileDescriptor fd = getAssets().openFd(path))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}
			// Returns at once, and onPrepared starts playback later, which is why the state set
			// below is Preparing.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// The new player is undone and the error names the track. currentItem and the playlist
			// index already point at the failed track.
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, getNowPlayingText()));
			return;
		}
		broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(text);
		setState(PlaybackState.Preparing);
		// Posted or updated on every successful track start, so the notification title follows the
		// current track.
		startForeground(R.id.audio_playback_notification, buildNotification());
	}

	private void pause()
	{
		// Only a Playing player pauses; a pause while Preparing is ignored.
		if (player != null && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// true also removes the playback notification.
		stopForeground(true);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the next one plays by the playlist's repeat and shuffle rules. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// AUTOMATIC lets the playlist apply its repeat and shuffle rules; -1 ends playback through
		// stop, which also drops the notification.
		int next = (playlist != null) ? playlist.next(Playlist.AddMode.AUTOMATIC) : -1;
		if (next != -1)
		{
			play(next);
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String title = getNowPlayingText();
		stop();
		sendError(getString(R.string.error_playing_track, title));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String message)
	{
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Reopens the playlist's owner screen, or the app's launcher screen, from the notification. */
	private Notification buildNotification()
	{
		Intent open;
		// setClassName with this context resolves the owner screen's class name within the app's
		// own package.
		if (playlist.ownerClassName != null)
		{
			open = new Intent().setClassName(this, playlist.ownerClassName);
		}
		else
		{
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		open.putExtra("fromNotification", true);
		// SINGLE_TOP reuses the screen if it is already on top, and the fromNotification extra
		// lets that screen tell this launch apart from others.
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(content)
				.setOngoing(true)
				.build();
	}

	/**
	 * Both entry points go through handOver, which posts to the main thread, so they can be called
	 * from any thread.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * Gives a running service that plays the same playlist the refreshed one, on the main thread,
	 * keeping its current track; with auto-play set, the current track then plays. A playlist
	 * without tracks is not taken.
	 */
	private static void handOver(final Playlist refreshed)
	{
		// Posting to the main looper runs the swap on the same thread that handles start commands
		// and player callbacks, so the service fields need no lock here.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service == null || refreshed.size() == 0 || !refreshed.matches(service.playlist))
				{
					return;
				}
				// Every position is checked, so if the current item appears twice, the last
				// occurrence becomes current.
				for (int i = 0; i < refreshed.size(); i++)
				{
					if (AudioItem.isSameItem(refreshed.getItem(i), service.currentItem))
					{
						refreshed.setCurrentIndex(i);
					}
				}
				// The refreshed playlist takes over the state the old one carried before it
				// replaces it.
				refreshed.playerState = service.state;
				service.playlist = refreshed;
				// Skipped when already Playing. When Paused on an equal item, play resumes it;
				// otherwise the current track starts fresh.
				if (service.autoPlay && service.state != PlaybackState.Playing)
				{
					service.play(refreshed.getCurrentIndex());
				}
			}
		});
	}
}
