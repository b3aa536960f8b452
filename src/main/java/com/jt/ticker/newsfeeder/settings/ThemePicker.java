/*
 * Lets the user pick a widget theme from a list. `onCreate` applies the app's light or dark theme
 * before inflating, reads the target widget id from the launch intent, and colors the toolbar,
 * background and system bars. It shows the current theme as a preview and gives the list adapter
 * both that preview and the activity. The static `applyWidgetTheme` redraws the widget identified
 * by `Settings.widgetId`. `appWidgetId` is static and is written both by `onCreate` and by
 * `applyWidgetTheme`.
 */
package com.jt.ticker.newsfeeder.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.ThemeAdapter;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

public class ThemePicker extends AppCompatActivity {
    /**
     * Overwritten by `onCreate` (from the intent, or invalid) and by `applyWidgetTheme` (from
     * `Settings.widgetId`), whichever ran last.
     */
    public static int appWidgetId;
    /**
     * Preview drawables in list position order; position 0 is `theme02` and position 1 is
     * `theme01`.
     */
    public static final int[] themeDrawables = {
            R.drawable.theme02,
            R.drawable.theme01,
            R.drawable.theme03,
            R.drawable.theme04,
            R.drawable.theme05,
            R.drawable.theme06,
            R.drawable.theme07,
            R.drawable.theme08,
            R.drawable.theme09,
            R.drawable.theme10,
            R.drawable.theme11,
            R.drawable.theme12,
            R.drawable.theme13,
            R.drawable.theme14,
            R.drawable.theme15,
            R.drawable.theme16,
            R.drawable.theme17,
            R.drawable.theme18,
            R.drawable.theme19
    };
    private Toolbar toolbar;
    private boolean darkTheme;

    /**
     * Redraws the current widget: single-feed widgets go through `updateWidgetViews` with fresh
     * `RemoteViews`, and all-feeds widgets through `updateWidget`. The lookups inside the try only
     * print a failure; the redraw after it runs either way.
     */
    public static void applyWidgetTheme(Context context) {
        try {
            String feedTitle;
            // With no valid widget id, the app-wide feed name is used instead of the widget's feed
            // title.
            if (Settings.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                feedTitle = Settings.getFeedTitle(context, Settings.widgetId).toString();
            } else {
                feedTitle = Settings.getFeedName(context).toString();
            }
            // Set inside the try, so an exception thrown before this line leaves `appWidgetId`
            // unchanged.
            appWidgetId = Settings.widgetId;
            WidgetUpdateService.getFeedKey(context, feedTitle);
            Settings.getWidgetLayoutId(context, appWidgetId);
        } catch (Exception e) {
            e.printStackTrace();
            context.getResources().getString(R.string.nofeeds);
            Settings.getWidgetLayoutId(context, appWidgetId);
        }

        // The layout id comes from `Settings.widgetId` itself, not from `appWidgetId`.
        RemoteViews views = new RemoteViews(context.getPackageName(), Settings.getWidgetLayoutId(context, Settings.widgetId));
        boolean allFeedsShowing = Settings.getWidgetBoolean(context, "allFeedsShowing", Settings.widgetId);
        if (!allFeedsShowing) {
            RssMain.updateWidgetViews(context, views, Settings.widgetId);
        } else {
            RssMain.updateWidget(context, Settings.widgetId);
        }
    }

    /**
     * `setTheme` must come before `super.onCreate` and `setContentView` for the chosen style to
     * apply to the inflated views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        darkTheme = Settings.getBooleanPref(getApplicationContext(), "viewer_theme");
        if (darkTheme) {
            this.setTheme(R.style.AppThemeDark);
        } else {
            this.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_picker);
        darkTheme = Settings.getBooleanPref(getApplicationContext(), "viewer_theme");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        TextView settingsTitle = (TextView) findViewById(R.id.settings_title);
        ImageView back = (ImageView) findViewById(R.id.settings_back);
        // The back arrow follows the static `Settings.isDarkTheme`, while the colors further down
        // use `darkTheme` read from preferences.
        if (Settings.isDarkTheme) {
            back.setImageResource(R.drawable.ic_chevron_left_white_48dp);
        } else {
            back.setImageResource(R.drawable.ic_chevron_left_black_48p);
        }
        ImageView icon = (ImageView) findViewById(R.id.settings_icon);
        // A tap anywhere on the toolbar closes the picker.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String title = getResources().getString(R.string.app_theme_picker);
        settingsTitle.setText(title);
        settingsTitle.setTextColor(Settings.isDarkTheme ? ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimaryDark));

        // Reset before the intent is read, so a launch without extras leaves the id invalid.
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        Resources res = getResources();

        ListView themeList = (ListView) findViewById(R.id.theme_listview);
        TextView currentThemeText = (TextView) findViewById(R.id.currentThemeText);
        currentThemeText.setTextColor(Settings.getTextColorPrimary(getApplicationContext(), darkTheme));
        RelativeLayout container = (RelativeLayout) findViewById(R.id.theme_picker_container);
        container.setBackgroundColor(Settings.getBackgroundColor(getApplicationContext(), darkTheme));
        themeList.setBackgroundColor(Settings.getBackgroundColor(getApplicationContext(), darkTheme));
        View separator = findViewById(R.id.theme_separator);
        separator.setBackgroundColor(Color.GRAY);
        ImageView preview = (ImageView) findViewById(R.id.currentThemePreview);
        // On Lollipop and later, the light theme takes the status and navigation bar colors from
        // resources, and the dark theme paints both black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!darkTheme) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.statusBar));
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navBar));
            } else {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
            }
        }

        preview.setImageDrawable(res.getDrawable(Settings.getWidgetThemeStyle(getApplicationContext())));

        // The adapter is given the preview image to update and the activity through `setPicker`.
        ThemeAdapter themeAdapter = new ThemeAdapter(ThemePicker.this, preview);
        themeAdapter.setPicker(ThemePicker.this);
        themeList.setAdapter(themeAdapter);
    }
}
