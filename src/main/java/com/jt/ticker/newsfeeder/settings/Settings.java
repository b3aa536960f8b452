/*
 * Hosts the preference screen and a large set of static accessors that the rest of the app uses to
 * read and write settings. onCreate loads one preferences XML, drops the group that does not apply
 * and routes every click in the remaining group to onPreferenceClick, which either writes a value
 * at once or opens a dialog. Every dialog reports its dismissal to onDismiss, which pushes widget
 * changes to the widget and preview or recomputes the update interval. The static widgetId set in
 * onCreate is shared with the adapters and ThemePicker, so it must be set before any widget dialog
 * opens.
 */
package com.jt.ticker.newsfeeder.settings;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.IntervalDialogAdapter;
import com.jt.ticker.newsfeeder.adapter.JazzyAnimationAdapter;
import com.jt.ticker.newsfeeder.adapter.SeparatorAdapter;
import com.jt.ticker.newsfeeder.adapter.SortAdapter;
import com.jt.ticker.newsfeeder.adapter.TextSizeAdapter;
import com.jt.ticker.newsfeeder.adapter.ViewModeAdapter;
import com.jt.ticker.newsfeeder.adapter.ViewerTextSizeAdapter;
import com.jt.ticker.newsfeeder.adapter.WidgetSpeedAdapter;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.UpdateChecker;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The settings screen and the app's preference store. App-wide values live in the default
 * SharedPreferences; each widget's values live in a file of their own, "widget_" + its id. Started
 * from a widget (its settings button or a tap action "settings", both with EXTRA_APPWIDGET_ID) it
 * shows that widget's settings, otherwise the app settings.
 */
public class Settings extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceClickListener, DialogInterface.OnDismissListener {

    /**
     * The widget whose settings and preview are shown.
     */
    public static int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Mirror of "viewer_theme", set when the screen is created.
     */
    public static boolean isDarkTheme;
    /**
     * Raised by the theme picker; the preview is redrawn on the next resume.
     */
    public static boolean needsPreviewRefresh;

    /**
     * Patterns offered for the widget's "timestamp" setting: a stored value of i picks entry i,
     * and the value equal to the length, 10, means relative time.
     */
    private static final int[] TIMESTAMP_FORMATS = {R.string.timestamp1, R.string.timestamp2,
            R.string.timestamp3, R.string.timestamp4, R.string.timestamp5, R.string.timestamp6,
            R.string.timestamp7, R.string.timestamp8, R.string.timestamp9, R.string.timestamp10};
    // Index = sort code: 0 newest first, 1 oldest first, 2 title Z to A, 3 title A to Z, 4 random.
    private static final int[] SORT_LABELS = {R.string.date_descending, R.string.date_ascending,
            R.string.alpha_descending, R.string.alpha_ascending, R.string.random};
    /**
     * Fallback for both widget text colours when none was saved for that widget.
     */
    private static final int DEFAULT_WIDGET_TEXT_COLOR = -855310;

    /**
     * True only when the launching intent carried a widget id; it decides which preference group
     * is shown and what onDismiss does.
     */
    private boolean widgetSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read and applied before super.onCreate and setContentView, so the views inflated below
        // already take the chosen theme.
        isDarkTheme = getBooleanPref(getApplicationContext(), "viewer_theme");
        setTheme(isDarkTheme ? R.style.AppThemeDark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);

        // Without the extra, the previous static value is kept, so an app-settings launch still
        // carries the last widget id; widgetSettings, not this id, decides the mode.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        widgetSettings = getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(widgetSettings ? R.string.pref_widget_title : R.string.pref_title);
        toolbar.setBackgroundColor(getBackgroundColor(this, isDarkTheme));
        toolbar.setTitleTextColor(getTextColorPrimary(this, isDarkTheme));
        toolbar.setNavigationIcon(isDarkTheme ? R.drawable.ic_chevron_left_white_48dp : R.drawable.ic_chevron_left_black_48p);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getListView().setBackgroundColor(getBackgroundColor(this, isDarkTheme));

        addPreferencesFromResource(R.xml.preferences);
        // The XML holds both groups; removing the unused one leaves the kept group at index 0,
        // which the next line relies on.
        getPreferenceScreen().removePreference(findPreference(widgetSettings ? "app_settings" : "widget_settings"));
        PreferenceGroup shown = (PreferenceGroup) getPreferenceScreen().getPreference(0);
        // Only direct children of the kept group get this listener, so a nested preference would
        // not reach onPreferenceClick.
        for (int i = 0; i < shown.getPreferenceCount(); i++) {
            shown.getPreference(i).setOnPreferenceClickListener(this);
        }
        // These checkbox states come from the widget's own file rather than the default store that
        // preferences persist to, so they are set by hand for the current widget.
        if (widgetSettings) {
            ((CheckBoxPreference) findPreference("rev_widget")).setChecked(getWidgetBoolean(this, "rev_widget", widgetId));
            ((CheckBoxPreference) findPreference("prefFeedPrefs")).setChecked(getFeedPrefsEnabled(this, widgetId));
            ((CheckBoxPreference) findPreference("timestamps")).setChecked(getWidgetBoolean(this, "timestamps", widgetId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before redrawing, so one theme pick causes one redraw; in app mode
        // it stays raised until a widget screen resumes.
        if (needsPreviewRefresh && widgetSettings) {
            needsPreviewRefresh = false;
            refreshPreview();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context c = getApplicationContext();
        AlertDialog dialog;
        // An unlisted key reaches the final return false, which leaves the click unhandled.
        switch (preference.getKey()) {
            case "viewer_theme":
                // The reader takes the new theme when it resumes.
                RssMain.darkTheme = ((CheckBoxPreference) preference).isChecked();
                RssMain.viewerSettingsChanged = true;
                // recreate reruns onCreate, which reads viewer_theme again to pick this screen's
                // theme and colours.
                recreate();
                return true;
            case "viewer_text_size":
                // Each adapter is given the dialog that hosts it; the dialog's dismissal then runs
                // onDismiss.
                dialog = newDialog(preference);
                showList(dialog, new ListView(this), new ViewerTextSizeAdapter(this, items(R.array.pref_text_sizes), dialog));
                return true;
            case "defaultViewmode":
                dialog = newDialog(preference);
                showList(dialog, new ListView(this), new ViewModeAdapter(this, items(R.array.pref_view_modes), dialog));
                return true;
            case "jazzy":
                // Offers every transition effect by its enum name in declaration order, so a new
                // enum constant adds a row by itself.
                List<String> effects = new ArrayList<>();
                for (JazzyViewPager.TransitionEffect effect : JazzyViewPager.TransitionEffect.values()) {
                    effects.add(effect.name());
                }
                dialog = newDialog(preference);
                showList(dialog, new ListView(this), new JazzyAnimationAdapter(this, effects, dialog));
                return true;
            case "updateInterval":
                dialog = newDialog(preference);
                // onDismiss afterwards reads the label saved under updateInterval and derives the
                // interval in milliseconds from it.
                showList(dialog, new ListView(this), new IntervalDialogAdapter(this, items(R.array.pref_update_intervals), dialog));
                return true;
            case "check_update":
                // While UpdateChecker.running is set, further taps start no new check.
                if (!UpdateChecker.running) {
                    new UpdateChecker(this).execute();
                }
                return true;
            case "widget_theme":
                // ThemePicker is a separate activity told the widget id; when the user returns,
                // onResume redraws the preview if needsPreviewRefresh was raised.
                startActivity(new Intent(this, ThemePicker.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                return true;
            case "widget_speed":
                dialog = newDialog(preference);
                WidgetSpeedAdapter speedAdapter = new WidgetSpeedAdapter(this, items(R.array.pref_widget_speeds), dialog);
                // Tells the adapter which widget the chosen speed belongs to, since this screen
                // may be editing any widget.
                speedAdapter.setSpeedTarget(widgetId);
                showList(dialog, new ListView(this), speedAdapter);
                return true;
            case "widget_text_size":
                dialog = newDialog(preference);
                TextSizeAdapter sizeAdapter = new TextSizeAdapter(this, items(R.array.pref_text_sizes), dialog);
                sizeAdapter.setSizeTarget(widgetId);
                showList(dialog, new ListView(this), sizeAdapter);
                return true;
            case "separator":
                GridView grid = new GridView(this);
                // Separator choices are laid out five to a row in a grid instead of a list.
                grid.setNumColumns(5);
                dialog = newDialog(preference);
                showList(dialog, grid, new SeparatorAdapter(this, items(R.array.pref_separators), dialog, widgetId));
                return true;
            case "sort":
                // Same rows as the viewer's sort dialog, whose order SortAdapter's codes follow.
                List<String> orders = new ArrayList<>();
                for (int label : new int[]{R.string.date_ascending, R.string.date_descending,
                        R.string.alpha_ascending, R.string.alpha_descending, R.string.random}) {
                    orders.add(getString(label));
                }
                dialog = newDialog(preference);
                SortAdapter sortAdapter = new SortAdapter(this, orders, dialog);
                // setMode is given the widget id, not a sort code.
                sortAdapter.setMode(widgetId);
                showList(dialog, new ListView(this), sortAdapter);
                return true;
            case "rev_widget":
            case "prefFeedPrefs":
            case "timestamps":
                // The three widget checkboxes share one path: the new checked state is copied into
                // the widget's own file under the same key, then the preview and the widget are
                // redrawn.
                saveWidgetBoolean(c, preference.getKey(), ((CheckBoxPreference) preference).isChecked(), widgetId);
                widgetChanged();
                return true;
            case "timestamp":
                // 0 to 9 pick a format, 10 the relative time.
                String[] samples = new String[TIMESTAMP_FORMATS.length + 1];
                for (int i = 0; i < TIMESTAMP_FORMATS.length; i++) {
                    // Each row shows the current time in that pattern, so the user picks from
                    // samples rather than pattern strings.
                    samples[i] = formatDate(getString(TIMESTAMP_FORMATS[i]), now());
                }
                samples[TIMESTAMP_FORMATS.length] = relativeTimeString(c, now());
                // chooseWidgetInt stores the picked row index, so the stored value maps straight
                // back to TIMESTAMP_FORMATS, or to relative time for 10.
                chooseWidgetInt(preference, samples);
                return true;
            case "widget_title_action":
            case "widget_ticker_action":
                // Both tap actions share one label list; only the row index is stored, under each
                // preference's own key.
                chooseWidgetInt(preference, getResources().getStringArray(R.array.pref_widget_actions));
                return true;
        }
        return false;
    }

    /**
     * After a widget dialog the widget and its preview are redrawn; after an app dialog the update
     * interval in milliseconds is brought in step with the chosen label.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (widgetSettings) {
            widgetChanged();
        } else {
            // The stored label's position in the label array picks the minutes from the parallel
            // minutes array; e.g. if the third label is stored, minutes[2] times 60000 is saved. A
            // label not in the array, or none at all, gives -1 and leaves the old value. The int
            // minutes are multiplied by a long constant, so the product is computed in long.
            int index = items(R.array.pref_update_intervals).indexOf(getStringPref(this, "updateInterval"));
            if (index >= 0) {
                saveLong(this, "updateIntervalMilliseconds",
                        getResources().getIntArray(R.array.pref_update_interval_minutes)[index] * DateUtils.MINUTE_IN_MILLIS);
            }
        }
    }

    /**
     * Shared by every list dialog: themed like the screen, titled after the preference and wired
     * to onDismiss, so the follow-up work runs however the dialog closes.
     */
    private AlertDialog newDialog(Preference preference) {
        return new AlertDialog.Builder(this, isDarkTheme ? R.style.DialogThemeDark : R.style.DialogThemeDay)
                .setTitle(preference.getTitle())
                .setOnDismissListener(this)
                .create();
    }

    /**
     * The list or grid becomes the dialog's whole content; the adapter is attached before show, so
     * the first layout already has its rows.
     */
    private void showList(AlertDialog dialog, AbsListView list, ListAdapter adapter) {
        list.setAdapter(adapter);
        dialog.setView(list);
        dialog.show();
    }

    /**
     * The checked row is the widget's stored int, 0 when unset; a pick writes the row index to the
     * widget's file and dismisses, and through onDismiss the preview and the widget are redrawn.
     */
    private void chooseWidgetInt(Preference preference, CharSequence[] labels) {
        final String key = preference.getKey();
        new AlertDialog.Builder(this, isDarkTheme ? R.style.DialogThemeDark : R.style.DialogThemeDay)
                .setTitle(preference.getTitle())
                .setSingleChoiceItems(labels, getWidgetInt(this, key, widgetId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        putWidgetInt(getApplicationContext(), key, which, widgetId);
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(this)
                .show();
    }

    /**
     * A fixed-size list over the array, used for indexOf lookups and as adapter data.
     */
    private List<String> items(int arrayRes) {
        return Arrays.asList(getResources().getStringArray(arrayRes));
    }

    private void widgetChanged() {
        // Preview first, then the home-screen widget, both for the current widgetId.
        refreshPreview();
        WidgetUpdateService.refreshWidget(getApplicationContext(), widgetId);
    }

    // The preview restyles its backgrounds and restarts its animation only when these are raised.
    private void refreshPreview() {
        PreviewPreference preview = (PreviewPreference) findPreference("preview");
        preview.widgetPending = true;
        preview.animationPending = true;
        // invalidateViews rebuilds the visible rows, so the preview row is drawn again with the
        // raised flags.
        getListView().invalidateViews();
    }

    //-----------------------------------------------------------------------------------
    // App-wide preferences

    private static SharedPreferences prefs(Context c) {
        // Every app-wide accessor below goes through this default store, the same one the
        // preference screen persists to.
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static boolean contains(Context c, String key) {
        return prefs(c).contains(key);
    }

    public static boolean getBooleanPref(Context c, String key) {
        // A missing key reads as false; getBoolean and getBooleanSetting below return the same
        // result.
        return prefs(c).getBoolean(key, false);
    }

    public static boolean getBoolean(Context c, String key) {
        return getBooleanPref(c, key);
    }

    public static boolean getBooleanSetting(Context c, String key) {
        return getBooleanPref(c, key);
    }

    public static void saveBoolean(Context c, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the value; all the setters below behave the same way.
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(Context c, String key, boolean value) {
        saveBoolean(c, key, value);
    }

    public static void saveBooleanSetting(Context c, String key, boolean value) {
        saveBoolean(c, key, value);
    }

    public static void savePreference(Context c, String key, boolean value) {
        saveBoolean(c, key, value);
    }

    public static String getStringPref(Context c, String key) {
        // A missing key reads as null, which sortCode, textSize and getLayoutMode treat as the
        // default choice.
        return prefs(c).getString(key, null);
    }

    public static String getString(Context c, String key) {
        return getStringPref(c, key);
    }

    public static void saveString(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).apply();
    }

    public static void putString(Context c, String key, String value) {
        saveString(c, key, value);
    }

    public static void saveStringSetting(Context c, String key, String value) {
        saveString(c, key, value);
    }

    public static void putInt(Context c, String key, int value) {
        prefs(c).edit().putInt(key, value).apply();
    }

    public static void saveInt(Context c, String key, int value) {
        putInt(c, key, value);
    }

    public static void saveLong(Context c, String key, long value) {
        prefs(c).edit().putLong(key, value).apply();
    }

    public static void putLong(Context c, String key, long value) {
        saveLong(c, key, value);
    }

    public static long getLongPref(Context c, String key) {
        // A missing long reads as 0, so something never updated counts as updated at the epoch and
        // isDue reports it due.
        return prefs(c).getLong(key, 0);
    }

    public static long getLongPreference(Context c, String key) {
        return getLongPref(c, key);
    }

    public static long getSetting(Context c, String key) {
        return getLongPref(c, key);
    }

    public static void removeSetting(Context c, String key) {
        prefs(c).edit().remove(key).apply();
    }

    public static void removePreference(Context c, String key) {
        removeSetting(c, key);
    }

    /**
     * Forgets the URL stored under a feed title.
     */
    public static void removeFeed(Context c, String title) {
        // Feed titles are used directly as keys in the app-wide store.
        removeSetting(c, title);
    }

    public static boolean hasRevWidget(Context c) {
        // Checks the app-wide store, not any widget's file, so per-widget values saved by this
        // screen do not count.
        return contains(c, "rev_widget");
    }

    //-----------------------------------------------------------------------------------
    // Per-widget preferences

    private static SharedPreferences widgetPrefs(Context c, int id) {
        // One private file per widget id; e.g. id 42 uses "widget_42".
        return c.getSharedPreferences("widget_" + id, Context.MODE_PRIVATE);
    }

    public static boolean hasWidgetSetting(Context c, String key, int id) {
        return widgetPrefs(c, id).contains(key);
    }

    public static void removeWidgetSettings(Context c, int id) {
        // Empties every value in that widget's file; later reads return the defaults.
        widgetPrefs(c, id).edit().clear().apply();
    }

    public static boolean getWidgetBoolean(Context c, String key, int id) {
        // A missing key reads as false; prefFeedPrefs is the exception, read with true by
        // getFeedPrefsEnabled.
        return widgetPrefs(c, id).getBoolean(key, false);
    }

    public static void saveWidgetBoolean(Context c, String key, boolean value, int id) {
        widgetPrefs(c, id).edit().putBoolean(key, value).apply();
    }

    public static void putWidgetBoolean(Context c, String key, boolean value, int id) {
        saveWidgetBoolean(c, key, value, id);
    }

    public static String getWidgetString(Context c, String key, int id) {
        return widgetPrefs(c, id).getString(key, null);
    }

    public static void saveWidgetString(Context c, String key, String value, int id) {
        widgetPrefs(c, id).edit().putString(key, value).apply();
    }

    public static void putWidgetString(Context c, String key, String value, int id) {
        saveWidgetString(c, key, value, id);
    }

    public static void saveWidgetSetting(Context c, String key, String value, int id) {
        saveWidgetString(c, key, value, id);
    }

    public static int getWidgetInt(Context c, String key, int id) {
        // A missing int reads as 0, which is also the first row in chooseWidgetInt dialogs.
        return widgetPrefs(c, id).getInt(key, 0);
    }

    public static void putWidgetInt(Context c, String key, int value, int id) {
        widgetPrefs(c, id).edit().putInt(key, value).apply();
    }

    /**
     * The feed the widget shows, or null when it has none.
     */
    public static CharSequence getWidgetFeed(Context c, int id) {
        // Same "currentFeed" key as the viewer's, but read from the widget's file.
        return getWidgetString(c, "currentFeed", id);
    }

    public static CharSequence getFeedTitle(Context c, int id) {
        return getWidgetFeed(c, id);
    }

    public static CharSequence getWidgetFeedName(Context c, int id) {
        return getWidgetFeed(c, id);
    }

    /**
     * Ticker layout for the widget's speed and direction, the same pairs the preview animates.
     */
    public static int getWidgetLayoutId(Context c, int id) {
        // The speed label and the direction pick one of six layouts; any label other than "Fast"
        // or "Slow", null included, uses the normal-speed pair. E.g. "Slow" with rev_widget set
        // gives widget_ticker_rev_slow.
        String speed = getWidgetString(c, "widget_speed", id);
        boolean reversed = getWidgetBoolean(c, "rev_widget", id);
        if ("Fast".equals(speed)) {
            return reversed ? R.layout.widget_ticker_rev_fast : R.layout.widget_ticker_fast;
        } else if ("Slow".equals(speed)) {
            return reversed ? R.layout.widget_ticker_rev_slow : R.layout.widget_ticker_slow;
        }
        return reversed ? R.layout.widget_ticker_rev : R.layout.widget_ticker;
    }

    public static int getWidgetLayout(Context c, int id) {
        return getWidgetLayoutId(c, id);
    }

    public static int getWidgetSortOrder(Context c, int id) {
        // The stored label becomes a sort code through sortCode, 0 when unset.
        return sortCode(c, getWidgetString(c, "sort", id));
    }

    /**
     * Whether the widget shows its title bar and buttons.
     */
    public static boolean getFeedPrefsEnabled(Context c, int id) {
        // Defaults to true, unlike the other widget booleans, so a new widget shows its bar until
        // the box is cleared.
        return widgetPrefs(c, id).getBoolean("prefFeedPrefs", true);
    }

    public static int getTextSizeSp(Context c, int id) {
        // The label maps to sp through the widget size array; a missing label counts as Medium.
        return textSize(c, getWidgetString(c, "widget_text_size", id), R.array.pref_widget_text_sizes_sp);
    }

    public static int getTitleTextColor(Context c, int id) {
        // Stored as an ARGB int; the title and headline colours share one default.
        return widgetPrefs(c, id).getInt("widget_title_text_color", DEFAULT_WIDGET_TEXT_COLOR);
    }

    public static int getHeadlineTextColor(Context c, int id) {
        return widgetPrefs(c, id).getInt("widget_headline_text_color", DEFAULT_WIDGET_TEXT_COLOR);
    }

    /**
     * A widget without "widget_theme" takes the theme it was previewed with, 0 when none.
     */
    public static int getDefaultWidgetTheme(Context c, int id) {
        return getWidgetInt(c, "widget_theme_preview", id);
    }

    public static int getWidgetThemeStyle(Context c) {
        // Reads the static widgetId, not a passed id, so it only fits while that widget is the one
        // being edited; the stored index must lie within ThemePicker.themeDrawables.
        return ThemePicker.themeDrawables[getWidgetInt(c, "widget_theme_preview", widgetId)];
    }

    //-----------------------------------------------------------------------------------
    // Feeds and the viewer

    /**
     * The feed shown in the viewer, or null when none was chosen.
     */
    public static CharSequence getFeedName(Context c) {
        // Same "currentFeed" key as the widgets use, but in the app-wide store.
        return getStringPref(c, "currentFeed");
    }

    public static CharSequence getCurrentFeed(Context c) {
        return getFeedName(c);
    }

    public static String getFeedUrl(Context c, String title) {
        // A feed's URL is stored with the feed title itself as the key.
        return getStringPref(c, title);
    }

    /**
     * The title under which a feed URL is stored, or null.
     */
    public static String resolveFeedUrl(Context c, String url) {
        // Linear scan that reads each title's stored URL; the first match wins. url must not be
        // null, since equals is called on it.
        for (String title : WidgetUpdateService.loadFeedTitles(c)) {
            if (url.equals(getFeedUrl(c, title))) {
                return title;
            }
        }
        return null;
    }

    /**
     * The subscribed feed titles, or null when there are none.
     */
    public static ArrayList<String> getFeedTitles(Context c) {
        ArrayList<String> titles = WidgetUpdateService.loadFeedTitles(c);
        // An empty list becomes null, so callers test for null rather than for isEmpty.
        return titles.isEmpty() ? null : titles;
    }

    /**
     * The feed's own layout ("linear", "grid" or "card"), else the default view mode in that form.
     */
    public static String getLayoutMode(Context c, String feedName) {
        // The map from RssMain is keyed by feed name; a null map or a missing entry falls through
        // to the default mode.
        HashMap viewModes = RssMain.loadViewModes(c);
        Object mode = viewModes == null ? null : viewModes.get(feedName);
        if (mode != null) {
            return mode.toString();
        }
        String defaultMode = getDefaultViewmode(c);
        // The default is stored as a label: null or "List" become "linear", and any other label is
        // lower-cased, e.g. "Grid" becomes "grid".
        return defaultMode == null || defaultMode.equals("List") ? "linear" : defaultMode.toLowerCase(Locale.US);
    }

    public static String getLayoutMode(Context c) {
        // This overload returns the stored label unchanged, not the lower-case form.
        return getDefaultViewmode(c);
    }

    public static String getDefaultViewmode(Context c) {
        return getStringPref(c, "defaultViewmode");
    }

    public static void setDefaultViewmode(Context c, String mode) {
        saveString(c, "defaultViewmode", mode);
    }

    public static int getSortOrder(Context c) {
        return sortCode(c, getStringPref(c, "sort"));
    }

    /**
     * Compares the stored label with each SORT_LABELS string in the current language; the matching
     * index is the code, e.g. the alpha_ascending label gives 3. No match, null included, gives 0,
     * newest first.
     */
    private static int sortCode(Context c, String label) {
        for (int i = 0; i < SORT_LABELS.length; i++) {
            if (c.getString(SORT_LABELS[i]).equals(label)) {
                return i;
            }
        }
        return 0;
    }

    public static float getViewerTextSize(Context c) {
        // The stored label maps to sp through the viewer size array.
        return textSize(c, getStringPref(c, "viewer_text_size"), R.array.pref_viewer_text_sizes_sp);
    }

    /**
     * The viewer's title text size in pixels.
     */
    public static float getTitleTextSize(Context c) {
        // Converts the sp size to pixels with the display's density and font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getViewerTextSize(c), c.getResources().getDisplayMetrics());
    }

    // Sizes in sp for a size label; an unknown or missing label counts as "Medium".
    private static int textSize(Context c, String label, int sizesRes) {
        // Both sp arrays are indexed by the label's position in pref_text_sizes, so they must list
        // their sizes in the same order. E.g. if "Medium" is second, an unknown label reads index
        // 1.
        List<String> labels = Arrays.asList(c.getResources().getStringArray(R.array.pref_text_sizes));
        int index = labels.indexOf(label);
        return c.getResources().getIntArray(sizesRes)[index < 0 ? labels.indexOf("Medium") : index];
    }

    /**
     * A feed is due once the update interval has passed since its last update, or when an update
     * is forced.
     */
    public static boolean isUpdateDue(Context c, String key) {
        // forceUpdate is stored as the string "true"; equals on the literal makes a missing value
        // false.
        return "true".equals(getStringPref(c, "forceUpdate")) || isDue(c, RssMain.getLastUpdate(c, key));
    }

    public static boolean shouldRefresh(Context c, String url) {
        return isUpdateDue(c, url);
    }

    public static boolean needsDownload(Context c) {
        // One shared timestamp under allFeedsCached covers all feeds together.
        return isDue(c, getLongPref(c, "allFeedsCached"));
    }

    private static boolean isDue(Context c, long lastUpdate) {
        // The interval is one hour until onDismiss saves another. E.g. with 30 minutes saved,
        // 1800000 ms, an update becomes due once 1800000 ms or more have passed since the last
        // one.
        return now() - lastUpdate >= prefs(c).getLong("updateIntervalMilliseconds", AlarmManager.INTERVAL_HOUR);
    }

    public static void saveCount(Context c, String feed, int count) {
        // The count is stored under the feed name plus "COUNT", e.g. "NewsCOUNT".
        putInt(c, feed + "COUNT", count);
    }

    public static int getEntryCount(Context c) {
        return prefs(c).getInt("entryCount", 0);
    }

    public static void saveEntryCount(Context c, int count) {
        putInt(c, "entryCount", count);
    }

    public static int getAdCounter(Context c) {
        return prefs(c).getInt("adCounter", 0);
    }

    public static void setAdCounter(Context c, int count) {
        putInt(c, "adCounter", count);
    }

    public static void setAdHeight(Context c, int dp) {
        putInt(c, "adHeight", dp);
    }

    /**
     * The purchase flag. The app never sets it; only a test may.
     */
    public static boolean isAdFree(Context c) {
        return getBooleanPref(c, "adFree");
    }

    public static boolean isLayoutSettingsSet(Context c) {
        // Reports exactly the same flag as isAdFree.
        return isAdFree(c);
    }

    //-----------------------------------------------------------------------------------
    // Read articles: links and titles of every article marked read

    public static ArrayList<String> loadArticleList(Context c) {
        // A missing set reads as empty; the result is a new list, so callers may change it without
        // touching the stored set.
        return new ArrayList<>(prefs(c).getStringSet("readArticles", new HashSet<String>()));
    }

    private static void saveArticleList(Context c, Set<String> articles) {
        prefs(c).edit().putStringSet("readArticles", articles).apply();
    }

    public static void addArticle(Context c, String link, String title) {
        // Links and titles share one set, so an article counts as read by either one; the stored
        // set is copied and never edited in place.
        Set<String> articles = new HashSet<>(loadArticleList(c));
        articles.add(link);
        articles.add(title);
        saveArticleList(c, articles);
    }

    public static void removeArticle(Context c, String link, String title) {
        Set<String> articles = new HashSet<>(loadArticleList(c));
        // Both identifiers are removed; if another article shares the same title, its mark goes
        // too.
        articles.remove(link);
        articles.remove(title);
        saveArticleList(c, articles);
    }

    /**
     * Whether either identifier is in the list; a null list is loaded first.
     */
    public static boolean containsArticle(Context c, String first, String second, ArrayList<String> list) {
        // A preloaded list lets callers check many items with a single load.
        if (list == null) {
            list = loadArticleList(c);
        }
        return list.contains(first) || list.contains(second);
    }

    public static boolean isFiltered(Context c, String first, String second, ArrayList<String> list) {
        return containsArticle(c, first, second, list);
    }

    /**
     * Drops read marks of articles that are no longer in the given list.
     */
    public static void trimArticles(Context c, ArrayList<FeedItem> items) {
        Set<String> current = new HashSet<>();
        for (FeedItem item : items) {
            current.add(item.getLink());
            current.add(item.getTitle());
        }
        Set<String> articles = new HashSet<>(loadArticleList(c));
        // Keeps only marks whose link or title appears among the given items; an empty list clears
        // every mark.
        articles.retainAll(current);
        saveArticleList(c, articles);
    }

    //-----------------------------------------------------------------------------------
    // Connectivity

    private static NetworkInfo activeNetwork(Context c) {
        // Returns null when no network is active; isConnected tests for that before using it.
        return ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context c) {
        NetworkInfo info = activeNetwork(c);
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context c) {
        return isConnected(c);
    }

    /**
     * Connected, and on Wi-Fi when "use_wifi_only" is set.
     */
    public static boolean isNetworkAllowed(Context c) {
        // With use_wifi_only off, any connection passes; with it on, only TYPE_WIFI passes, so
        // mobile data is refused. activeNetwork is only reached after isConnected has returned
        // true.
        return isConnected(c) && (!getBooleanPref(c, "use_wifi_only") || activeNetwork(c).getType() == ConnectivityManager.TYPE_WIFI);
    }

    //-----------------------------------------------------------------------------------
    // Theme colours

    public static int getTextColorPrimary(Context c, boolean dark) {
        return ContextCompat.getColor(c, dark ? R.color.textColorPrimary : R.color.textColorPrimaryDark);
    }

    public static int getTextColor(Context c, boolean dark) {
        return getTextColorPrimary(c, dark);
    }

    public static int getTitleColor(Context c, boolean dark) {
        return getTextColorPrimary(c, dark);
    }

    /**
     * The colour of the article list area the add-feed button sits in.
     */
    public static int getAccentColor(Context c, boolean dark) {
        return ContextCompat.getColor(c, dark ? R.color.colorPrimaryDark : R.color.colorAccent);
    }

    public static int getBackgroundColor(Context c, boolean dark) {
        // Dark uses plain black, the day theme the app's primary colour.
        return dark ? ContextCompat.getColor(c, android.R.color.black) : ContextCompat.getColor(c, R.color.colorPrimary);
    }

    public static ColorStateList getTintList(Context c, boolean dark) {
        return ColorStateList.valueOf(ContextCompat.getColor(c, dark ? R.color.dateColorPrimary : R.color.dateColorPrimaryDark));
    }

    public static ColorStateList getColorStateList(Context c, boolean dark) {
        return getTintList(c, dark);
    }

    public static int getThemeColorPrimary(Context c) {
        return ContextCompat.getColor(c, R.color.colorPrimary);
    }

    public static int getPrimaryColor(Context c) {
        return getThemeColorPrimary(c);
    }

    public static int getThemeColorPrimaryDark(Context c) {
        return ContextCompat.getColor(c, R.color.colorPrimaryDark);
    }

    /**
     * The "All Feeds" icon for a dark or a day background.
     */
    public static int getAllFeedsIcon(boolean dark) {
        return dark ? R.drawable.all_feeds_icon : R.drawable.all_feeds_icon_light;
    }

    public static int getWidgetBoxDrawable(boolean dark) {
        return getAllFeedsIcon(dark);
    }

    public static int getAllFeedsIcon(Context c) {
        return getAllFeedsIcon(getBooleanPref(c, "viewer_theme"));
    }

    public static int getWidgetBackgroundRes(Context c) {
        return getAllFeedsIcon(c);
    }

    /**
     * Tints a check box button for releases without setButtonTintList.
     */
    public static void tintCheckBox(CompoundButton checkBox, int uncheckedColor, int checkedColor) {
        // ColorStateList takes the first spec that matches: not checked gets uncheckedColor,
        // checked gets checkedColor.
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(
                new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}},
                new int[]{uncheckedColor, checkedColor}));
    }

    /**
     * Tints an edit text's underline for releases without setBackgroundTintList.
     */
    public static void tintEditText(EditText editText, int focusedColor, int color) {
        // The empty state set matches every state, so it must stay last; focused views match the
        // first spec.
        ViewCompat.setBackgroundTintList(editText, new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{focusedColor, color}));
    }

    public static void setEditTextColors(EditText editText, int focusedColor, int color) {
        tintEditText(editText, focusedColor, color);
    }

    public static void setViewBackground(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    //-----------------------------------------------------------------------------------
    // Time, files and messages

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static String formatDate(String pattern, long time) {
        // A new SimpleDateFormat is built per call because instances are not thread-safe; an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatTime(Context c, long time) {
        return DateUtils.formatDateTime(c, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatSetting(Context c, long time) {
        return formatTime(c, time);
    }

    public static String relativeTimeString(Context c, long time) {
        // Measured against now() with a minimum resolution of one minute.
        return DateUtils.getRelativeTimeSpanString(time, now(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String relativeTimeLabel(Context c, long time) {
        return relativeTimeString(c, time);
    }

    public static long folderSize(File dir) {
        long size = 0;
        // Recurses into subfolders and adds up file lengths; the folders themselves add nothing.
        for (File file : dir.listFiles()) {
            size += file.isDirectory() ? folderSize(file) : file.length();
        }
        return size;
    }

    public static void clearCache(Context c) {
        deleteContents(c.getCacheDir());
    }

    private static void deleteContents(File dir) {
        for (File file : dir.listFiles()) {
            // Contents are emptied before the folder is deleted, since File.delete fails on a
            // non-empty folder; the top folder passed in, the cache folder, is kept.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    public static String formatBytes(Context c, long bytes) {
        return Formatter.formatFileSize(c, bytes);
    }

    /**
     * The host of a URL, or null when it is not one.
     */
    public static String getHostName(String url) {
        try {
            // Any string the URL constructor rejects, an unknown protocol included, gives null.
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static int dpToPx(Context c, int dp) {
        // The int cast rounds down, e.g. 1 dp at density 1.5 becomes 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    public static String getStringResource(Context c, int resId) {
        return c.getString(resId);
    }

    public static String getResourceString(Context c, int resId) {
        return getStringResource(c, resId);
    }

    public static String getString(Context c, int resId) {
        // This overload differs from getString(Context, String) only by argument type: an int
        // reads a string resource, a String reads a stored preference.
        return getStringResource(c, resId);
    }

    /**
     * Shows a short toast from any thread; background tasks call this too.
     */
    public static void showToast(final Context c, final String message) {
        // Posting to the main looper lets any thread call this; the toast appears after the main
        // thread finishes its current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showSnackbar(View anchor, String message) {
        // Snackbar.make searches upward from the anchor for a suitable parent and throws if it
        // finds none.
        Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
    }

    public static void showMessage(View anchor, String message) {
        showSnackbar(anchor, message);
    }
}
