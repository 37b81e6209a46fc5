/*
 * Answers whether a network is up and whether it is unmetered, through a static application
 * context that init must set before either query runs.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The platform's connectivity state, for callers without a context at hand.
 */
public final class ConnectivityUtil
{
	private static Context context;

	private ConnectivityUtil()
	{
	}

	/**
	 * Set once by the program with its application context.
	 */
	static void init(Context pContext)
	{
		// Keeps the application context rather than the caller's, so an activity passed in is not
		// held; until this runs, getManager dereferences a null context and throws.
		context = pContext.getApplicationContext();
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isAvailable()
	{
		NetworkInfo info = getManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when a network is connected and it is not metered, so downloads may start by
	 * themselves.
	 */
	public static boolean canDownload()
	{
		// isAvailable runs first, so with no active network the metered flag is never consulted.
		return isAvailable() && !getManager().isActiveNetworkMetered();
	}

	private static ConnectivityManager getManager()
	{
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
