package com.evronor.XnetPro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a scrim in the given inset foreground drawable
 * underneath any system windows that it lays out inside of. This layout does not
 * actually make any attempt to lay out the views differently to account for the
 * insets; that needs to be handled by the child view in an implementation-specific
 * way (usually by adding padding).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
	/**
	 * RelativeLayout that paints a drawable scrim over the system window insets it receives.
	 */
	private InsetsCallback insetsCallback;
	private Drawable scrimDrawable;
	private Rect systemInsets;

	private Rect scrimBounds = new Rect();

	public interface InsetsCallback {
	}

	
	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray == null) {
			return;
		}
		scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		
		typedArray.recycle();
		// Drawing is skipped until insets arrive; fitSystemWindows turns it back on when a
		// drawable exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (systemInsets != null && scrimDrawable != null) {
			int savedState = canvas.save();
			// Translating by the scroll offset keeps the scrim fixed on screen while content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());

			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// For example, height 1920 with a bottom inset of 144 gives a strip from y 1776 to
			// 1920.
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Side strips span only between the top and bottom strips, so corners are painted
			// once.
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(savedState);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Kept as a copy so later changes to the passed Rect don't shift the scrim.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets the drawable's invalidations redraw this view. It is cleared on detach so the
		// drawable stops referencing the view.
		if (scrimDrawable != null) scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
