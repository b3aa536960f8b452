/*
 * Refreshes every placed ticker widget when a connectivity broadcast with extras reports a network
 * that is connected or connecting. For each widget ID from AppWidgetManager it builds a
 * RemoteViews from that widget's layout. In all-feeds mode it joins the titles of every loaded
 * feed into one ticker text and binds it through WidgetUpdateService. Otherwise it hands the views
 * to RssMain.updateWidgetViews. A NullPointerException for one widget makes that widget show the
 * no-feeds title and description, and the loop moves on to the next ID.
 */
package com.jt.ticker.newsfeeder.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.util.ArrayList;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Declared outside the loop so the catch block can use it. It is read before the feed
        // lookup that may throw.
        int widgetLayout = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only a gained link triggers work; a broadcast about a lost connection leaves the
                // widgets as they are.
                if (info.isConnectedOrConnecting()) {
                    ComponentName thisWidget = new ComponentName(context, TickerWidgetProvider.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int widgetId : allWidgetIds) {
                        try {
                            widgetLayout = Settings.getWidgetLayout(context, widgetId);
                            String nowShowing = Settings.getWidgetFeed(context, widgetId).toString();
                            WidgetUpdateService.getFeedKey(context, nowShowing);
                            RemoteViews view = new RemoteViews(context.getPackageName(), widgetLayout);

                            if (Settings.getWidgetBoolean(context, "allFeedsShowing", widgetId)) {
                                ArrayList<FeedItem> feedItems = RssMain.loadAllFeeds(context);
                                StringBuilder builder = new StringBuilder();
                                String separator = Settings.getWidgetString(context, "separator", widgetId);
                                // Each title is decoded from HTML and followed by two non-breaking
                                // space entities, the separator and two more. Titles A and B with
                                // separator '|' give
                                // A&#160;&#160;|&#160;&#160;B&#160;&#160;|&#160;&#160;, which is
                                // parsed as HTML again when it is set on the view.
                                for (int pos = 0; pos < feedItems.size(); pos++) {
                                    builder.append(Html.fromHtml(feedItems.get(pos).getTitle()));
                                    builder.append("&#160;&#160;").append(separator).append("&#160;&#160;");
                                }
                                view.setTextViewText(R.id.title, context.getResources().getString(R.string.all_feeds));
                                // Only the first 4500 characters of the raw string are rendered,
                                // which caps the ticker text for long feed lists.
                                if (builder.toString().length() > 4500) {
                                    view.setTextViewText(R.id.desc, Html.fromHtml(builder.toString().substring(0, 4500)));
                                } else
                                    view.setTextViewText(R.id.desc, Html.fromHtml(builder.toString()));
                                WidgetUpdateService.bindWidget(context, view, widgetId);
                            } else {
                                RssMain.updateWidgetViews(context, view, widgetId);
                                // Clears the flag that TickerWidgetProvider.showNoConnection
                                // raises while offline, now that the widget has been refreshed.
                                // The flag is written only when it is currently true.
                                if (Settings.getBoolean(context, "forceUpdateReceiver"))
                                    Settings.putBoolean(context, "forceUpdateReceiver", false);
                            }

                        } catch (NullPointerException e) {
                            RemoteViews view = new RemoteViews(context.getPackageName(), widgetLayout);
                            view.setTextViewText(R.id.title, context.getResources().getString(R.string.nofeedsWidget));
                            view.setTextViewText(R.id.desc, context.getResources().getString(R.string.nofeedsWidgetDesc));
                            WidgetUpdateService.bindWidget(context, view, widgetId);
                        }
                    }
                }
            }
        }
    }
}
