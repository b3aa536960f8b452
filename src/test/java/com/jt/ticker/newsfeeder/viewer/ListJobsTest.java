/*
 * Robolectric tests of the RssMain article list. They cover marking all read or unread from the
 * FAB toolbar; the sort dialog and its hide-read box; list, grid and card layouts remembered per
 * feed; search filtering and how it interacts with opening, saving and sharing; and how feed
 * parsing fills in images and descriptions. The RSS feed is subscribed in the Before step, but
 * each test calls launch itself, so a test can first seed settings, the article cache or more
 * feeds. titles reads the shown row texts back, fab and sortBy drive the toolbar and the sort
 * dialog, and the server closes after every test.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J11 mark all read, J12 sort and hide read, J13 layouts, J14 search: the article list of RssMain. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * The three titles of the served RSS file. titles() keeps only texts from this list, so
     * descriptions, dates and Atom entry titles never appear in what it returns.
     */
    private static final List<String> TITLES = Arrays.asList("First story", "Second story", "Third story");
    private final FeedServer server = new FeedServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Served while the fields are initialised, so subscribe, the cache helpers and the assertions
     * all use one address.
     */
    private final String feedUrl = server.serveResource("/feed.xml", "/feeds/rss.xml");
    private ActivityController<RssMain> controller;
    private RssMain activity;
    private RecyclerView list;

    public ListJobsTest() throws Exception {
    }

    @Before
    public void subscribe() {
        Jobs.newProcess();
        Jobs.subscribe(context, "Test Feed", feedUrl);
    }

    @After
    public void stopServer() {
        server.close();
        Jobs.newProcess();
    }

    private void launch() throws Exception {
        // Keeps the controller so a test can take the activity through pause, stop and destroy and
        // then launch again. Waiting for at least one adapter item means the first load has
        // landed.
        controller = Robolectric.buildActivity(RssMain.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rss_recycler_view);
        assertTrue(Jobs.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        Jobs.settle();
    }

    /** The article titles that the list shows, in order (rows still fading out are left out). */
    private List<String> titles() {
        // Only positions with a view holder are read, so rows that are not laid out are skipped.
        // retainAll keeps the order the rows appear in and drops every text that is not one of the
        // three titles.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null) {
                shown.addAll(Jobs.texts(row.itemView));
            }
        }
        shown.retainAll(TITLES);
        return shown;
    }

    /** Opens the FAB toolbar and taps one of its actions. */
    private void fab(int action) throws Exception {
        // The toolbar must be visible after the FAB tap; that is checked before the action inside
        // it is clicked.
        activity.findViewById(R.id.fabtoolbar_fab).performClick();
        Jobs.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabtoolbar_toolbar).getVisibility());
        activity.findViewById(action).performClick();
        Jobs.settle();
    }

    @Test
    public void markAllReadThenUnread() throws Exception {
        // Saved before launch, so hide-read is on from the start.
        Settings.saveBoolean(context, "hideRead", true);
        launch();

        fab(R.id.fab_mark_read);
        // Marking all read closes the toolbar, shows the caught-up panel, and records the second
        // story as read.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabtoolbar_toolbar).getVisibility());
        View caughtUp = activity.findViewById(R.id.all_read_container);
        assertEquals(View.VISIBLE, caughtUp.getVisibility());
        assertTrue(Jobs.texts(caughtUp).contains("All caught up"));
        assertTrue(Settings.containsArticle(context, "http://127.0.0.1/two", "Second story", null));

        fab(R.id.fab_mark_unread);
        // Marking unread brings all three titles back, hides the panel again and removes the read
        // record.
        assertTrue(Jobs.idleUntil(() -> titles().containsAll(TITLES)));
        assertEquals(View.GONE, caughtUp.getVisibility());
        assertTrue(!Settings.containsArticle(context, "http://127.0.0.1/two", "Second story", null));
    }

    /** The feed's articles as the app caches them, dated so that date and title orders differ. */
    private void cacheDatedArticles() {
        ArrayList<FeedItem> items = new ArrayList<>();
        String[] links = {"one", "two", "three"};
        // Day numbers 1, 3 and 2 for one, two and three make date order First, Third, Second,
        // while title order is First, Second, Third.
        int[] days = {1, 3, 2};
        for (int i = 0; i < 3; i++) {
            items.add(new FeedItem(TITLES.get(i), "", new GregorianCalendar(2026, Calendar.DECEMBER, days[i]).getTime(), "http://127.0.0.1/" + links[i], null, feedUrl));
        }
        // Written to the feed's cache before launch, so the list is built from these dated items.
        RssMain.saveFeedList(context, feedUrl, items);
    }

    /** Opens the sort dialog from the FAB toolbar and taps one of its rows. */
    private void sortBy(int row) throws Exception {
        fab(R.id.fab_sort);
        // Row indices follow the dialog's list: rows 0 to 3 are the four orders checked below, and
        // row 4 is Random.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.sort_list);
        rows.getChildAt(row).performClick();
        Jobs.settle();
    }

    @Test
    public void sortByEachOrderAndHideRead() throws Exception {
        cacheDatedArticles();
        // Marked read before launch, for the hide-read check at the end of the test.
        Settings.addArticle(context, "http://127.0.0.1/two", "Second story");
        launch();

        // With days 1, 3 and 2, oldest first gives First (1), Third (2), Second (3), and newest
        // first is the reverse. The title orders are plain alphabetical and reverse alphabetical.
        List<List<String>> orders = Arrays.asList(
                Arrays.asList("First story", "Third story", "Second story"),
                Arrays.asList("Second story", "Third story", "First story"),
                Arrays.asList("First story", "Second story", "Third story"),
                Arrays.asList("Third story", "Second story", "First story"));
        String[] labels = {"Date, oldest first", "Date, newest first", "Title, A to Z", "Title, Z to A"};
        for (int row = 0; row < 4; row++) {
            sortBy(row);
            assertEquals(labels[row], Settings.getStringPref(context, "sort"));
            assertEquals(orders.get(row), titles());
        }
        // Random has no fixed order, so only the stored label and that all three titles are
        // present are checked.
        sortBy(4);
        assertEquals("Random", Settings.getStringPref(context, "sort"));
        assertTrue(titles().containsAll(TITLES));

        fab(R.id.fab_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ticking hide-read drops the already-read second story, leaving two rows; ticking it
        // again brings the third row back.
        dialog.findViewById(R.id.hide_read_checkbox).performClick();
        assertTrue(Jobs.idleUntil(() -> titles().size() == 2));
        assertTrue(!titles().contains("Second story"));
        dialog.findViewById(R.id.hide_read_checkbox).performClick();
        assertTrue(Jobs.idleUntil(() -> titles().size() == 3));
    }

    /** The layout of the list's rows: its thumbnail is 72dp high in a list, 120dp in a grid, 200dp on a card. */
    private int rowIconDp() {
        View icon = list.getChildAt(0).findViewById(R.id.icon);
        // Converts the first row's icon height from pixels to dp by dividing by the display
        // density and rounding; for example, 240 px at density 2.0 gives 120.
        return Math.round(icon.getLayoutParams().height / context.getResources().getDisplayMetrics().density);
    }

    private int spans() {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        // Any layout manager other than a grid counts as one span.
        return manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    }

    @Test
    public void layoutsPerFeedAreRemembered() throws Exception {
        launch();
        fab(R.id.fab_grid);
        // Choosing grid stores the mode under the All Feeds title and gives two spans.
        assertEquals("grid", RssMain.loadViewModes(context).get("All Feeds"));
        assertEquals(2, spans());
        assertEquals(120, rowIconDp());

        Jobs.openFeed(activity, "Test Feed");
        fab(R.id.fab_card);
        assertEquals(1, spans());
        assertEquals(200, rowIconDp());
        fab(R.id.fab_linear);
        assertEquals(72, rowIconDp());

        // Going back to All Feeds restores its grid while the test feed keeps linear, so modes are
        // stored per title. The poll waits until rows exist, because the layout changes only after
        // the list rebinds.
        activity.findViewById(R.id.drawer_all_feeds_container).performClick();
        Jobs.settle();
        assertTrue(Jobs.idleUntil(() -> list.getChildCount() > 0 && spans() == 2 && rowIconDp() == 120));
        Jobs.openFeed(activity, "Test Feed");
        assertEquals(1, spans());
        assertEquals(72, rowIconDp());
        assertEquals("linear", RssMain.loadViewModes(context).get("Test Feed"));
    }

    @Test
    public void searchFiltersTitles() throws Exception {
        launch();
        // the rows that the adapter tells its list were removed, last time
        int[] removed = {-1};
        // Remembers the count of the most recent removal the adapter reports; -1 means none was
        // reported.
        activity.articleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed[0] = count;
            }
        });
        shadowOf(activity).clickMenuItem(R.id.new_search);
        EditText searchBox = activity.findViewById(R.id.rss_search_editbox);
        assertEquals(View.VISIBLE, searchBox.getVisibility());

        // Upper-case SECOND still finds Second story, so the filter ignores case.
        searchBox.setText("SECOND");
        assertTrue(Jobs.idleUntil(() -> titles().equals(Arrays.asList("Second story"))));
        searchBox.setText("");
        assertTrue(Jobs.idleUntil(() -> titles().size() == 3));
        // After the search is cleared, the last removal the adapter reported covered one row.
        assertEquals(1, removed[0]);

        activity.onBackPressed();
        // Back closes the search and hides its box.
        assertEquals(View.GONE, searchBox.getVisibility());
    }

    @Test
    public void aRowTappedInSearchBeforeAnyTextOpensItsArticle() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.new_search);
        // Search is open but nothing is typed. Tapping position 1 opens that same article: its
        // link becomes the current article URL and the pager shows page 1.
        FeedItem tapped = activity.articleAdapter.getItems().get(1);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rss_container).performClick();
        Jobs.settle();
        assertEquals(tapped.getLink(), Settings.getStringPref(context, "currentArticleUrl"));
        assertEquals(1, activity.articlePager.getCurrentItem());
    }

    @Test
    public void anUndatedArticleSortsAsTheOldest() throws Exception {
        ArrayList<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // First story has no date and the others have days 1 and 2. The expected order, Third,
            // Second, First, puts the undated article after the oldest dated one.
            Date date = i == 0 ? null : new GregorianCalendar(2026, Calendar.DECEMBER, i).getTime();
            items.add(new FeedItem(TITLES.get(i), "", date, "http://127.0.0.1/" + i, null, feedUrl));
        }
        // the feed's cache, not due for a refresh, is what opening it shows
        RssMain.saveFeedList(context, feedUrl, items);
        RssMain.setLastUpdate(context, feedUrl, Settings.now());
        // With the feed gone from the server, a fetch cannot supply these items, so the titles
        // asserted come from the cache.
        server.remove("/feed.xml");
        launch();
        Jobs.openFeed(activity, "Test Feed");
        assertEquals(Arrays.asList("Third story", "Second story", "First story"), titles());
    }

    @Test
    public void markReadKeepsItemsUnlessHiddenAndUnreadIsPerFeed() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        launch();
        // The three RSS stories plus the Atom entries make five rows in All Feeds.
        assertEquals(5, list.getAdapter().getItemCount());

        fab(R.id.fab_mark_read);
        // With hide-read off, marking everything read keeps all five rows; the entries are only
        // recorded as read.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(Settings.containsArticle(context, "http://127.0.0.1/atom/two", "Atom second entry", null));

        Jobs.openFeed(activity, "Atom Feed");
        // Marking unread inside the Atom feed clears only that feed's records, and the RSS story
        // stays recorded as read.
        fab(R.id.fab_mark_unread);
        assertTrue(!Settings.containsArticle(context, "http://127.0.0.1/atom/two", "Atom second entry", null));
        assertTrue(Settings.containsArticle(context, "http://127.0.0.1/two", "Second story", null));
    }

    @Test
    public void atomEntriesUnderAFeedLevelLastBuildDateKeepTheirOwnFields() throws Exception {
        // A lastBuildDate at feed level comes before the entries. The first entry has its
        // description and thumbnail inside media:group; the second has neither, so its description
        // is taken from its title and its image must not be the first entry's.
        String atomUrl = server.serve("/media.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<lastBuildDate>Mon, 14 Dec 2026 10:00:00 GMT</lastBuildDate>"
                + "<entry><title>Pictured</title><link href=\"http://127.0.0.1/pictured\"/><media:group>"
                + "<media:description>Pictured text</media:description><media:thumbnail url=\"http://127.0.0.1/pictured.png\"/>"
                + "</media:group></entry><entry><title>Plain</title><link href=\"http://127.0.0.1/plain\"/></entry></feed>");
        Jobs.subscribe(context, "Media Feed", atomUrl);
        launch();
        List<FeedItem> items = RssMain.loadFeedArticles(context, atomUrl);
        assertEquals(2, items.size());
        assertEquals("http://127.0.0.1/pictured.png", items.get(0).getImage());
        assertEquals("Plain", items.get(1).getDescription());
        assertTrue(!items.get(1).getImage().equals(items.get(0).getImage()));
    }

    @Test
    public void sortInOneFeedKeepsToThatFeed() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        launch();
        Jobs.openFeed(activity, "Test Feed");
        // Sorting Z to A inside Test Feed keeps its three stories and brings in no Atom entries.
        sortBy(3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Third story", "Second story", "First story"), titles());
    }

    @Test
    public void shareFromARowWhileSearchingSendsThatRow() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        launch();
        shadowOf(activity).clickMenuItem(R.id.new_search);
        ((EditText) activity.findViewById(R.id.rss_search_editbox)).setText("second");
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(list).contains("Second story")));
        Jobs.row(list, "Second story").findViewById(R.id.recycler_more).performClick();
        Jobs.clickPopupItem(R.id.share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/two", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> sortedTitles() {
        List<String> shown = titles();
        shown.sort(null);
        return shown;
    }

    /** Taps the row of the article with this title, then Back once the article is shown. */
    private void readAndGoBack(String title) throws Exception {
        int at = 0;
        // Walks the adapter's items until the title matches. A title that is not there runs off
        // the list and throws.
        while (!activity.articleAdapter.getItems().get(at).getTitle().equals(title)) {
            at++;
        }
        // Scrolling first makes sure the row has a view holder before it is tapped.
        list.scrollToPosition(at);
        Jobs.settle();
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.rss_container).performClick();
        Jobs.settle();
        activity.onBackPressed();
        Jobs.settle();
    }

    @Test
    public void backWithHideReadKeepsTheUnreadRowsOfAShortAllFeeds() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        Settings.saveBoolean(context, "hideRead", true);
        launch();
        readAndGoBack("Second story");
        // With hide-read on, reading Second story and going Back removes only that row: four of
        // the five rows remain. The titles are compared sorted because the shown order is not
        // fixed.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("First story", "Third story"), sortedTitles());
    }

    @Test
    public void searchWaitsForTheFirstListAndTheListDragsWhileSearching() throws Exception {
        // a widget's tap opens its feed, whose first download is still on its way
        Settings.saveWidgetString(context, "currentFeed", "Test Feed", 7);
        // The served response waits on this latch, so the first download of the feed opened by
        // widget id 7 stays pending. While it waits, the search menu item leaves the box hidden.
        CountDownLatch held = server.hold();
        Intent tap = shadowOf(WidgetUpdateService.createFeedPendingIntent(context, 7)).getSavedIntent();
        controller = Robolectric.buildActivity(RssMain.class, tap).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rss_recycler_view);
        assertEquals("Test Feed", activity.getActionBarTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.new_search);
        EditText searchBox = activity.findViewById(R.id.rss_search_editbox);
        assertEquals(View.GONE, searchBox.getVisibility());
        // Releasing the latch lets the first list arrive; the second search tap then shows the
        // box.
        held.countDown();
        assertTrue(Jobs.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        Jobs.settle();

        shadowOf(activity).clickMenuItem(R.id.new_search);
        assertEquals(View.VISIBLE, searchBox.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A down at y 300 and a move to y 200 drag the list up by 100 px while search is open.
        // After the up and settling, all three titles are still shown.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        assertEquals(RecyclerView.SCROLL_STATE_DRAGGING, list.getScrollState());
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        Jobs.settle();
        assertTrue(titles().containsAll(TITLES));
    }

    @Test
    public void hideReadHidesOnlyTheArticlesReadSinceItWasOn() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        launch();
        readAndGoBack("Atom first entry");
        readAndGoBack("Atom second entry");

        Jobs.openFeed(activity, "Test Feed");
        // Hide-read is switched on only after the two Atom entries were read. Reading Second story
        // afterwards hides just that story among the three shown.
        fab(R.id.fab_sort);
        ShadowDialog.getLatestDialog().findViewById(R.id.hide_read_checkbox).performClick();
        Jobs.settle();
        readAndGoBack("Second story");
        assertEquals(Arrays.asList("First story", "Third story"), sortedTitles());
    }

    @Test
    public void saveAndShareFromTheArticleViewWhileSearchingTakeTheArticleShown() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        launch();
        List<FeedItem> all = new ArrayList<>(activity.articleAdapter.getItems());
        // a search that leaves out the full list's first row
        boolean stories = !all.get(0).getTitle().contains("story");
        shadowOf(activity).clickMenuItem(R.id.new_search);
        ((EditText) activity.findViewById(R.id.rss_search_editbox)).setText(stories ? "story" : "entry");
        assertTrue(Jobs.idleUntil(() -> activity.articleAdapter.getItems().size() == (stories ? 3 : 2)));
        FeedItem opened = activity.articleAdapter.getItems().get(0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rss_container).performClick();
        Jobs.settle();

        // Save and share from the article view must act on the article opened from the filtered
        // list. The loop then checks that only that article's link is recorded as read.
        shadowOf(activity).clickMenuItem(R.id.desc_more);
        Jobs.clickPopupItem(R.id.save);
        assertEquals(opened.getLink(), RssMain.loadSavedArticles(context).get(0).getLink());
        shadowOf(activity).clickMenuItem(R.id.desc_more);
        Jobs.clickPopupItem(R.id.share);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(opened.getLink(), send.getStringExtra(Intent.EXTRA_TEXT));
        for (FeedItem item : all) {
            assertEquals(item.getTitle(), item.getLink().equals(opened.getLink()), Settings.containsArticle(context, item.getLink(), item.getTitle(), null));
        }
    }

    @Test
    public void aVideoPosterIsTheThumbnailOfAnArticleWithoutAnImage() throws Exception {
        Jobs.subscribe(context, "Video", server.serve("/video.xml", "<rss version=\"2.0\"><channel><title>Video</title>"
                + "<item><title>Video story</title><link>http://127.0.0.1/video</link><description><![CDATA[<p>Watch</p>"
                + "<video poster=\"http://127.0.0.1/poster.jpg\" src=\"http://127.0.0.1/v.mp4\"></video>]]></description></item></channel></rss>"));
        launch();
        for (FeedItem item : activity.articleAdapter.getItems()) {
            if (item.getTitle().equals("Video story")) {
                // An item with no image of its own takes the poster address of the video in its
                // description.
                assertEquals("http://127.0.0.1/poster.jpg", item.getImage());
                return;
            }
        }
        throw new AssertionError("no video story");
    }

    @Test
    public void defaultViewModeAppliesToAFeedWithoutItsOwn() throws Exception {
        Jobs.subscribe(context, "Atom Feed", server.serveResource("/atom.xml", "/feeds/atom.xml"));
        // A Grid default gives Test Feed two spans and 120dp icons, because Test Feed has no mode
        // of its own.
        Settings.setDefaultViewmode(context, "Grid");
        launch();
        Jobs.openFeed(activity, "Test Feed");
        assertEquals(2, spans());
        assertEquals(120, rowIconDp());
    }

    @Test
    public void sortOrderKeptForTheNextLaunch() throws Exception {
        cacheDatedArticles();
        launch();
        sortBy(3);
        // The activity is taken through pause, stop and destroy before launch runs again, so the Z
        // to A order seen afterwards comes from stored settings.
        controller.pause().stop().destroy();

        launch();
        assertEquals(Arrays.asList("Third story", "Second story", "First story"), titles());
    }

    @Test
    public void searchWithoutMatchThenSearchAgainLeaves() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.new_search);
        EditText searchBox = activity.findViewById(R.id.rss_search_editbox);
        searchBox.setText("nothing like it");
        // A search with no match empties the adapter.
        assertTrue(Jobs.idleUntil(() -> list.getAdapter().getItemCount() == 0));

        // Tapping search again closes it and hides the box, and after settling all three titles
        // are back.
        shadowOf(activity).clickMenuItem(R.id.new_search);
        assertEquals(View.GONE, searchBox.getVisibility());
        Jobs.settle();
        assertTrue(titles().containsAll(TITLES));
    }

    @Test
    public void savedArticlesLayoutIsTheirOwn() throws Exception {
        launch();
        RssMain.saveArticle(context, activity.articleAdapter.getItems().get(0));
        GridView drawerIcons = activity.findViewById(R.id.toolbar_actions);
        drawerIcons.performItemClick(drawerIcons.getChildAt(0), 0, 0);
        Jobs.settle();

        fab(R.id.fab_card);
        // Card mode chosen in the saved list is stored under Saved Articles, and All Feeds gets no
        // entry.
        assertEquals(200, rowIconDp());
        assertEquals("card", RssMain.loadViewModes(context).get("Saved Articles"));
        assertEquals(null, RssMain.loadViewModes(context).get("All Feeds"));
    }
}
