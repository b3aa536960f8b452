/*
 * Moves a widget's ticker to the next or previous feed in the saved title list, wrapping at either
 * end, and then redraws it. onReceive reads the widget ID from the intent and finds the position
 * of the feed now shown. It stores the neighbouring title as currentFeed, for that widget or
 * app-wide when there is no ID, and then calls updateWidget. updateWidget starts an RssWidgetTask
 * for that feed and pushes the views. feedTitles and widgetId are fields that onReceive sets and
 * updateWidget reads.
 */
package com.jt.ticker.newsfeeder.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.util.ArrayList;

public class ChangeFeed extends BroadcastReceiver {

    private int widgetId;

    @Override
    public void onReceive(Context context, Intent intent) {

        feedTitles = WidgetUpdateService.loadFeedTitles(context.getApplicationContext());

        Bundle extras = intent.getExtras();
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        // Without extras the ID stays INVALID_APPWIDGET_ID, so the app-wide current feed is read
        // and written instead of a per-widget one.
        if (extras != null) widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        if (feedTitles != null) {

            if (intent.getAction().equals("com.jt.ticker.newsfeeder.WIDGET_NEXT_FEED")) {

                int pos;
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // If the per-widget feed lookup throws, the position comes from the app-wide
                    // current feed instead.
                    try {
                        pos = feedTitles.indexOf(Settings.getWidgetFeed(context.getApplicationContext(), widgetId).toString());
                    } catch (Exception e) {
                        pos = feedTitles.indexOf(Settings.getCurrentFeed(context.getApplicationContext()).toString());
                    }
                } else pos = feedTitles.indexOf(Settings.getCurrentFeed(context.getApplicationContext()).toString());

                // Wraps past the end: with three titles and pos 2, next gives 0. A title missing
                // from the list makes indexOf return -1, so next lands on 0.
                if (pos + 1 > feedTitles.size() - 1) pos = 0;
                else
                    pos = pos + 1;
                String title = feedTitles.get(pos);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    Settings.putWidgetString(context, "currentFeed", title, widgetId);
                else Settings.putString(context, "currentFeed", title);
                Log.e("ChangeFeed", "next pos: " + title);
                updateWidget(context, title);
            }

            if (intent.getAction().equals("com.jt.ticker.newsfeeder.WIDGET_PREV_FEED")) {
                int pos;
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    try {
                        pos = feedTitles.indexOf(Settings.getWidgetFeed(context.getApplicationContext(), widgetId).toString());
                    } catch (Exception e) {
                        pos = feedTitles.indexOf(Settings.getCurrentFeed(context.getApplicationContext()).toString());
                    }
                } else pos = feedTitles.indexOf(Settings.getCurrentFeed(context.getApplicationContext()).toString());
                // Wraps before the start: pos 0 goes to the last index, 2 with three titles. A
                // missing title (-1) also lands on the last one.
                if (pos - 1 < 0) pos = feedTitles.size() - 1;
                else
                    pos = pos - 1;
                String title = feedTitles.get(pos);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    Settings.putWidgetString(context, "currentFeed", title, widgetId);
                else Settings.putString(context, "currentFeed", title);
                updateWidget(context, title);
            }
        } else
            Settings.showToast(context.getApplicationContext(), context.getResources().getString(R.string.errorChangeFeed));
    }

    private ArrayList<String> feedTitles;

    /**
     * The task is queued on the thread pool, so applyViews and bindWidget are called right after
     * it is queued, not after its download finishes. The task holds the same RemoteViews and
     * widgetId.
     */
    private void updateWidget(Context context, String title) {
        int widgetLayout;
        widgetLayout = Settings.getWidgetLayout(context, widgetId);
        Log.e("ChangeFeed", "onUpdate ID: " + widgetId);
        String feed = WidgetUpdateService.getFeedKey(context, title);
        RemoteViews view = new RemoteViews(context.getPackageName(), widgetLayout);
        RssWidgetTask task = new RssWidgetTask(context, view, true);
        task.setWidgetId(widgetId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feed);
        WidgetUpdateService.applyViews(context, view, widgetId);
        WidgetUpdateService.bindWidget(context.getApplicationContext(), view, widgetId);
    }
}
