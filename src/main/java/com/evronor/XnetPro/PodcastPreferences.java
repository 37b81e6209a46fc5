/*
 * Reads the player type from the app's private shared preferences file.
 */
package com.evronor.XnetPro;

import android.content.Context;

/**
 * The stored player settings.
 */
public class PodcastPreferences
{
	private static final String PREFERENCES_NAME = "com.evronor.XnetPro.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "PlayerType";

	/** The stored player type (a PlayerType name), STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
