/*
 * Exercises background work around the ticker widget: the alarm that schedules
 * WidgetIntentService, the conditions under which that work starts a download, the new-articles
 * notification, and widget redraws from cached feeds on a connectivity change, an offline refresh
 * and a configuration change. Each test starts from Jobs.newProcess with the static
 * UpdateWidget.updating and TickerWidgetProvider.allFeedsTask reset and one feed, "Test Feed",
 * served by a local FeedServer. The network helper sets the active network on the shadow
 * ConnectivityManager, and desc and title read the widget's views as last updated.
 * runDownloadService starts the service and returns only once its download has ended and it has
 * left the foreground.
 */
package com.jt.ticker.newsfeeder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J36 background refresh, J37 new-articles notification, J38 widgets redrawn from cache. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final FeedServer server = new FeedServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so these shadows always belong to the current
     * test's application.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    public BackgroundJobsTest() throws Exception {
    }

    @Before
    public void subscribe() throws Exception {
        Jobs.newProcess();
        // These fields are static and outlive a test, so they are reset; otherwise a task or flag
        // left by an earlier test could satisfy a wait at once.
        UpdateWidget.updating = false;
        TickerWidgetProvider.allFeedsTask = null;
        // Reloaded from the current settings so the read-article list matches the fresh state.
        RssMain.cachedTitles = Settings.loadArticleList(context);
        // Subscribes only after the resets, so nothing left from an earlier test sees the new
        // feed.
        Jobs.subscribe(context, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Makes this the active network; returns the broadcast that tells of it. */
    private Intent network(int type, boolean connected) {
        // The arguments are the detailed state, the type, subtype 0, available, and connected as
        // asked.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The active network is set before the intent is built, so a receiver that queries
        // ConnectivityManager sees the same state as the extra.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // Callers either broadcast this intent or ignore it and use only the changed active
        // network.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    private String desc(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.desc)).getText().toString();
    }

    private String title(int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString();
    }

    /** Starts the service as onHandleWork does when a download is due; returns it once its download ended. */
    private WidgetIntentService runDownloadService() throws Exception {
        // Starts the service with flags 0 and start id 1, as the system would on startService.
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class,
                new Intent(context, WidgetIntentService.class)).create().startCommand(0, 1).get();
        // allFeedsTask being non-null shows the download began; without that check the poll could
        // pass at once, since isDownloading is false before any download starts.
        assertTrue(Jobs.idleUntil(() -> TickerWidgetProvider.allFeedsTask != null && !FeedDownloadTask.isDownloading
                && shadowOf(service).isForegroundStopped()));
        return service;
    }

    /** A placed widget that shows the feed from its cache. */
    private int widgetWithCachedFeed() throws Exception {
        // The widget is placed before the download, so the download's redraw reaches it.
        int id = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);
        runDownloadService();
        assertTrue(desc(id), desc(id).contains("First story"));
        ((TextView) widgets.getViewFor(id).findViewById(R.id.desc)).setText("stale");
        // The widget's text now reads "stale", so a later check can tell a redraw from the old
        // view.
        return id;
    }

    // J36

    @Test
    public void alarmRunsTheServiceThatDownloadsTheFeedsAndReArms() throws Exception {
        // Placing the widget arms the refresh alarm.
        int id = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must fall within 5 s of one minute from now; a trigger at now plus 61000 ms
        // gives |1000| < 5000 and passes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        // The alarm's intent is kept, so it can be handed to onHandleWork later as the work
        // intent.
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        alarm.operation.send();
        // Idling delivers the alarm's broadcast, which enqueues the job checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(context, WidgetIntentService.class),
                shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(1288).getService());

        // The worker is created but never started; onHandleWork is called directly, as the job
        // system would call it.
        WidgetIntentService worker = Robolectric.buildService(WidgetIntentService.class).create().get();
        worker.onHandleWork(work);
        // The work re-arms the alarm whether or not it starts a download.
        assertNotNull(alarms.getNextScheduledAlarm());
        assertFalse("the service just started to download is not stopped", shadowOf(worker).isStoppedBySelf());
        // The work starts the service with startService; that intent builds the instance that
        // downloads.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        WidgetIntentService service = Robolectric.buildService(WidgetIntentService.class, started)
                .create().startCommand(0, 1).get();

        assertTrue(Jobs.idleUntil(() -> desc(id).contains("First story")));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Exactly one alarm after the download, so re-arming replaces the alarm and does not add
        // another.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The same work run again finds nothing due, because the download just ended.
        worker.onHandleWork(work);
        assertTrue("the next work, with nothing due, stops it", shadowOf(worker).isStoppedBySelf());
    }

    @Test
    public void workStartsADownloadOnlyWhenDueConnectedAndIdleAndAlwaysReArms() {
        WidgetIntentService work = Robolectric.buildService(WidgetIntentService.class).create().get();
        // The last cache is 30 minutes old against the one-hour interval the message names, so 30
        // < 60 and nothing starts.
        Settings.saveLong(context, "allFeedsCached", Settings.now() - 30 * 60000);
        work.onHandleWork(new Intent());
        assertNull("interval of an hour not passed", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());

        // Lowering the interval to 15 minutes makes 30 minutes due, so each check that follows is
        // blocked by one other condition alone.
        Settings.saveLong(context, "updateIntervalMilliseconds", 15 * 60000);
        // isDownloading is static and is cleared again after this check, so it does not leak into
        // the later steps.
        FeedDownloadTask.isDownloading = true;
        work.onHandleWork(new Intent());
        assertNull("already downloading", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());
        FeedDownloadTask.isDownloading = false;

        network(ConnectivityManager.TYPE_MOBILE, false);
        work.onHandleWork(new Intent());
        assertNull("offline", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNotNull(alarms.getNextScheduledAlarm());

        // All conditions now hold: 30 minutes exceeds 15, no download is running and the mobile
        // network is connected.
        network(ConnectivityManager.TYPE_MOBILE, true);
        work.onHandleWork(new Intent());
        assertNotNull("15 minutes passed", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void wifiOnlyDownloadsOnWifiAndNotOnMobile() throws Exception {
        Settings.saveBoolean(context, "use_wifi_only", true);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // With wifi-only on, a mobile connection must start no download.
        Robolectric.buildService(WidgetIntentService.class, new Intent(context, WidgetIntentService.class))
                .create().startCommand(0, 1);
        // The field was reset to null in setup, so null here shows no all-feeds task was created.
        assertNull(TickerWidgetProvider.allFeedsTask);

        network(ConnectivityManager.TYPE_WIFI, true);
        runDownloadService();
        // The three articles of rss.xml are cached once the wifi download ends.
        assertEquals(3, RssMain.loadFeedArticles(context, server.url("/feed.xml")).size());
    }

    // J37

    @Test
    public void newArticlesNotificationOpensAllFeeds() throws Exception {
        // Notifications are turned on before the download, because the download posts them.
        Settings.saveBoolean(context, "enable_notifications", true);
        runDownloadService();

        Notification notification = shadowOf(notifications).getNotification(15);
        // Nothing is read yet, so all 3 served articles count as new.
        assertEquals("3 " + context.getString(R.string.newArticles),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved content intent launches RssMain just as a tap on the notification would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        RssMain main = Robolectric.buildActivity(RssMain.class, tap).setup().get();

        assertTrue(Jobs.idleUntil(() -> Jobs.texts(main.findViewById(R.id.rss_recycler_view)).contains("Third story")));
        assertTrue(Jobs.texts(main.findViewById(R.id.toolbar)).contains(context.getString(R.string.all_feeds)));
        // Opening the app from the notification cancels it.
        assertNull(shadowOf(notifications).getNotification(15));
    }

    @Test
    public void notificationCountsUnreadArticlesAndNeedsTheSetting() throws Exception {
        // Notifications are off by default, so the download posts none.
        runDownloadService();
        assertNull("notifications off", shadowOf(notifications).getNotification(15));

        Settings.saveBoolean(context, "enable_notifications", true);
        // One article is marked read and the cache is reloaded, so showNotifications counts 3
        // served minus 1 read, which gives 2.
        Settings.addArticle(context, "http://127.0.0.1/one", "First story");
        RssMain.cachedTitles = Settings.loadArticleList(context);
        // Reuses the finished download task's articles, with no new download.
        TickerWidgetProvider.allFeedsTask.showNotifications(context);
        assertTrue(shadowOf(notifications).getNotification(15).extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().startsWith("2 "));

        // Cancelling first means a null afterwards shows no notification was posted.
        notifications.cancelAll();
        Settings.addArticle(context, "http://127.0.0.1/two", "Second story");
        Settings.addArticle(context, "http://127.0.0.1/three", "Third story");
        RssMain.cachedTitles = Settings.loadArticleList(context);
        TickerWidgetProvider.allFeedsTask.showNotifications(context);
        // 3 served minus 3 read gives 0 unread, so no notification is posted.
        assertNull("all read", shadowOf(notifications).getNotification(15));
    }

    // J38

    @Test
    public void widgetIsRedrawnFromCacheWhenTheNetworkComesBack() throws Exception {
        int id = widgetWithCachedFeed();

        // A real broadcast, carrying the network extra, reaches the receivers declared for
        // CONNECTIVITY_ACTION.
        context.sendBroadcast(network(ConnectivityManager.TYPE_WIFI, true));

        // The redraw is asynchronous, so the test polls until the cached text replaces "stale".
        assertTrue(Jobs.idleUntil(() -> desc(id).contains("First story")));
        assertEquals("Test Feed", title(id));
    }

    @Test
    public void connectionReceiverIgnoresALossAndDrawsAllFeedsWidgetsFromTheirList() throws Exception {
        int id = widgetWithCachedFeed();
        // A lost connection leaves the view untouched, so it still reads "stale".
        new ConnectionReceiver().onReceive(context, network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals("stale", desc(id));

        // The per-widget flag makes the receiver draw this widget from the all-feeds list.
        Settings.putWidgetBoolean(context, "allFeedsShowing", true, id);
        // as a host that draws the widget anew from the views it was last given
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The host now draws only from the views it was last given, so the title and text below
        // come from this receiver's update.
        new ConnectionReceiver().onReceive(context, network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(context.getString(R.string.all_feeds), title(id));
        assertTrue(desc(id), desc(id).contains("Second story"));
        // The click fires the ticker's pending intent; the started activity shows its target.
        widgets.getViewFor(id).findViewById(R.id.desc).performClick();
        assertEquals(RssMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetWithoutAFeedYetShowsTheNoFeedsTextWhenTheNetworkComesBack() {
        // No download has run yet, so the widget has no cached feed.
        int id = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        new ConnectionReceiver().onReceive(context, network(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(context.getString(R.string.nofeedsWidget), title(id));
        assertEquals(context.getString(R.string.nofeedsWidgetDesc), desc(id));
        // On this layout the settings button opens the Settings screen.
        widgets.getViewFor(id).findViewById(R.id.widget_settings_button).performClick();
        assertEquals(Settings.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineRefreshSchedulesOneTaskThatRedrawsWhenConnected() throws Exception {
        int id = widgetWithCachedFeed();
        network(ConnectivityManager.TYPE_MOBILE, false);

        // Offline, the refresh still draws from the cache at once and leaves UpdateWidget.updating
        // set for the waiting task.
        WidgetUpdateService.refreshWidget(context, id);
        assertTrue(desc(id), desc(id).contains("First story"));
        assertTrue(UpdateWidget.updating);
        ((TextView) widgets.getViewFor(id).findViewById(R.id.desc)).setText("stale");

        network(ConnectivityManager.TYPE_MOBILE, true);
        // Without EXTRA_NETWORK_INFO ConnectionReceiver draws nothing: the task alone redraws.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The task clears updating once it has redrawn, so this wait ends after its redraw.
        assertTrue(Jobs.idleUntil(() -> !UpdateWidget.updating));
        assertTrue(desc(id), desc(id).contains("First story"));
    }

    @Test
    public void configurationChangeRedrawsWidgets() throws Exception {
        int id = widgetWithCachedFeed();

        ((TickerWidget) context).onConfigurationChanged(new Configuration(context.getResources().getConfiguration()));

        // The configuration change reaches the application object, which is cast to TickerWidget;
        // the redraw is asynchronous, hence the wait.
        assertTrue(Jobs.idleUntil(() -> desc(id).contains("First story")));
    }
}
