package com.jt.ticker.newsfeeder.viewer;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main screen: article list, feed drawer, FAB toolbar, article pager and web view. Much of its
 * state sits in static fields, so it outlives a recreate() and is shared with every other instance
 * in the process.
 */
public class RssMain extends AppCompatActivity
        implements DrawerFragment.DrawerCallbacks {

    public android.support.v7.app.AlertDialog actionBar;

    public AdView adView;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;

    private TextView titleView;

    public static String cachedFeedName;
    public static int appWidgetId;
    public static ArrayList<Integer> pendingIds;

    /**
     * Held weakly, like contextRef. Click listeners dereference contextRef at click time, so
     * onCreate must assign it before any click can arrive.
     */
    public WeakReference<Activity> activityRef;
    private WeakReference<Context> contextRef;

    public DrawerLayout drawerLayout;

    public View contentOverlay;
    public static boolean fullscreenEnabled;

    public AllFeedsTask allFeedsTask;
    public FeedLoadTask feedTask;
    public static boolean isFirstLaunch;

    public static boolean dirtyFlag;
    private boolean isDirty;
    public static boolean allFeedsActive;

    public static boolean descShowing;
    public static boolean webviewShowing;

    public static boolean isLandscapeLayout;
    public static boolean commentsShowing;
    public static boolean exitPending;

    public static boolean darkTheme;
    public static boolean drawerLocked;
    public static boolean savedArticlesShowing;
    public static ArrayList<String> cachedTitles;
    public static boolean isLoading;
    private boolean feedMissing;
    public static ArrayList<FeedItem> articles;

    public static boolean isEndOfList;
    public static boolean searchShowing;
    public static boolean fabExpanded = false;
    public FloatingActionButton addFeedButton;
    public RelativeLayout mainContainer;

    public String currentFeed2;

    public RssRecyclerAdapter articleAdapter;
    public DrawerFragment drawerFragment;

    public SwipeRefreshLayout swipeRefresh;
    public RelativeLayout contentContainer;
    private View rootView;

    public JazzyViewPager articlePager;
    private FABToolbarLayout fabToolbar;
    public WebView webView;
    public String currentFeedUrl;
    public String currentFeedName;

    public PopupWindow popupWindow;
    public FullscreenVideoClient drawerState;
    private int pageNumber;

    public void initViews() {
        activityRef = new WeakReference<>(this);
        addFeedButton = (FloatingActionButton) findViewById(R.id.fabtoolbar_fab);
        fabToolbar = (FABToolbarLayout) findViewById(R.id.fabtoolbar);
        final LinearLayout toolbar = (LinearLayout) findViewById(R.id.fabtoolbar_toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(5);
        }

        toolbar.setBackgroundColor(darkTheme ? Color.BLACK : ContextCompat.getColor(getApplicationContext(), R.color.navBar));
        final ImageView gridButton = (ImageView) findViewById(R.id.fab_grid);
        final ImageView linearButton = (ImageView) findViewById(R.id.fab_linear);
        final ImageView cardButton = (ImageView) findViewById(R.id.fab_card);
        final ImageView sortButton = (ImageView) findViewById(R.id.fab_sort);
        final ImageView markReadButton = (ImageView) findViewById(R.id.fab_mark_read);
        final ImageView markUnreadButton = (ImageView) findViewById(R.id.fab_mark_unread);

        addFeedButton.setBackgroundTintList(ColorStateList.valueOf(darkTheme ? ContextCompat.getColor(getApplicationContext(), R.color.fab_dusk) : ContextCompat.getColor(getApplicationContext(), R.color.fab_day)));
        addFeedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus is moved to the toolbar so that losing focus later collapses it
                        // through the listener set below.
                        fabExpanded = true;
                        fabToolbar.show();
                        toolbar.requestFocus();
                    }
                });

        gridButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This if is independent of the one below. With All Feeds active and saved
                        // articles hidden, the mode is saved under both the All Feeds name and the
                        // current feed name.
                        if (allFeedsActive) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "grid");
                            applyViewMode(getResources().getString(R.string.all_feeds));
                        }
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "grid");
                            applyViewMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "grid");
                            applyViewMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        linearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (allFeedsActive) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "linear");
                            applyViewMode(getResources().getString(R.string.all_feeds));
                        }
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "linear");
                            applyViewMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "linear");
                            applyViewMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        cardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (allFeedsActive) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "card");
                            applyViewMode(getResources().getString(R.string.all_feeds));
                        }
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "card");
                            applyViewMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "card");
                            applyViewMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        markReadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Marking read (true) is skipped while isDirty is set or the list is
                            // empty. A null adapter throws here and lands in the catch. The FAB
                            // collapses either way.
                            if (!isDirty) {
                                if (articleAdapter.getItems().size() != 0) {
                                    new RefreshTask((RssMain) activityRef.get()).execute(true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        collapseFab();
                    }
                });

        markUnreadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Unlike mark-read, this does not check for an empty list.
                            if (!isDirty) {
                                new RefreshTask((RssMain) activityRef.get()).execute(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        collapseFab();
                    }
                });

        toolbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    collapseFab();
                }
            }
        });
        // findViewById returns null when the inflated layout has no view with this id, so the sort
        // button is optional.
        if (sortButton != null) {
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sort acts as a toggle. If actionBar holds something still showing, it is
                    // dismissed and cleared, so the next tap opens the dialog again.
                    if (actionBar == null) {
                        showSortDialog();
                    } else {
                        if (actionBar.isShowing()) {
                            actionBar.dismiss();
                            actionBar = null;
                        } else {
                            showSortDialog();
                        }
                    }
                }
            });
        }
    }

    public void onAddCircleClick(View view) {
        drawerFragment.openFeedFinder(drawerFragment.getWindowContext());
    }

    /**
     * Slides the article container off to the right and brings back the list. The container is
     * looked up lazily because this can run before the field is set.
     */
    public void hideArticleView() {
        if (contentContainer == null) {
            contentContainer = (RelativeLayout) findViewById(R.id.upper_webview_container);
        }
        // In locked-drawer mode the article view had the screen kept on and fullscreen. Both flags
        // are cleared, system UI visibility goes back to 0, and paging is enabled again.
        if (drawerLocked) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().getDecorView().setSystemUiVisibility(0);
            articlePager.setPagingEnabled(true);
            updateDrawerMargins(0);
        }
        mainContainer.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, contentContainer.getWidth(), 0, 0);
        int duration = 300;
        animation.setDuration(duration);
        contentContainer.startAnimation(animation);
        contentContainer.setVisibility(View.GONE);
        descShowing = false;
        invalidateOptionsMenu();
        updateDrawerMargins(0);
        showActionBarTitle(getApplicationContext(), Settings.getWidgetFeedName(getApplicationContext(), appWidgetId).toString());
        if (adView != null && Settings.isLayoutSettingsSet(getApplicationContext())) {
            adView.setVisibility(View.GONE);
        }

        // Posted with the same 300 ms as the slide, so refreshRunnable runs after the animation
        // ends.
        new Handler().postDelayed(refreshRunnable, duration);
        // Only the portrait layout needs the container pushed below the action bar.
        if (!isLandscapeLayout) {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.setMargins(0, getActionBarSize(), 0, 0);
        }
        drawerFragment.feedAdapter.notifyDataSetChanged();
    }

    /**
     * Same teardown as hideArticleView, but slides by the screen width. It always re-enables
     * paging, applies the new margins with setLayoutParams and also clears webviewShowing.
     */
    public void resetArticleView() {
        final int duration = 300;
        TranslateAnimation animation = new TranslateAnimation(0, getScreenWidth(), 0, 0);
        animation.setDuration(duration);
        contentContainer.startAnimation(animation);
        contentContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);

        if (!isLandscapeLayout) {
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.setMargins(0, getActionBarSize(), 0, 0);
            contentContainer.setLayoutParams(layoutParams);
        }
        descShowing = false;
        webviewShowing = false;

        // 0 is AppWidgetManager.INVALID_APPWIDGET_ID: with no widget launch, the title falls back
        // to the global feed name.
        if (appWidgetId != 0) {
            showActionBarTitle(getApplicationContext(), Settings.getWidgetFeedName(getApplicationContext(), appWidgetId).toString());
        } else {
            showActionBarTitle(getApplicationContext(), Settings.getFeedName(getApplicationContext()).toString());
        }
        if (drawerLocked) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        articlePager.setPagingEnabled(true);
        new Handler().postDelayed(refreshRunnable, duration);
        invalidateOptionsMenu();
        updateDrawerMargins(0);
        drawerFragment.feedAdapter.notifyDataSetChanged();
    }

    /**
     * Back is handled by the first matching case, in order: pending exit, expanded FAB,
     * description, open drawer, web view, saved articles, search. Only when none matches are tasks
     * cancelled and the default back action run.
     */
    @Override
    public void onBackPressed() {
        // The cached title list is reloaded from settings on every back press.
        cachedTitles = Settings.loadArticleList(getApplicationContext());
        // An open comments popup is closed but does not consume the press; the chain below still
        // runs.
        if (commentsShowing && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            commentsShowing = false;
        }

        // When drawerState reports the press as handled, nothing else happens.
        if (drawerState == null || !drawerState.handleBackPressed()) {
            // Both branches only clear the flag, so this press does nothing else.
            if (exitPending) {
                if (webviewShowing) {
                    exitPending = false;
                } else {
                    exitPending = false;
                }
            } else if (fabExpanded) {
                this.collapseFab();
            } else if (descShowing) {
                pageNumber = 0;
                descShowing = false;
                if (allFeedsActive) {
                    this.showActionBarTitle(getApplicationContext(), getResources().getString(R.string.all_feeds));
                }
                if (savedArticlesShowing) {
                    if (isLoading) {
                        isLoading = false;
                    }
                    this.hideArticleView();
                    if (articleAdapter != null) {
                        this.articleAdapter.notifyDataSetChanged();
                    }
                } else if (this.drawerLayout.isDrawerOpen(8388611) && !isLandscapeLayout) {
                    this.closeDrawer();
                } else {
                    this.hideArticleView();

                    if (drawerFragment.isDrawerOpen() && !isLandscapeLayout) {
                        this.closeDrawer();
                    }
                }
            } else if (drawerFragment.isDrawerOpen() && !isLandscapeLayout) {
                this.closeDrawer();
            } else if (webviewShowing) {
                try {
                    if (allFeedsActive) {
                        this.showActionBarTitle(getApplicationContext(), getResources().getString(R.string.all_feeds));
                    }
                    // When dirtyFlag is set, the view is only reset; the ad counter and recreate
                    // checks below are skipped.
                    if (dirtyFlag) {
                        this.resetArticleView();
                        dirtyFlag = false;
                    } else {
                        webviewShowing = false;
                        this.updateDrawerMargins(getStatusBarHeight());
                        descShowing = false;
                        if (adView != null) {
                            if (Settings.isLayoutSettingsSet(this)) {
                                this.adView.setVisibility(View.GONE);updateDrawerMargins(getActionBarSize());
                            } else {
                                this.adView.setVisibility(View.VISIBLE);
                            }
                        }
                        this.resetArticleView();
                        titleView.requestFocus();

                        // Each web view close raises the stored count until it exceeds 3. Starting
                        // at 0, four closes store 1 to 4 and the fifth sees 4. The interstitial is
                        // then shown only if interstitialAd.a() is true and the layout setting is
                        // unset, and the count goes back to 0. Otherwise the count stays above 3
                        // and the check repeats on the next close.
                        final int c = Settings.getEntryCount(contextRef.get().getApplicationContext());
                        if (c > 3) {

                            if (interstitialAd != null) {
                                if (interstitialAd.isLoaded() && !Settings.isLayoutSettingsSet(this)) {

                                    interstitialAd.show();
                                    Settings.saveEntryCount(contextRef.get(), 0);
                                }
                            }
                        } else {
                            Settings.saveEntryCount(contextRef.get(), c + 1);
                        }

                        // onConfigurationChanged sets fullscreenEnabled while the web view is
                        // open, so closing it rebuilds the activity with a layout chosen for the
                        // current state.
                        if (fullscreenEnabled) {
                            this.recreate();
                        }
                        // 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and
                        // ORIENTATION_PORTRAIT. The layout is picked only in onCreate, so a
                        // mismatch with isLandscapeLayout needs a recreate.
                        if (this.getResources().getConfiguration().orientation == 2) {
                            if (!isLandscapeLayout) {
                                this.recreate();
                            }
                        }

                        if (this.getResources().getConfiguration().orientation == 1) {
                            if (isLandscapeLayout) {
                                this.recreate();
                            }
                        }

                        // After the 300 ms slide, pager pages are dropped and the adapter is
                        // notified. This is only posted if the pager had an adapter at this point.
                        if (articlePager.getAdapter() != null) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    articlePager.setPagingEnabled(true);
                                    articlePager.removeAllViews();
                                    articlePager.getAdapter().notifyDataSetChanged();
                                }
                            }, 300);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (savedArticlesShowing) {
                if (drawerFragment.isDrawerOpen() && !isLandscapeLayout) {
                    this.closeDrawer();
                } else if (!descShowing) {
                    // Leaving saved articles reloads All Feeds, or reselects the last drawer feed.
                    if (allFeedsActive) {
                        this.reloadFeeds(contextRef.get(), false);
                    } else {
                        this.selectFeed(DrawerFragment.currentFeedIndex);
                        savedArticlesShowing = false;
                        this.reloadCurrentFeed();
                    }
                }
            } else if (searchShowing) {
                // Leaving search restores the full article list in the adapter and turns
                // pull-to-refresh back on.
                this.reloadArticles(contextRef.get());
                searchShowing = false;
                swipeRefresh.setEnabled(true);
                if (articleAdapter != null) {
                    articleAdapter.setItems(articles);
                    articleAdapter.notifyDataSetChanged();
                }
                swipeRefresh.setEnabled(true);
                if (drawerFragment.isDrawerOpen() && !isLandscapeLayout) {
                    this.closeDrawer();
                }
            } else {
                // Running loads are cancelled before the default back handling may finish the
                // activity.
                if (allFeedsTask != null) {
                    allFeedsTask.cancel(true);
                }
                if (feedTask != null) {
                    feedTask.cancel(true);
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Android calls this only for configuration changes the activity handles itself. Without the
     * web view, the layout is adjusted in place. With it, the drawer is hidden in portrait and
     * kept with a left margin in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getSmallestWidthDp();

        adjustProgressBarMargin();

        if (!webviewShowing) {
            adjustLayoutForOrientation(newConfig);
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
                    FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
                    params.leftMargin = 0;
                    drawerLayout.setVisibility(View.GONE);
                    contentFrame.setLayoutParams(params);
                    // Marks that closing the web view must recreate the activity (see
                    // onBackPressed).
                    fullscreenEnabled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
                    params.leftMargin = (int) getResources().getDimension(R.dimen.drawer_content_padding);
                    drawerLayout.setVisibility(View.VISIBLE);
                    contentFrame.setLayoutParams(params);
                    fullscreenEnabled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views inflated afterwards use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // From 360 dp smallest width, orientation selects the layout, and landscape opens the
        // drawer with its header shown. Narrower screens always use the portrait layout with the
        // header invisible but still taking space.
        if (getSmallestWidthDp() >= 360) {
            Settings.saveInt(getApplicationContext(), "smallestWidth", getSmallestWidthDp());

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.news_feeder_layout);
                View topDrawerView = findViewById(R.id.topDrawerView);
                ImageView imageView = (ImageView) findViewById(R.id.drawer_logo);
                TextView appname = (TextView) findViewById(R.id.appName);
                // darkTheme is read from preferences further down. This uses the static value left
                // by an earlier instance, false unless set earlier in this process.
                appname.setTextColor(ContextCompat.getColor(getApplicationContext(), darkTheme ? R.color.textColorPrimary : R.color.textColorPrimaryDark));
                imageView.setVisibility(View.GONE);
                appname.setVisibility(View.GONE);
                topDrawerView.setVisibility(View.GONE);
            } else {
                setContentView(R.layout.news_feeder_layout_ls);
                View topDrawerView = findViewById(R.id.topDrawerView);
                ImageView imageView = (ImageView) findViewById(R.id.drawer_logo);
                TextView appname = (TextView) findViewById(R.id.appName);
                appname.setTextColor(ContextCompat.getColor(getApplicationContext(), darkTheme ? R.color.textColorPrimary : R.color.textColorPrimaryDark));
                imageView.setVisibility(View.VISIBLE);
                appname.setVisibility(View.VISIBLE);
                topDrawerView.setVisibility(View.VISIBLE);
                isLandscapeLayout = true;
                openDrawer();
            }
        } else {
            Settings.saveInt(getApplicationContext(), "smallestWidth", getSmallestWidthDp());
            setContentView(R.layout.news_feeder_layout);

            // hide the drawer header buttons
            View topDrawerView = findViewById(R.id.topDrawerView);
            ImageView imageView = (ImageView) findViewById(R.id.drawer_logo);
            TextView appname = (TextView) findViewById(R.id.appName);
            appname.setTextColor(ContextCompat.getColor(getApplicationContext(), (darkTheme ? R.color.textColorPrimary : R.color.textColorPrimaryDark)));
            setupViews();
            imageView.setVisibility(View.INVISIBLE);
            appname.setVisibility(View.INVISIBLE);
            topDrawerView.setVisibility(View.INVISIBLE);
        }

        activityRef = new WeakReference<>(this);
        // Needed before the preference reads below and before any click listener calls
        // contextRef.get().
        contextRef = new WeakReference<>(activityRef.get().getWindow().getContext());

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        webviewShowing = false;
        savedArticlesShowing = false;
        darkTheme = Settings.getBooleanPref(getApplicationContext(), "viewer_theme");
        initTheme();
        ComponentName thisWidget = new ComponentName(getApplicationContext(), TickerWidgetProvider.class);
        // Refreshes the provider's static list of placed widget ids.
        TickerWidgetProvider.widgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);

        // A NullPointerException from this read is taken to mean settings were never written:
        // widget settings are reset and the feed is flagged missing.
        try {
            if (Settings.getStringPref(contextRef.get().getApplicationContext(), "changedColors").equals("yes")) {
                Settings.saveString(contextRef.get().getApplicationContext(), "changedColors", "no");
            }
        } catch (NullPointerException e) {
            Settings.saveString(contextRef.get().getApplicationContext(), "changedColors", "no");
            TickerWidgetProvider.resetSettings(contextRef.get().getApplicationContext());
            feedMissing = true;
        }
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Falls back to INVALID_APPWIDGET_ID when the activity was not started from a widget.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

            Settings.widgetId = appWidgetId;

            currentFeed2 = Settings.getWidgetString(getApplicationContext(), "currentFeed", appWidgetId);
            Log.e("RssMain", "CurrentFeed: " + currentFeed2);

            descShowing = false;
            webviewShowing = false;
            DrawerFragment.currentFeedIndex = indexOfFeed((CharSequence) currentFeed2);

            // A widget with no stored feed adopts the global feed name and saves it for that
            // widget. All Feeds also sets the all-feeds flag.
            if (currentFeed2 == null) {
                try {
                    currentFeed2 = Settings.getFeedName(getApplicationContext()).toString();
                    Settings.saveWidgetString(getApplicationContext(), "currentFeed", Settings.getFeedName(getApplicationContext()).toString(), appWidgetId);
                    if (currentFeed2 != null) {

                        String all = getResources().getString(R.string.all_feeds);

                        if (currentFeed2.equals(all)) {
                            Settings.saveBoolean(getApplicationContext(), "allFeedsShowing", true);
                            allFeedsActive = true;

                        }
                    }
                } catch (Exception e) {

                    // If reading the feed fails and no feed title list file exists, the user is
                    // sent to add a feed and empty widgets are refreshed.
                    boolean b = new File(getFilesDir(), "feedTitleList").exists();

                    if (!b) {
                        showAddFeedPanel();
                        WidgetUpdateService.refreshEmptyWidgets(getApplicationContext());
                    }
                }
            }
            updateWidgets(getApplicationContext());
        } else {
            // Without a widget, the activity always starts in All Feeds.
            currentFeed2 = contextRef.get().getResources().getString(R.string.all_feeds);
            Log.e("RssMain", "widgetId was 0");
            Settings.saveBoolean(getApplicationContext(), "allFeedsShowing", true);
            allFeedsActive = true;
            updateWidgets(getApplicationContext());
        }

        // An old "descs" cache directory triggers a one-time migration of cached files.
        if (new File(contextRef.get().getCacheDir(), "descs").exists()) {
            migrateCacheFiles(getApplicationContext());
        }
        if (currentFeed2 != null) {
            feedMissing = false;
        }
        Log.e("RssMain", "SW: " + getSmallestWidthDp());
        // If applying a theme fails, the light theme is applied and saved, so the next launch does
        // not retry the dark one.
        try {
            if (darkTheme) {
                applyDarkTheme();
            } else {
                applyTheme();
            }
        } catch (Exception e) {
            Settings.saveBoolean(getApplicationContext(), "viewer_theme", false);
            applyTheme();
        }


        // Hardware acceleration is requested on every API level except 15.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        invalidateOptionsMenu();
        updateLayoutManager(getResources().getConfiguration());
        // Extras are handled last, after layout, theme and feed state are set up.
        handleExtras(extras);
    }

}
