/*
 * Gives every screen one set-up path. onCreate calls the subclass's setContentView first. Then,
 * when the subclass enables it, it finds R.id.toolbar in that layout and installs it as the
 * support action bar. The abstract hooks let each screen report its parent reachability, analytics
 * title and type. The empty hooks and the menu helper are points that subclasses override or call
 * into.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content view that the subclass names and makes the layout's
 * toolbar the action bar, with an up button when the parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether the app's theme is of a given family, by the theme's resource name.
	 */
	public static class ThemeChecker
	{
		public boolean isTheme(Context context, String family)
		{
			// A value of 0 means the application declares no theme, so no family can match.
			int theme = context.getApplicationInfo().theme;
			if (theme == 0)
			{
				return false;
			}
			try
			{
				String name = context.getResources().getResourceEntryName(theme);
				// The match ignores case and looks for a substring, so the family "light" matches
				// a theme entry named "AppTheme_Light".
				return name.toLowerCase(Locale.US).contains(family.toLowerCase(Locale.US));
			}
			catch (Resources.NotFoundException e)
			{
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must run before the toolbar lookup, because findViewById only finds the toolbar
		// once the subclass's layout is set.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar skips this set-up, so not every screen needs a
			// toolbar.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					// The up arrow shows only when isParentReachable returns true; this class has
					// no handler for pressing it.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** The screens above this one, relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Ends a subclass's menu set-up, once it has inflated its own items; this base adds no items
	 * of its own, whatever showCommonItems asks.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems)
	{
		// Delegates to the framework's onCreateOptionsMenu, so the return value follows the
		// framework's rule for whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when a deferred ad may load; this base has nothing to load. */
	public void onDelayedAdLoad()
	{
	}

	/** Called when the toolbar's colours are known; this base has nothing to colour. */
	protected void onToolbarSwatchReady(int vibrantColor, int defaultColor)
	{
	}
}
