/*
 * RecyclerView grid layout manager that turns off predictive item animations and logs an
 * IndexOutOfBoundsException during layout instead of throwing it. Callers can switch vertical
 * scrolling off through the scrollEnabled field.
 */
package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Grid layout manager whose overrides are supportsPredictiveItemAnimations(), onLayoutChildren() and canScrollVertically().
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false makes RecyclerView skip the predictive pre-layout pass when items
        // change.
        return false;
    }




    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged and not rethrown, so that layout pass ends where it failed
            // and the app keeps running.
            Log.e("WrapContentGridManager", "meet a IOOBE in RecyclerView");
        }
    }


    /**
     * Public and mutable: false blocks vertical scrolling even for a vertical grid, while true
     * leaves the decision to GridLayoutManager.
     */
    public boolean scrollEnabled = true;

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

}
