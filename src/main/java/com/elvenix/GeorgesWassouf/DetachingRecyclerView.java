/*
 * A RecyclerView that, when taken off the window, swaps its adapter for null so nothing stays
 * bound while detached.
 */
package com.elvenix.GeorgesWassouf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views; after a later re-attach no items show
        // until an adapter is set again.
        swapAdapter(null, true);
    }
}
