/*
 * Places two ticker widgets over one cached feed and changes settings through the first widget's
 * Settings screen, then checks that only that widget's drawn views change while the second keeps
 * its defaults. The first test covers text size, speed, direction, separator, sort order,
 * timestamps and tap actions. The second picks a theme in ThemePicker and checks the backgrounds
 * of both widgets and of the preview. Jobs.newProcess runs after each test.
 */
package com.jt.ticker.newsfeeder.settings;

import static com.jt.ticker.newsfeeder.settings.SettingsScreenTest.cachedFeed;
import static com.jt.ticker.newsfeeder.settings.SettingsScreenTest.placeWidget;
import static com.jt.ticker.newsfeeder.settings.SettingsScreenTest.tapWidget;
import static com.jt.ticker.newsfeeder.settings.SettingsScreenTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.widget.Selector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J27, J28: each widget's look and tap actions, and its theme. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void newProcess() {
        Jobs.newProcess();
    }

    @Test
    public void appearanceChosenForOneWidgetShowsInItsViewsOnly() {
        // cachedFeed gives Bravo the newest time and Alpha and Charlie times one and two minutes
        // earlier, so a title sort moves Alpha ahead of Bravo.
        cachedFeed(app, "Tech", "http://127.0.0.1:9/tech.xml", "Bravo", "Alpha", "Charlie");
        int a = placeWidget(app);
        int b = placeWidget(app);

        Settings settings = tapWidget(app, a, R.id.widget_settings_button);
        Screen.tap(settings, "widget_text_size");
        Screen.choose("Large");
        Screen.tap(settings, "widget_speed");
        Screen.choose("Fast");
        Screen.tap(settings, "rev_widget");
        Screen.tap(settings, "separator");
        Screen.choose("\u2605");
        Screen.tap(settings, "sort");
        Screen.choose("Title, A to Z");
        Screen.tap(settings, "timestamps");
        Screen.tap(settings, "timestamp");
        // The timestamp format row is matched by the current time formatted as "MMM d".
        Screen.choose(Settings.formatDate("MMM d", Settings.now()));
        Screen.tap(settings, "widget_title_action");
        Screen.choose("Open the settings");
        Screen.tap(settings, "widget_ticker_action");
        Screen.choose("Choose a feed");

        View shownA = widget(app, a);
        TextView descA = shownA.findViewById(R.id.desc);
        String date = Settings.formatDate("MMM d", 1600000000000L);
        // The expected text is sorted by title, and each headline is prefixed by its bracketed
        // "MMM d" date and followed by two no-break spaces, the chosen separator and two more
        // no-break spaces. The date is formatted from 1600000000000L, the time cachedFeed gives
        // its newest item.
        assertTrue(descA.getText().toString(), descA.getText().toString().startsWith(
                "[" + date + "] Alpha\u00a0\u00a0\u2605\u00a0\u00a0[" + date + "] Bravo\u00a0\u00a0\u2605"));
        // Large shows as a text size of 16 here, against 14 on the untouched widget b.
        assertEquals(16, descA.getTextSize(), 0.01);
        Animation ticker = ((ViewGroup) shownA).getLayoutAnimation().getAnimation();
        // Fast gives a ticker animation of 4000 ms, and with rev_widget on the animation starts
        // from an X value of -1.
        assertEquals(4000, ticker.getDuration());
        assertEquals(-1f, ReflectionHelpers.getField(ticker, "mFromXValue"), 0);
        // With the title action set to open the settings, the title tap starts Settings for widget
        // a, and the ticker action sends taps on the text to Selector.
        Intent fromTitle = tap(shownA, R.id.appwidget_title);
        assertEquals(Settings.class.getName(), fromTitle.getComponent().getClassName());
        assertEquals(a, fromTitle.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        Intent fromTicker = tap(shownA, R.id.desc);
        assertEquals(Selector.class.getName(), fromTicker.getComponent().getClassName());
        assertEquals(a, fromTicker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        View shownB = widget(app, b);
        TextView descB = shownB.findViewById(R.id.desc);
        // Widget b keeps its defaults: no timestamps, the stored order with Bravo first, and the
        // default separator.
        assertTrue(descB.getText().toString(), descB.getText().toString().startsWith("Bravo\u00a0\u00a0\u25cf"));
        assertEquals(14, descB.getTextSize(), 0.01);
        // Since b's title action was never changed, its title tap goes to Selector.
        Intent fromTitleB = tap(shownB, R.id.appwidget_title);
        assertEquals(Selector.class.getName(), fromTitleB.getComponent().getClassName());
        assertEquals(b, fromTitleB.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Toggling prefFeedPrefs for a hides a's settings button and leaves b's visible.
        Screen.tap(settings, "prefFeedPrefs");
        assertEquals(View.GONE, widget(app, a).findViewById(R.id.widget_settings_button).getVisibility());
        assertEquals(View.VISIBLE, widget(app, b).findViewById(R.id.widget_settings_button).getVisibility());
    }

    @Test
    public void themePickedForOneWidgetRedrawsItAndThePreviewWithThatTheme() {
        cachedFeed(app, "Tech", "http://127.0.0.1:9/tech.xml", "Alpha");
        int a = placeWidget(app);
        int b = placeWidget(app);
        widget(app, a).findViewById(R.id.widget_settings_button).performClick();
        ActivityController<Settings> settings = Screen.follow(Settings.class, shadowOf(app).getNextStartedActivity());

        Screen.tap(settings.get(), "widget_theme");
        ThemePicker picker = Screen.follow(ThemePicker.class, shadowOf(settings.get()).getNextStartedActivity()).get();
        ListView themes = picker.findViewById(R.id.theme_listview);
        // Clicks theme row index 5, after which the picker must finish at once; pausing and
        // resuming Settings and then idling lets the widgets and the preview redraw.
        themes.getAdapter().getView(5, null, themes).performClick();
        assertTrue(picker.isFinishing());
        settings.pause().resume();
        ShadowLooper.idleMainLooper();

        // Theme index 5 shows as the titleshape06 and descshape06 backgrounds on a and on the
        // preview, while b keeps titleshape02.
        assertEquals(R.drawable.titleshape06, drawn(widget(app, a), R.id.appwidget_title));
        assertEquals(R.drawable.descshape06, drawn(widget(app, a), R.id.desc_container));
        assertEquals(R.drawable.titleshape02, drawn(widget(app, b), R.id.appwidget_title));
        assertEquals(R.drawable.titleshape06, drawn(settings.get().getListView(), R.id.preview_appwidget_title));
    }

    /**
     * Returns the resource id that the view's background drawable was created from, as the
     * Robolectric shadow records it.
     */
    private static int drawn(View view, int id) {
        return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks a widget view and returns the intent of the activity that the click started.
     */
    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
