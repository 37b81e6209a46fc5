/*
 * Reads colours from the style a theme attribute names: getThemeResId finds the style,
 * resolveThemeValue builds a fresh theme from it, and the colour getters read one attribute from
 * that theme with a fallback.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from a style that a theme attribute (such as R.attr.toolbar_theme) refers to.
 */
public class ThemeResolver
{
	/** The style resource the context's theme gives for attr, 0 if the theme has none. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();

		// Passing true follows references, so an attribute that points to another attribute still
		// yields the final style id.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}

		return 0;
	}

	/** A theme holding only the style themeResId. */
	public static Resources.Theme resolveThemeValue(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style's values replace any already in the new theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour, black if it has none. */
	public static int getForegroundColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's colorAccent, defaultColor if it has none. */
	public static int getAccentColor(Resources.Theme theme, int defaultColor)
	{
		return getColor(theme, R.attr.colorAccent, defaultColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		// One attribute is asked for, so its value sits at index 0; defaultColor is used when the
		// theme has no value for it.
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		// Recycled as soon as the colour is read; the TypedArray must not be used after this call.
		a.recycle();
		return color;
	}
}
