/*
 * Drops its adapter whenever the view leaves the window, so the list stops holding the adapter
 * after detach; the three constructors only pass their arguments on to RecyclerView.
 */
package com.evronor.XnetPro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context c) {
        super(c);
    }
    public DetachingRecyclerView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }
    public DetachingRecyclerView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle the current item views rather than
        // keep them.
        swapAdapter(null, true);
    }
}
