/*
 * Holds an immutable list of AudioItem tracks with a mutable current index and the mode and repeat
 * rules that next and previous apply to move it. A PlaylistBuilder gathers fields either from four
 * parallel track arrays, where a cancel from another thread can stop the expansion between tracks,
 * or from stored JSON; build then freezes the items. PlaylistFileTask writes a playlist to the
 * app's private files as JSON and reads it back, and the JSON it reads is turned into a playlist
 * by the package-private constructor. The shuffle draw uses one Random shared by all playlists and
 * created lazily.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the repeat and shuffle rules that pick the
 * next one. Playlists are built by PlaylistBuilder and stored as JSON by PlaylistFileTask.
 */
public class Playlist
{
	/** Who asks for the next track: the user, or the player at the end of a track. */
	public enum AddMode
	{
		MANUAL, AUTOMATIC
	}

	public enum PlaylistMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Shared by every playlist and created on first use by prepare, which next calls before each
	 * shuffle draw.
	 */
	private static Random random;

	public final String id;
	public final String title;
	public final String name;
	public final String folder;
	public final String ownerClassName;
	public PlaylistSource source;
	public PlaylistMode mode;
	public RepeatMode repeatMode;
	public int repeatCount;
	public int repeatFrom;
	public int repeatToAkaOutroFrom;
	/**
	 * Starts as Stopped on every new playlist and is not written to or read from JSON.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public final List<AudioItem> items;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex;

	private Playlist(PlaylistBuilder builder)
	{
		// A playlist without an id is identified by its name, which is what matches compares.
		id = (builder.id != null) ? builder.id : builder.name;
		title = builder.title;
		// Falls back to sourcePlaylistName when no name was given.
		name = (builder.name != null) ? builder.name : builder.sourcePlaylistName;
		folder = builder.folder;
		ownerClassName = builder.ownerClassName;
		source = builder.source;
		mode = builder.mode;
		repeatMode = builder.repeatMode;
		repeatCount = builder.repeatCount;
		repeatFrom = builder.repeatFrom;
		repeatToAkaOutroFrom = builder.repeatToAkaOutroFrom;
		// Copies the builder's list before wrapping it, so tracks the builder adds later do not
		// appear here and callers cannot change the items.
		items = Collections.unmodifiableList(new ArrayList<>(builder.items));
		currentIndex = builder.currentIndex;
	}

	/**
	 * The playlist a PlaylistFileTask has read.
	 */
	Playlist(PlaylistFileTask task, Context context)
	{
		// task.json is set only by a read that succeeded, so the task must have finished read
		// before this runs.
		this(new PlaylistBuilder(task.json));
	}

	/**
	 * Whether the playlist is built from the track arrays by the playlist manager, a resource
	 * setting.
	 */
	static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Readies the shared random source that shuffle draws from.
	 */
	static synchronized void prepare()
	{
		// Synchronized so two threads that arrive together create one Random between them.
		if (random == null)
		{
			random = new Random();
		}
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key that the audio cache files a track under: its uri.
	 */
	public String getItemKey(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, even when currentIndex is itself -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Two playlists match when they are built from the same source, whatever their items.
	 */
	public boolean matches(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * Moves to the next track and returns its index, or -1 at the end of a playlist that does not
	 * repeat. At the end of a track the player repeats it when one track repeats; shuffle draws
	 * another track at random; all tracks repeating wraps to the first.
	 */
	public int next(AddMode addMode)
	{
		int size = items.size();
		if (size == 0)
		{
			return -1;
		}
		int index;
		// One-track repeat applies only when the player asks at the end of a track; a manual skip
		// falls through and moves on.
		if (addMode == AddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			index = currentIndex;
		}
		else if (mode == PlaylistMode.SHUFFLE && size > 1)
		{
			prepare();
			// Draws from size-1 slots and shifts draws at or above the current index up by one, so
			// the current track is never drawn again. With size 4 and current 2, a draw of 0, 1 or
			// 2 gives 0, 1 or 3. With no current track (-1) the draw is used unshifted.
			index = random.nextInt(size - 1);
			if (index >= currentIndex && currentIndex >= 0)
			{
				index++;
			}
		}
		else if (currentIndex + 1 < size)
		{
			index = currentIndex + 1;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			index = 0;
		}
		else
		{
			// currentIndex is left unchanged when the end is reached.
			return -1;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Moves to the previous track: before the first, to the last when all tracks repeat, else it
	 * stays on the first.
	 */
	public int previous()
	{
		// An empty playlist leaves currentIndex as it was, even -1.
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = items.size() - 1;
		}
		else if (!items.isEmpty())
		{
			currentIndex = 0;
		}
		return currentIndex;
	}

	/**
	 * Builds a playlist, either from the four track arrays or from a stored one.
	 */
	public static class PlaylistBuilder
	{
		public enum ExpandTaskState
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * Volatile so a cancel written by one thread is seen by the addTracks loop running on
		 * another.
		 */
		public volatile ExpandTaskState state = ExpandTaskState.PENDING;
		public String id;
		public String title;
		public String name;
		public String sourcePlaylistName;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int repeatCount;
		public int repeatFrom;
		public int repeatToAkaOutroFrom;
		/**
		 * -1 until a stored playlist supplies one; addTracks never sets it, so a built-from-arrays
		 * playlist starts with no current track.
		 */
		private int currentIndex = -1;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * A playlist titled after the app.
		 */
		public PlaylistBuilder(Context context)
		{
			// The app's label from the package manager becomes the title; id stays null, so the
			// built playlist's id falls back to name.
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		private PlaylistBuilder(JSONObject json)
		{
			read(json);
		}

		/**
		 * Adopts the playlist stored among the app's assets under this builder's name, where there
		 * is one.
		 */
		public PlaylistBuilder load(Context context)
		{
			// Reads the asset whose path is this builder's name; any fields found in it replace
			// those already set, and its tracks are added after existing ones.
			try (InputStream in = context.getAssets().open(name))
			{
				read(new JSONObject(PlaylistFileTask.readAll(in)));
			}
			catch (IOException | JSONException e)
			{
				// no stored playlist: the builder stays as it is
			}
			return this;
		}

		/**
		 * Adds one track for each entry of files; the other arrays give its title, description and
		 * type (an AudioItem.ItemType name). A cancel stops the expansion between two tracks.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only PENDING moves to RUNNING, so a cancel issued before the call keeps the state
			// CANCELLED and the loop adds nothing.
			if (state == ExpandTaskState.PENDING)
			{
				state = ExpandTaskState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				// A title or description array shorter than files gives "" for the missing
				// entries; a missing type also becomes "", which Enum.valueOf rejects with
				// IllegalArgumentException, so types must be at least as long as files.
				items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
						AudioItem.ItemType.valueOf(valueAt(types, i))));
			}
			// A cancel during the loop leaves the state CANCELLED; tracks already added stay in
			// the list.
			if (!isCancelled())
			{
				state = ExpandTaskState.FINISHED;
			}
			return this;
		}

		private static String valueAt(String[] values, int i)
		{
			return (i < values.length) ? values[i] : "";
		}

		public Playlist build()
		{
			return new Playlist(this);
		}

		public void cancel()
		{
			state = ExpandTaskState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandTaskState.CANCELLED;
		}

		private void read(JSONObject json)
		{
			// toJson's put with a null value removes the key, so fields that were null when
			// written are missing and come back as null here.
			id = json.optString("id", null);
			title = json.optString("title", null);
			name = json.optString("name", null);
			folder = json.optString("folder", null);
			ownerClassName = json.optString("ownerClassName", null);
			// A missing key keeps the builder's current enum value; an unknown name makes valueOf
			// throw IllegalArgumentException.
			source = PlaylistSource.valueOf(json.optString("source", source.name()));
			mode = PlaylistMode.valueOf(json.optString("mode", mode.name()));
			repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
			repeatCount = json.optInt("repeatCount");
			repeatFrom = json.optInt("repeatFrom");
			repeatToAkaOutroFrom = json.optInt("repeatToAkaOutroFrom");
			// A stored playlist without a current index reads back as having none.
			currentIndex = json.optInt("currentIndex", -1);
			JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				// optJSONObject returns null for an entry that is not an object, and the next line
				// dereferences it; every entry must be an object with a valid type name.
				JSONObject o = array.optJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.ItemType.valueOf(o.optString("type")));
				item.album = o.optString("album", null);
				item.artist = o.optString("artist", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
		}
	}

	/**
	 * Writes a playlist as JSON into the app's files dir with the time it was written, or reads
	 * one back. A task that is cancelled before it starts does nothing.
	 */
	public static class PlaylistFileTask
	{
		public enum FileTaskState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile so a cancel set directly on state by another thread is seen by start and
		 * finish.
		 */
		public volatile FileTaskState state = FileTaskState.PENDING;
		/** When the playlist was written, in milliseconds. */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set only by a read that succeeded; the Playlist(PlaylistFileTask, Context) constructor
		 * reads it.
		 */
		private JSONObject json;

		public PlaylistFileTask()
		{
			playlist = null;
		}

		public PlaylistFileTask(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == FileTaskState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void read(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			try (InputStream in = context.openFileInput(filename))
			{
				JSONObject result = new JSONObject(readAll(in));
				// getLong throws JSONException when the key is missing; the catch below marks the
				// task FAILED and rethrows it as IOException.
				timestamp = result.getLong("timestamp");
				json = result;
				// Reached only after the file parsed, so a failed read never leaves json partly
				// set.
				finish();
			}
			catch (JSONException e)
			{
				state = FileTaskState.FAILED;
				throw new IOException(e);
			}
		}

		public void write(Context context, String filename) throws IOException
		{
			if (!start())
			{
				return;
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				// Taken before writing so the stored value and the field agree.
				timestamp = System.currentTimeMillis();
				out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
				finish();
			}
			catch (JSONException | IOException e)
			{
				// Wraps JSONException so callers need catch only IOException; an IOException is
				// rethrown as it is.
				state = FileTaskState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * Synchronized so the check for CANCELLED and the move to RUNNING happen as one step
		 * against finish.
		 */
		private synchronized boolean start()
		{
			if (isCancelled())
			{
				return false;
			}
			state = FileTaskState.RUNNING;
			return true;
		}

		private synchronized void finish()
		{
			// A cancel that arrives while the work runs is kept rather than overwritten by
			// FINISHED.
			if (!isCancelled())
			{
				state = FileTaskState.FINISHED;
			}
		}

		static String readAll(InputStream in) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
			// Decodes only after every byte is read, so a multibyte UTF-8 character split between
			// two reads is decoded whole.
			return out.toString("UTF-8");
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException
		{
			JSONArray array = new JSONArray();
			for (AudioItem item : p.items)
			{
				array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("album", item.album).put("artist", item.artist).put("year", item.year)
						.put("description", item.description).put("type", item.type.name()));
			}
			// Writes the same keys that PlaylistBuilder.read looks for, plus timestamp, which read
			// checks first; the items array keeps the list order.
			return new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
					.put("name", p.name).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
					.put("source", p.source.name()).put("mode", p.mode.name())
					.put("repeatMode", p.repeatMode.name()).put("repeatCount", p.repeatCount)
					.put("repeatFrom", p.repeatFrom).put("repeatToAkaOutroFrom", p.repeatToAkaOutroFrom)
					.put("currentIndex", p.currentIndex).put("items", array);
		}
	}
}
