/*
 * Runs in the background as a TrackInfoTask: doInBackground builds the statistics URL from the
 * stream URI, fetch downloads up to about 4 KB of it, and StreamInfo.parse turns the text into
 * info. Any IOException gives StreamInfo.empty(). The result goes to the listener only when the
 * returned Runnable runs.
 */
package com.evronor.XnetPro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html statistics page of a live stream's Shoutcast v1 server (the stream URI's
 * scheme, host and port) and reports it as StreamInfo; StreamInfo.empty() when the page can't be
 * had or read.
 */
public class StreamInfoTask extends TrackInfoTask<String>
{
	public interface Listener
	{
		void onStreamInfo(StreamInfo info);
	}

	private static final int TIMEOUT_MS = 10000;
	// The page is a line; a server that answers with its stream instead is read no further.
	private static final int MAX_PAGE_BYTES = 4096;

	private final Listener listener;

	public StreamInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Runnable doInBackground(String... uris)
	{
		StreamInfo info;

		try
		{
			info = StreamInfo.parse(fetch(new URL(new URL(uris[0]), "/7.html")));
		}
		catch (IOException e)
		{
			info = StreamInfo.empty();
		}

		// Copied into a final local so the anonymous Runnable can capture it.
		final StreamInfo result = info;

		return new Runnable()
		{
			@Override
			public void run()
			{
				listener.onStreamInfo(result);
			}
		};
	}

	private static String fetch(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast v1 server serves its pages only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			// The size check comes before each read, so the page can exceed the cap by up to one
			// buffer: at 4095 bytes one more read of 1024 gives 5119.
			for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; )
			{
				page.write(buffer, 0, n);
			}

			return page.toString("UTF-8");
		}
		finally
		{
			// Disconnects on success and on failure; the input stream is not closed by itself.
			connection.disconnect();
		}
	}
}
