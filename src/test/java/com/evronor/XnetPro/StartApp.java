/*
 * Launches Radio94682 the same way the tests do, then prints the action bar title, one line per
 * station row with "> " on the selected row, and the controls that are visible.
 */
package com.evronor.XnetPro;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches Radio94682 under Robolectric, with AndroidHost doing the Android
 * system's part, and prints what the screen shows. The suite does not run it; start it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		AndroidHost host = new AndroidHost();
		// The service is taken from the host before the activity is built, as in Radio94682Test,
		// so the activity binds to it.
		host.bindable(AudioService.class);
		Radio94682 activity = Robolectric.buildActivity(Radio94682.class).setup().get();
		host.run();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// Each row prints its first and second text views, title first.
			System.out.println((row.isSelected() ? " > " : "   ") + text(row.getChildAt(0)) + " - " + text(row.getChildAt(1)));
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.track_title, R.id.time_current })
		{
			View view = activity.findViewById(id);
			if (view.getVisibility() == View.VISIBLE)
			{
				// Text views print their text and other controls print their content description;
				// hidden controls are skipped.
				System.out.println("[" + (view instanceof TextView ? text(view) : view.getContentDescription()) + "]");
			}
		}
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}
}
