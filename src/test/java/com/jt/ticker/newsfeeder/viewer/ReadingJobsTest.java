/*
 * Drives RssMain end to end under Robolectric. Each test subscribes feeds through Jobs, serves
 * their XML from its own FeedServer, launches the activity and then polls with until, which idles
 * the main looper in 100 ms steps until the expected titles, views or settings appear. The helpers
 * read the activity's fields (articleAdapter, recyclerView, articlePager, drawerFragment,
 * swipeRefresh) as well as its views. Feeds must be subscribed before launch, because launch waits
 * for a non-empty list. Jobs.newProcess runs before each test and the server is closed after each.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.stubs.StorePageProxy;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading feeds (J1-J7 of the jobs notes): each test starts RssMain as the launcher or a widget
 * does, on an RSS 2.0 feed ("News") and an Atom feed ("Atom") served on 127.0.0.1, and works it
 * through its real views.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    /**
     * Both entry titles of the Atom resource; the widget test uses them to tell that the Atom feed
     * alone is open.
     */
    private static final List<String> ATOM = Arrays.asList("Atom first entry", "Atom second entry");
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh server, which
     * stopServer closes.
     */
    private final FeedServer server = new FeedServer();
    private final Context context = RuntimeEnvironment.getApplication();

    public ReadingJobsTest() throws Exception {
    }

    @Before
    public void newProcess() {
        Jobs.newProcess();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void newInstallShowsTheAddFeedPanel() throws Exception {
        RssMain activity = Robolectric.buildActivity(RssMain.class).setup().get();
        // One looper step, so the work the activity posted during setup runs before its views are
        // checked.
        until(() -> true);

        View addFeed = activity.findViewById(R.id.add_feed_container);
        assertEquals(View.VISIBLE, addFeed.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rss_swipe).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getActionBarTitle().toString());
        addFeed.performClick();
        // The tap starts NewFeedFinder for a result rather than as a plain activity, so it is read
        // with getNextStartedActivityForResult.
        Intent finder = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewFeedFinder.class.getName(), finder.getComponent().getClassName());
    }

    @Test
    public void launchWithOneFeedListsItsArticleTitles() throws Exception {
        // A single feed, served on its own path; with only one feed the list is still titled All
        // Feeds.
        Jobs.subscribe(context, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
        RssMain activity = launch();

        List<String> shown = Jobs.texts(activity.findViewById(R.id.rss_recycler_view));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("First story", "Second story", "Third story")));
        assertEquals(activity.getString(R.string.all_feeds), activity.getActionBarTitle().toString());
    }

    @Test
    public void widgetReopensTheAppOnTheLastFeedShown() throws Exception {
        subscribeBoth();
        RssMain first = launch();
        openFeed(first, 1);
        // Exactly the two Atom titles, so the list holds the Atom feed alone and not All Feeds.
        assertTrue(until(() -> titles(first).size() == 2 && titles(first).containsAll(ATOM)));
        first.finish();

        // the widget's tap, as the provider binds it
        Intent tap = shadowOf(WidgetUpdateService.createFeedPendingIntent(context, 7)).getSavedIntent();
        RssMain again = Robolectric.buildActivity(RssMain.class, tap).setup().get();
        assertTrue(until(() -> titles(again).size() == 2 && titles(again).containsAll(ATOM)));
        // The feed opened before finishing is restored, and the title follows it.
        assertEquals("Atom", again.getActionBarTitle().toString());
    }

    @Test
    public void allFeedsHoldsBothFeedsInTheSortOrderAndPagesOn() throws Exception {
        // Builds a 40-item feed, so All Feeds holds 40 + 3 (News) + 2 (Atom) = 45 items, more than
        // two pages of 20.
        StringBuilder many = new StringBuilder("<rss version=\"2.0\"><channel><title>Many</title>");
        for (int i = 1; i <= 40; i++) {
            // The %02d padding makes "Paged 01" to "Paged 40" sort by String order in the same
            // order as their numbers.
            many.append(String.format("<item><title>Paged %02d</title><link>http://127.0.0.1/p%d</link>"
                    + "<description>d</description></item>", i, i));
        }
        Jobs.subscribe(context, "Many", server.serve("/many.xml", many + "</channel></rss>"));
        subscribeBoth();
        RssMain activity = launch();
        // The sort is saved after launch, and clicking All Feeds afterwards reloads the list in
        // that order.
        Settings.saveString(context, "sort", context.getString(R.string.alpha_ascending));
        activity.findViewById(R.id.drawer_all_feeds_container).performClick();
        List<String> sorted = new ArrayList<>();
        // The adapter holds all 45 items even while fewer rows are counted. The condition holds
        // only when a sorted copy equals the adapter's own order, so the list is in ascending
        // String order.
        assertTrue(until(() -> {
            sorted.clear();
            sorted.addAll(titles(activity));
            sorted.sort(null);
            return sorted.size() == 45 && sorted.equals(titles(activity));
        }));
        assertTrue(titles(activity).containsAll(Arrays.asList("First story", "Atom second entry", "Paged 40")));

        RecyclerView list = activity.recyclerView;
        // The first page counts 20 rows. Each scroll past the end then adds a page: 20, then 40,
        // then the last 5 for 45.
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling 100000 px is far past the end, so the last row shows and the next page is
        // requested.
        list.scrollBy(0, 100000);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 40));
        list.scrollBy(0, 100000);
        // sorted.get(39) is the 40th title, the last row of the second page; it must be bound to a
        // view, not only counted.
        assertTrue(until(() -> Jobs.texts(list).contains(sorted.get(39))));
        // the last page holds what is left
        list.scrollBy(0, 100000);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 45));
        list.scrollBy(0, 100000);
        assertTrue(until(() -> Jobs.texts(list).contains(sorted.get(44))));
    }

    @Test
    public void drawerOpensOneFeedAndShowsEachFeedsUnreadCount() throws Exception {
        subscribeBoth();
        RssMain activity = launch();
        RecyclerView drawer = activity.drawerFragment.feedList;
        // Drawer rows read as count then name, in subscription order: News with 3 unread, Atom
        // with 2.
        assertTrue(until(() -> Jobs.texts(drawer).equals(Arrays.asList("3", "News", "2", "Atom"))));

        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 3));
        assertEquals("News", activity.getActionBarTitle().toString());
        List<String> shown = Jobs.texts(activity.recyclerView);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("First story", "Second story", "Third story")));
        assertFalse(shown.contains("Atom first entry"));
        // Opening a feed from the drawer saves its name as the current feed.
        assertEquals("News", Settings.getFeedName(context).toString());
    }

    @Test
    public void pullToRefreshShowsTheNewItemAndKeepsTheOldDates() throws Exception {
        String rss = subscribeBoth();
        RssMain activity = launch();
        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 3));
        // The date stored at the first download; the refresh below must not replace it.
        Date firstSeen = item(activity, "First story").getDate();

        // Serving again on the same path changes the feed to hold a fourth item.
        server.serve("/rss.xml", rss.replace("</channel>", "<item><title>Fourth story</title>"
                + "<link>http://127.0.0.1/four</link><description>Four</description></item></channel>"));
        pull(activity);
        assertTrue(until(() -> titles(activity).size() == 4));
        // The new item comes first in the list.
        assertEquals("Fourth story", titles(activity).get(0));
        // An item already stored keeps its first date after the feed is downloaded again.
        assertEquals(firstSeen, item(activity, "First story").getDate());
        assertFalse(activity.swipeRefresh.isRefreshing());
    }

    @Test
    public void anItemWithoutALinkDoesNotBreakLaterRefreshes() throws Exception {
        // A News item without a link, so the first download holds 3 + 1 + 2 Atom = 6.
        String rss = subscribeBoth().replace("</channel>", "<item><title>Linkless story</title>"
                + "<description>No link</description></item></channel>");
        server.serve("/rss.xml", rss);
        RssMain activity = launch();
        assertTrue(until(() -> titles(activity).size() == 6));
        Date firstSeen = item(activity, "First story").getDate();

        // All Feeds, then the feed alone, each download the item that came since
        rss = rss.replace("</channel>", "<item><title>Fourth story</title><link>http://127.0.0.1/four</link></item></channel>");
        server.serve("/rss.xml", rss);
        pull(activity);
        // 6 + Fourth story = 7, so the refresh after the linkless item still succeeded.
        assertTrue(until(() -> titles(activity).size() == 7));
        // Fifth story is served before News is opened alone, so opening it downloads again: 3 +
        // Linkless + Fourth + Fifth = 6.
        server.serve("/rss.xml", rss.replace("</channel>", "<item><title>Fifth story</title><link>http://127.0.0.1/five</link></item></channel>"));
        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 6));
        assertEquals(firstSeen, item(activity, "First story").getDate());
    }

    @Test
    public void refreshingEveryFeedCanBeCancelled() throws Exception {
        subscribeBoth();
        RssMain activity = launch();

        // the download of every feed is held at the server until the stop button was pressed
        CountDownLatch held = server.hold();
        pull(activity);
        // The stop button must be visible while a download runs before it can be pressed.
        assertTrue(until(() -> FeedDownloadTask.isDownloading && stop(activity) != null));
        stop(activity).performClick();
        // Responses are released only after the stop click, so the cancellation happens while the
        // download is still pending.
        held.countDown();

        // The 5 titles (News 3 + Atom 2) are those already loaded at launch; the cancelled refresh
        // adds nothing.
        assertTrue(until(() -> !FeedDownloadTask.isDownloading && titles(activity).size() == 5));
        assertTrue(activity.allFeedsTask.isCancelled());
        // The stop button hides once the download ends.
        assertEquals(null, stop(activity));
        assertFalse(activity.swipeRefresh.isRefreshing());
    }

    @Test
    public void aFeedWhoseHostIsUnreachableLeavesTheOthersLoading() throws Exception {
        // A socket on port 0 gets a free port; it is closed when the try ends, so connections to
        // that port are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Jobs.subscribe(context, "Gone", "http://127.0.0.1:" + closedPort + "/rss.xml");
        subscribeBoth();
        RssMain activity = launch();
        // News 3 + Atom 2 = 5 items; the unreachable feed adds none and does not stop the others.
        assertTrue(until(() -> titles(activity).size() == 5));
    }

    @Test
    public void anUntitledItemLeavesNoArticlesOfTheParsersThatFailedOnIt() throws Exception {
        // the app's own parsers stop at the untitled item; the feed-to-JSON stand-in skips it
        String rss = subscribeBoth().replace("<item>\n      <title>Second story</title>", "<item>");
        server.serve("/rss.xml", rss);
        try (StorePageProxy json = new StorePageProxy(0, Map.of())) {
            // Set before launch so the activity's HTTPS connections read this port.
            System.setProperty("https.proxyPort", String.valueOf(json.getPort()));
            RssMain activity = launch();
            List<String> expected = Arrays.asList("First story", "Third story", "Atom first entry", "Atom second entry");
            // Four items: the untitled Second story is left out and every other item is kept.
            assertTrue(until(() -> titles(activity).size() == 4 && titles(activity).containsAll(expected)));

            openFeed(activity, 0);
            assertTrue(until(() -> titles(activity).size() == 2));
            pull(activity);
            assertTrue(until(() -> !activity.swipeRefresh.isRefreshing()));
            List<String> shown = titles(activity);
            shown.sort(null);
            // Sorted because only the set of titles is checked, not their order; the refresh left
            // the same two.
            assertEquals(Arrays.asList("First story", "Third story"), shown);
        }
    }

    @Test
    public void feedAnswering404ShowsTheErrorAndKeepsItsCache() throws Exception {
        subscribeBoth();
        RssMain activity = launch();
        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 3));

        // The path is no longer served, so the next download of News gets an error answer.
        server.remove("/rss.xml");
        pull(activity);
        assertTrue(until(() -> activity.getString(R.string.badFeed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.swipeRefresh.isRefreshing());
        // All Feeds, downloading again, still lists the feed's items from its cache
        activity.findViewById(R.id.drawer_all_feeds_container).performClick();
        // All Feeds lists News 3 + Atom 2 = 5, with News coming from its cache after the error.
        assertTrue(until(() -> titles(activity).size() == 5));
    }

    @Test
    public void readingAnArticleShowsItTurnsToTheNextAndMarksThemRead() throws Exception {
        // Saved before launch so the pager uses the CubeOut page effect.
        Settings.saveString(context, "jazzy", "CubeOut");
        RssMain activity = openNews();
        FeedItem first = activity.articleAdapter.getItems().get(0);
        FeedItem next = activity.articleAdapter.getItems().get(1);

        ViewGroup page = read(activity, 0);
        // Jsoup text() strips the description's tags, because the WebView is checked for its plain
        // text.
        assertTrue(loaded(page).contains(Jsoup.parse(first.getDescription()).text()));
        // Opening the article stores it as read.
        assertTrue(Settings.containsArticle(context, first.getLink(), first.getTitle(), null));

        // a page turned part way shows the chosen effect, then settles on the next article
        ViewPager pager = activity.articlePager;
        pager.beginFakeDrag();
        // Drags left by 70% of the pager's width, half-turning to the next article.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        // With CubeOut the shown page turns 90 degrees times the drag fraction: 90 * 0.7 = 63,
        // within 1 degree.
        assertEquals(90 * 0.7f, page.getRotationY(), 1f);
        pager.endFakeDrag();
        assertTrue(until(() -> pager.getCurrentItem() == 1
                && Settings.containsArticle(context, next.getLink(), next.getTitle(), null)));
        assertTrue(loaded(page(activity, 1)).contains(Jsoup.parse(next.getDescription()).text()));
    }

    @Test
    public void openingAnArticleMarksAndTitlesOnlyThatOneAndTheTitleFollowsTheArticleShown() throws Exception {
        subscribeBoth();
        RssMain activity = launch();
        List<FeedItem> items = activity.articleAdapter.getItems();
        // Finds the first pair of neighbours from different feeds, so the swipe below crosses from
        // one feed to the other.
        int shown = 0;
        while (items.get(shown).getFeedUrl().equals(items.get(shown + 1).getFeedUrl())) {
            shown++;
        }
        int turnedTo = shown + 1;
        FeedItem next = items.get(turnedTo);

        read(activity, shown);
        // The title names the feed of the article shown; /rss.xml is News and the rest is Atom.
        assertEquals(items.get(shown).getFeedUrl().endsWith("/rss.xml") ? "News" : "Atom", activity.getActionBarTitle().toString());
        // Opening one article must not mark its neighbour as read.
        assertFalse(Settings.containsArticle(context, next.getLink(), next.getTitle(), null));

        // a swipe to the next article, of the other feed, then Back to the list
        ViewPager pager = activity.articlePager;
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        assertTrue(until(() -> pager.getCurrentItem() == turnedTo));
        assertEquals(next.getFeedUrl().endsWith("/rss.xml") ? "News" : "Atom", activity.getActionBarTitle().toString());

        activity.onBackPressed();
        // frames drawn while the article view slides out, in which the turned page settles
        for (int frame = 0; frame < 2; frame++) {
            pager.computeScroll();
            Jobs.settle();
        }
        // Back at the list, the title returns to All Feeds.
        assertEquals(activity.getString(R.string.all_feeds), activity.getActionBarTitle().toString());
    }

    @Test
    public void fullArticleOpensInTheBrowserOrTheWebView() throws Exception {
        RssMain activity = openNews();
        String link = activity.articleAdapter.getItems().get(1).getLink();
        ViewGroup page = read(activity, 1);
        View fullArticle = page.findViewById(R.id.see_full_article);

        // With external_browser set, the full-article button starts a VIEW intent on the article's
        // link.
        Settings.saveBoolean(context, "external_browser", true);
        fullArticle.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());

        Settings.saveBoolean(context, "external_browser", false);
        // With it unset, the link loads in the page's own WebView and the navigation bar hides.
        fullArticle.performClick();
        WebView webView = page.findViewById(R.id.lower_webview);
        assertTrue(until(() -> link.equals(shadowOf(webView).getLastLoadedUrl())));
        assertEquals(View.GONE, page.findViewById(R.id.nav_container).getVisibility());
    }

    @Test
    public void commentsPageIsBuiltForTheArticleAndLoaded() throws Exception {
        String rss = subscribeBoth();
        // Points the article links at the test server so each article page can be fetched.
        server.serve("/rss.xml", rss.replace("http://127.0.0.1/", server.url("/")));
        for (String path : new String[]{"/one", "/two", "/three"}) {
            // Each article page names the shortname storysite and an identifier built from its
            // path, such as 'story/one'.
            server.serve(path, "<html><body><div id='disqus_thread'></div><script>var disqus_shortname = 'storysite';"
                    + " var disqus_identifier = 'story" + path + "';</script></body></html>");
        }
        RssMain activity = launch();
        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 3));
        FeedItem article = activity.articleAdapter.getItems().get(0);
        ViewGroup page = read(activity, 0);

        page.findViewById(R.id.comments_button).performClick();
        assertTrue(until(() -> activity.popupWindow != null && activity.popupWindow.isShowing()));
        WebView comments = (WebView) activity.popupWindow.getContentView();
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(comments).getLastLoadDataWithBaseURL();
        // The path from the last slash on, such as "/one", which matches the identifier served for
        // that page.
        String id = article.getLink().substring(article.getLink().lastIndexOf('/'));
        // The built page puts the article's identifier before its shortname.
        assertTrue(load.data, load.data.contains("var disqus_identifier = 'story" + id + "';var disqus_shortname = 'storysite';"));
        assertTrue(load.data.contains(article.getTitle()));
        // The base URL is made from the shortname read from the page.
        assertEquals("http://storysite.disqus.com/", load.baseUrl);

        activity.onBackPressed();
        // Back dismisses the popup and clears the field.
        assertEquals(null, activity.popupWindow);
        assertFalse(comments.isShown());
    }

    // Helpers

    /** Subscribes News (served from /rss.xml) and Atom (/atom.xml); returns the RSS text. */
    private String subscribeBoth() throws Exception {
        // News is served at /rss.xml and Atom at /atom.xml; both are subscribed before any launch.
        Jobs.subscribe(context, "News", server.serveResource("/rss.xml", "/feeds/rss.xml"));
        Jobs.subscribe(context, "Atom", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        // The raw RSS resource, which tests edit and serve again on /rss.xml.
        return new String(ReadingJobsTest.class.getResourceAsStream("/feeds/rss.xml").readAllBytes(), "UTF-8");
    }

    /** Starts RssMain on both feeds and opens News from the drawer. */
    private RssMain openNews() throws Exception {
        subscribeBoth();
        RssMain activity = launch();
        openFeed(activity, 0);
        assertTrue(until(() -> titles(activity).size() == 3));
        return activity;
    }

    /** Taps the list's row and waits for the article pager to show its page. */
    private static ViewGroup read(RssMain activity, int position) {
        // The row must already be laid out; findViewHolderForAdapterPosition finds only rows that
        // exist, so callers use the first positions.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rss_container)
                .performClick();
        // Waits until the pager has built and shows the page for that article.
        assertTrue(until(() -> page(activity, position) != null && page(activity, position).isShown()));
        return page(activity, position);
    }

    /** Starts RssMain from the launcher and waits for its first list. */
    private static RssMain launch() throws Exception {
        RssMain activity = Robolectric.buildActivity(RssMain.class).setup().get();
        // Waits for a non-empty list and no running download, so callers must subscribe a feed
        // first.
        assertTrue(until(() -> !titles(activity).isEmpty() && !FeedDownloadTask.isDownloading));
        return activity;
    }

    /** Taps the feed's row in the navigation drawer. */
    private static void openFeed(RssMain activity, int position) {
        // Clicks the toolbar, then runs one looper step so the drawer's rows exist before the row
        // is looked up.
        activity.findViewById(R.id.toolbar).performClick();
        until(() -> true);
        activity.drawerFragment.feedList.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.drawer_items_container).performClick();
    }

    /** Pulls the list down as far as the refresh layout needs to refresh. */
    private static void pull(RssMain activity) {
        // Takes SwipeRefreshLayout's private listener by reflection and calls it directly, running
        // the pull's refresh without any touch events.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        listener.onRefresh();
    }

    /** The toolbar's stop button, while it shows. */
    private static View stop(RssMain activity) {
        View stop = activity.toolbar.findViewById(R.id.stop_all_feeds);
        // Returns null when the button is absent or hidden, so tests can wait for it to appear and
        // to go away.
        return stop != null && stop.isShown() ? stop : null;
    }

    private static List<String> titles(RssMain activity) {
        List<String> titles = new ArrayList<>();
        // The adapter is null until the first list exists; an empty list lets until conditions
        // poll from launch on.
        if (activity.articleAdapter != null) {
            for (FeedItem item : activity.articleAdapter.getItems()) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /**
     * Returns the first item with this exact title; the AssertionError carries the title that was
     * missing.
     */
    private static FeedItem item(RssMain activity, String title) {
        for (FeedItem item : activity.articleAdapter.getItems()) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    /** The pager's page that shows the article at this position of the list, if it is built. */
    private static ViewGroup page(RssMain activity, int position) {
        // The page is matched by the article's link at the end of its full-article text, not by
        // child index.
        String link = activity.articleAdapter.getItems().get(position).getLink();
        for (int i = 0; i < activity.articlePager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) activity.articlePager.getChildAt(i);
            TextView see = page.findViewById(R.id.see_full_article);
            if (see.getText().toString().endsWith(link)) {
                return page;
            }
        }
        return null;
    }

    private static String loaded(ViewGroup page) {
        // The HTML last given to the page's WebView through loadData.
        return shadowOf((WebView) page.findViewById(R.id.lower_webview)).getLastLoadData().data;
    }

    /**
     * Runs the main looper, its clock moving on as the app's delayed steps need, until the
     * condition holds or five seconds pass.
     */
    private static boolean until(BooleanSupplier condition) {
        // Each round moves the looper clock 100 ms and runs what is due, then sleeps 50 ms of real
        // time so server and download threads can progress.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the final round, so a condition met during the last sleep still
        // counts.
        return condition.getAsBoolean();
    }
}
