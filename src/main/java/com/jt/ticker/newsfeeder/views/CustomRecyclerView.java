/*
 * RecyclerView with only the XML inflation constructor and two named wrappers, one over
 * scrollToPosition and one over swapAdapter.
 */
package com.jt.ticker.newsfeeder.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView of the article list and the drawer lists.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Brings back a saved first visible position after the adapter was replaced. The layout
     * manager applies it on the next layout and ignores a position past the new item count.
     */
    public void restoreScrollPosition(int position) {
        // scrollToPosition only records the target. Nothing moves until the next layout pass runs.
        scrollToPosition(position);
    }

    /**
     * Puts an empty adapter in place of the current one (no feeds, or a feed that failed to load)
     * while keeping the layout manager; with removeAndRecycleViews the old rows are recycled.
     */
    public void setEmptyAdapter(Adapter emptyAdapter, boolean removeAndRecycleViews) {
        // swapAdapter keeps the RecyclerView's layout manager and other settings; only the adapter
        // changes.
        swapAdapter(emptyAdapter, removeAndRecycleViews);
    }
}
