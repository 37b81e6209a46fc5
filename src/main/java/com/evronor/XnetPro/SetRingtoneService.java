/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its folder and the ringtone type from prefixed extras, has copyToStorage write the audio
 * into the external ringtone directory, inserts that file into the media store with flags matching
 * the type and sets the returned URI as the default. The outcome goes out as a local broadcast
 * whose action is the prefix plus RINGTONE_SET or ERROR.
 */
package com.evronor.XnetPro;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies its audio (an asset
 * under the playlist's folder, a web URL, a file) to the app's ringtone storage, adds it to the
 * media store and makes it the default for the RingtoneManager type it is given. Broadcasts
 * RINGTONE_SET when done, ERROR when the copy or the setting fails.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefixes both the extra keys and the result actions, so senders and receivers must use the
	 * same strings.
	 */
	private static final String PREFIX = "com.evronor.XnetPro.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the track becomes the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so any path that does not reach the assignment below, an exception or a
		// null insert result, broadcasts ERROR.
		String result = PREFIX + "ERROR";

		try
		{
			File file = copyToStorage(item, folder);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only the flag for the requested type is true, so a file set as an alarm is not
			// listed as a ringtone too.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The content URI is picked for the file's path; insert returns null when the row
			// cannot be added, which leaves the result ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

			if (uri != null)
			{
				// Needs the WRITE_SETTINGS grant, which Radio94682 asks for first.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		}
		catch (IOException | SecurityException e)
		{
			// result stays ERROR
		}

		// A local broadcast reaches only receivers registered in this app.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/** Copies the item's audio into the app's ringtone directory, under its own file name. */
	private File copyToStorage(AudioItem item, String folder) throws IOException
	{
		InputStream in;

		// Asset tracks live under the playlist's folder in the assets when one is given, e.g.
		// folder "tones" and uri "bell.mp3" open "tones/bell.mp3".
		if (item.isAsset())
		{
			in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		else if (item.isWebUri())
		{
			in = new URL(item.uri).openStream();
		}
		else
		{
			in = getContentResolver().openInputStream(item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
		}

		// The copy is named after the last segment of the track's URI, so two tracks with the same
		// file name share one copy and the later copy replaces the earlier one.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES), Uri.parse(item.uri).getLastPathSegment());

		// Try-with-resources closes both streams whether the copy completes or throws.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int n;

			while ((n = input.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}

		return file;
	}
}
