/*
 * Checks the Settings screen in its two modes. Opened from a placed ticker widget, it shows that
 * widget's preview and hides the viewer_theme preference; opened from the reader's feed grid, it
 * shows viewer_theme and no preview. Further tests switch the night theme, text size, view mode,
 * page transition and browser choice, then pause and resume the reader and check each where the
 * reader uses it. cachedFeed, placeWidget, widget and tapWidget are shared with the other settings
 * tests.
 */
package com.jt.ticker.newsfeeder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J24–J26: the Settings screen, its night theme and the reader's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * This address only keys the cached articles; the test's FeedServer does not serve it.
     */
    private static final String FEED = "http://127.0.0.1:9/tech.xml";
    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedServer server = new FeedServer();

    public SettingsScreenTest() throws Exception {
    }

    /**
     * Jobs.newProcess runs before and after every test, so each test starts from the state it sets
     * up whatever an earlier test left behind.
     */
    @Before
    public void newProcess() {
        Jobs.newProcess();
    }

    @After
    public void stopServer() {
        server.close();
        Jobs.newProcess();
    }

    /** A subscribed feed whose articles are cached as a download leaves them. */
    static void cachedFeed(Application app, String title, String url, String... headlines) {
        Jobs.subscribe(app, title, url);
        ArrayList<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < headlines.length; i++) {
            items.add(new FeedItem(headlines[i], "<p>" + headlines[i] + "</p>", new Date(1600000000000L - i * 60000L),
                    url.replace(".xml", "/" + i), null, url));
        }
        RssMain.saveFeedList(app, url, items);
    }

    /** Places a ticker widget and lets the provider draw it. */
    static int placeWidget(Application app) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);
        // Idling five seconds of main-looper time lets the provider's posted work run, so the
        // widget's views exist before the caller reads them.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return id;
    }

    static View widget(Application app, int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /**
     * Clicks a view of the drawn widget and builds the Settings activity its intent started,
     * failing if anything else was started.
     */
    static Settings tapWidget(Application app, int id, int viewId) {
        widget(app, id).findViewById(viewId).performClick();
        return Screen.follow(Settings.class, shadowOf(app).getNextStartedActivity()).get();
    }

    @Test
    public void opensForTheAppFromTheDrawerAndForAWidgetWithItsHeadlinesInThePreview() {
        cachedFeed(app, "Tech", FEED, "Alpha headline", "Beta headline");
        int id = placeWidget(app);

        Settings forWidget = tapWidget(app, id, R.id.widget_settings_button);
        // A widget's settings leave out viewer_theme, and its list shows the feed title and a
        // preview text holding both cached headlines.
        assertNull(forWidget.findPreference("viewer_theme"));
        List<String> shown = Jobs.texts(forWidget.getListView());
        assertTrue(shown.toString(), shown.contains("Tech"));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("Alpha headline") && t.contains("Beta headline")));

        Screen.tap(forWidget, "widget_title_action");
        // With the title action set to open the settings, a tap on the widget title must also open
        // Settings, carrying this widget's id and showing the preview.
        Screen.choose("Open the settings");
        Settings fromTitle = tapWidget(app, id, R.id.appwidget_title);
        assertEquals(id, fromTitle.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertNotNull(fromTitle.findPreference("preview"));

        RssMain main = Robolectric.buildActivity(RssMain.class).setup().get();
        // The grid item at position 1 opens the app-wide Settings, which has viewer_theme and no
        // preview.
        main.feedGrid.performItemClick(null, 1, 1);
        Settings forApp = Screen.follow(Settings.class, shadowOf(main).getNextStartedActivity()).get();
        assertNotNull(forApp.findPreference("viewer_theme"));
        assertNull(forApp.findPreference("preview"));
    }

    @Test
    public void previewOfAWidgetWithNoCachedHeadlinesShowsThePlaceholder() {
        Jobs.subscribe(app, "Tech", FEED);
        int id = placeWidget(app);
        String placeholder = app.getString(R.string.preview_widget_desc);
        List<String> shown = Jobs.texts(tapWidget(app, id, R.id.widget_settings_button).getListView());
        // With nothing cached, the preview text begins with the placeholder string resource.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith(placeholder)));
    }

    @Test
    public void nightThemeRecoloursTheReaderItsDrawerAndItsDialogs() {
        cachedFeed(app, "Tech", FEED, "Alpha headline");
        ActivityController<RssMain> reader = Robolectric.buildActivity(RssMain.class).setup();
        RssMain main = reader.get();
        assertEquals(color(R.color.colorPrimary), background(main.toolbar));

        main.feedGrid.performItemClick(null, 1, 1);
        Settings settings = Screen.follow(Settings.class, shadowOf(main).getNextStartedActivity()).get();
        // Tapping viewer_theme switches the theme; the pause and resume let the reader apply it to
        // the toolbar, the drawer list and the sort dialog opened next.
        Screen.tap(settings, "viewer_theme");
        settings.finish();
        reader.pause().resume();

        assertEquals(Color.BLACK, background(main.toolbar));
        assertEquals(Color.BLACK, background(main.drawerFragment.getFeedList()));
        main.findViewById(R.id.fab_sort).performClick();
        CheckBox hideRead = ShadowDialog.getLatestDialog().findViewById(R.id.hide_read_checkbox);
        assertEquals(color(R.color.textColorPrimary), hideRead.getCurrentTextColor());
    }

    @Test
    public void viewerSettingsAreReadWhereTheReaderUsesThem() throws Exception {
        Jobs.subscribe(app, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
        ActivityController<RssMain> reader = Robolectric.buildActivity(RssMain.class).setup();
        RssMain main = reader.get();
        // Waits until the served feed is listed, so the later checks run against a loaded reader.
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(main.recyclerView).contains("First story")));
        main.feedGrid.performItemClick(null, 1, 1);
        Settings settings = Screen.follow(Settings.class, shadowOf(main).getNextStartedActivity()).get();
        Screen.tap(settings, "viewer_text_size");
        Screen.choose("Extra Large");
        Screen.tap(settings, "defaultViewmode");
        Screen.choose("Grid");
        Screen.tap(settings, "jazzy");
        Screen.choose("CubeIn");
        Screen.tap(settings, "external_browser");
        settings.finish();
        reader.pause().resume();

        // The chosen CubeIn must reach the pager's private effect field, which is read by
        // reflection.
        assertEquals(JazzyViewPager.TransitionEffect.CubeIn, ReflectionHelpers.getField(main.articlePager, "effect"));
        // The list is waited on again after the resume before its first row is read.
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(main.recyclerView).contains("Second story")));
        View row = main.recyclerView.getChildAt(0);
        TextView title = row.findViewById(R.id.firstLine);
        // Extra Large is 22 sp; a grid cell's title is 2 sp smaller.
        assertEquals(22 - 2, title.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);

        // With external_browser switched on, the full-article button must start an ACTION_VIEW for
        // the first article's link.
        row.findViewById(R.id.rss_container).performClick();
        assertTrue(Jobs.idleUntil(() -> main.articlePager.findViewById(R.id.see_full_article) != null));
        main.articlePager.findViewById(R.id.see_full_article).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.articleAdapter.getItems().get(0).getLink(), browser.getDataString());
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    /**
     * Works only for views whose background is a ColorDrawable; any other background throws
     * ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
