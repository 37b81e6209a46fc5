/*
 * A FrameLayout that paints the insetForeground drawable into the four system-window inset strips
 * around its edges. The drawable is read from attributes when the view is constructed.
 * fitSystemWindows stores the insets and turns drawing on, and draw then paints the strips on top
 * of the children. The children's layout is not changed for the insets.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private InsetsCallback mInsetsCallback;
	private Drawable mInsetForeground;

	private Rect mInsets;
	private Rect mTempRect = new Rect();

	public interface InsetsCallback {
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		mInsetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		
		a.recycle();
		// Drawing stays off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
   		int width = getWidth();
   		int height = getHeight();
   		// The top and bottom strips span the full width, and the side strips cover only the height
   		// between them, so the corners are painted once. For example, with a width of 1080, a
   		// height of 1920, a top inset of 63 and a bottom inset of 126, the top strip covers 0 to
   		// 63 and the bottom strip covers 1794 to 1920.
   		if (mInsets != null && mInsetForeground != null) {
   			int sc = canvas.save();
   			// Translating by the scroll offset keeps the strips at the view's visible edges while
   			// the content scrolls.
   			canvas.translate(getScrollX(), getScrollY());

   			mTempRect.set(0, 0, width, mInsets.top);
   			mInsetForeground.setBounds(mTempRect);
   			mInsetForeground.draw(canvas);

   			mTempRect.set(0, height - mInsets.bottom, width, height);
   			mInsetForeground.setBounds(mTempRect);
   			mInsetForeground.draw(canvas);

   			mTempRect.set(0, mInsets.top, mInsets.left, height - mInsets.bottom);
   			mInsetForeground.setBounds(mTempRect);
   			mInsetForeground.draw(canvas);

   			mTempRect.set(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
   			mInsetForeground.setBounds(mTempRect);
   			mInsetForeground.draw(canvas);

   			canvas.restoreToCount(sc);
        }
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied into a new Rect, and returning true marks them as consumed by this
		// view.
		mInsets = new Rect(insets);
   		setWillNotDraw(mInsetForeground == null);
		ViewCompat.postInvalidateOnAnimation(this);
        return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With this view as its callback, the drawable's invalidations redraw the view. The
		// callback is cleared on detach.
		if (mInsetForeground != null) mInsetForeground.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mInsetForeground != null) mInsetForeground.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.mInsetsCallback = insetsCallback;
	}
}
