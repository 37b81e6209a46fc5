/*
 * Deletes the given paths on a background thread and reports to the listener on the main thread
 * whether every deletion succeeded.
 */
package com.evronor.XnetPro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the listener whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteListener
	{
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener pListener)
	{
		listener = pListener;
	}

	@Override
	protected Boolean doInBackground(String... pPaths)
	{
		boolean success = true;
		for (String path : pPaths) {
			// Uses &= rather than && so every path is still tried after one fails; with no paths
			// the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean pSuccess)
	{
		listener.onDeleted(pSuccess);
	}
}
