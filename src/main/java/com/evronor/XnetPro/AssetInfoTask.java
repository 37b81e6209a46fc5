/*
 * Runs in the background. It opens a MediaMetadataRetriever on the byte range of an asset
 * descriptor and closes the descriptor. It then hands the retriever to the base class's
 * readTrackInfo and returns the Runnable that call produces for the listener.
 */
package com.evronor.XnetPro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the track info of an asset through its file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	private final Listener listener;

	public AssetInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Runnable doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The offset and length are needed because an asset descriptor can point into a larger
			// packed file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return readTrackInfo(retriever, listener);
	}
}
