package com.jt.ticker.newsfeeder.utils;

import android.os.AsyncTask;

import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CheckedIdsLoader extends AsyncTask {
    private WeakReference<RssMain> activityRef;

    private ArrayList<Integer> unreadCounts = new ArrayList<>();

    public CheckedIdsLoader(RssMain activity) {
        activityRef = new WeakReference<>(activity);
    }

    protected ArrayList<Integer> loadUnreadCounts(final Void... args) {
        if (activityRef.get() == null) {
            return unreadCounts;
        }
        ArrayList<String> storedFeedTitles = WidgetUpdateService.loadFeedTitles(activityRef.get().getApplicationContext());

        for (String s : storedFeedTitles) {
            unreadCounts.add(Integer.valueOf(RssMain.countUnread(activityRef.get().getApplicationContext(), s)));

        }
        return unreadCounts;
    }

    protected void updateAdapter(ArrayList<Integer> unreadCounts) {

        try {
            ((DrawerItemsAdapter) activityRef.get().drawerFragment.feedList.getAdapter()).setUnreadCounts(this.unreadCounts);
            activityRef.get().drawerFragment.feedList.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RssMain.unreadCounts = this.unreadCounts;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadUnreadCounts();
    }

    @Override
    protected void onPostExecute(Object unreadCounts) {
        updateAdapter((ArrayList<Integer>) unreadCounts);
    }
}
