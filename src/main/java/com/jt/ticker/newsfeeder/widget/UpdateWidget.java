/*
 * Redraws every ticker widget from a one-off GcmNetworkManager task. scheduleUpdate sets the
 * static updating flag and queues the task, and onRunTask later walks each widget id. For each
 * widget it reads the layout and feed from Settings: all-feeds widgets are redrawn by
 * RssMain.updateWidget, single-feed widgets by RssMain.updateWidgetViews, and a
 * NullPointerException shows the no-feeds text instead. The flag is cleared after the loop, and
 * WidgetUpdateService.refreshWidget reads it so it does not queue a second task while one is
 * pending.
 */
package com.jt.ticker.newsfeeder.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;

public class UpdateWidget extends GcmTaskService {
    /**
     * True from scheduleUpdate until onRunTask has gone through the widgets;
     * WidgetUpdateService.refreshWidget checks it before scheduling again.
     */
    public static boolean updating = false;
    private Context context;

    public static void scheduleUpdate(Context context) {
        updating = true;

        // With setUpdateCurrent and the fixed tag "connection", a task still pending under that
        // tag is replaced rather than joined by another. The execution window of zero to one
        // second asks for a run as soon as the network requirement is met.
        OneoffTask oneoffTask = new OneoffTask.Builder()
                .setRequiredNetwork(0)
                .setService(UpdateWidget.class)
                .setUpdateCurrent(true)
                .setTag("connection")
                .setExecutionWindow(0, 1)
                .build();

        GcmNetworkManager.getInstance(context).schedule(oneoffTask);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        context = getApplicationContext();
        ComponentName thisWidget = new ComponentName(context, TickerWidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        int widgetLayout = 0;

        for (int appWidgetId : allWidgetIds) {

            try {
                widgetLayout = Settings.getWidgetLayout(context, appWidgetId);

                final String whichFeed = Settings.getWidgetFeed(context, appWidgetId).toString();
                WidgetUpdateService.getFeedKey(context, whichFeed);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayout);

                // All-feeds widgets are redrawn by updateWidget, which is not given remoteViews.
                // Only the single-feed path uses the views built above.
                if (Settings.getWidgetBoolean(context, "allFeedsShowing", appWidgetId)) {
                    RssMain.updateWidget(context, appWidgetId);
                } else {
                    RssMain.updateWidgetViews(context, remoteViews, appWidgetId);
                    // The forceUpdateReceiver setting is cleared once a single-feed widget has
                    // been redrawn, so one pass consumes it.
                    if (Settings.getBoolean(context, "forceUpdateReceiver"))
                        Settings.putBoolean(context, "forceUpdateReceiver", false);
                }
                Log.e("UpdateWidget", "Updated widget");
            } catch (NullPointerException e) {
                // widgetLayout holds this widget's layout, read before the feed lookup that threw.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayout);
                remoteViews.setTextViewText(R.id.title, context.getResources().getString(R.string.nofeedsWidget));
                remoteViews.setTextViewText(R.id.desc, context.getResources().getString(R.string.nofeedsWidgetDesc));
                WidgetUpdateService.bindWidget(context, remoteViews, appWidgetId);
            }
        }

        // Cleared only after every widget id has been handled, which lets refreshWidget schedule a
        // new task again.
        UpdateWidget.updating = false;

        return 0;
    }
}
