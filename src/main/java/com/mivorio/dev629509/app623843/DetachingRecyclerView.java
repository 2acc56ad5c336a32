/*
 * A RecyclerView that, once removed from its window, swaps its adapter for null with
 * removeAndRecycleExistingViews set to true, so a later reattach shows no items until an adapter
 * is set again.
 */
package com.mivorio.dev629509.app623843;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so all child views are detached and released as well
        swapAdapter(null, true);
    }
}
