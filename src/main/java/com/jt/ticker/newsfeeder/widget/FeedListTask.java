/*
 * Fills a feed-picker list for one widget in three steps of the AsyncTask lifecycle. onPreExecute
 * puts an empty, theme-aware adapter on the list. doInBackground reads the stored feed titles and
 * puts an "all feeds" label in front of them. onPostExecute gives those names, the widget id and
 * the selector to the adapter and refreshes it. The adapter is created in the first step and
 * filled in the last, so the steps must run in that order.
 */
package com.jt.ticker.newsfeeder.widget;

import android.os.AsyncTask;
import android.widget.ListView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedSelectorAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedListTask extends AsyncTask<Void, Void, Void> {
    /**
     * Built in the background and read on the UI thread in populateList. Index 0 is the all-feeds
     * label, so each stored title sits one position later than in the list that was loaded.
     */
    private ArrayList<String> feedNames;
    private WeakReference<ListView> listRef;
    private WeakReference<Selector> selectorRef;
    private FeedSelectorAdapter adapter;
    private int widgetId;

    /**
     * The selector and list are held weakly; once the selector screen is gone, the titles are
     * neither loaded nor shown.
     */
    public FeedListTask(Selector selector, ListView listView, int widgetId) {
        this.listRef = new WeakReference<>(listView);
        this.selectorRef = new WeakReference<>(selector);
        this.widgetId = widgetId;
    }

    protected Void loadFeedNames(Void... params) {
        if (selectorRef.get() == null) return null;
        this.feedNames = WidgetUpdateService.loadFeedTitles(selectorRef.get());
        // The title is inserted at the front rather than appended, which shifts every loaded title
        // down by one.
        feedNames.add(0, selectorRef.get().getResources().getString(R.string.all_feeds));
        return null;
    }

    protected void populateList(Void aVoid) {
        // Nothing is shown if the selector has been collected by the time the background step
        // ends.
        if (selectorRef.get() == null) return;
        adapter.setFeedNames(this.feedNames);
        adapter.setSelectorRef(selectorRef);
        adapter.setContext(selectorRef.get().getApplicationContext());
        adapter.setWidgetId(widgetId);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadFeedNames();
    }

    @Override
    protected void onPostExecute(Void result) {
        populateList(result);
    }

    @Override
    protected void onPreExecute() {
        // The theme flag is read once here, so a theme change shows only when a later task runs.
        adapter = new FeedSelectorAdapter(Settings.getBooleanPref(selectorRef.get().getApplicationContext(), "viewer_theme"));
        adapter.setFeedNames(new ArrayList<String>());
        listRef.get().setAdapter(adapter);
    }
}
