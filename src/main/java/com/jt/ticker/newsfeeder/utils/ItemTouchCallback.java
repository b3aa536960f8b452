package com.jt.ticker.newsfeeder.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.jt.ticker.newsfeeder.adapter.DrawerEditAdapter;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private DrawerEditAdapter adapter;

    public ItemTouchCallback(DrawerEditAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int sourceViewType = source.getItemViewType();
        int targetViewType = target.getItemViewType();
        if (sourceViewType != targetViewType) {
            return false;
        }

        adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
