package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.lang.ref.WeakReference;

/**
 * Sums the unread articles of every feed in the background and shows the total in the drawer's
 * unread_count badge under the given view. CheckedIdsLoader does the per-feed counts.
 */
public class UnreadCountTask extends AsyncTask<Void, Void, Integer> {
    private final Context context;
    private final WeakReference<View> viewRef;

    public UnreadCountTask(Context context, View view) {
        this.context = context.getApplicationContext();
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return RssMain.getTotalUnreadCount(context);
    }

    @Override
    protected void onPostExecute(Integer unreadTotal) {
        View view = viewRef.get();
        if (view != null) {
            ((TextView) view.findViewById(R.id.unread_count)).setText(String.valueOf(unreadTotal));
        }
    }
}
