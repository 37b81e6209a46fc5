/*
 * The background step returns a Runnable instead of the data, so onPostExecute stays generic: it
 * runs whatever report it gets on the main thread, and that is where the Listener is called.
 * readTrackInfo builds such a report from a MediaMetadataRetriever. It reads every value at once
 * on the calling thread and defers only the callback.
 */
package com.evronor.XnetPro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A track info lookup: runs in the background with the track's source and hands back the
 * listener call that reports what it found, which is then made on the main thread. A cancelled
 * lookup reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Runnable>
{
	public interface Listener
	{
		void onTrackInfo(String title, String album, String artist, String year);
	}

	@Override
	protected void onPostExecute(Runnable report)
	{
		// AsyncTask calls onPostExecute only for a task that was not cancelled, which is why a
		// cancelled lookup reports nothing; a null report would throw here.
		report.run();
	}

	/**
	 * The report of the title, album, artist and year that the retriever reads from the track it
	 * was given (null for each it has not, all null when it could not open the track). Releases
	 * the retriever.
	 */
	static Runnable readTrackInfo(MediaMetadataRetriever retriever, final Listener listener)
	{
		// The slots follow the listener's argument order: title, album, artist, year.
		final String[] info = new String[4];

		try
		{
			info[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		finally
		{
			// A failure to release is only logged; if an extract call threw, that exception still
			// propagates after the release.
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return new Runnable()
		{
			@Override
			public void run()
			{
				listener.onTrackInfo(info[0], info[1], info[2], info[3]);
			}
		};
	}
}
