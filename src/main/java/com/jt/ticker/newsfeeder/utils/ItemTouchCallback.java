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
    public boolean a() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return b(2, 3);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.h();
        int toPosition = target.h();
        if (fromPosition != toPosition) {
            return false;
        }

        adapter.moveItem(source.e(), target.e());

        return true;
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
