package com.jt.ticker.newsfeeder.utils;

import android.support.v7.widget.RecyclerView;

public interface ViewHolderCallback {
    void onItemSelected(RecyclerView.ViewHolder holder);
}
