package com.jt.ticker.newsfeeder.viewer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.adapter.ViewerPagerAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.fragments.OpmlFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.AllFeedBuilder;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.ImageDownloadTask;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Most viewer state lives in static fields, so it outlives a single instance of this activity and
 * is shared across recreations in the same process. onSaveInstanceState writes only four of these
 * values.
 */
public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    private long lastRefreshTime = 0;
    public static boolean darkTheme;
    public static boolean descShowing;
    public static boolean savedArticlesShowing = false;
    public static boolean allFeedsActive = false;
    public static boolean clearSearchVisible = false;
    public static boolean isEndOfList = false;
    public static boolean addFeedShowing = false;
    private boolean dirtyFlag;
    public static boolean isLoadingMore;
    public static boolean drawerLocked;
    public static boolean fullscreenEnabled;
    public static boolean commentsShowing = false;
    public static boolean compactLayout = false;
    public static boolean isLandscapeLayout = false;
    public static boolean isFullscreen = false;
    public static boolean webviewShowing = false;
    public static boolean isFirstLaunch;
    public PopupWindow popupWindow;
    public static int articlePosition;
    public static int lastVisibleItem = 0;
    public static int allFeedsNext = 0;
    public static int appWidgetId = 0;
    public static boolean fabExpanded = false;
    public static ArrayList<FeedItem> articles;
    public static ArrayList<String> cachedTitles;
    public static String cachedFeedName;
    public static String currentFeedLink;
    public DrawerLayout drawerLayout;
    public String currentFeedUrl;
    private String pendingDownloadUrl;
    private Toolbar toolbar;
    public android.support.v7.app.AlertDialog actionBar;
    private WeakReference<Context> contextRef;
    public WeakReference<Activity> activityRef;
    private FABToolbarLayout fabToolbar;
    public RelativeLayout contentContainer;
    public RelativeLayout mainContainer;
    public String currentFeedName;
    public String currentFeed;
    public String currentFeed2;
    public GridView feedGrid;
    public JazzyViewPager articlePager;
    public FeedLoadTask feedTask;
    public WebViewHandler webViewHandler;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;
    public AdView adView;
    public DrawerFragment drawerFragment;
    public FullscreenVideoClient drawerState;
    public RssRecyclerAdapter articleAdapter;
    public static ArrayList<Integer> unreadCounts;
    public ProgressBar progressBar;
    public View contentOverlay;
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public CustomRecyclerView recyclerView;
    private boolean feedMissing;
    private CustomEditText searchBox;
    private TextView titleView;
    private ImageView titleIcon;
    private Menu optionsMenu;

    /**
     * Menu items are addressed by index (0 search, 1 more, 2 clear), so this depends on the item
     * order in R.menu.menu. Only one state is set up: article view wins over clear-search, which
     * wins over the default search icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        optionsMenu = menu;

        if (descShowing) {
            menu.getItem(1).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    darkTheme ? R.drawable.ic_more_vert_white_24dp : R.drawable.ic_more_vert_black_24dp));
            showSelectedMenu();
        }
        else if (clearSearchVisible) {
            menu.getItem(2).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    darkTheme ? R.drawable.ic_clear_white_48p : R.drawable.ic_clear_black_48p));
            showClearSearchMenu();
        } else {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    darkTheme ? R.drawable.ic_search_white_48p : R.drawable.ic_search_black_48p));
            showSearchMenu();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cleanup errors are logged and swallowed so that super.onDestroy() always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            releaseResources();

            if (webviewShowing) {
                webViewHandler = null;
                webView = null;
                commentsShowing = false;
            }
            if (feedTask != null) {
                feedTask = null;
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.new_search:
                // Search does nothing while no feed is shown, that is, when the title is the app
                // name or empty.
                if (getActionBarTitle().toString().equals(getResources().getString(R.string.app_name)) || getActionBarTitle().toString().isEmpty())
                    break;

                if (searchBox == null) {
                    initSearchBox();
                }
                // In this method isEndOfList marks search mode. It is set when the search box
                // opens, and pressing the item again leaves search, reloads the adapter and
                // re-enables pull-to-refresh.
                if (isEndOfList) {
                    refreshAdapter(contextRef.get());
                    isEndOfList = false;
                    swipeRefresh.setEnabled(true);
                    break;
                }
                else if (descShowing) {
                    return super.onOptionsItemSelected(item);
                }
                else if (articleAdapter != null) {
                    if (articleAdapter.getItems().size() == 0)
                        return super.onOptionsItemSelected(item);
                }

                if (fabToolbar.isShown()) {
                    fabExpanded = false;
                    fabToolbar.hide();
                }
                // This keeps the list as it stood before filtering. The popup's save action
                // indexes it by articlePosition when search is off.
                articles = articleAdapter.getItems();
                searchBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                titleIcon.setVisibility(View.GONE);
                isEndOfList = true;

                // Reapplies the last filter text and puts the cursor at its end.
                if (RssRecyclerAdapter.filterText != null) {
                    searchBox.setText(RssRecyclerAdapter.filterText);
                    searchBox.setSelection(RssRecyclerAdapter.filterText.length());
                    articleAdapter.getFilter().filter(RssRecyclerAdapter.filterText);
                }
                recyclerView.scrollToPosition(0);
                // Pull-to-refresh stays off for as long as search mode is on.
                swipeRefresh.setEnabled(false);
                break;

            case R.id.desc_more:
                PopupMenu popup;
                if (darkTheme)
                    popup = new PopupMenu(contextRef.get(),
                            toolbar, Gravity.END, 0, R.style.PopupMenuStyleDark);
                else
                    popup = new PopupMenu(contextRef.get(),
                            toolbar, Gravity.END, 0, R.style.PopupMenuStyle);

                if (savedArticlesShowing)
                    popup.inflate(R.menu.popup_menu_saved);
                else
                    popup.inflate(R.menu.popup_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.share) {
                            shareArticle(contextRef.get(), articlePosition);
                        }
                        if (item.getItemId() == R.id.save) {
                            // While searching, articlePosition indexes the filtered list in
                            // RssRecyclerAdapter.sharedArticles, not articles.
                            if (isEndOfList)
                                saveArticle(contextRef.get(), RssRecyclerAdapter.sharedArticles.get(articlePosition));
                            else
                                saveArticle(contextRef.get(), articles.get(articlePosition));
                        }
                        if (item.getItemId() == R.id.remove) {
                            deleteArticle(contextRef.get());
                        }
                        return false;
                    }
                });
                popup.show();
                break;

            case R.id.stop_all_feeds:
                finishLoading();
                break;
        }
        // Every branch, including the early breaks, still reaches super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null)
            adView.pause();
        // contextRef is set in onResume, so it is present whenever onPause follows a resume.
        lastRefreshTime = Settings.getLongPref(contextRef.get().getApplicationContext(), "allFeedsCached");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These request codes must match the ones passed when the permission was requested. 116
        // and 117 run their import or export whatever the grant result.
        switch (requestCode) {
            case 114: {
                // pendingDownloadUrl must be non-null here, because isEmpty() is called on it.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && !pendingDownloadUrl.isEmpty()) {
                    downloadFile(pendingDownloadUrl);
                }
                break;
            }
            case 115: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && cachedFeedName != null) {
                    new ImageDownloadTask(contextRef.get()).execute(cachedFeedName);
                    // Cleared so that a later grant does not download the same image again.
                    cachedFeedName = null;
                }
                break;
            }
            case 116: {
                OpmlFragment.importFeeds(getApplicationContext());
                break;
            }
            case 117: {
                OpmlFragment.exportOpml(getApplicationContext(), true);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onSaveInstanceState never writes RecyclerScrollPosition or allFeedsNext, so those read
        // the Bundle default of 0 unless another path stores them. Any failure while restoring
        // recreates the activity.
        try {
            savedArticlesShowing = savedInstanceState.getBoolean("savedArticlesShowing");
            descShowing = savedInstanceState.getBoolean("descShowing");
            articlePosition = savedInstanceState.getInt("articlePosition");
            lastVisibleItem = savedInstanceState.getInt("RecyclerScrollPosition");
            allFeedsNext = savedInstanceState.getInt("allFeedsNext");

            // Views must exist before the saved-articles list or the article pager is rebuilt.
            setupViews();

            if (savedArticlesShowing) {
                showSavedArticles();
            }
            if (descShowing) {
                articlePager = (JazzyViewPager) findViewById(R.id.lower_webview_pager);
                articlePager.setTransitionEffect(parseTransition(Settings.getStringPref(contextRef.get().getApplicationContext(), "jazzy")));
                // The pager is rebuilt from the static articles list, so it shows whatever that
                // list still holds.
                ViewerPagerAdapter adapters = new ViewerPagerAdapter((RssMain) activityRef.get(), articles, articlePager);
                articlePager.setAdapter(adapters);
                articlePager.setCurrentItem(articlePosition);

                // Shown 100 ms later rather than inside the restore pass.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showUpperWebview();
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.printStackTrace();
            recreate();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activity restarts with its own intent. Note that finish() does not return from this
        // method, so the rest of onResume still runs on this instance.
        if (addFeedShowing) {
            addFeedShowing = false;
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        // Rebuilt on every resume. activityRef must already be set before the first resume.
        contextRef = new WeakReference<>(activityRef.get().getWindow().getContext());

        cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());

        if (Settings.isLayoutSettingsSet(contextRef.get())) {
            adView = (AdView) findViewById(R.id.adView);
            ViewGroup.LayoutParams adParams = adView.getLayoutParams();
            // With layout settings set, the ad takes no height.
            adParams.height = 0;
            adView.setLayoutParams(adParams);
        }

        if (!feedMissing) {
            try {
                articlePager.setTransitionEffect(parseTransition(Settings.getStringPref(contextRef.get().getApplicationContext(), "jazzy")));
            } catch (Exception e) {
                e.printStackTrace();
                articlePager.setTransitionEffect(parseTransition(JazzyViewPager.TransitionEffect.Standard.toString()));
            }
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Clears the notification posted with id 15. The id must match the one used when
                // posting.
                nm.cancel(15);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // With no feed titles, the add-feed panel is shown only if the title file was
                // never created. The theme is then applied and the method returns early, which
                // skips the ad colouring and the drawer refresh at the end.
                if (WidgetUpdateService.loadFeedTitles(getApplicationContext()).size() == 0) {
                    if (!new File(getFilesDir(), "feedTitleList").exists())
                        showAddFeedPanel();
                    try {
                        if (darkTheme)
                            applyDarkTheme();
                        else
                            applyTheme();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The first resume in the process either refreshes the existing adapter or loads
                // the stored feed. isFirstLaunch is then cleared, so this runs once.
                if (isFirstLaunch) {

                    if (articleAdapter != null) {
                        articleAdapter.notifyDataSetChanged();
                    }

                    else {
                        try {
                            currentFeedUrl = WidgetUpdateService.getFeedUrl(contextRef.get().getApplicationContext(),
                                    Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                            showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                            feedTask = new FeedLoadTask(currentFeedUrl, true, this);
                            feedTask.execute(currentFeedUrl);
                        } catch (Exception e) {
                            // If the stored feed cannot be loaded, the add-feed panel is shown
                            // only when no title file exists.
                            if (!new File(getFilesDir(), "feedTitleList").exists())
                                showAddFeedPanel();
                            WidgetUpdateService.updateWidgets(contextRef.get());
                        }
                    }

                    try {
                        if (darkTheme)
                            applyDarkTheme();
                        else
                            applyTheme();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    initViews();

                    isFirstLaunch = false;
                }

                // The all-feeds paging offset restarts unless all-feeds mode is active.
                if (!allFeedsActive)
                    allFeedsNext = 0;


                // dirtyFlag is true while the add-feed panel replaced the list, so the list and
                // FAB toolbar are brought back.
                if (dirtyFlag) {
                    showFeedList();
                    showFabToolbar();
                }

                // When the stored feed name no longer matches the shown title, the article view is
                // closed and that feed is reloaded. All-feeds mode is exempt because its title is
                // not a single feed name.
                if (!Settings.getFeedName(contextRef.get().getApplicationContext()).equals(getActionBarTitle())
                        && !allFeedsActive) {

                    initViews();
                    if (webviewShowing)
                        resetArticleView();
                    if (descShowing) {
                        if (articlePager.getAdapter() != null) {
                            hideArticleView();
                        }
                    }
                    currentFeedUrl = WidgetUpdateService.getFeedUrl(contextRef.get().getApplicationContext(),
                            Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                    showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    feedTask = new FeedLoadTask(currentFeedUrl, true, this);
                    feedTask.execute(currentFeedUrl);
                }

            } catch (Exception e) {

                // On any failure, the activity falls back to the first feed when a title file
                // exists, or to the add-feed panel when it does not.
                if (!new File(getFilesDir(), "feedTitleList").exists()) {
                    showAddFeedPanel();
                    WidgetUpdateService.updateWidgets(contextRef.get());
                } else {
                    Log.e("RssMain", "HEY LOOK AT THE STACK TRACE BELOW");
                    selectFeed(0);
                }

                e.printStackTrace();
            }
            if (adView != null) {
                // Ads load only when layout settings are not set. Otherwise the ad is hidden and,
                // outside the web view, the drawer is offset by the action bar height.
                if (!Settings.isLayoutSettingsSet(this)) {
                    if (descShowing)
                        adView.setVisibility(View.VISIBLE);
                    adView.resume();
                }
                else {
                    adView.setVisibility(View.GONE);
                    if (!webviewShowing)
                        updateDrawerMargins(getActionBarSize());
                }
            }

            // On the way back from fullscreen, the theme, layout and feed are restored, and
            // isFullscreen is cleared so this happens once.
            if (isFullscreen) {
                if (dirtyFlag) {
                    showFeedList();
                    initViews();
                }
                try {
                    if (darkTheme)
                        applyDarkTheme();
                    else
                        applyTheme();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                isFullscreen = false;

                try {
                    // A non-zero appWidgetId takes the layout from that widget's feed title
                    // instead of the current feed name.
                    if (appWidgetId != 0) {
                        applyLayoutMode(Settings.getFeedTitle(contextRef.get().getApplicationContext(), appWidgetId).toString());
                    }
                    else
                        applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    currentFeedUrl = WidgetUpdateService.getFeedUrl(contextRef.get().getApplicationContext(),
                            Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                    showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    // If all feeds were showing, every feed is rebuilt instead of loading a single
                    // URL.
                    if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "allFeedsShowing")) {
                        reloadFeeds(contextRef.get(), false);
                    }
                    else {
                        feedTask = new FeedLoadTask(currentFeedUrl, true, this);
                        feedTask.execute(currentFeedUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                WidgetUpdateService.updateWidgets(contextRef.get());
                showAddFeedPanel();
            }
            // Phones in portrait (smallest width under 550 dp) get a status-bar top margin and the
            // app name as title.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                    && getSmallestWidthDp() < 550) {
                updateDrawerMargins(getStatusBarHeight());
                showActionBarTitle(this, getResources().getString(R.string.app_name));
            }
            // Cleared so the next resume takes the normal path.
            feedMissing = false;
        }

        if (adView != null) {
            if (darkTheme)
                adView.setBackgroundColor(Color.BLACK);
            else
                adView.setBackgroundColor(Settings.getThemeColorPrimaryDark(this));
        }

        try {
            // "addedFeeds" is a one-shot flag. The drawer list is rebuilt with the new titles, the
            // flag is cleared, and all feeds are rebuilt. Any error in this block is ignored.
            if (Settings.getBooleanPref(getApplicationContext(), "addedFeeds")) {

                openDrawer();
                ArrayList<String> itemTitles = WidgetUpdateService.loadFeedTitles(getApplicationContext());
                drawerFragment.feedAdapter = new DrawerItemsAdapter(this, itemTitles);
                drawerFragment.feedAdapter.setUnreadCounts(unreadCounts);
                drawerFragment.feedList.setAdapter(drawerFragment.feedAdapter);
                compactLayout = false;

                // Posted so it runs after the new adapter is attached and laid out.
                drawerFragment.feedList.post(new Runnable() {
                    @Override
                    public void run() {
                        drawerFragment.feedList.smoothScrollToPosition(WidgetUpdateService.loadFeedTitles(getApplicationContext()).size());
                    }
                });

                Settings.saveBoolean(getApplicationContext(), "addedFeeds", false);
                new AllFeedBuilder(contextRef.get().getApplicationContext(), (RssMain) activityRef.get()).execute();
            }
        } catch (Exception ignored) {}

        // This runs on every resume except the early return for an empty feed list.
        drawerFragment.refreshDrawer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("webviewShowing", webviewShowing);
        outState.putBoolean("descShowing", descShowing);
        outState.putBoolean("savedArticlesShowing", savedArticlesShowing);
        outState.putInt("articlePosition", articlePosition);
    }

    /**
     * The container's layout params type follows its parent: DrawerLayout in portrait layout,
     * FrameLayout in landscape layout. Casting to the wrong one throws ClassCastException. The top
     * margin keeps the toolbar visible.
     */
    public void showUpperWebview() {
        if (contentContainer == null)
            contentContainer = (RelativeLayout) findViewById(R.id.upper_webview_container);
        if (!isLandscapeLayout) {
            DrawerLayout.LayoutParams webParams = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();
            webParams.setMargins(0, getActionBarSize(), 0, 0);
            contentContainer.setLayoutParams(webParams);
        } else {
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
            webParams.setMargins(0, getActionBarSize(), 0, 0);
            contentContainer.setLayoutParams(webParams);
        }

        // Slide the article view in from the right edge of the screen
        TranslateAnimation animation =
                new TranslateAnimation(getScreenWidth(), 0, 0, 0);
        // The view starts one screen width to the right, for example 1080 px on a 1080 px wide
        // screen, and reaches 0 after 300 ms.
        animation.setDuration(300);
        contentContainer.startAnimation(animation);
        contentContainer.setVisibility(View.VISIBLE);
        descShowing = true;

        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }

        // This makes onCreateOptionsMenu run again, and with descShowing now true it shows the
        // "more" menu.
        invalidateOptionsMenu();
        updateDrawerMargins(0);

        mainContainer.setVisibility(View.VISIBLE);
        drawerFragment.feedList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Leaves all-feeds mode, both in memory and in preferences, and drops the article adapter.
     */
    public void showAddFeedPanel() {
        dirtyFlag = true;
        allFeedsActive = false;
        Settings.saveBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing", false);
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        articleAdapter = null;

        // On non-portrait screens at least 360 dp wide, the drawer is locked open and the title
        // cleared.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT &&
                getSmallestWidthDp() >= 360) {
            showActionBarTitle(contextRef.get(), "");
            openDrawer();
            isLandscapeLayout = true;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }

        RelativeLayout allFeedsRead = (RelativeLayout) findViewById(R.id.all_read_container);
        allFeedsRead.setVisibility(View.GONE);

        hideFabToolbar();
        setupAddFeedButton();
    }

    public void hideFabToolbar() {
        RelativeLayout fabToolbar = (RelativeLayout) findViewById(R.id.fabtoolbar_container);
        RelativeLayout addFeed = (RelativeLayout) findViewById(R.id.add_feed_container);
        fabToolbar.setVisibility(View.GONE);
        addFeed.setVisibility(View.VISIBLE);
    }

    public void showFabToolbar() {
        RelativeLayout fabToolbar = (RelativeLayout) findViewById(R.id.fabtoolbar_container);
        RelativeLayout addFeed = (RelativeLayout) findViewById(R.id.add_feed_container);

        fabToolbar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the add-feed container still takes up its layout space.
        addFeed.setVisibility(View.INVISIBLE);
    }

    /**
     * articleAdapter must be set and articlePosition must be within its items.
     */
    public void showComments(View view) {
        commentsShowing = true;

        popupWindow = new PopupWindow(contextRef.get());

        CommentLoader commentLoader = new CommentLoader(this);
        commentLoader.execute(articleAdapter.getItems().get(articlePosition).getLink());
    }

    public void showFeedList() {
        // Counterpart of setupAddFeedButton. onResume reads dirtyFlag to decide whether to swap
        // the list back in.
        dirtyFlag = false;
        RelativeLayout addFeed = (RelativeLayout) findViewById(R.id.add_feed_container);
        swipeRefresh.setVisibility(View.VISIBLE);
        addFeed.setVisibility(View.GONE);
    }

    public void setupAddFeedButton() {
        dirtyFlag = true;

        RelativeLayout addFeed = (RelativeLayout) findViewById(R.id.add_feed_container);
        addFeed.setBackgroundColor(Settings.getAccentColor(getApplicationContext(), darkTheme));
        ImageView addCircle = (ImageView) findViewById(R.id.add_feed_circle);
        TextView addText = (TextView) findViewById(R.id.add_feed_text);
        addCircle.setImageResource(darkTheme ? R.drawable.add_circle_white : R.drawable.add_circle_black);
        addText.setTextColor(Settings.getTextColorPrimary(getApplicationContext(), darkTheme));

        showActionBarTitle(this, getResources().getString(R.string.app_name));

        addFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(contextRef.get(), NewFeedFinder.class);
                // The result comes back under request code 301.
                startActivityForResult(intent, 301);
            }
        });

        swipeRefresh.setVisibility(View.GONE);
        addFeed.setVisibility(View.VISIBLE);
    }

    /**
     * Shorter screen side in dp, truncated. For example, 1080×1920 px at density 3.0 gives 360×640
     * dp, so the result is 360.
     */
    public int getSmallestWidthDp() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        float scaleFactor = displayMetrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;

        return (int) Math.min(widthDp, heightDp);
    }
    
    public int getScreenWidth() {
    	return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Top edge of the visible window frame, which is below the status bar when that bar is shown.
     */
    public int getVisibleTopOffset() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    public void loadAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // interstitialAd must be set before this is called.
        interstitialAd.loadAd(adRequest);
    }

    public void applyDarkTheme() {
        // The dark theme is persisted, even though the text colour and drawer icon below follow
        // the static darkTheme flag rather than this call.
        Settings.saveBoolean(this, "viewer_theme", true);

        toolbar.setBackgroundColor(Color.BLACK);
        drawerFragment.getToolbarActions().setBackgroundColor(Color.BLACK);
        drawerFragment.getTopView().setBackgroundColor(Color.BLACK);
        drawerFragment.getFeedList().setBackgroundColor(Color.BLACK);
        drawerFragment.getEditGrid().setBackgroundColor(Color.BLACK);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        // Ripple backgrounds exist from API 21, and older versions get plain black.
        if (Build.VERSION.SDK_INT >= 21) {
            View feedViews = findViewById(R.id.drawer_all_feeds_container);
            feedViews.setBackground(getResources().getDrawable(R.drawable.ripple_night));
        } else {
            View feedViews = findViewById(R.id.drawer_all_feeds_container);
            feedViews.setBackgroundColor(Color.BLACK);
        }

        titleView.setTextColor(Settings.getTextColorPrimary(getApplicationContext(), darkTheme));
        ImageView navDrawerIcon = (ImageView) findViewById(R.id.nav_drawer_icon);
        drawerLayout.setBackgroundColor(Color.BLACK);
        navDrawerIcon.setImageResource(darkTheme ? R.drawable.ic_menu_white_48p : R.drawable.ic_menu_black_48p);

        drawerFragment.refreshDrawer();
    }

}
