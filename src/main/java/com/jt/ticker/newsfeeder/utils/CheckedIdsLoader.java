package com.jt.ticker.newsfeeder.utils;

import android.os.AsyncTask;

import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CheckedIdsLoader extends AsyncTask {
    private WeakReference<RssMain> activityRef;

    private ArrayList<Integer> checkedIds = new ArrayList<>();

    public CheckedIdsLoader(RssMain activity) {
        activityRef = new WeakReference<>(activity);
    }

    protected ArrayList<Integer> loadCheckedIds(final Void... args) {
        if (activityRef.get() == null) {
            return checkedIds;
        }
        ArrayList<String> storedFeedTitles = WidgetUpdateService.loadFeedTitles(activityRef.get().getApplicationContext());

        for (String s : storedFeedTitles) {
            checkedIds.add(Integer.valueOf(RssMain.countUnread(activityRef.get().getApplicationContext(), s)));

        }
        return checkedIds;
    }

    protected void updateAdapter(ArrayList<Integer> checkedIds) {

        try {
            ((DrawerItemsAdapter) activityRef.get().drawerFragment.feedList.getAdapter()).setUnreadCounts(this.checkedIds);
            activityRef.get().drawerFragment.feedList.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RssMain.unreadCounts = this.checkedIds;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadCheckedIds();
    }

    @Override
    protected void onPostExecute(Object checkedIds) {
        updateAdapter((ArrayList<Integer>) checkedIds);
    }
}
