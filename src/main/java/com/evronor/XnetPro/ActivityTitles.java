/*
 * Maps an activity's position to its display title, read from a string-array resource, and falls
 * back to the app name for any position outside that array.
 */
package com.evronor.XnetPro;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of the activity_000_classes array.
 */
public class ActivityTitles
{
	/**
	 * The title in activity_000_titles at activityIndex; the app's name when the index is not
	 * one of them (for example -1 for an activity that is not listed).
	 */
	public static String getTitle(Context context, int activityIndex)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);

		// Example: with three titles, index 2 gives the third title, while index 3 or -1 falls
		// through to the app name.
		if (activityIndex >= 0 && activityIndex < titles.length)
		{
			return titles[activityIndex];
		}

		return context.getString(R.string.app_name);
	}
}
