/*
 * Drives the ticker widget through its provider as the shadow AppWidgetManager hosts it: placing
 * and removing widgets, tapping their views and reading their text. Two feeds, one RSS and one
 * Atom, are served by a local FeedServer. A bound ServerSocket that accepts a connection and never
 * answers keeps a download open, so that stop taps and progress views can be checked while the
 * download runs; release ends it. The helpers place, tap and pick idle the main looper so that
 * pending intents, broadcasts and delayed refreshes run before the test asserts. ReplacingExtras
 * makes a rebuilt broadcast PendingIntent carry only its newest extras.
 */
package com.jt.ticker.newsfeeder.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

/**
 * The home-screen widget's jobs (J31-J35), each from the provider as the home screen's
 * AppWidgetManager calls it, with taps on the widget's own views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.ReplacingExtras.class)
public class WidgetJobsTest {
    final FeedServer server = new FeedServer();
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Port 0 picks a free port, and the backlog is one; nothing answers until a test calls accept,
     * so a client connects but never gets a reply.
     */
    final ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    String rssUrl;
    String atomUrl;

    public WidgetJobsTest() throws Exception {
        // accept waits at most 5000 ms, so a download that never connects fails the test instead
        // of hanging it.
        stalled.setSoTimeout(5000);
    }

    @Before
    public void newProcess() {
        Jobs.newProcess();
    }

    @After
    public void stopServers() throws IOException {
        server.close();
        stalled.close();
        // Jobs.newProcess runs after each test as well as before it.
        Jobs.newProcess();
    }

    @Test
    public void placedWidgetScrollsItsFeedAndRemovedWidgetLeavesNoSettingsOrAlarms() throws Exception {
        subscribeBoth();
        downloadAll();

        int id = place();

        assertEquals("Test Feed", shown(id, R.id.title));
        String ticker = shown(id, R.id.desc);
        // Each title is followed by two no-break spaces and a black circle, which separate the
        // entries in the ticker.
        assertTrue(ticker, ticker.contains("First story\u00a0\u00a0\u25cf") && ticker.contains("Third story"));
        TextView desc = widgets.getViewFor(id).findViewById(R.id.desc);
        // A single line with marquee ellipsizing is what makes the ticker scroll.
        assertEquals(1, desc.getMaxLines());
        assertEquals(TextUtils.TruncateAt.MARQUEE, desc.getEllipsize());
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Placing a widget arms a refresh alarm.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        int other = place();

        remove(id);
        // Removing a widget clears its per-widget settings.
        assertFalse(Settings.hasWidgetSetting(context, "widget_speed", id));
        // While any widget remains, its refresh alarm stays armed.
        assertFalse("the other widget still refreshes", shadowOf(alarms).getScheduledAlarms().isEmpty());

        remove(other);
        // Once the last widget is removed, no alarm is left.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** Removes a placed widget as the home screen tells its provider. */
    private void remove(int id) {
        // setClass makes the broadcast explicit so it reaches the provider, and the idle delivers
        // it before the checks.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, TickerWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newWidgetWithoutFeedsShowsTheNoFeedsLayout() throws Exception {
        int id = place();

        // The no-feeds layout shows just these two texts.
        assertEquals(List.of(context.getString(R.string.nofeedsWidget), context.getString(R.string.nofeedsWidgetDesc)),
                Jobs.texts(widgets.getViewFor(id)));
        // On this layout, the ticker opens the app and the theme button opens NewFeedFinder.
        assertEquals(RssMain.class.getName(), tap(id, R.id.desc).getComponent().getClassName());
        assertEquals(NewFeedFinder.class.getName(), tap(id, R.id.widget_theme_button).getComponent().getClassName());
    }

    @Test
    public void noFeedsWidgetIsRedrawnWhenTheConnectionReturns() throws Exception {
        int id = place();
        // The host now draws the widget anew from the last views it was given, so the layout
        // checked below comes from the receiver's update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(context.getString(R.string.nofeedsWidget), context.getString(R.string.nofeedsWidgetDesc)),
                Jobs.texts(widgets.getViewFor(id)));
        assertEquals(RssMain.class.getName(), tap(id, R.id.desc).getComponent().getClassName());
    }

    @Test
    public void tapsOnTheWidgetOpenWhatItsActionsSay() throws Exception {
        subscribeBoth();
        downloadAll();
        // Set before placing, so the new widget takes Atom Feed.
        Settings.saveString(context, "currentFeed", "Atom Feed");
        int id = place();

        Intent ticker = tap(id, R.id.desc);
        // Starting RssMain with the ticker's intent must show the widget's feed.
        RssMain app = Robolectric.buildActivity(RssMain.class, ticker).setup().get();
        View list = app.findViewById(R.id.rss_recycler_view);
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(list).contains("Atom first entry")));

        assertEquals(Selector.class.getName(), tap(id, R.id.appwidget_title).getComponent().getClassName());
        assertEquals(Settings.class.getName(), tap(id, R.id.widget_settings_button).getComponent().getClassName());
        assertEquals(NewFeedFinder.class.getName(), tap(id, R.id.widget_theme_button).getComponent().getClassName());

        // Ticker action 2 opens the selector, and the refresh rebuilds the click intents so the
        // change takes effect.
        Settings.putWidgetInt(context, "widget_ticker_action", 2, id);
        WidgetUpdateService.refreshWidget(context, id);
        assertEquals(Selector.class.getName(), tap(id, R.id.desc).getComponent().getClassName());
    }

    @Test
    public void selectorListsAllFeedsAndEachFeedAndTheChoiceShowsInTheWidget() throws Exception {
        subscribeBoth();
        downloadAll();
        int id = place();

        // The rows are All Feeds followed by the feeds in subscription order, so row 2 is Atom
        // Feed.
        assertEquals(List.of("All Feeds", "Test Feed", "Atom Feed"), pick(id, 2));
        assertEquals("Atom Feed", shown(id, R.id.title));
        assertTrue(shown(id, R.id.desc).contains("Atom second entry"));

        // Row 0 is All Feeds, whose ticker mixes the entries of both feeds.
        pick(id, 0);
        assertEquals("All Feeds", shown(id, R.id.title));
        String ticker = shown(id, R.id.desc);
        assertTrue(ticker, ticker.contains("Second story") && ticker.contains("Atom second entry"));
    }

    @Test
    public void nextAndPreviousButtonsCycleTheWidgetsFeedsWrappingRound() throws Exception {
        // No downloadAll here, so each button press must download its feed.
        subscribeBoth();
        int id = place();

        // Next steps from Test Feed, the first feed, to Atom Feed.
        tap(id, R.id.widget_next_button);
        assertTrue(Jobs.idleUntil(() -> shown(id, R.id.desc).contains("Atom first entry")));
        assertEquals("Atom Feed", shown(id, R.id.title));

        // Next on the last feed wraps round to the first.
        tap(id, R.id.widget_next_button);
        assertTrue(Jobs.idleUntil(() -> shown(id, R.id.desc).contains("First story")));
        assertEquals("Test Feed", shown(id, R.id.title));

        // back within the update interval to a feed that the widget downloaded but did not cache
        tap(id, R.id.widget_prev_button);
        assertTrue(Jobs.idleUntil(() -> "Atom Feed".equals(shown(id, R.id.title)) && shown(id, R.id.desc).contains("Atom first entry")));
    }

    /** J32, J34: after the feed buttons, the ticker opens the app on the widget's feed. */
    @Test
    public void tickerOpensTheAppOnTheFeedTheButtonsChose() throws Exception {
        subscribeBoth();
        int id = place();
        tap(id, R.id.widget_next_button);
        assertTrue(Jobs.idleUntil(() -> "Atom Feed".equals(shown(id, R.id.title))));

        RssMain app = Robolectric.buildActivity(RssMain.class, tap(id, R.id.desc)).setup().get();
        // Settle lets the activity finish loading before its title and list are read.
        Jobs.settle();
        assertEquals("Atom Feed", app.getActionBarTitle().toString());
        assertTrue(Jobs.texts(app.recyclerView).contains("Atom first entry"));
    }

    @Test
    public void downloadNowRefreshesTheWidgetAndItsTitleThenStopsIt() throws Exception {
        subscribeBoth();
        int id = place();
        int other = place();
        // Empty because no feed has been downloaded yet.
        assertEquals("", shown(id, R.id.desc));
        // Action 3 is set on both widgets, and each is refreshed so its click intents carry the
        // new action.
        Settings.putWidgetInt(context, "widget_ticker_action", 3, id);
        WidgetUpdateService.refreshWidget(context, id);
        Settings.putWidgetInt(context, "widget_ticker_action", 3, other);
        WidgetUpdateService.refreshWidget(context, other);

        // The first tap downloads Test Feed from the live server.
        tap(id, R.id.desc);
        assertTrue(Jobs.idleUntil(() -> TickerWidgetProvider.tickerTask.getStatus() == AsyncTask.Status.FINISHED
                && shown(id, R.id.desc).contains("Third story")));

        // Test Feed now points at the stalled socket, so the next download hangs after connecting.
        WidgetUpdateService.saveFeedUrl(context, "Test Feed", stalledUrl());
        tap(id, R.id.desc);
        // Blocks for up to 5 s until the download connects; after this the download is known to be
        // in progress.
        Socket download = stalled.accept();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_progress).getVisibility());

        // Tapping the title during the download starts no activity; it cancels the task and shows
        // the stopping toast.
        assertEquals(null, tap(id, R.id.appwidget_title));
        assertEquals(context.getString(R.string.stopping), ShadowToast.getTextOfLatestToast());
        assertTrue(TickerWidgetProvider.tickerTask.isCancelled());
        // Releasing lets the cancelled task end, after which the title icon is shown again.
        release(download);
        assertTrue(Jobs.idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.widget_title_icon).getVisibility() == View.VISIBLE));
    }

    // ---- Rules and branches the jobs rest on

    /** J31: the app showing All Feeds gives a new widget the first feed, and the app too. */
    @Test
    public void newWidgetWhileTheAppShowsAllFeedsTakesTheFirstFeed() throws Exception {
        subscribeBoth();
        // The app itself is on All Feeds when the widget is placed.
        Settings.saveString(context, "currentFeed", "All Feeds");

        int id = place();

        assertEquals("Test Feed", shown(id, R.id.title));
        // The app's current feed moves to the first feed as well.
        assertEquals("Test Feed", Settings.getCurrentFeed(context).toString());
    }

    /** J33: the selector marks the feed that its widget shows. */
    @Test
    public void selectorMarksTheWidgetsFeed() throws Exception {
        subscribeBoth();
        // Atom Feed is the third row after All Feeds and Test Feed, so only that row's radio
        // button should be checked.
        Settings.saveString(context, "currentFeed", "Atom Feed");
        int id = place();

        Selector selector = Robolectric.buildActivity(Selector.class, tap(id, R.id.appwidget_title)).setup().get();
        ListView list = selector.findViewById(R.id.feed_selector_list);
        assertTrue(Jobs.idleUntil(() -> list.getChildCount() == 3));
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            checked.add(((RadioButton) list.getChildAt(i).findViewById(R.id.radioButton)).isChecked());
        }
        assertEquals(List.of(false, false, true), checked);
    }

    /** J34: each widget's buttons change that widget alone; a feed no longer listed steps to the first or the last. */
    @Test
    public void feedButtonsChangeTheirOwnWidgetAndStepFromAnUnlistedFeed() throws Exception {
        subscribeBoth();
        int first = place();
        int second = place();

        // A name that is not subscribed: previous steps from it to the last feed, next to the
        // first.
        Settings.saveWidgetString(context, "currentFeed", "Removed Feed", first);
        tap(first, R.id.widget_prev_button);
        assertTrue(Jobs.idleUntil(() -> "Atom Feed".equals(shown(first, R.id.title))));
        // Set again, because the previous step moved the widget to Atom Feed.
        Settings.saveWidgetString(context, "currentFeed", "Removed Feed", first);
        tap(first, R.id.widget_next_button);
        assertTrue(Jobs.idleUntil(() -> "Test Feed".equals(shown(first, R.id.title))));

        // The second widget kept its own feed, both on screen and in its settings.
        assertEquals("Test Feed", shown(second, R.id.title));
        assertEquals("Test Feed", Settings.getWidgetFeed(context, second).toString());
    }

    /** J35: on an All Feeds widget, download now fetches every feed; stop ends it before the next feed. */
    @Test
    public void downloadNowOnAllFeedsFetchesEveryFeedAndStopEndsItBetweenFeeds() throws Exception {
        subscribeBoth();
        int id = place();
        // Row 0 puts the widget on All Feeds.
        pick(id, 0);
        // Title action 3 makes a title tap run download now.
        Settings.putWidgetInt(context, "widget_title_action", 3, id);
        WidgetUpdateService.refreshWidget(context, id);

        tap(id, R.id.appwidget_title);
        // The wait ends once the all-feeds task has finished and the Atom entries are drawn.
        assertTrue(Jobs.idleUntil(() -> TickerWidgetProvider.allFeedsTask.getStatus() == AsyncTask.Status.FINISHED
                && shown(id, R.id.desc).contains("Atom second entry")));
        assertTrue(shown(id, R.id.desc).contains("Third story"));

        // Test Feed now hangs, and Atom would serve a changed first entry: replace turns "Atom
        // first" into "Atom newer".
        WidgetUpdateService.saveFeedUrl(context, "Test Feed", stalledUrl());
        String newer = new String(getClass().getResourceAsStream("/feeds/atom.xml").readAllBytes(), StandardCharsets.UTF_8);
        server.serve("/atom.xml", newer.replace("Atom first", "Atom newer"));
        tap(id, R.id.appwidget_title);
        // Blocks until the Test Feed download connects, so the stop below lands while it is in
        // progress.
        Socket download = stalled.accept();
        tap(id, R.id.appwidget_title);
        assertEquals(context.getString(R.string.stopping), ShadowToast.getTextOfLatestToast());
        release(download);
        assertTrue(Jobs.idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.widget_progress).getVisibility() == View.GONE));
        // Atom's cache still holds "Atom first entry", so the stopped task never fetched Atom, the
        // feed after Test Feed.
        assertEquals("Atom first entry", RssMain.loadFeedArticles(context, atomUrl).get(0).getTitle());
    }

    /** J35: offline, download now starts no download. */
    @Test
    public void downloadNowOfflineStartsNothing() throws Exception {
        subscribeBoth();
        int id = place();
        Settings.putWidgetInt(context, "widget_ticker_action", 3, id);
        WidgetUpdateService.refreshWidget(context, id);
        // A null active network means the device is offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        tap(id, R.id.desc);
        // Always false, so the wait runs to its timeout and gives any work that started time to
        // run; its result is ignored.
        Jobs.idleUntil(() -> false);

        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_progress).getVisibility());
        assertEquals("", shown(id, R.id.desc));
    }

    /** Ends a stalled download: its connection drops and the server refuses any retry. */
    private void release(Socket download) throws IOException {
        download.close();
        stalled.close();
    }

    /**
     * A download or stop broadcast's PendingIntent, built again, has its extras replaced by
     * FLAG_UPDATE_CURRENT, as Android does; Robolectric 4.18 adds the new extras to the old ones instead.
     */
    @Implements(PendingIntent.class)
    public static class ReplacingExtras extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // Delegates to the stock shadow, then with FLAG_UPDATE_CURRENT replaces the saved
            // intent's extras with the new intent's, so an extra set only on an earlier build is
            // dropped.
            PendingIntent pending = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                shadowOf(pending).getSavedIntent().replaceExtras(intent);
            }
            return pending;
        }
    }

    private String stalledUrl() {
        // Builds a feed URL on the stalled socket's port, so a download from it connects and then
        // waits.
        return "http://127.0.0.1:" + stalled.getLocalPort() + "/feed.xml";
    }

    private void subscribeBoth() throws IOException {
        // serveResource returns the URL under which each file is served.
        rssUrl = server.serveResource("/feed.xml", "/feeds/rss.xml");
        atomUrl = server.serveResource("/atom.xml", "/feeds/atom.xml");
        // The order of subscription sets the order of the feeds in the selector and under the next
        // and previous buttons.
        Jobs.subscribe(context, "Test Feed", rssUrl);
        Jobs.subscribe(context, "Atom Feed", atomUrl);
    }

    /** Fills the feeds' caches the way the background refresh does. */
    private void downloadAll() throws Exception {
        // Runs the task on the thread pool and blocks up to 5 s for it to finish; the idle then
        // runs what it posted to the main looper.
        new FeedDownloadTask(context, true, false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a ticker widget as the home screen does, past the provider's delayed first refresh. */
    private int place() {
        int id = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);
        // Five seconds of virtual time run the provider's delayed first refresh before the caller
        // reads the widget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return id;
    }

    private String shown(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget; returns the activity that the tap started, or null. */
    private Intent tap(int id, int viewId) {
        // The click fires the view's pending intent; the idle delivers it, and a tap that sent a
        // broadcast returns null.
        widgets.getViewFor(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the feed selector from the widget's title, chooses a row; returns the rows' titles. */
    private List<String> pick(int id, int row) throws Exception {
        // The title tap's intent builds the Selector, and setup runs it through its lifecycle.
        Selector selector = Robolectric.buildActivity(Selector.class, tap(id, R.id.appwidget_title)).setup().get();
        ListView list = selector.findViewById(R.id.feed_selector_list);
        // Three rows: All Feeds plus the two subscribed feeds.
        assertTrue(Jobs.idleUntil(() -> list.getChildCount() == 3));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.widget_feed_title)).getText().toString());
        }
        // The choice is made by clicking the row's title container; after the idle, the selector
        // must be finishing.
        list.getChildAt(row).findViewById(R.id.widget_title_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selector.isFinishing());
        return titles;
    }
}
