package com.evronor.XnetPro;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView marquee scrolling runs only while the view reports focus. Reporting focus at all times
 * keeps the text scrolling whichever view really holds focus.
 */
public class ScrollingTextView extends TextView {
	// Always report focus so the text keeps scrolling
	public boolean isFocused() {
		return true;
	}

	// Only pass on focus gains; focus loss is ignored
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		if (focused == true) {
			super.onFocusChanged(true, direction, previouslyFocusedRect);
		}
	}

	// Only pass on window focus gains; window focus loss is ignored
	public void onWindowFocusChanged(boolean focused) {
		if (focused == true) {
			super.onWindowFocusChanged(true);
		}
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
