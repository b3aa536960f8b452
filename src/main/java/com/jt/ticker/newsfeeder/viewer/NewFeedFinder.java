/*
 * Records which widget the add-feed screen serves before the inherited finder screen is built:
 * onCreate stores EXTRA_APPWIDGET_ID in the static widgetId, falling back to INVALID_APPWIDGET_ID
 * when there are no extras, and only then calls super.onCreate. Both static fields are shared
 * process-wide.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import com.jt.ticker.newsfeeder.widget.WidgetFeedFinder;

/**
 * The add-feed screen: the feed finder's tabs, for the widget whose id comes in
 * EXTRA_APPWIDGET_ID (INVALID_APPWIDGET_ID when opened from the app). The tabs' OK and Cancel set
 * refreshPending.
 */
public class NewFeedFinder extends WidgetFeedFinder {

    public static int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public static boolean refreshPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        widgetId = extras != null ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                : AppWidgetManager.INVALID_APPWIDGET_ID;
        super.onCreate(savedInstanceState);
    }
}
