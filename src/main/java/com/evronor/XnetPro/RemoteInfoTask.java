/*
 * Reads metadata of a remote audio file by pointing a MediaMetadataRetriever at its URL in the
 * background and passing it to readTrackInfo along with the listener.
 */
package com.evronor.XnetPro;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the track info of a remote file through its URL. */
public class RemoteInfoTask extends TrackInfoTask<String>
{
	private final Listener listener;

	public RemoteInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Runnable doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Only the first URL is used; the empty map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}

		// Runs whether or not setDataSource succeeded; a failure is only printed.
		return readTrackInfo(retriever, listener);
	}
}
