/*
 * Drives the ticker widgets through their lifecycle and keeps their settings and background work
 * in step. onUpdate gives newly placed widgets default settings, refreshes them through
 * RssMain.updateWidgets and arms the update alarms. onReceive starts or stops feed downloads for
 * broadcasts carrying a 'downloader' or 'stop' extra and switches the title tap to the opposite
 * action. onDeleted (once no widget remains) and onDisabled cancel the alarms. The static task and
 * PendingIntent fields carry state between calls, so a stop broadcast can cancel a task that an
 * earlier download broadcast started.
 */
package com.jt.ticker.newsfeeder.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.SingleFeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * RSS Ticker widget, initiates and restarts background tasks
 */
public class TickerWidgetProvider extends AppWidgetProvider {

    /**
     * Holds the ID array last passed to onUpdate; it starts empty.
     */
    public static int[] widgetIds = new int[0];

    /**
     * These are the last download tasks onReceive started, kept static so a later stop broadcast
     * can cancel them. They are null until a download has started in this process, and the stop
     * branch's exception handler then absorbs the failure.
     */
    public static SingleFeedDownloadTask tickerTask;
    public static FeedDownloadTask allFeedsTask;
    /**
     * The repeating service alarm that scheduleUpdates arms on API 23 and below. It stays null on
     * newer releases, where only AlarmReceiver's alarm is used, and is reset to null once
     * cancelled.
     */
    public static PendingIntent alarmIntent = null;

    /**
     * Writes the app-wide defaults for the viewer, notification, update and widget keys.
     * lastUpdate is stamped with the current time. The update interval is stored both as the label
     * '1 hour' and as AlarmManager.INTERVAL_HOUR, which is 3,600,000 ms. forceUpdate is stored as
     * a string, while the other flags are booleans.
     */
    public static void resetSettings(Context context) {

        Settings.putBoolean(context, "navigation_drawer_learned", false);
        Settings.putBoolean(context, "exitFromViewer", false);
        Settings.putBoolean(context, "viewer_theme", false);
        Settings.putString(context, "currentViewerTheme", "dark");
        Settings.putString(context, "webviewUrl", "same");
        Settings.putBoolean(context, "external_browser", false);
        Settings.putBoolean(context, "enable_notifications", false);
        Settings.putBoolean(context, "enable_alert", false);
        Settings.putBoolean(context, "default_ringtone", false);
        Settings.putBoolean(context, "addedFeeds", false);
        Settings.putInt(context, "viewer_headline_text_color", -1);
        Settings.putInt(context, "viewer_article_text_color", -13027015);
        Settings.putInt(context, "viewer_date_text_color", -7742262);
        Settings.putInt(context, "viewer_background_color", -14342875);
        Settings.putString(context, "changedColors", "no");
        Settings.putString(context, "viewer_text_size", "Medium");
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        Settings.putLong(context, "lastUpdate", timeMillis);
        Settings.putString(context, "updateInterval", "1 hour");
        Settings.putBoolean(context, "upgradedToVersion3.13", true);
        Settings.putLong(context, "updateIntervalMilliseconds", AlarmManager.INTERVAL_HOUR);
        Settings.putBoolean(context, "fullscreen", false);
        Settings.putString(context, "forceUpdate", "true");
        Settings.putBoolean(context, "firstTimeLoading", true);
        Settings.putBoolean(context, "firstTimeRunning", true);
        Settings.putBoolean(context, "forceUpdateReceiver", false);
        Settings.putString(context, "widget_speed", "Normal");
        Settings.putString(context, "separator", "\u25cf");
        Settings.putBoolean(context, "rev_widget", false);
        Settings.putString(context, "widget_text_size", "Medium");
        Settings.putInt(context, "widget_title_text_color", -855310);
        Settings.putInt(context, "widget_headline_text_color", -855310);
        Settings.putBoolean(context, "allFeedsShowing", false);
        Settings.putBoolean(context, "prefFeedPrefs", true);
        Settings.putString(context, "sort", context.getResources().getString(R.string.date_descending));
    }

    /**
     * Writing widget_speed is what onUpdate and onDeleted later test to recognise an initialized
     * widget. Theme 0 has no case in getTitleShape or getDescShape, so a reset widget draws the
     * shape02 drawables.
     */
    public static void resetWidgetSettings(Context context, int appWidgetId) {

        Settings.putWidgetString(context, "widget_speed", "Normal", appWidgetId);
        Settings.putWidgetBoolean(context, "rev_widget", false, appWidgetId);
        Settings.putWidgetBoolean(context, "prefFeedPrefs", true, appWidgetId);
        Settings.putWidgetBoolean(context, "allFeedsShowing", false, appWidgetId);
        Settings.putWidgetString(context, "widget_text_size", "Medium", appWidgetId);
        Settings.putWidgetInt(context, "widget_title_text_color", -855310, appWidgetId);
        Settings.putWidgetInt(context, "widget_headline_text_color", -855310, appWidgetId);
        Settings.putWidgetString(context, "separator", "\u25cf", appWidgetId);
        Settings.putWidgetBoolean(context, "allFeedsShowing", false, appWidgetId);
        saveWidgetTheme(context, 0, appWidgetId);
    }

    /**
     * Stores the theme under both widget_theme and widget_theme_preview, so the preview value
     * starts equal to the applied one.
     */
    public static void saveWidgetTheme(Context context, int theme, int appWidgetId) {
        Settings.putWidgetInt(context.getApplicationContext(), "widget_theme", theme, appWidgetId);
        Settings.putWidgetInt(context.getApplicationContext(), "widget_theme_preview", theme, appWidgetId);
    }

    /**
     * Puts the no-connection title and waiting text on the given views and pushes them to every
     * widget. It also raises forceUpdateReceiver, which ConnectionReceiver clears after refreshing
     * a widget once the network is back.
     */
    public static void showNoConnection(Context context, RemoteViews widgetView) {

        widgetView.setTextViewText(R.id.title, context.getResources().getString(R.string.noconnection));
        widgetView.setTextViewText(R.id.desc, context.getResources().getString(R.string.waiting));
        Settings.putBoolean(context, "forceUpdateReceiver", true);

        WidgetUpdateService.updateAllWidgets(context, widgetView);
    }

    /**
     * Always arms AlarmReceiver's one-minute exact alarm. On API 23 and below it also arms a
     * repeating alarm that starts WidgetUpdateService right away and then every 60,000 ms. That
     * alarm is RTC rather than RTC_WAKEUP, so a sleeping device receives it only when it next
     * wakes.
     */
    public static void scheduleUpdates(Context context, int[] appWidgetIds) {
        AlarmReceiver.scheduleAlarm(context);

        if (Build.VERSION.SDK_INT <= 23) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, WidgetUpdateService.class);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces the PendingIntent from an earlier
            // call. The static field keeps it so that cancelUpdates and onDisabled can cancel it.
            alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60, alarmIntent);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        Log.e("TickerWidgetProvider", "onAppWidgetOptionsChanged: ");
    }

    /**
     * Each removed widget's settings are deleted. The alarms are cancelled only when no widget
     * remains, that is none still has the "widget_speed" that onUpdate gives every placed widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            Log.i("TickerWidgetProvider", "Removing data for widget id: " + appWidgetId);
            Settings.removeWidgetSettings(context, appWidgetId);
        }
        for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TickerWidgetProvider.class))) {
            if (Settings.hasWidgetSetting(context, "widget_speed", appWidgetId)) return;
        }
        cancelUpdates(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed. It cancels the repeating alarm if
        // this process armed one, and always cancels AlarmReceiver's alarm.
        super.onDisabled(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        AlarmReceiver.cancelAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks before the custom extras below are handled.
        super.onReceive(context, intent);

        // Every broadcast makes sure the feed title list file exists, because onUpdate checks for
        // this file before it loads titles.
        File file = new File(context.getFilesDir(), "feedTitleList");
        if (!file.exists()) {
            WidgetUpdateService.createFeedTitleList(context);
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt returns 0 when the broadcast carries no widget ID, and that 0 is then used as
            // the ID.
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            // 'downloader' and 'stop' are checked independently, so an intent carrying both runs
            // the download branch and then the stop branch.
            if (extras.getBoolean("downloader")) {

                // With no connection nothing is downloaded, but the title tap below is still
                // switched to the stop action.
                if (Settings.isConnected(context)) {
                    // In all-feeds mode one FeedDownloadTask downloads every feed. Otherwise the
                    // widget's current feed title is turned into a feed key for a
                    // SingleFeedDownloadTask bound to this widget.
                    if (Settings.getWidgetBoolean(context, "allFeedsShowing", widgetId)) {

                        allFeedsTask = new FeedDownloadTask(context, true, false, null);
                        allFeedsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        String nowShowing = Settings.getWidgetFeed(context, widgetId).toString();
                        String feed = WidgetUpdateService.getFeedKey(context, nowShowing);

                        tickerTask = new SingleFeedDownloadTask(context, widgetId);
                        tickerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feed);
                    }
                }

                //set onClick listener to cancel the updates
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        Settings.getWidgetLayout(context, widgetId));

                // A value of 3 for either the title action or the ticker action puts the stop
                // intent on the title view. The title action is checked first, and both branches
                // target R.id.appwidget_title.
                if (Settings.getWidgetInt(context, "widget_title_action", widgetId) == 3) {
                    remoteViews.setOnClickPendingIntent(R.id.appwidget_title, WidgetUpdateService.createStopPendingIntent(context, widgetId));
                } else if (Settings.getWidgetInt(context, "widget_ticker_action", widgetId) == 3) {
                    remoteViews.setOnClickPendingIntent(R.id.appwidget_title, WidgetUpdateService.createStopPendingIntent(context, widgetId));
                }
                WidgetUpdateService.applyViews(context, remoteViews, widgetId);
            }

            if (extras.getBoolean("stop")) {

                // The task to cancel is chosen by the widget's mode at stop time. A null task or
                // any other failure is printed and ignored, so the toast and the new click target
                // are still applied.
                try {
                    if (Settings.getWidgetBoolean(context, "allFeedsShowing", widgetId)) {
                        // The task's own cancelled flag is set as well as calling
                        // AsyncTask.cancel(true), which interrupts its running thread.
                        allFeedsTask.cancelled = true;
                        allFeedsTask.cancel(true);
                    } else
                        tickerTask.cancel(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Settings.showToast(context.getApplicationContext(), context.getString(R.string.stopping));

                //set onClick listener to restart the updates
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        Settings.getWidgetLayout(context, widgetId));
                // This is the same test as in the download branch, but the title tap now points
                // back to the download intent, so successive taps alternate between starting and
                // stopping.
                if (Settings.getWidgetInt(context, "widget_title_action", widgetId) == 3) {
                    remoteViews.setOnClickPendingIntent(R.id.appwidget_title, WidgetUpdateService.createDownloadPendingIntent(context, widgetId));
                } else if (Settings.getWidgetInt(context, "widget_ticker_action", widgetId) == 3) {
                    remoteViews.setOnClickPendingIntent(R.id.appwidget_title, WidgetUpdateService.createDownloadPendingIntent(context, widgetId));
                }
                WidgetUpdateService.applyViews(context, remoteViews, widgetId);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        widgetIds = appWidgetIds;

        for (int appWidgetId : appWidgetIds) {

            // A widget without widget_speed has never been initialized, so it gets default
            // settings and a starting feed. A widget that has it refreshes at once.
            if (!Settings.hasWidgetSetting(context, "widget_speed", appWidgetId)) {
                resetWidgetSettings(context, appWidgetId);
                CharSequence currentFeed = Settings.getCurrentFeed(context);
                // A real feed is copied as this widget's currentFeed. If the app-wide current feed
                // is the all-feeds label and the title list file exists, the first saved title
                // becomes the app-wide currentFeed. With no current feed and no title file, the
                // widget shows the no-feeds view.
                if (currentFeed != null) {
                    if (!currentFeed.equals(context.getString(R.string.all_feeds))) {
                        Settings.putWidgetString(context, "currentFeed", currentFeed.toString(), appWidgetId);
                    } else {
                        File file = new File(context.getFilesDir(), "feedTitleList");
                        if (file.exists()) {
                            ArrayList<String> feeds = WidgetUpdateService.loadFeedTitles(context);
                            Settings.putString(context, "currentFeed", feeds.get(0));
                        }
                    }
                } else {
                    File file = new File(context.getFilesDir(), "feedTitleList");
                    if (!file.exists()) {
                        WidgetUpdateService.showNoFeeds(context, appWidgetId);
                    }
                }
                // The refresh runs 5000 ms later on a Handler of the thread that called onUpdate.
                // Each uninitialized widget in the loop posts its own delayed refresh.
                Runnable refreshTask = new Runnable() {

                    @Override
                    public void run() {
                        RssMain.updateWidgets(context.getApplicationContext());
                    }
                };
                new Handler().postDelayed(refreshTask, 5000);

            } else {
                RssMain.updateWidgets(context.getApplicationContext());
            }

        }

        // Arms the alarms once, after every widget in the batch has been handled.
        scheduleUpdates(context, appWidgetIds);

    }

    /**
     * Reads the widget's theme, or on first use computes a default and stores it, then maps it to
     * a title drawable. Theme 1 gives titleshape01, and themes 2 to 18 give the drawable numbered
     * one higher, so theme 9 gives titleshape10. Theme 0 or any other value falls back to
     * titleshape02.
     */
    public static int getTitleShape(Context context, int widgetId) {
        int shape = R.drawable.titleshape02;
        int theme;

        if (Settings.hasWidgetSetting(context, "widget_theme", widgetId)) {
            theme = Settings.getWidgetInt(context, "widget_theme", widgetId);
        } else {
            theme = Settings.getDefaultWidgetTheme(context, widgetId);
            Settings.putWidgetInt(context, "widget_theme", theme, widgetId);
        }
        switch (theme) {
            case 1: {
                shape = R.drawable.titleshape01;
                break;
            }
            case 2: {
                shape = R.drawable.titleshape03;
                break;
            }
            case 3: {
                shape = R.drawable.titleshape04;
                break;
            }
            case 4: {
                shape = R.drawable.titleshape05;
                break;
            }
            case 5: {
                shape = R.drawable.titleshape06;
                break;
            }
            case 6: {
                shape = R.drawable.titleshape07;
                break;
            }
            case 7: {
                shape = R.drawable.titleshape08;
                break;
            }
            case 8: {
                shape = R.drawable.titleshape09;
                break;
            }
            case 9: {
                shape = R.drawable.titleshape10;
                break;
            }
            case 10: {
                shape = R.drawable.titleshape11;
                break;
            }
            case 11: {
                shape = R.drawable.titleshape12;
                break;
            }
            case 12: {
                shape = R.drawable.titleshape13;
                break;
            }
            case 13: {
                shape = R.drawable.titleshape14;
                break;
            }
            case 14: {
                shape = R.drawable.titleshape15;
                break;
            }
            case 15: {
                shape = R.drawable.titleshape16;
                break;
            }
            case 16: {
                shape = R.drawable.titleshape17;
                break;
            }
            case 17: {
                shape = R.drawable.titleshape18;
                break;
            }
            case 18: {
                shape = R.drawable.titleshape19;
                break;
            }
        }

        return shape;
    }

    /**
     * The repeating alarm is cancelled and WidgetIntentService is stopped only when this process
     * armed alarmIntent. AlarmReceiver's one-shot alarm is cancelled in every case.
     */
    public static void cancelUpdates(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            Intent intentService = new Intent(context, WidgetIntentService.class);
            context.stopService(intentService);
            alarmIntent = null;
        }
        AlarmReceiver.cancelAlarm(context);
    }

    /**
     * Uses the same theme lookup and numbering as getTitleShape, so the title and description
     * drawables come from one theme. Theme 1 gives descshape01, themes 2 to 18 give the drawable
     * one higher, and any other value gives descshape02.
     */
    public static int getDescShape(Context context, int widgetId) {
        int shape = R.drawable.descshape02;
        int theme;

        if (Settings.hasWidgetSetting(context, "widget_theme", widgetId)) {
            theme = Settings.getWidgetInt(context, "widget_theme", widgetId);
        } else {
            theme = Settings.getDefaultWidgetTheme(context, widgetId);
            Settings.putWidgetInt(context, "widget_theme", theme, widgetId);
        }
        switch (theme) {
            case 1: {
                shape = R.drawable.descshape01;
                break;
            }
            case 2: {
                shape = R.drawable.descshape03;
                break;
            }
            case 3: {
                shape = R.drawable.descshape04;
                break;
            }
            case 4: {
                shape = R.drawable.descshape05;
                break;
            }
            case 5: {
                shape = R.drawable.descshape06;
                break;
            }
            case 6: {
                shape = R.drawable.descshape07;
                break;
            }
            case 7: {
                shape = R.drawable.descshape08;
                break;
            }
            case 8: {
                shape = R.drawable.descshape09;
                break;
            }
            case 9: {
                shape = R.drawable.descshape10;
                break;
            }
            case 10: {
                shape = R.drawable.descshape11;
                break;
            }
            case 11: {
                shape = R.drawable.descshape12;
                break;
            }
            case 12: {
                shape = R.drawable.descshape13;
                break;
            }
            case 13: {
                shape = R.drawable.descshape14;
                break;
            }
            case 14: {
                shape = R.drawable.descshape15;
                break;
            }
            case 15: {
                shape = R.drawable.descshape16;
                break;
            }
            case 16: {
                shape = R.drawable.descshape17;
                break;
            }
            case 17: {
                shape = R.drawable.descshape18;
                break;
            }
            case 18: {
                shape = R.drawable.descshape19;
                break;
            }
        }
        return shape;
    }


}
