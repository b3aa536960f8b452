package com.jt.ticker.newsfeeder.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.stubs.FeedSearchServer;
import com.jt.ticker.newsfeeder.stubs.StorePageProxy;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J15-J20: the feed finder, its keyword search, the check of a result, adding a feed by URL, OPML import and export. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FeedFinderJobsTest {
    /**
     * The Robolectric application; subscriptions, cache paths and settings are all read through
     * it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own server, closed in stopServers.
     */
    private final FeedServer server = new FeedServer();
    /**
     * Stays null until searchService runs, which is why stopServers checks it.
     */
    private HttpServer search;

    /**
     * An explicit constructor declaring Exception lets the FeedServer field initializer throw a
     * checked exception.
     */
    public FeedFinderJobsTest() throws Exception {
    }

    /** Until a test starts the search stand-in, addresses the code names reach the feed server and find nothing. */
    @Before
    public void proxyToFeedServer() {
        Jobs.newProcess();
        // Proxied traffic goes to the feed server, using the port taken from its root URL.
        Jobs.proxyTo(URI.create(server.url("/")).getPort());
    }

    @After
    public void stopServers() {
        Jobs.noProxy();
        server.close();
        if (search != null) {
            search.stop(0);
        }
    }

    /** Starts the search stand-in on the catalog and sends the JVM's proxied traffic to it. */
    private void searchService(List<String[]> catalog) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        search = FeedSearchServer.start(0, catalog);
        Jobs.proxyTo(search.getAddress().getPort());
    }

    private static <T extends Fragment> View tab(NewFeedFinder finder, int position, Class<T> type) {
        // Robolectric's activity reports no focus of its own: hand it the window's real focus.
        shadowOf(finder).setCurrentFocus(finder.getWindow().getDecorView().findFocus());
        ((TabLayout) finder.findViewById(R.id.tabs)).getTabAt(position).select();
        // Idling runs the tab switch, so the selected page's fragment has a view before the
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the view of the first attached fragment of the given type; fails the test if
        // none is attached.
        for (Fragment f : finder.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static void tapRow(RecyclerView list, int position) {
        // The holder is null for a row not laid out, so callers wait for rows to appear before
        // tapping.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void feedFinderOpensFromWidgetFirstRunPanelAndDrawerWithThreeTabs() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A widget created with the no-feeds layout; six seconds of looper time let its update run
        // before its button is clicked.
        int widgetId = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_nofeeds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        widgets.getViewFor(widgetId).findViewById(R.id.widget_theme_button).performClick();
        // Each of the three entry points (widget button, first-run panel, drawer cell 4) must
        // start NewFeedFinder.
        Intent fromWidget = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        RssMain main = Robolectric.buildActivity(RssMain.class).setup().get();
        main.findViewById(R.id.add_feed_container).performClick();
        Intent fromPanel = shadowOf(main).getNextStartedActivity();
        GridView drawerIcons = main.findViewById(R.id.toolbar_actions);
        drawerIcons.performItemClick(drawerIcons.getChildAt(4), 4, 4);
        Intent fromDrawer = shadowOf(main).getNextStartedActivity();

        for (Intent intent : Arrays.asList(fromPanel, fromDrawer, fromWidget)) {
            assertEquals(NewFeedFinder.class.getName(), intent.getComponent().getClassName());
        }
        // The finder is launched from the widget's intent, and its static widgetId must pick up
        // that widget's id.
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class, fromWidget).setup().get();
        assertEquals(widgetId, NewFeedFinder.widgetId);
        TabLayout tabs = finder.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select(); // with no view focused
        // Selecting tab 2 again through tab() sets focus first; the OPML tab's import button must
        // show and the pager must sit on page 2.
        assertTrue(tab(finder, 2, OpmlFragment.class).findViewById(R.id.import_button).isShown());
        assertEquals(2, ((ViewPager) finder.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void keywordSearchListsTheCatalogFeedsHoldingTheWord() throws Exception {
        // The catalog is read from the feeds.tsv resource beside FeedSearchServer.
        searchService(FeedSearchServer.readCatalog(FeedSearchServer.class.getResourceAsStream("feeds.tsv")));
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class).setup().get();
        View searchTab = tab(finder, 0, FeedSearchFragment.class);
        ((EditText) searchTab.findViewById(R.id.feed_finder_edit_text)).setText("recipes");
        searchTab.findViewById(R.id.feed_finder_search_button).performClick();

        RecyclerView results = searchTab.findViewById(R.id.feed_finder_search_list);
        // The adapter is set once results arrive; the extra idle lays out the rows before their
        // texts are read.
        assertTrue(Jobs.idleUntil(() -> results.getAdapter() != null));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = Jobs.texts(results);
        // Exactly two catalog entries match the word, and both titles and URLs are shown.
        assertEquals(2, results.getAdapter().getItemCount());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Smitten Kitchen", "https://smittenkitchen.com/feed/",
                "Budget Bytes", "https://www.budgetbytes.com/feed/")));
    }

    @Test
    public void emptySearchIsRefusedAndTheLastEightSearchesAreKeptAndOffered() throws Exception {
        searchService(FeedSearchServer.readCatalog(FeedSearchServer.class.getResourceAsStream("feeds.tsv")));
        View searchTab = tab(Robolectric.buildActivity(NewFeedFinder.class).setup().get(), 0, FeedSearchFragment.class);
        EditText box = searchTab.findViewById(R.id.feed_finder_edit_text);
        // A search of spaces only is refused with an error on the box, and nothing is saved as a
        // recent search.
        box.setText("   ");
        searchTab.findViewById(R.id.feed_finder_search_button).performClick();
        assertEquals(context.getString(R.string.searchempty), box.getError().toString());
        assertTrue(RssMain.loadRecentFeeds(context).isEmpty());

        // Ten searches with news 2 repeated. A repeat is not added again or moved, so news 9
        // pushes out the oldest, news 1, leaving news 2 to news 9 in search order.
        for (String term : new String[] {"news 1", "news 2", "news 3", "news 4", "news 5", "news 6", "news 7", "news 8", "news 2", "news 9"}) {
            box.setText(term);
            searchTab.findViewById(R.id.feed_finder_search_button).performClick();
            assertTrue(Jobs.idleUntil(Jobs::tasksDone));
        }
        View reopened = tab(Robolectric.buildActivity(NewFeedFinder.class).setup().get(), 0, FeedSearchFragment.class);
        GridView offered = reopened.findViewById(R.id.feed_finder_recent_searches_grid);
        assertEquals(Arrays.asList("news 2", "news 3", "news 4", "news 5", "news 6", "news 7", "news 8", "news 9"), Jobs.texts(offered));
        // Cell 3 of the recent grid is news 5; tapping it fills the search box.
        offered.getChildAt(3).performClick();
        assertEquals("news 5", ((EditText) reopened.findViewById(R.id.feed_finder_edit_text)).getText().toString());
    }

    @Test
    public void tappingAResultChecksTheFeedAndOkSubscribesItWhileAPageIsRefused() throws Exception {
        String feedUrl = server.serveResource("/feed.xml", "/feeds/rss.xml");
        String pageUrl = server.serve("/page.html", "<html><body><p>Not a feed</p></body></html>");
        // One result is a plain HTML page and one a real feed, both found by the word local.
        searchService(Arrays.asList(new String[] {"Local Page", pageUrl, "A local web page"},
                new String[] {"Local News", feedUrl, "Local test news"}));
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TickerWidgetProvider.class, R.layout.widget_nofeeds);
        // Opened for a widget, so OK must also set that widget's feed.
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        View searchTab = tab(finder, 0, FeedSearchFragment.class);
        ((EditText) searchTab.findViewById(R.id.feed_finder_edit_text)).setText("local");
        searchTab.findViewById(R.id.feed_finder_search_button).performClick();
        RecyclerView results = searchTab.findViewById(R.id.feed_finder_search_list);
        // Waits for both rows to be laid out before tapping them.
        assertTrue(Jobs.idleUntil(() -> results.getAdapter() != null && results.getChildCount() == 2));

        tapRow(results, 0);
        tapRow(results, 1);
        // Tapping starts a check of each URL; waits for the checks to end and a toast to appear.
        assertTrue(Jobs.idleUntil(() -> Jobs.tasksDone() && ShadowToast.getTextOfLatestToast() != null));
        // The page fails the check: the toast names it with the cannot-resolve message, and its
        // checkbox is left disabled and unticked.
        assertEquals("Local Page: " + context.getString(R.string.error_cannot_resolve), ShadowToast.getTextOfLatestToast());
        CheckBox refused = results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.feed_finder_recycler_checkbox);
        assertFalse(refused.isEnabled() || refused.isChecked());

        // OK finishes the finder, subscribing only the feed that passed and giving it to the
        // widget, with its cache written.
        searchTab.findViewById(R.id.okButton).performClick();
        assertTrue(finder.isFinishing());
        assertEquals(Arrays.asList("Local News"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals("Local News", Settings.getWidgetFeed(context, widgetId).toString());
        assertEquals(feedUrl, WidgetUpdateService.getFeedKey(context, "Local News"));
        assertTrue(new File(context.getCacheDir(), feedUrl.replace("/", "") + "articles").exists());
    }

    @Test
    public void urlWithoutSchemeGetsHttpAndIsSubscribedWithItsTitleInTheDrawer() throws Exception {
        String feedUrl = server.serveResource("/feed.xml", "/feeds/rss.xml");
        ActivityController<RssMain> mainController = Robolectric.buildActivity(RssMain.class).setup();
        RssMain main = mainController.get();
        main.findViewById(R.id.add_feed_container).performClick();
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The main activity is paused and stopped while the finder runs, as it would be behind
        // another activity.
        mainController.pause().stop();

        View manualTab = tab(finder, 1, ManualFeedFragment.class);
        EditText url = manualTab.findViewById(R.id.feed_finder_url_edit);
        ((EditText) manualTab.findViewById(R.id.feed_finder_title_edit)).setText("Local");
        url.setText(feedUrl.substring("http://".length()));
        manualTab.findViewById(R.id.feed_finder_add_button).performClick();
        assertEquals(feedUrl, url.getText().toString());
        RecyclerView added = manualTab.findViewById(R.id.feed_finder_manual_search_list);
        assertTrue(Jobs.idleUntil(() -> added.getAdapter() != null && Jobs.tasksDone()));
        manualTab.findViewById(R.id.okButton).performClick();
        assertTrue(finder.isFinishing());

        // Restarting and resuming the main activity must bring the new title into its drawer.
        mainController.restart().resume();
        View drawerList = main.findViewById(R.id.drawer_listview);
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(drawerList).contains("Local")));
        assertEquals(feedUrl, WidgetUpdateService.getFeedKey(context, "Local"));
    }

    @Test
    public void aUrlThatRedirectsWithoutALocationOrInACycleIsRefusedWithAToast() throws Exception {
        HttpServer redirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /loop answers 302 pointing to itself; any other path answers 302 with no Location
        // header.
        redirects.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/loop")) {
                exchange.getResponseHeaders().set("Location", "/loop");
            }
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirects.start();
        try {
            View manualTab = tab(Robolectric.buildActivity(NewFeedFinder.class).setup().get(), 1, ManualFeedFragment.class);
            ((EditText) manualTab.findViewById(R.id.feed_finder_title_edit)).setText("Moved");
            for (String path : new String[] {"/moved", "/loop"}) {
                // The toast count is taken before each attempt, so the wait needs a new toast
                // rather than the previous one.
                int toasts = ShadowToast.shownToastCount();
                ((EditText) manualTab.findViewById(R.id.feed_finder_url_edit)).setText("http://127.0.0.1:" + redirects.getAddress().getPort() + path);
                manualTab.findViewById(R.id.feed_finder_add_button).performClick();
                assertTrue(path, Jobs.idleUntil(() -> Jobs.tasksDone() && ShadowToast.shownToastCount() > toasts));
                assertEquals(context.getString(R.string.error_cannot_resolve), ShadowToast.getTextOfLatestToast());
            }
            // Neither address adds a row, so the manual list never gets an adapter.
            assertEquals(null, ((RecyclerView) manualTab.findViewById(R.id.feed_finder_manual_search_list)).getAdapter());
        } finally {
            redirects.stop(0);
        }
    }

    @Test
    public void aResultThatOnlyTheJsonServiceReadsIsCheckedAddedAndShowsItsItems() throws Exception {
        // The bare & stops the app's own parsers; the feed-to-JSON stand-in reads it.
        String feedUrl = server.serve("/loose.xml", "<rss version=\"2.0\"><channel><title>Loose</title>"
                + "<item><title>Fish story</title><link>http://127.0.0.1/fish</link><description>Fish & chips</description></item>"
                + "<item><title>Salt story</title><link>http://127.0.0.1/salt</link><description>Salt</description></item>"
                + "</channel></rss>");
        searchService(Arrays.asList(new String[][] {{"Loose Feed", feedUrl, "A loose feed"}}));
        // The store stand-in, as the JVM's https proxy, answers the JSON service's host.
        try (StorePageProxy json = new StorePageProxy(0, Map.of())) {
            System.setProperty("https.proxyPort", String.valueOf(json.getPort()));
            View searchTab = tab(Robolectric.buildActivity(NewFeedFinder.class).setup().get(), 0, FeedSearchFragment.class);
            ((EditText) searchTab.findViewById(R.id.feed_finder_edit_text)).setText("loose");
            searchTab.findViewById(R.id.feed_finder_search_button).performClick();
            RecyclerView results = searchTab.findViewById(R.id.feed_finder_search_list);
            assertTrue(Jobs.idleUntil(() -> results.getAdapter() != null && results.getChildCount() == 1));
            // Tapping checks the feed; its cache file shows the check succeeded and the items were
            // saved.
            tapRow(results, 0);
            File cache = new File(context.getCacheDir(), feedUrl.replace("/", "") + "articles");
            assertTrue(Jobs.idleUntil(() -> Jobs.tasksDone() && cache.exists()));
            searchTab.findViewById(R.id.okButton).performClick();

            // A fresh main activity must list both stored items.
            RecyclerView list = Robolectric.buildActivity(RssMain.class).setup().get().findViewById(R.id.rss_recycler_view);
            assertTrue(Jobs.idleUntil(() -> Jobs.texts(list).containsAll(Arrays.asList("Fish story", "Salt story"))));
        }
    }

    @Test
    public void aFeedThatStopsTheAppsReadersPartwayIsSavedOnceByTheJsonServiceFromEitherTab() throws Exception {
        // The readers add the first item, then stop on the untitled second; the JSON service skips it.
        String body = "<rss version=\"2.0\"><channel><title>Partial</title>"
                + "<item><title>Kept story</title><link>http://127.0.0.1/kept</link><description>Kept</description></item>"
                + "<item><link>http://127.0.0.1/untitled</link><description>Untitled</description></item></channel></rss>";
        String manualUrl = server.serve("/manual.xml", body);
        String foundUrl = server.serve("/found.xml", body);
        // The same body is served at two URLs, one added by hand and one found by search, so each
        // path saves its own copy.
        searchService(Arrays.asList(new String[][] {{"Partial Feed", foundUrl, "A partial feed"}}));
        try (StorePageProxy json = new StorePageProxy(0, Map.of())) {
            System.setProperty("https.proxyPort", String.valueOf(json.getPort()));
            NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class).setup().get();
            View manualTab = tab(finder, 1, ManualFeedFragment.class);
            ((EditText) manualTab.findViewById(R.id.feed_finder_title_edit)).setText("Partial");
            ((EditText) manualTab.findViewById(R.id.feed_finder_url_edit)).setText(manualUrl);
            manualTab.findViewById(R.id.feed_finder_add_button).performClick();
            View searchTab = tab(finder, 0, FeedSearchFragment.class);
            ((EditText) searchTab.findViewById(R.id.feed_finder_edit_text)).setText("partial");
            searchTab.findViewById(R.id.feed_finder_search_button).performClick();
            RecyclerView results = searchTab.findViewById(R.id.feed_finder_search_list);
            assertTrue(Jobs.idleUntil(() -> results.getAdapter() != null && results.getChildCount() == 1));
            tapRow(results, 0);

            // Waits until both URLs have saved articles.
            assertTrue(Jobs.idleUntil(() -> Jobs.tasksDone() && RssMain.loadFeedArticles(context, manualUrl).size() > 0
                    && RssMain.loadFeedArticles(context, foundUrl).size() > 0));
            for (String url : new String[] {manualUrl, foundUrl}) {
                List<FeedItem> saved = RssMain.loadFeedArticles(context, url);
                // Each URL holds exactly one article, Kept story, so the first item is not stored
                // twice.
                assertEquals(url, 1, saved.size());
                assertEquals("Kept story", saved.get(0).getTitle());
            }
        }
    }

    @Test
    public void manualEntryRefusesAnEmptyTitleOrUrlAndForANewWidgetTheFirstFeedSavedBecomesItsFeed() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TickerWidgetProvider.class, R.layout.widget_nofeeds);
        View manualTab = tab(Robolectric.buildActivity(NewFeedFinder.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get(), 1, ManualFeedFragment.class);
        EditText title = manualTab.findViewById(R.id.feed_finder_title_edit);
        EditText url = manualTab.findViewById(R.id.feed_finder_url_edit);
        // A URL without a title is refused with an error on the title field.
        url.setText("127.0.0.1/feed.xml");
        manualTab.findViewById(R.id.feed_finder_add_button).performClick();
        assertEquals(context.getString(R.string.titleempty), title.getError().toString());

        title.setText("Local");
        // A title without a URL is refused with an error on the URL field; no background task
        // starts and the list gets no adapter.
        url.setText("");
        manualTab.findViewById(R.id.feed_finder_add_button).performClick();
        assertEquals(context.getString(R.string.urlempty), url.getError().toString());
        assertTrue(Jobs.tasksDone());
        RecyclerView added = manualTab.findViewById(R.id.feed_finder_manual_search_list);
        assertEquals(null, added.getAdapter());

        // Two feeds, One then Two, are added and checked in turn, each waiting until its title
        // shows.
        for (String name : new String[] {"One", "Two"}) {
            title.setText(name);
            url.setText(server.serveResource("/" + name + ".xml", "/feeds/rss.xml"));
            manualTab.findViewById(R.id.feed_finder_add_button).performClick();
            assertTrue(Jobs.idleUntil(() -> Jobs.tasksDone() && Jobs.texts(added).contains(name)));
        }
        // After tapping row 0 and pressing OK only Two is stored, and the new widget takes Two.
        tapRow(added, 0);
        manualTab.findViewById(R.id.okButton).performClick();
        assertEquals(Arrays.asList("Two"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals("Two", Settings.getWidgetFeed(context, widgetId).toString());
    }

    /** Taps import on the OPML tab and answers the file picker with the document; returns the result list. */
    private static RecyclerView importOpml(NewFeedFinder finder, View opmlTab, Uri opml) {
        opmlTab.findViewById(R.id.import_button).performClick();
        // The file picker is wrapped: the started intent carries an ACTION_OPEN_DOCUMENT intent in
        // EXTRA_INTENT.
        Intent picker = shadowOf(finder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the picker as if the user chose the given document.
        shadowOf(finder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(opml));
        return opmlTab.findViewById(R.id.feed_finder_opml_result_list);
    }

    /** Taps every row from first on (each is checked on the feed server), then OK. */
    private static void checkAllAndOk(View tab, RecyclerView rows, int first) throws Exception {
        // Waits until the list has rows and every row is laid out, so no tapRow meets a null
        // holder.
        assertTrue(Jobs.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && rows.getChildCount() == rows.getAdapter().getItemCount()));
        // Rows before first are left untapped.
        for (int i = first; i < rows.getAdapter().getItemCount(); i++) {
            tapRow(rows, i);
        }
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));
        tab.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void importingAnOpmlFileOfThreeOutlinesSubscribesTheTickedFeedsAndANewWidgetTakesTheFirstOfThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File opml = new File(context.getCacheDir(), "three.opml");
        // The second outline names its feed by title rather than text and serves an Atom feed.
        Files.write(opml.toPath(), ("<opml version=\"1.0\"><body>"
                + "<outline text=\"One\" xmlUrl=\"" + server.serveResource("/one.xml", "/feeds/rss.xml") + "\"/>"
                + "<outline title=\"Two\" xmlUrl=\"" + server.serveResource("/two.xml", "/feeds/atom.xml") + "\"/>"
                + "<outline text=\"Three\" xmlUrl=\"" + server.serveResource("/three.xml", "/feeds/rss.xml") + "\"/>"
                + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(TickerWidgetProvider.class, R.layout.widget_nofeeds);
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        View opmlTab = tab(finder, 2, OpmlFragment.class);
        // Starting at row 1 skips One, so only Two and Three are subscribed and the widget takes
        // Two, the first of them.
        checkAllAndOk(opmlTab, importOpml(finder, opmlTab, Uri.fromFile(opml)), 1);

        assertTrue(finder.isFinishing());
        assertEquals(Arrays.asList("Two", "Three"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(server.url("/two.xml"), WidgetUpdateService.getFeedKey(context, "Two"));
        assertEquals("Two", Settings.getWidgetFeed(context, widgetId).toString());
    }

    @Test
    public void exportWritesTheSubscribedFeedsAndTheFileImportsBackToTheSameList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder must be newly created, so the single file found afterwards is the
        // export.
        assertTrue(downloads.mkdirs());
        Jobs.subscribe(context, "Beta", server.serveResource("/beta.xml", "/feeds/rss.xml"));
        Jobs.subscribe(context, "Alpha", server.serveResource("/alpha.xml", "/feeds/atom.xml"));
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class).setup().get();
        View opmlTab = tab(finder, 2, OpmlFragment.class);
        opmlTab.findViewById(R.id.export_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Jobs.texts(finder.getWindow().getDecorView()).contains(context.getString(R.string.exported)));
        File[] written = downloads.listFiles();
        assertEquals(1, written.length);
        // The name carries 14 digits between the prefix and .xml.
        assertTrue(written[0].getName().matches("NewsFeeder_opml_\\d{14}\\.xml"));

        WidgetUpdateService.clearFeeds(context);
        finder = Robolectric.buildActivity(NewFeedFinder.class).setup().get();
        opmlTab = tab(finder, 2, OpmlFragment.class);
        // After the feeds are cleared, importing the export and ticking every row restores Beta
        // and Alpha in their original order.
        checkAllAndOk(opmlTab, importOpml(finder, opmlTab, Uri.fromFile(written[0])), 0);
        assertEquals(Arrays.asList("Beta", "Alpha"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(server.url("/alpha.xml"), WidgetUpdateService.getFeedKey(context, "Alpha"));
    }

    @Test
    public void importAsksForStorageFirstRefusesAnUnreadableFileReadsANewerDownloadsDocumentAndASecondImportKeepsTickedFeedsOnce() throws Exception {
        Jobs.subscribe(context, "One", server.serveResource("/one.xml", "/feeds/rss.xml"));
        NewFeedFinder finder = Robolectric.buildActivity(NewFeedFinder.class).setup().get();
        View opmlTab = tab(finder, 2, OpmlFragment.class);
        opmlTab.findViewById(R.id.import_button).performClick();
        // Without the storage permission, import first asks for it instead of opening the picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(finder).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(finder).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting and reporting the result continues the import, which now starts the picker.
        finder.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(finder).getNextStartedActivityForResult().intent;

        File notOpml = new File(context.getCacheDir(), "notes.txt");
        Files.write(notOpml.toPath(), "just text".getBytes(StandardCharsets.UTF_8));
        shadowOf(finder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notOpml)));
        shadowOf(Looper.getMainLooper()).idle();
        // A plain text file is refused with the unable-document message in the window.
        assertTrue(Jobs.texts(finder.getWindow().getDecorView()).contains(context.getString(R.string.unable_document)));

        File opml = new File(context.getCacheDir(), "two.opml");
        Files.write(opml.toPath(), ("<opml><body><outline text=\"One\" xmlUrl=\"" + server.url("/one.xml") + "\"/>"
                + "<outline text=\"New\" xmlUrl=\"" + server.serveResource("/new.xml", "/feeds/rss.xml") + "\"/></body></opml>").getBytes(StandardCharsets.UTF_8));
        // Newer systems' Downloads hand a document whose id names the file's row in the media store.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ProviderInfo downloads = new ProviderInfo();
        downloads.packageName = context.getPackageName();
        downloads.name = "Downloads";
        downloads.authority = "com.android.providers.downloads.documents";
        packages.addOrUpdateProvider(downloads);
        // Registers a documents provider under the Downloads authority, as the picker would return
        // on newer systems.
        packages.addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Maps media id 7 to the OPML file, matching the document id msf:7 used below.
        MediaFiles.rows.put("7", opml.getPath());
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        RecyclerView rows = importOpml(finder, opmlTab, DocumentsContract.buildDocumentUri(downloads.authority, "msf:7"));
        // One is already subscribed, so only New is offered: one row.
        assertTrue(Jobs.idleUntil(() -> rows.getChildCount() == 1));
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(Jobs.texts(rows).containsAll(Arrays.asList("New", server.url("/new.xml"))));

        tapRow(rows, 0);
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));
        File other = new File(context.getCacheDir(), "other.opml");
        Files.write(other.toPath(), ("<opml><body><outline text=\"Other\" xmlUrl=\"" + server.url("/other.xml") + "\"/></body></opml>").getBytes(StandardCharsets.UTF_8));
        // A second import replaces the offered rows with Other, which is never tapped; OK stores
        // One and New, with New once.
        importOpml(finder, opmlTab, Uri.fromFile(other));
        assertTrue(Jobs.idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount()));
        opmlTab.findViewById(R.id.okButton).performClick();
        assertEquals(Arrays.asList("One", "New"), WidgetUpdateService.loadFeedTitles(context));
    }

    /** Stands in for the media store's files table: a query for an _id answers the _data path put here. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Static, so the test can fill it before Robolectric creates the provider; nothing clears
         * it between tests.
         */
        static final Map<String, String> rows = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns a cursor with a single _data column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // Only a selection of exactly _id=? with a known id adds a row; any other query gets
            // an empty cursor.
            if ("_id=?".equals(selection) && rows.containsKey(selectionArgs[0])) {
                cursor.addRow(new Object[] {rows.get(selectionArgs[0])});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as created; the other operations below do
            // nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
