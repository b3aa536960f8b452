/*
 * Lists the articles of one feed or of all feeds, opens them in a paged article view or a web
 * page, and builds the text of the home-screen ticker widgets from the same data. Articles are
 * cached as serialized FeedItem lists, one cache file per feed key plus "all" for the combined
 * list, and the list, the unread counts and the widgets all read these back. Much state lives in
 * public static fields shared with adapters, fragments and tasks. onCreate picks the layout and
 * wires views through setupViews and initViews, then restoreFeedState chooses what to load;
 * onResume re-checks settings on each return.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.adapter.SortAdapter;
import com.jt.ticker.newsfeeder.adapter.ToolbarIconAdapter;
import com.jt.ticker.newsfeeder.adapter.ViewerPagerAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.fragments.OpmlFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.AllFeedBuilder;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FeedWebViewClient;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.ImageDownloadTask;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.utils.VideoEnabledWebView;
import com.jt.ticker.newsfeeder.utils.WrapContentGridLayoutManager;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    /**
     * Set by showActionBarTitle to each non-null title it shows, so it can hold a feed title, the
     * All Feeds label or the app name, not only a link.
     */
    public static String currentFeedLink;
    public static String cachedFeedTitle;
    /**
     * Argument kept for an ImageDownloadTask while the storage permission with request code 115 is
     * pending. On a grant, onRequestPermissionsResult starts the task with it and then sets it to
     * null.
     */
    public static String cachedFeedName;
    /**
     * The article list the screen works on. It is taken from the adapter when a search starts, so
     * leaving search can restore it, and again when an article opens in the web view. The
     * hide-read pass rewrites it. Share, Save and indexOfArticle (while All Feeds is active) index
     * it by position.
     */
    public static ArrayList<FeedItem> articles;
    public static ArrayList<Integer> markedPositions;
    /**
     * Titles returned by Settings.loadArticleList, reloaded in setupViews, onResume and
     * onBackPressed. countUnread counts an article as read when its title is in this list, and the
     * hide-read pass passes it to Settings.isFiltered.
     */
    public static ArrayList<String> cachedTitles;
    /**
     * When true, onResume refreshes the list or starts a first download of the current feed,
     * reapplies the theme and rewires the FAB toolbar, then clears the flag so this happens once.
     */
    public static boolean isFirstLaunch;
    public static boolean cleanLaunch;
    /**
     * True while the toolbar search box filters the list. While it is set, paging does not start,
     * pull-to-refresh is off, and share and Save index the filtered list instead of articles.
     */
    public static boolean searchMode;
    /**
     * True while the comments popup from showComments is open; onBackPressed dismisses the popup
     * first and clears this.
     */
    public static boolean commentsShowing;
    /**
     * True while an article's web page is shown. Back, orientation changes, selectFeed and the All
     * Feeds entry check it and slide the article view away before doing anything else.
     */
    public static boolean webviewShowing;
    /**
     * Toggled by the edit item of the toolbar grid: the first tap opens the edit dialog and sets
     * it, the second refreshes the drawer list and clears it. The other drawer actions refresh the
     * list while it is set, and Back only clears it.
     */
    public static boolean exitPending;
    /**
     * True while the article pager is shown. showUpperWebview sets it, hideArticleView and
     * resetArticleView clear it, and it is saved across recreation.
     */
    public static boolean descShowing;
    public static boolean isLoading;
    /**
     * Set when the configuration changes while a web page is shown. The next return from the web
     * page, or selectFeed, clears it and calls recreate() so the layout matches the new screen.
     */
    public static boolean fullscreenEnabled;
    /**
     * True while the combined list of all feeds is shown. It selects the refresh path, enables
     * paging through allFeedsNext, and makes indexOfArticle search the static articles list.
     */
    public static boolean allFeedsActive;
    public static boolean drawerState;
    public static boolean viewerSettingsChanged;
    public static boolean compactLayout;
    public static boolean isCompact;
    public static boolean isLandscapeLayout;
    public static boolean drawerLockedFeeds;
    public static boolean savedArticlesShowing;
    /**
     * Index of the article in focus. The pager sets it for each page shown; share, Save, delete,
     * comments and buildDisqusHtml read it, and it is saved across recreation. It must be a valid
     * index into whichever list those calls read.
     */
    public static int articlePosition;
    /**
     * Widget id from the launching intent, or AppWidgetManager.INVALID_APPWIDGET_ID when the app
     * was not opened from a widget. When it is valid, feed changes are also stored under that
     * widget's settings.
     */
    public static int appWidgetId;
    /**
     * Number of all-feeds articles announced to the list so far, or 0 when no next page is known.
     * loadMoreArticles raises it by 20 up to the list size, and the hide-read pass lowers it by
     * one for each read item removed.
     */
    public static int allFeedsNext;
    /**
     * True while the cancellable all-feeds refresh started by reloadFeeds with showAll true runs.
     * It makes the options menu show the stop item, and finishLoading clears it.
     */
    public static boolean refreshingAllFeeds;
    /**
     * Whether the dark viewer theme is on. onCreate reads it from the viewer_theme preference;
     * colors and icons across the screen and in buildArticleHtml depend on it.
     */
    public static boolean darkTheme;
    /**
     * Pager positions viewed since the article view opened, in viewing order and without repeats.
     * The hide-read pass in refreshRunnable reads it and then clears it.
     */
    public static final ArrayList<Integer> selectedPositions = new ArrayList<>();
    public static ArrayList<String> pendingUrls = new ArrayList<>();
    public static boolean isLoadingMore = false;
    /**
     * Compared with allFeedsNext in the list's scroll listener to decide when to load more;
     * onRestoreInstanceState reads it back from the saved state.
     */
    public static int lastVisibleItem = 0;
    /**
     * True while the FAB toolbar is expanded. Scrolling, sliding the drawer, Back, selectFeed and
     * collapseFab fold the toolbar and clear this.
     */
    public static boolean fabExpanded = false;
    /**
     * Patterns tried in this order by parseDate, each with the default locale and time zone. The
     * first pattern that parses wins, and SimpleDateFormat.parse may stop before the end of the
     * text. A string with milliseconds is therefore taken by the plain seconds pattern before the
     * .SSS pattern is reached, and its milliseconds are dropped.
     */
    private static final List<String> dateFormats = Arrays.asList(new String[]{"EEE, dd MMM yyyy HH:mm:ss",
            "EEE dd MMM yyyy HH:mm:ss", "MM/dd/yyyy h:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "EEE MMM d h:mm:ss a yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "EEE, MMM d h:mm:ss a yyyy"});
    /**
     * The toolbar container. closeArticle hides it while a web page fills the screen;
     * hideArticleView, resetArticleView and showUpperWebview show it again.
     */
    public RelativeLayout mainContainer;
    /**
     * The running single-feed download, if any. finishLoading cancels it, cancelTasks closes its
     * stream on a background thread and then sets it to null, and Back cancels it before leaving.
     */
    public SingleFeedDownloadTask feedTask;
    /**
     * The cancellable all-feeds refresh started from pull-to-refresh. finishLoading sets its
     * cancelled flag and cancels it, then promotes the partial result left in all.tmp to the all
     * cache.
     */
    public FeedDownloadTask allFeedsTask;
    /**
     * Grid of five toolbar icons. Its click listener acts on the position, so the order must match
     * the icon arrays set in setupViews: saved articles, settings, share, edit, add feed.
     */
    public GridView feedGrid;
    public FloatingActionButton addFeedButton;
    public SwipeRefreshLayout swipeRefresh;
    public View rootView;
    /**
     * The comments popup created by showComments; onBackPressed dismisses it and sets this to
     * null.
     */
    public PopupWindow popupWindow;
    /**
     * Pager that shows one article per page. Its page listener records read positions in
     * selectedPositions and marks each article shown as read.
     */
    public JazzyViewPager articlePager;
    public AdView adView;
    /**
     * Full-screen ad. setupViews creates it only when Settings.isLayoutSettingsSet is false;
     * otherwise it stays null, and the code that shows it checks for null first.
     */
    public com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Window context of this activity, taken through activityRef in onCreate and again on each
     * onResume. Most settings and file calls go through it.
     */
    private WeakReference<Context> contextRef;
    private ImageView titleIcon;
    private TextView titleView;
    private Menu optionsMenu;
    public Toolbar toolbar;
    /**
     * URL of the download that asked for storage permission. Request code 114 in
     * onRequestPermissionsResult downloads it once permission is granted.
     */
    private String pendingDownloadUrl;
    /**
     * Expanding toolbar behind the FAB. It holds the layout, sort and mark-read buttons that
     * initViews wires.
     */
    private FABToolbarLayout fabToolbar;
    public View contentOverlay;
    /**
     * Last non-zero status bar height seen by adjustProgressBarMargin, added to the progress bar's
     * top margin. It starts at 0, so in setupViews the margin holds only the status bar height.
     */
    private int toolbarOffset;
    private int pageCount;
    /**
     * Set by every layout-manager method to whether it picked a linear manager rather than a grid.
     */
    private boolean isLinearLayout;
    /**
     * When onResume finds this set, it clears it and restarts the activity with its current
     * intent.
     */
    public static boolean addFeedShowing = false;
    /**
     * True while the add-feed panel replaces the article list. setupAddFeedButton and
     * showAddFeedPanel set it, showFeedList clears it, and the mark-read and mark-unread buttons
     * do nothing while it is set.
     */
    private boolean isDirty;
    /**
     * Set by closeArticle when a web page takes over the screen, cleared by selectFeed. While it
     * is set, hideArticleView and resetArticleView clear the full-screen and keep-screen-on flags,
     * updateDrawerMargins shows the drawer header, and an orientation change does not recreate the
     * activity.
     */
    public static boolean drawerLocked;
    /**
     * Set in onCreate when reading the changedColors preference throws. restoreFeedState and
     * onResume then show the app name instead of loading a feed, and onResume clears it.
     */
    private boolean feedMissing;
    private ImageView arrowIcon;
    private CustomEditText searchBox;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private WrapContentGridLayoutManager gridLayoutManager;
    /**
     * Feed key, from WidgetUpdateService.getFeedKey, of the last single feed whose download was
     * started here.
     */
    public String currentFeedUrl;
    public String currentFeedName;
    public String currentFeed;
    public String selectedFeed;
    public DrawerLayout drawerLayout;
    /**
     * Adapter of the article list. It is null until a feed loads and again after showAddFeedPanel,
     * so many methods check it for null or catch the exception.
     */
    public RssRecyclerAdapter articleAdapter;
    public DrawerFragment drawerFragment;
    public ProgressBar progressBar;
    public WebView webView;
    public WeakReference<Activity> activityRef;
    public FullscreenVideoClient videoClient;
    public CustomRecyclerView recyclerView;
    public RelativeLayout contentContainer;
    private float dragOffset = 0.0f;
    private boolean isRefreshRequested = false;
    private long lastRefreshTime = 0L;
    public int currentIndex = 0;
    /**
     * Set by the All Feeds drawer entry. reloadFeeds then starts its download 300 ms later instead
     * of at once, and clears the flag.
     */
    boolean allFeedsClicked = false;
    /**
     * Title of the feed being shown, or the All Feeds label. onCreate takes it from the widget
     * settings or sets All Feeds, restoreFeedState loads it, and selectFeed replaces it.
     */
    public String currentFeedTitle;
    private boolean allFeedsOpen;
    public static boolean drawerOpen;
    /**
     * The dialog from showSortDialog. collapseFab dismisses it but keeps the reference, so the
     * sort button's toggle finds a dialog that is not showing and opens a new one.
     */
    public AlertDialog sortDialog;
    public static boolean dirtyFlag;
    public static boolean feedsChanged;
    public static boolean refreshPending;
    public static boolean drawerOpened;
    public static String savedFeedUrl;
    public static String lastFeedTitle;
    public static String lastFeedUrl;
    public static String lastArticleUrl;
    public static boolean adsEnabled;
    public static boolean openFeedByUrl;
    private boolean switchFeedPending;
    /**
     * Feed title to switch to once finishLoading has stopped the running downloads.
     */
    public String pendingFeedUrl;
    public static boolean drawerHeaderVisible;
    private int pageNumber;
    public WebViewHandler webViewHandler;
    /**
     * Unread counts given to the new drawer adapter when onResume rebuilds the drawer after feeds
     * were added.
     */
    public static ArrayList<Integer> unreadCounts;
    /**
     * Read by ViewerPagerAdapter (showLoadingProgress, pagerMode), FeedWebViewClient
     * (allowAllLinks) and SingleFeedDownloadTask (suppressErrors). No code that sets them is left, so
     * they keep false.
     */
    public static boolean showLoadingProgress, pagerMode, allowAllLinks, suppressErrors;

    // Rebuilds the article list after articles were read, hiding read ones when that setting is on
    private Runnable refreshRunnable = new Runnable() {
        // Posted after the article view slides away (300 ms in hideArticleView and
        // resetArticleView), so it runs once the view is gone.
        @Override
        public void run() {
            // All pages are removed and the adapter told that its data changed, so the pager
            // builds its pages again the next time it is shown.
            articlePager.removeAllViews();
            try {
                articlePager.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Read articles are removed only while the hideRead setting is on and the saved list
            // is not shown; otherwise the list just scrolls back to the last article viewed.
            if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "hideRead") && !savedArticlesShowing) {

                int count = articleAdapter.getItemCount();

                // Everything counts as read only when the selection covers the whole list and the
                // list is not narrowed by a search.
                if (selectedPositions.size() == articleAdapter.getItems().size() && !searchMode) {

                    // every article was read: mark all of them and show the "all caught up" view
                    for (int i = 0; i < count; i++) {
                        // Each position of the list gets a SingleArticleTask with the second
                        // argument true. They run on the thread-pool executor, so they can run in
                        // parallel rather than one after another.
                        new SingleArticleTask((RssMain) activityRef.get(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                    }

                    // Once everything was read, no next page is left to load, so paging stops.
                    if (allFeedsActive) allFeedsNext = 0;

                    // The list is hidden and the all-read view shown, with text color and check
                    // image chosen for the theme.
                    final RelativeLayout layout = (RelativeLayout) findViewById(R.id.all_read_container);
                    recyclerView.setVisibility(View.INVISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    final TextView caughtUpText = (TextView) findViewById(R.id.all_caught_up);
                    caughtUpText.setTextColor(Settings.getTextColor(getApplicationContext(), darkTheme));
                    findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
                    ImageView doneImage = (ImageView) activityRef.get().findViewById(R.id.all_read_image);
                    doneImage.setImageResource(darkTheme ? R.drawable.check_all : R.drawable.check_all_black);
                } else {
                    if (!searchMode) {
                        // The read items are collected first and then removed in one removeAll,
                        // because removing by position inside the loop would shift the later
                        // positions. A position past the end throws, and the catch keeps what was
                        // collected up to then.
                        ArrayList<FeedItem> removeItems = new ArrayList<>();

                        try {
                            for (int pos : selectedPositions) {
                                removeItems.add(articleAdapter.getItems().get(pos));
                                // The decrement comes after the add, so allFeedsNext drops once
                                // for each item actually collected. An allFeedsNext of 0 (no next
                                // page known) stays 0.
                                if (allFeedsActive && allFeedsNext != 0) allFeedsNext--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<FeedItem> itemArray = articleAdapter.getItems();
                        // removeAll compares with FeedItem.equals, so any item equal to a read one
                        // is removed too.
                        itemArray.removeAll(removeItems);

                        // The filter loop walks a copy, so items can be removed from itemArray
                        // without a ConcurrentModificationException.
                        ArrayList<FeedItem> tempArray = new ArrayList<>(itemArray);
                        for (FeedItem item : tempArray) {
                            if (Settings.isFiltered(getApplicationContext(), item.getTitle(), item.getLink(), cachedTitles)) {
                                itemArray.remove(item);
                            }
                        }

                        // Afterwards the adapter and the static articles list both refer to the
                        // pruned list.
                        articleAdapter.setItems(itemArray);
                        articles = itemArray;

                        // A single removal is announced at its own position; the loop below
                        // handles several.
                        if (selectedPositions.size() == 1) {
                            articleAdapter.notifyItemRemoved(selectedPositions.get(0));
                        } else {
                            // Positions are stored in the order they were selected, so sorting
                            // puts the lowest first and the highest last. Each is announced from
                            // the highest down, so the lower ones are not shifted yet: [5, 2]
                            // removes 5, then 2.
                            Collections.sort(selectedPositions);
                            for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                                articleAdapter.notifyItemRemoved(selectedPositions.get(i));
                            }
                        }


                    } else {

                        // In search mode the feed is reloaded instead of removing items in
                        // place.
                        reloadFeeds(getApplicationContext(), false);
                    }
                }
                // The drawer's read marks and unread counts are reloaded, since the set of read
                // articles changed.
                new CheckedIdsLoader((RssMain) activityRef.get()).execute();
                new UnreadCountTask(getApplicationContext(), drawerLayout).execute();

            } else {
                // Without hide-read the list keeps all items and only scrolls so that the last
                // article viewed is in sight.
                recyclerView.smoothScrollToPosition(articlePosition);
            }
            // The static selection is cleared after every pass, hide-read or not, so the next one
            // starts empty.
            selectedPositions.clear();
            // searchMode is reset on every run, whichever branch was taken.
            if (searchMode) {
                refreshAdapter(getApplicationContext());
            }
            searchMode = false;

        }
    };
    /**
     * WebView download listener. On API 23 and above the download starts only when storage
     * permission is already granted; otherwise the request with code 114 is shown, and
     * onRequestPermissionsResult downloads pendingDownloadUrl after a grant.
     */
    public DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            pendingDownloadUrl = url;
            if (Build.VERSION.SDK_INT >= 23) {
                if (requestStoragePermission(114)) {
                    downloadFile(url);
                }
            } else {
                downloadFile(url);
            }
        }
    };

    /**
     * Shows a dialog the user cannot dismiss while the one-time cache upgrade runs. One second
     * after it appears, WidgetRefreshTask is started with the dialog; nothing in this method
     * dismisses it.
     */
    private void showUpgradeDialog() {
        Dialog upgradeDialog;
        if (Build.VERSION.SDK_INT >= 21) {
            upgradeDialog = new Dialog(contextRef.get(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            upgradeDialog = new Dialog(contextRef.get(), android.R.style.Theme_Holo_Dialog_MinWidth);
        }
        View v = getLayoutInflater().inflate(R.layout.updating_dialog, null);
        upgradeDialog.setContentView(v);

        upgradeDialog.setTitle(getString(R.string.upgrading));
        upgradeDialog.setCancelable(false);
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.show();

        final Dialog finalDialog = upgradeDialog;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new WidgetRefreshTask(activityRef.get(), finalDialog).execute();
            }
        }, 1000L);
    }

    /**
     * Sets the nav icon width to 30 in pixels by changing its current layout params object in
     * place; no setLayoutParams call follows.
     */
    private void resizeDrawerIcon() {
        ((ImageView) findViewById(R.id.nav_drawer_icon)).getLayoutParams().width = 30;
    }

    /**
     * Wires every view of the screen: toolbar, article list and its scroll listener, drawer and
     * its listener, the toolbar icon grid, the progress bar overlay, pull-to-refresh, ads and the
     * article pager, then calls initViews for the FAB toolbar. onCreate calls it after
     * setContentView and onRestoreInstanceState calls it again, so every listener is set anew.
     * darkTheme must already be loaded.
     */
    private void setupViews() {

        // The current widget ids are stored on TickerWidgetProvider for the widget code that
        // iterates them.
        int[] widgetIds = AppWidgetManager.getInstance(contextRef.get().getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), TickerWidgetProvider.class));
        TickerWidgetProvider.widgetIds = widgetIds;

        cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainContainer = (RelativeLayout)findViewById(R.id.toolbar_container);
        titleIcon = (ImageView) findViewById(R.id.actionbar_logo);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        titleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A tap on the toolbar toggles the drawer. In the landscape layout the drawer is locked
        // open, so the tap always opens it.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drawerFragment.isDrawerOpen() && !isLandscapeLayout) {
                    closeDrawer();
                }else{
                    openDrawer();
                }
            }
        });

        // In landscape on screens of 360 dp or more the drawer stays open, so the arrow icon gets
        // zero width.
        arrowIcon = (ImageView) toolbar.findViewById(R.id.nav_drawer_icon);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(getSmallestWidthDp() >= 360){
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                arrowIcon.setLayoutParams(layoutParams);
            }
        }
        setSupportActionBar(toolbar);

        recyclerView = (CustomRecyclerView) findViewById(R.id.rss_recycler_view);


        // The list background follows the theme; applyTheme and applyDarkTheme set it again later.
        recyclerView.setBackgroundColor(darkTheme
                ? ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)
                : ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        recyclerView.setHasFixedSize(true);

        // The scroll listener folds the FAB toolbar and closes the keyboard when a drag starts,
        // enables pull-to-refresh only at the top of the list, and starts paging in All Feeds.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView, newState);

                // Only the dragging and idle states are handled. The third state
                // (settling) leaves isRefreshRequested unchanged. The flag is true from the start
                // of a drag until the list is idle, and the All feeds click is ignored while it is
                // set.
                switch(newState){
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        isRefreshRequested = true;
                        if(fabExpanded){
                            fabExpanded = false;
                            fabToolbar.hide();
                        }
                        if(searchMode){
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            View view = activityRef.get().getCurrentFocus();
                            if (view != null) {
                                IBinder token = view.getWindowToken();
                                imm.hideSoftInputFromWindow(
                                        token,
                                        0);
                            }
                            // While searching, the recycled view pool is cleared and every row is
                            // bound again, so no row from before the filter is reused.
                            recyclerView.getRecycledViewPool().clear();
                            articleAdapter.notifyDataSetChanged();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:{
                        isRefreshRequested = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                // None of this applies while saved articles are shown: pull-to-refresh stays off
                // there and the saved list is not paged.
                if(!savedArticlesShowing) {
                    // canScrollVertically(-1) is false only at the very top, so pull-to-refresh
                    // works only from there.
                    if(!recyclerView.canScrollVertically(-1)) {
                        swipeRefresh.setEnabled(true);
                    } else{
                        swipeRefresh.setEnabled(false);
                    }
                    // Paging trigger: with allFeedsNext = 20, more articles load once
                    // lastVisibleItem reaches 18. allFeedsNext of 0 means no next page is known,
                    // and no load starts while search mode is on.
                    if (allFeedsActive && lastVisibleItem >= allFeedsNext - 2
                            && allFeedsNext != 0 && !searchMode) {
                        loadMoreArticles();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The drawer fragment sets up its toggle on the drawer layout and toolbar before the
        // layout is stored for the listeners below.
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setupDrawerToggle(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout_new), toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_new);

        feedGrid = (GridView) findViewById(R.id.toolbar_actions);

        // Drawer unread counts and read marks are loaded once at start; the count task runs on the
        // thread-pool executor.
        new UnreadCountTask(contextRef.get(), drawerLayout)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new CheckedIdsLoader(this).execute();

        // All Feeds entry. It is ignored during a drag; otherwise it closes the drawer unless it
        // is locked open, brings back the list if the add-feed panel was shown, and closes the
        // article pager. A shown web page is slid away first and the reload waits 300 ms for the
        // slide. Without the feedTitleList file there are no feeds, and the add-feed panel opens
        // instead.
        findViewById(R.id.drawer_all_feeds_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allFeedsClicked = true;
                if(!isRefreshRequested) {
                    if(!isLandscapeLayout) {
                        closeDrawer();
                    }
                    if(addFeedShowing){
                        showFeedList();
                        showFabToolbar();
                    }

                    if(descShowing && articlePager.getAdapter() != null){
                        hideArticleView();
                    }

                    if(webviewShowing){
                        resetArticleView();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(contextRef.get()
                                        .getApplicationContext().getFilesDir(), "feedTitleList");
                                if(file.exists()){
                                    // If the title is not yet All Feeds the reload starts at once;
                                    // if All Feeds is already shown, it starts after another 100
                                    // ms, with the drawer margins reset first.
                                    if(!getActionBarTitle().equals(getResources()
                                            .getString(R.string.all_feeds))){
                                        reloadFeeds(getApplicationContext(), false);
                                    }else{
                                        if(recyclerView != null) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateDrawerMargins(0);
                                                    reloadFeeds(getApplicationContext(), false);
                                                }
                                            }, 100);

                                        }
                                    }
                                } else{
                                    if(!new File(getFilesDir(), "feedTitleList").exists()){
                                        showAddFeedPanel();
                                    }
                                }
                            }
                        }, 300);
                    }else{
                        File file = new File(contextRef.get()
                                .getApplicationContext().getFilesDir(), "feedTitleList");
                        if(file.exists()){
                            if(!getActionBarTitle().equals(getResources()
                                    .getString(R.string.all_feeds))){
                                reloadFeeds(getApplicationContext(), false);
                            }else{
                                if(recyclerView != null) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            reloadFeeds(getApplicationContext(), false);
                                        }
                                    }, 300);
                                }
                            }
                            ((TextView)findViewById(R.id.drawer_all_feeds_text))
                                    .setTypeface(null, Typeface.BOLD);

                            // The drawer's unread counts and read marks are reloaded along with
                            // the list.
                            new UnreadCountTask(contextRef.get(), drawerLayout)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            new CheckedIdsLoader((RssMain) activityRef.get()).execute();
                        } else{
                            if(!new File(getFilesDir(), "feedTitleList").exists()){
                                showAddFeedPanel();
                            }
                        }
                    }
                }
            }
        });

        ((TextView)findViewById(R.id.drawer_all_feeds_text))
                .setTextColor(darkTheme ? getResources().getColor(R.color.textColorPrimary)
                : getResources().getColor(R.color.textColorPrimaryDark));
        // A transparent scrim keeps the list fully visible while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // While the drawer settles toward its end state the arrow turns: up while it is
                // opening in the portrait layout, down otherwise.
                switch(newState) {
                    case DrawerLayout.STATE_SETTLING:
                        if(!drawerLayout.isDrawerOpen(Gravity.START) && !isLandscapeLayout) {
                            rotateArrowUp();
                        }else {
                            rotateArrowDown();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The list moves right with the drawer by the drawer width times the slide offset:
                // a 300 px drawer half open (0.5) moves it 150 px. In the landscape layout the
                // locked drawer does not push the list.
                if(getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT){
                    float moveFactor = (getResources()
                            .getDimension(R.dimen.navigation_drawer_width) * slideOffset);
                    swipeRefresh.setTranslationX(moveFactor);
                }else{
                    if(!isLandscapeLayout) {
                        float moveFactor = (getResources()
                                .getDimension(R.dimen.navigation_drawer_width) * slideOffset);
                        swipeRefresh.setTranslationX(moveFactor);
                    }
                }

                // Sliding the drawer also folds an expanded FAB toolbar.
                if(fabToolbar.isShown()) {
                    fabExpanded = false;
                    fabToolbar.hide();
                }
            }
        });

        feedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Positions follow the icon arrays below: 0 saved articles, 1 settings, 2 share
                // feed, 3 edit feeds, 4 add feed.
                switch (pos) {
                    case 0: {

                        if(drawerFragment.isDrawerOpen() && !isLandscapeLayout){
                            closeDrawer();
                        }

                        if(exitPending){
                            drawerFragment.refreshFeedList(contextRef.get());
                        }
                        if(descShowing){
                            descShowing = false;
                            hideArticleView();
                        }
                        // The saved list is shown 300 ms later, after the drawer has started
                        // closing and the article pager is hidden.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSavedArticles();
                            }
                        }, 300);
                    }
                    break;
                    case 1: {

                        if(drawerFragment.isDrawerOpen() && !isLandscapeLayout){
                            closeDrawer();
                        }
                        if(exitPending){
                            drawerFragment.refreshFeedList(contextRef.get());
                        }

                        Intent intent = new Intent(contextRef.get(), Settings.class);
                        // Settings opens with request code 1.
                        startActivityForResult(intent, 1);
                    }
                    break;
                    case 2: {
                        if (exitPending) {
                            drawerFragment.refreshFeedList(contextRef.get());
                        }
                        if(drawerFragment.isDrawerOpen() && !isLandscapeLayout){
                            closeDrawer();
                        }
                        // Only a single feed can be shared: with All Feeds as the title nothing
                        // happens, and with no title a toast asks for a feed.
                        if(currentFeedTitle != null) {
                            if (!currentFeedTitle.equals(getResources().getString(R.string.all_feeds))) {
                                shareFeed(contextRef.get(), currentFeedTitle);
                            }
                        } else{
                            Settings.showToast(getApplicationContext(), getResources()
                                    .getString(R.string.selectFeedShare));
                        }
                    }
                    break;
                    case 3:
                        // Editing is offered only when feeds exist. The same item opens the edit
                        // dialog the first time and refreshes the list the second time.
                        if(WidgetUpdateService.loadFeedTitles(getApplicationContext()).size() != 0) {
                            if (exitPending) {
                                exitPending = false;
                                drawerFragment.refreshFeedList(contextRef.get());
                            } else {
                                drawerFragment.showEditFeedsDialog(contextRef.get(), -1);
                                exitPending = true;
                            }
                        }
                        break;
                    case 4:
                        if(drawerFragment.isDrawerOpen() && !isLandscapeLayout){
                            closeDrawer();
                        }
                        if(exitPending){
                            drawerFragment.refreshFeedList(contextRef.get());
                        }
                        // The feed finder opens after the drawer closes and any pending edit state
                        // ends.
                        drawerFragment.openFeedFinder(contextRef.get());
                        break;
                    default:
                        break;
                }
            }
        });

        getSmallestWidthDp();

        // Both arrays must keep the same length and the order of the click positions above.
        int[] whiteIcons = {R.drawable.content_save, R.drawable.settings, R.drawable.ic_share_white_48p,
                R.drawable.edit_white, R.drawable.ic_add_circle_white_24dp};
        int[] blackIcons = {R.drawable.content_save_black, R.drawable.settings_black,
                R.drawable.ic_share_black_48p, R.drawable.edit_black, R.drawable.ic_add_circle_black_24dp};

        feedGrid.setAdapter(new ToolbarIconAdapter(contextRef.get(), !darkTheme ? blackIcons
                : whiteIcons, this));
        feedGrid.setVisibility(View.VISIBLE);

        // A horizontal progress bar and a drop shadow, each 5 dp tall, are added straight to the
        // window's decor view, so they overlay the toolbar edge instead of taking space in the
        // layout.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ImageView dropShadow = new ImageView(this);
        dropShadow.setImageDrawable(getResources().getDrawable(R.drawable.toolbar_dropshadow));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Settings.dpToPx(this, 5));

        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Settings.dpToPx(this, 5));

        // In the landscape layout the bar starts after the drawer's content padding.
        if(isLandscapeLayout){
            progressParams.leftMargin = (int) getResources().getDimension(
                    R.dimen.drawer_content_padding);
        }
        progressBar.setLayoutParams(progressParams);
        dropShadow.setLayoutParams(shadowParams);

        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.addView(progressBar);
        dropShadow.setVisibility(View.VISIBLE);
        decorView.addView(dropShadow);

        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));

        // Top margin = status bar height + toolbarOffset - half the bar height. The bar is not
        // measured yet during onCreate, so getHeight() returns 0 and the last term adds nothing.
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) progressBar.getLayoutParams());

        // this device model gets an extra left margin in landscape
        if(Build.MODEL.equals("SM-G950U") && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE){
            params.setMargins(params.leftMargin + 140, getStatusBarHeight() + toolbarOffset -
                    progressBar.getHeight() / 2, params.rightMargin, progressParams.bottomMargin);
        } else{
            params.setMargins(progressParams.leftMargin, getStatusBarHeight() + toolbarOffset -
                    progressBar.getHeight() / 2, params.rightMargin, params.bottomMargin);
        }

        progressBar.setLayoutParams(params);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.rss_swipe);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Pull-to-refresh either reloads All Feeds with the cancellable refresh or downloads the
        // single feed named in the title. If network use is not allowed, the spinner stops at once
        // and a message shows.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                if(Settings.isNetworkAllowed(contextRef.get().getApplicationContext())){

                    // A second all-feeds download is not started while one runs; the spinner is
                    // not turned on then.
                    if(FeedDownloadTask.isDownloading){
                        Settings.showSnackbar(rootView, contextRef.get().getResources()
                                .getString(R.string.refreshing_please_wait));
                        return;
                    }

                    swipeRefresh.setRefreshing(true);
                    if(fabToolbar.isShown()) {
                        collapseFab();
                    }
                    // In search mode, the adapter is refreshed and the flag cleared before
                    // the new fetch, so paging can start again.
                    if(searchMode){
                        refreshAdapter(contextRef.get());
                        searchMode = false;
                    }

                    allFeedsOpen = false;

                    if(allFeedsActive) {
                        reloadFeeds(getApplicationContext(), true);

                    } else{
                        // The feed key comes from the title text, so the title must name a saved
                        // feed.
                        currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get()
                                .getApplicationContext(), titleView.getText().toString());
                        feedTask = new SingleFeedDownloadTask(currentFeedUrl, false, (RssMain) activityRef.get());
                        feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
                    }
                }
                else{
                    swipeRefresh.setRefreshing(false);
                    Settings.showSnackbar(rootView, contextRef.get().getResources().getString(
                            R.string.noconnection));
                }
            }
        });

        // Ads load only when Settings.isLayoutSettingsSet is false; otherwise the banner is shrunk
        // to height 0 so it takes no space. The banner and the interstitial share one request.
        if(!Settings.isLayoutSettingsSet(contextRef.get())) {
            adView = (AdView) findViewById(R.id.adView);

            interstitialAd = new InterstitialAd(contextRef.get());

            if(darkTheme) {
                adView.setBackgroundColor(Color.BLACK);
            } else{
                adView.setBackgroundColor(Settings.getThemeColorPrimary(contextRef.get()));
            }

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
            interstitialAd.setAdUnitId(contextRef.get().getResources().getString(R.string.full_ad_unit_id));
            // After an interstitial is closed the next one is requested, so one is ready for the
            // next chance to show.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });
            interstitialAd.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
            // currentIndex starts at the stored entry count.
            currentIndex = Settings.getEntryCount(contextRef.get());
        } else{
            adView = (AdView) findViewById(R.id.adView);
            ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
            layoutParams.height = 0;
            adView.setLayoutParams(layoutParams);
        }

        articlePager = (JazzyViewPager) findViewById(R.id.lower_webview_pager);
        articlePager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.colorPrimary));
        // The page listener runs for every page shown, whether swiped to or set by code.
        articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2){}

            @Override
            public void onPageSelected(int pos){

                // A position is added only once, so returning to a page does not count it twice.
                if(!selectedPositions.contains(pos)) {
                    selectedPositions.add(pos);
                    Log.e("RssMain", "read position: " + pos);
                }
                articlePosition = pos;
                // The title follows the article shown, as ViewerPagerAdapter gives it on opening.
                try {
                    showActionBarTitle(contextRef.get(), Settings.resolveFeedUrl(getApplicationContext(), ((ViewerPagerAdapter) articlePager.getAdapter()).getArticle(pos).getFeedUrl()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each page shown is marked through a SingleArticleTask with the second argument
                // false; unlike the hide-read pass, this one runs on the default serial executor.
                new SingleArticleTask((RssMain) activityRef.get(), false).execute(pos);
                if(!titleView.hasFocus()) {
                    titleView.requestFocus();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i){

            }
        });
        // The transition is the enum constant named by the jazzy preference. Null gives Standard,
        // and an unknown name throws, which onResume catches and answers with Standard.
        articlePager.setTransitionEffect(parseTransition(Settings.getStringPref(
                contextRef.get().getApplicationContext(), "jazzy")));

        // The FAB toolbar and its buttons are wired last.
        initViews();
        // rev_widget is stored as false when Settings.hasRevWidget reports no value.
        if(!Settings.hasRevWidget(getApplicationContext())){
            Settings.saveBoolean(getApplicationContext(), "rev_widget", false);
        }
    }

    /**
     * @param activity the {@link RssMain} calling this method
     * @return the smaller of the screen's width and height in dp
     */
    public static int getSmallestScreenDp(RssMain activity){
        // Pixels are divided by density and the smaller side is truncated: a 1080 x 1920 px screen
        // at density 3.0 gives 360 x 640 dp, so 360. Being the smaller side, the result does not
        // change with orientation.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        float dpWidth = width/density;
        float dpHeight = height/density;

        float finalWidth = Math.min(dpWidth, dpHeight);

        // A second lookup of the same metrics is only logged; it does not change the result.
        DisplayMetrics logMetrics = activity.getResources().getDisplayMetrics();
        float logDpHeight = (float) logMetrics.heightPixels/logMetrics.density;
        float logDpWidth = (float) logMetrics.widthPixels/logMetrics.density;

        Log.d("dpHeight-----", String.valueOf(logDpHeight));
        Log.d("dpWidth------", String.valueOf(logDpWidth));

        return (int)finalWidth;
    }

    /**
     * Finds the position of a title in the saved feed list by exact match. Titles [A, B, C] give 1
     * for B. An unknown title gives 0, the first feed, and so does a null title, whose
     * NullPointerException is caught.
     */
    private int indexOfFeed(CharSequence charSeq){
        try {
            String string = charSeq.toString();
            ArrayList<String> list = WidgetUpdateService.loadFeedTitles(contextRef.get());
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(string)) {
                    return i;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Jsoup's relaxed tag list plus hr and embedded media. The src and poster attributes of
     * iframe, video and source must use http or https; Jsoup.clean drops such an attribute when
     * its URL has another scheme or is relative.
     */
    private static Whitelist articleWhitelist() {
        return Whitelist.relaxed()
                .addTags("hr", "iframe", "video", "source")
                .addAttributes("iframe", "src", "width", "height", "allowfullscreen", "frameborder")
                .addAttributes("video", "src", "poster", "controls", "width", "height")
                .addAttributes("source", "src", "type")
                .addProtocols("iframe", "src", "http", "https")
                .addProtocols("video", "src", "http", "https")
                .addProtocols("video", "poster", "http", "https")
                .addProtocols("source", "src", "http", "https");
    }

    /**
     * Builds the HTML page for one article: a style block with theme colors, the title centered
     * above a rule, the cleaned description, and the date at the end. The title is reduced to
     * simple text and the description to articleWhitelist, so scripts and unlisted tags are gone
     * before the page is put together.
     */
    public static String buildArticleHtml(Context c, String fromTitle, String fromDesc, String pubDate) {
        fromTitle = Jsoup.clean(fromTitle, Whitelist.simpleText());
        fromDesc = Jsoup.clean(fromDesc, articleWhitelist());
        StringBuilder s = new StringBuilder();
        String colorBackground, colorForeground;
        // Colors are written as #RRGGBB by masking off alpha: Color.BLACK, 0xFF000000, becomes 0
        // and formats as #000000.
        colorBackground = String.format("#%06X", (darkTheme ? Color.BLACK : ContextCompat.getColor(c.getApplicationContext(),
                R.color.colorPrimary)) & 0xFFFFFF);
        colorForeground = String.format("#%06X", (darkTheme ? ContextCompat.getColor(c.getApplicationContext(),
                R.color.textColorPrimary) : ContextCompat.getColor(c.getApplicationContext(),
                R.color.textColorPrimaryDark))
                & 0xFFFFFF);
        String linkTitle = "<body><center><font size=5>" + fromTitle + "<br><hr></center></font>";
        String css = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style type=\"text/css\">" +
                "   body {\n" +
                "    background-color: " + colorBackground + ";\n" +
                "    color: " + colorForeground + ";\n" +
                "    margin-left: auto;\n" +
                "    margin-right: auto;\n" +
                "    word-wrap: break-word;\n" +
                "    padding: 10px 15px 10px 15px;\n" +
                "  }" +
                "@media screen {\n" +
                "  img {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    margin-right: auto;\n" +
                "    margin-left: auto;\n" +
                "  }" +
                "  iframe {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    max-height: 90%;\n" +
                "    margin: 20px auto;\n" +
                "  }" +
                "  video {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    max-height: 90%;\n" +
                "    margin: 20px auto;\n" +
                "  }" +
                "}" +
                "</style>";
        // the styles go into a nested head element appended to the parsed title's head
        Element head = Jsoup.parse(fromTitle).head().appendElement("head").append(css);
        // The head element's HTML, the title block and the description are joined as text and then
        // parsed again as one document.
        s.append(head + linkTitle).append(fromDesc);
        Document document = Jsoup.parse(s.toString());
        Elements imgs = document.select("img");
        Elements div = document.select("div");

        // Inline sizes and styles are removed from images and divs, so the style block's max-width
        // rules decide their size.
        imgs.removeAttr("style");
        imgs.removeAttr("height");
        imgs.removeAttr("width");
        div.removeAttr("style");

        // An image src that contains ?w= loses its whole query, cut at the first ?:
        // a/pic.jpg?w=300&h=200 becomes a/pic.jpg.
        for (Element img : imgs) {
            String src = img.attr("src");
            if (src.contains("?w=")) {
                img.attr("src", src.substring(0, src.indexOf("?")));
            }
        }

        // A non-empty date adds a footer of small text and blank lines. While saved articles are
        // shown the footer text is empty, so no date appears.
        document.append((pubDate != null && !pubDate.isEmpty()) ? ("<br><br><font size=2>" + (savedArticlesShowing ? "" : (c.getString(R.string.updated)) + " " + pubDate) + "</font><br><br><br><br>") : "");

        // Every anchor is replaced by its content, so the article body has no links to follow.
        Elements links = document.select("a");
        links.unwrap();
        return document.html();
    }

    /**
     * Sorts the list in place and returns the same object. 0 puts the newest date first, 1 the
     * oldest first, 2 titles from Z to A, 3 from A to Z, and 4 shuffles; any other code leaves the
     * order as it is. Titles compare with String.compareTo, so uppercase sorts before lowercase:
     * Zebra comes before apple under code 3.
     */
    public static ArrayList<FeedItem> sortFeeds(ArrayList<FeedItem> itemsList, int order) {
        switch (order) {
            case 0:
                // Any exception from a sort is caught and the list comes back as it then stands. A
                // null list comes back as null, which updateWidget relies on.
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                        @Override
                        public int compare(final FeedItem eItem, final FeedItem eItem2) {
                            // A pair where either date is null compares as equal.
                            return eItem.getPubDate() != null && eItem2.getPubDate() != null ?
                                    eItem2.getPubDate().compareTo(eItem.getPubDate()) : 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                        @Override
                        public int compare(final FeedItem eItem, final FeedItem eItem2) {
                            // Dates compare through their millisecond values; null items and null
                            // dates compare as equal.
                            return eItem != null && eItem2 != null && eItem.getPubDate() != null && eItem2.getPubDate() != null ? Long.valueOf(eItem.getPubDate().getTime()).compareTo(
                                    Long.valueOf(eItem2.getPubDate().getTime()))
                                    : 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                                @Override
                                public int compare(final FeedItem eItem, final FeedItem eItem2) {
                                    // Reversed title order; a null title throws and the catch
                                    // leaves the list as far as the sort got.
                                    return eItem != null && eItem2 != null ? eItem2.getTitle().compareTo(
                                            eItem.getTitle()) : 0;
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                                @Override
                                public int compare(final FeedItem eItem, final FeedItem eItem2) {
                                    return eItem != null && eItem2 != null ? eItem.getTitle().compareTo(
                                            eItem2.getTitle()) : 0;
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    // Collections.shuffle uses its own random source, so each call gives a new
                    // order.
                    Collections.shuffle(itemsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return itemsList;
    }

    /**
     * Refreshes every ticker widget on the home screen. A widget shows the no-feeds view when the
     * feedTitleList file is missing, the combined ticker when its allFeedsShowing flag is set, and
     * its single feed otherwise.
     */
    public static void updateWidgets(final Context context) {
        ComponentName myWidget = new ComponentName(context.getApplicationContext(), TickerWidgetProvider.class);
        TickerWidgetProvider.widgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(myWidget);
        for (final int widgetId : TickerWidgetProvider.widgetIds) {

            if (new File(context.getFilesDir(), "feedTitleList").exists()) {
                if (!Settings.getWidgetBoolean(context, "allFeedsShowing", widgetId)) {
                    final RemoteViews views = new RemoteViews(context.getPackageName(), Settings.getWidgetLayoutId(context.getApplicationContext(), widgetId));
                    updateWidgetViews(context, views, widgetId);
                } else {
                    updateWidget(context.getApplicationContext(), widgetId);
                }
            } else {
                WidgetUpdateService.showNoFeeds(context.getApplicationContext(), widgetId);
            }

        }
    }

    /**
     * Fills and binds one single-feed ticker widget. Its title is the widget's own setting, else
     * the app's current feed, else the first saved feed, which is then stored for the widget; with
     * an empty list file the empty-widget view shows and nothing is bound. The text is every
     * cached title of that feed, sorted by the widget's order and joined by the separator.
     */
    public static void updateWidgetViews(final Context context, final RemoteViews views, final int widgetId) {
        // The settings button, theme button and title show only when Settings.getFeedPrefsEnabled
        // is true; the spinner takes the title icon's place while FeedDownloadTask.isDownloading
        // is set.
        if (Settings.getFeedPrefsEnabled(context, widgetId)) {
            views.setViewVisibility(R.id.widget_settings_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_theme_button, View.VISIBLE);
            views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);

            if (!FeedDownloadTask.isDownloading) {
                views.setViewVisibility(R.id.widget_progress, View.GONE);
                views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                views.setViewVisibility(R.id.widget_title_icon, View.INVISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.widget_settings_button, View.GONE);
            views.setViewVisibility(R.id.widget_theme_button, View.GONE);
            views.setViewVisibility(R.id.appwidget_title, View.GONE);
            views.setViewVisibility(R.id.widget_progress, View.GONE);
            views.setViewVisibility(R.id.widget_title_icon, View.GONE);
        }

        // One size in sp is applied to both title and ticker text through setTextSize.
        final int asSp = Settings.getTextSizeSp(context, widgetId);
        views.setFloat(R.id.title, "setTextSize", asSp);
        views.setFloat(R.id.desc, "setTextSize", asSp);
        views.setTextColor(R.id.title, Settings.getTitleTextColor(context, widgetId));
        views.setTextColor(R.id.desc, Settings.getHeadlineTextColor(context, widgetId));
        final SpannableStringBuilder widgetContent = new SpannableStringBuilder();
        CharSequence cTitle = Settings.getFeedTitle(context, widgetId); // uses pref here to get title
        String title;
        if (cTitle == null) {
            cTitle = Settings.getFeedName(context);
            if (cTitle == null) {
                if (new File(context.getFilesDir(), "feedTitleList").length() > 0) {
                    cTitle = WidgetUpdateService.loadFeedTitles(context).get(0);
                    Settings.saveWidgetString(context, "currentFeed", cTitle.toString(), widgetId);
                } else {
                    WidgetUpdateService.refreshEmptyWidgets(context);
                    return;
                }
            }
        }
        title = cTitle.toString();

        final String feedPrefName = WidgetUpdateService.getFeedKey(context, title); // loads pref name for getting content here
        final ArrayList<FeedItem> tempList = loadFeedArticles(context, feedPrefName);
        final ArrayList<FeedItem> items = sortFeeds(tempList, Settings.getWidgetSortOrder(context, widgetId));
        StringBuilder content;
        content = new StringBuilder();
        String separator = Settings.getWidgetString(context, "separator", widgetId);

        // With no separator stored, a black circle character is used.
        if (separator == null) {
            separator = "\u25cf";
        }

        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {

                if (!Settings.getWidgetBoolean(context, "timestamps", widgetId)) {
                    // &#160; is a non-breaking space. Html.fromHtml keeps it, so each separator
                    // stays padded by two spaces on each side instead of being collapsed.
                    content.append(items.get(i).getTitle()).append("&#160;&#160;").append(separator).append("&#160;&#160;");
                } else {
                    // show timestamp
                    List<String> timestamps = new ArrayList<>();
                    // An article without a date is shown as ten days old: 864000000 ms is 10 × 24
                    // × 60 × 60 × 1000.
                    long time;
                    try {
                        time = items.get(i).getPubDate().getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                        time = System.currentTimeMillis() - 864000000;
                    }
                    timestamps.add(context.getString(R.string.timestamp1));
                    timestamps.add(context.getString(R.string.timestamp2));
                    timestamps.add(context.getString(R.string.timestamp3));
                    timestamps.add(context.getString(R.string.timestamp4));
                    timestamps.add(context.getString(R.string.timestamp5));
                    timestamps.add(context.getString(R.string.timestamp6));
                    timestamps.add(context.getString(R.string.timestamp7));
                    timestamps.add(context.getString(R.string.timestamp8));
                    timestamps.add(context.getString(R.string.timestamp9));
                    timestamps.add(context.getString(R.string.timestamp10));
                    // Styles 0 to 9 pick the date pattern at that index among the ten timestamp
                    // strings; 10 and above show a relative time. The result goes in brackets
                    // before the title.
                    int timestampStyle = Settings.getWidgetInt(context, "timestamp", widgetId);
                    String dateStr = timestampStyle < 10 ? ("[" + Settings.formatDate(timestamps.get(timestampStyle), time) + "] ") : ("[" + Settings.relativeTimeString(context, time) + "] ");
                    content.append(dateStr).append(items.get(i).getTitle()).append("&#160;&#160;").append(separator).append("&#160;&#160;");
                }
            }
            widgetContent.append(content.toString());
            // The text is repeated until it has at least 3000 characters, then cut with
            // delete(2999, length - 1), which keeps the first 2999 characters and the last one. A
            // 1200-character list grows to 3600 and the cut leaves 3000.
            if (widgetContent.length() != 0) {
                while (widgetContent.length() < 3000) {
                    widgetContent.append(content.toString());
                }
                widgetContent.delete(2999, widgetContent.length() - 1);

            }
        }
        // The feed title and the HTML-decoded ticker text are set before the views are bound to
        // the widget.
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.desc, Html.fromHtml(widgetContent.toString()));

        WidgetUpdateService.bindWidget(context, views, widgetId);

    }

    /**
     * Adds one article to the saved list in the files directory. An article whose link is already
     * saved is refused with a toast. When no readable list exists (loadSavedArticles gave null), a
     * new list holding only this article is written straight to the file.
     */
    public static void saveArticle(Context c, FeedItem item) {
        Context appContext = c.getApplicationContext();
        ArrayList<FeedItem> saved = loadSavedArticles(appContext);
        if (saved != null) {
            for (FeedItem f : saved) {
                if (f.getLink().equals(item.getLink())) {
                    Settings.showToast(appContext, c.getResources().getString(R.string.already_saved));
                    return;
                }
            }
            saved.add(item);
            try {
                File f = new File(c.getFilesDir(), "saved");
                // The list is written to a temporary file that then replaces the old one, so a
                // failed write leaves the articles saved before in place.
                File temp = new File(c.getFilesDir(), "saved.tmp");
                FileOutputStream fileOutputStream = new FileOutputStream(temp);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(saved);
                objectOutputStream.close();
                fileOutputStream.close();
                if (!temp.renameTo(f)) {
                    throw new IOException("could not replace " + f);
                }
                Settings.showToast(appContext, "Saved: " + item.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
                Settings.showToast(appContext, c.getResources().getString(R.string.error_occured));
            }
        } else {
            ArrayList<FeedItem> toWrite = new ArrayList<>();
            toWrite.add(item);
            try {
                File f = new File(c.getFilesDir(), "saved");
                f.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(toWrite);
                objectOutputStream.close();
                fileOutputStream.close();
                Settings.showToast(appContext, "Saved: " + item.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
                Settings.showToast(appContext, c.getResources().getString(R.string.error_occured));
            }

        }

    }

    /**
     * Stores a feed's update time under the feed key with every / removed plus UPDATE, so a/b/c is
     * stored as abcUPDATE; getLastUpdate builds the same key. A null feed throws inside the try
     * and nothing is stored.
     */
    public static void setLastUpdate(Context c, String currentFeed, long date) {
        try {
            Settings.saveLong(c, currentFeed.replace("/", "") + "UPDATE", date);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Keeps a map from feed title to layout mode (the FAB buttons store grid, linear or card) in
     * the viewmode file. An existing map is read, changed and written to viewmode.tmp, which then
     * replaces the file; the first call writes a new map directly. If the read fails nothing is
     * written and the old file stays.
     */
    public static void saveViewMode(Context c, String f, String viewMode) {
        try {
            HashMap<String, String> map;
            File view = new File(c.getFilesDir(), "viewmode");
            if (view.exists()) {
                File viewTemp = new File(c.getFilesDir(), "viewmode.tmp");
                FileInputStream inputStream = new FileInputStream(view);
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                map = (HashMap<String, String>) objectInputStream.readObject();
                objectInputStream.close();
                inputStream.close();

                FileOutputStream fileOutputStream = new FileOutputStream(viewTemp);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                // remove followed by put leaves the same map as put alone, which replaces the
                // value.
                if (map.containsKey(f)) {
                    map.remove(f);
                    map.put(f, viewMode);
                } else {
                    map.put(f, viewMode);
                }

                objectOutputStream.writeObject(map);
                objectOutputStream.close();
                fileOutputStream.close();
                viewTemp.renameTo(view);

            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(view);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                map = new HashMap<>();
                map.put(f, viewMode);

                objectOutputStream.writeObject(map);
                objectOutputStream.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list is not written, so a failed or empty download keeps the cache from before.
     */
    public static void saveFeedList(Context c, String f, ArrayList<FeedItem> itemsList) {
        if (!itemsList.isEmpty()) {
            saveArticles(c, f, itemsList);
        }
    }

    /**
     * Writes the combined list to the all file in the cache directory, the file loadAllFeeds
     * reads. It overwrites in place, and errors are only logged.
     */
    public static void cacheAllFeeds(Context c, ArrayList<FeedItem> sortedItems) {
        String fileName = "all";
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(c.getCacheDir(), fileName));
            Log.e("RssMain", "cacheAllFeeds: caching feeds");
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(sortedItems);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the list's layout manager from the orientation, the smallest width in dp and the
     * current feed's layout mode, and locks or unlocks the drawer to match. In landscape the
     * drawer is locked open from 360 dp; narrower screens leave it as it is. Landscape, mode
     * linear and 600 dp give a 2-column grid with the drawer open. A null feed name throws and the
     * catch leaves the layout unchanged.
     */
    private void updateLayoutManager(Configuration newConfig) {
        final int smallestWidth = getSmallestWidthDp();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //LANDSCAPE
            try {
                String layoutMode = Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                switch (layoutMode) {
                    case "linear":
                        if (smallestWidth > 800) {
                            setupLandscapeLayout();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                            isLinearLayout = false;
                        } else if (smallestWidth >= 550) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 360) {
                            setupLandscapeLayout();
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        } else {
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        }
                        break;

                    // grid in landscape: more than 700 dp gives 5 columns, 551 to 700 gives 4,
                    // anything smaller 3.
                    case "grid":
                        if (smallestWidth > 700) {
                            setupLandscapeLayout();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5);
                            isLinearLayout = false;
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth > 550) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4);
                            recyclerView.setLayoutManager(gridLayoutManager);

                        } else if (smallestWidth >= 360) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else {
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }
                        break;

                    // Any other mode in landscape: more than 750 dp gives 3 columns, 550 to 750
                    // gives 2, smaller screens a linear list.
                    default:
                        if (smallestWidth > 750) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 550) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 360) {
                            setupLandscapeLayout();
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        } else {
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            //PORTRAIT
            try {
                String layoutMode = Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                // Portrait grid: above 800 dp 5 columns, 551 to 800 gives 4, exactly 550 gives 3,
                // otherwise 2. Every portrait case unlocks and closes the drawer.
                if (layoutMode.equals("grid")) {
                    if (smallestWidth > 800) {
                        setupPortraitLayout();
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5);
                        isLinearLayout = false;
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth > 550) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth == 550) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        setupPortraitLayout();
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                        isLinearLayout = false;
                        recyclerView.setLayoutManager(gridLayoutManager);
                    }
                } else {
                    // Portrait, other modes: above 800 dp 3 columns, 550 to 800 gives 2, otherwise
                    // a linear list.
                    if (smallestWidth > 800) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth >= 550) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        setupPortraitLayout();
                        linearLayoutManager = new WrapContentLinearLayoutManager(contextRef.get());
                        isLinearLayout = true;
                        recyclerView.setLayoutManager(linearLayoutManager);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides what the first screen shows from the state onCreate left in currentFeedTitle and
     * feedMissing. Without saved feeds the add-feed panel opens. All Feeds, or a launch from the
     * new-articles notification, reloads the combined list unless the one-time upgrade is still
     * due. A single feed loads from its cache, or downloads when there is no cache or
     * Settings.shouldRefresh says so and the device is online.
     */
    private void restoreFeedState(Bundle savBundle) {
        if (!feedMissing) {
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                showAddFeedPanel();
                updateWidgets(getApplicationContext());
                return;
            } else {
                int numFeeds = WidgetUpdateService.loadFeedTitles(getApplicationContext()).size();
                if (numFeeds == 0) {
                    showAddFeedPanel();
                    updateWidgets(getApplicationContext());
                    return;
                } else {
                    try {
                        // Remove notification if set
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Id 15 is the id notifyNewArticles posts under, so opening the app
                        // removes that notification.
                        nm.cancel(15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        updateDrawerMargins(0);
                        String feedTitle = currentFeedTitle;
                        String feedUrl = null;

                        boolean isNotification = false;
                        try {
                            // savBundle is the intent's extras and may be null; the
                            // NullPointerException is caught and the launch counts as not from the
                            // notification.
                            isNotification = savBundle.getBoolean("notification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null currentFeedTitle throws here and is handled by the
                        // NullPointerException catch below, which falls back to the add-feed panel
                        // and a widget refresh.
                        if (feedTitle.equals(contextRef.get().getResources().getString(R.string.all_feeds)) || isNotification) {

                            if (WidgetUpdateService.loadFeedTitles(getApplicationContext()).size() == 0) {
                                if (!new File(getFilesDir(), "feedTitleList").exists()) {
                                    showAddFeedPanel();
                                }
                                allFeedsActive = true;
                                Settings.putBoolean(getApplicationContext(), "allFeedsShowing", true);
                            } else if (Settings.getBoolean(getApplicationContext(), "upgradedToVersion3.13")) {
                                reloadFeeds(contextRef.get(), false);
                            } else {
                                // The one-time upgrade (its dialog opens below) reloads the feeds
                                // when done: a load now would show the caches it replaces.
                                Settings.saveString(getApplicationContext(), "currentFeed", getString(R.string.all_feeds));
                                showActionBarTitle(contextRef.get(), getString(R.string.all_feeds));
                            }
                        } else {
                            feedUrl = WidgetUpdateService.getFeedKey(getApplicationContext(), feedTitle);
                            allFeedsActive = false;
                        }
                        if (!allFeedsActive) {
                            // If no cached feed file exists download or show no connection symbol
                            if (hasCachedArticles(contextRef.get(), feedUrl)) {
                                // With a cache, a download starts only when Settings.shouldRefresh
                                // is true and the device is online; otherwise FeedLoadTask shows
                                // the cache. The title is shown before either task starts.
                                if (Settings.shouldRefresh(getApplicationContext(), feedUrl)) {
                                    if (Settings.isOnline(getApplicationContext())) {
                                        currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feedTitle);
                                        showActionBarTitle(contextRef.get(), feedTitle);
                                        feedTask = new SingleFeedDownloadTask(currentFeedUrl, false, this);
                                        feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
                                    } else {
                                        showActionBarTitle(contextRef.get(), feedTitle);
                                        new FeedLoadTask(feedTitle, feedUrl, this, contextRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } else {
                                    showActionBarTitle(contextRef.get(), feedTitle);
                                    new FeedLoadTask(feedTitle, feedUrl, this, contextRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                // Load the feed for the first time from web
                                if (Settings.isOnline(contextRef.get().getApplicationContext())) {
                                    // Without a cache the feed is downloaded with the second
                                    // argument true, as in onResume's first load; offline, the app
                                    // name and a no-connection message are shown instead.
                                    currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feedTitle);
                                    showActionBarTitle(contextRef.get(), feedTitle);
                                    feedTask = new SingleFeedDownloadTask(currentFeedUrl, true, this);
                                    feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
                                } else {
                                    showActionBarTitle(getApplicationContext(), Settings.getResourceString(getApplicationContext(), R.string.app_name));
                                    Settings.showMessage(rootView, getResources().getString(R.string.noconnection));

                                }
                            }
                        }
                        // changedColors is reset to no once the feed has been chosen.
                        if (Settings.getString(contextRef.get(), "changedColors").equals("yes")) {
                            Settings.putString(contextRef.get().getApplicationContext(), "changedColors", "no");
                        }
                    } catch (NullPointerException e) {
                        // A null title lands here: the add-feed panel opens if the list file is
                        // missing, the widgets are refreshed and the layout manager is set again.
                        if (!new File(getFilesDir(), "feedTitleList").exists()) {
                            showAddFeedPanel();
                        }
                        updateWidgets(this);
                        e.printStackTrace();
                        updateLayoutManager(getResources().getConfiguration());
                    }
                }
            }
        } else {
            // No feed is loaded while feedMissing is set. The app name is shown and, in landscape
            // from 360 dp, the drawer is locked open.
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                showAddFeedPanel();
            }
            updateDrawerMargins(0);
            showActionBarTitle(contextRef.get(), getResources().getString(R.string.app_name));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getSmallestWidthDp() >= 360) {
                    isLandscapeLayout = true;
                    openDrawer();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }
            }
        }
        // The upgrade dialog runs once. With no list file there is nothing to upgrade, so the flag
        // is just set.
        if (!Settings.getBoolean(getApplicationContext(), "upgradedToVersion3.13")) {
            if (new File(getApplicationContext().getFilesDir(), "feedTitleList").exists()) {
                showUpgradeDialog();
            } else {
                Settings.putBoolean(getApplicationContext(), "upgradedToVersion3.13", true);
            }
        }
        Log.d("RssMain", "Smallest width: " + getSmallestWidthDp());
    }

    /**
     * Tells whether a feed's cache exists. The file name is the key with every / removed plus
     * articles, the rule saveArticles and loadFeedArticles also use: a/b becomes abarticles. A
     * null key throws to the caller.
     */
    public static boolean hasCachedArticles(Context context, String file) {
        file = file.replace("/", "");
        File f = new File(context.getCacheDir(), file + "articles");
        return f.exists();
    }

    /**
     * Builds the sort dialog: a hide-read checkbox and the five sort labels, handed to SortAdapter
     * in the order shown. The dialog is kept in sortDialog so the sort button can toggle it.
     */
    private void showSortDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_sort, null);

        AlertDialog.Builder builder;
        if (darkTheme) {
            builder = new AlertDialog.Builder(contextRef.get(), R.style.DialogThemeDark);
            builder.setIcon(R.drawable.sort);
        } else {
            builder = new AlertDialog.Builder(contextRef.get(), R.style.DialogThemeDay);
            builder.setIcon(R.drawable.sort_black);
        }
        builder.setView(layout);
        final CheckBox hideReadCheckbox = layout.findViewById(R.id.hide_read_checkbox);
        if (darkTheme) {
            hideReadCheckbox.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimary));
        } else {
            hideReadCheckbox.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimaryDark));
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (darkTheme) {
                hideReadCheckbox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimary)));
            } else {
                hideReadCheckbox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimaryDark)));
            }
        }

        boolean isHideRead;
        // hideRead is stored as false the first time, so later reads find a value.
        if (Settings.contains(contextRef.get().getApplicationContext(), "hideRead")) {
            isHideRead = Settings.getBoolean(contextRef.get().getApplicationContext(), "hideRead");
        } else {
            isHideRead = false;
            Settings.putBoolean(contextRef.get().getApplicationContext(), "hideRead", false);
        }
        hideReadCheckbox.setChecked(isHideRead);
        hideReadCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each toggle saves hideRead and reloads: All Feeds through a new
                // FeedDownloadTask, a single feed from its cache through FeedLoadTask.
                if (hideReadCheckbox.isChecked()) {
                    Settings.putBoolean(contextRef.get().getApplicationContext(), "hideRead", true);
                } else {
                    Settings.putBoolean(contextRef.get().getApplicationContext(), "hideRead", false);
                }
                if (allFeedsActive) {
                    new FeedDownloadTask(getApplicationContext(), false, false, (RssMain) activityRef.get()).execute();
                } else {
                    new FeedLoadTask(currentFeedTitle, WidgetUpdateService.getFeedKey(getApplicationContext(), currentFeedTitle), (RssMain) activityRef.get(), getApplicationContext()).execute();
                }

            }
        });
        builder.setTitle(getResources().getString(R.string.sortby));
        ListView sortList = layout.findViewById(R.id.sort_list);
        List<String> dialogItems = new ArrayList<>();
        dialogItems.add(getResources().getString(R.string.date_ascending));
        dialogItems.add(getResources().getString(R.string.date_descending));
        dialogItems.add(getResources().getString(R.string.alpha_ascending));
        dialogItems.add(getResources().getString(R.string.alpha_descending));
        dialogItems.add(getResources().getString(R.string.random));
        sortList.setAdapter(new SortAdapter(this, dialogItems));
        sortList.setDivider(null);
        // collapseFab runs after sortDialog is assigned, so its dismiss() reaches the new dialog
        // before show(); a dialog that is not showing is left unaffected by it.
        sortDialog = builder.create();
        collapseFab();
        // Present sort popup as small window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The window attributes are copied and only the width changed, to 100 px, before show().
        params.copyFrom(sortDialog.getWindow().getAttributes());
        params.width = 100;

        sortDialog.getWindow().setAttributes(params);
        sortDialog.show();
    }

    /**
     * Locks the drawer open.
     */
    private void setupLandscapeLayout() {
        isLandscapeLayout = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        openDrawer();
    }

    /**
     * Unlocks the drawer and closes it.
     */
    private void setupPortraitLayout() {
        isLandscapeLayout = false;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        closeDrawer();
    }

    /**
     * Closes the streams of the running download tasks on background threads.
     */
    private void cancelTasks() {
        if (feedTask != null) {
            Thread closeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The close runs off the main thread, since closing a network stream may
                        // block. A null stream throws and is caught; the field is cleared either
                        // way.
                        feedTask.stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    feedTask = null;
                }
            });
            closeThread.start();
        }
        if (allFeedsTask != null) {
            Thread closeThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        allFeedsTask.stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    allFeedsTask = null;
                }
            });
            closeThread.start();
        }

    }

    /**
     * Retrieves and sets the last saved layout mode (list, grid, card).
     */
    private void restoreLayoutMode() {
        // The global mode string must be List, Grid or Card. Any other value changes nothing, and
        // a null one throws in the switch and falls back to the list manager.
        String layoutMode = Settings.getLayoutMode(contextRef.get().getApplicationContext());
        try {
            switch (layoutMode) {
                case "List":
                    setListLayoutManager();
                    break;
                case "Grid":
                    refreshLayoutManager();
                    break;
                case "Card":
                    setCardLayoutManager();
                    break;
            }
        } catch (Exception e) {
            setListLayoutManager();
        }
    }

    /**
     * Displays the search menu within the toolbar.
     */
    private void showSearchMenu() {
        // Items are 0 search, 1 article menu, 2 stop, in the order of R.menu.menu; only search
        // stays visible.
        optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                darkTheme ? R.drawable.ic_search_white_48p : R.drawable.ic_search_black_48p));
        optionsMenu.getItem(1).setVisible(false);
        optionsMenu.getItem(0).setVisible(true);
        optionsMenu.getItem(2).setVisible(false);
    }

    /**
     * Hides the search menu in the toolbar.
     */
    private void hideSearchMenu() {
        // Only the stop item stays, as onCreateOptionsMenu sets up while an all-feeds refresh
        // runs.
        optionsMenu.getItem(0).setVisible(false);
        optionsMenu.getItem(1).setVisible(false);
        optionsMenu.getItem(2).setVisible(true);
    }

    /**
     * Initializes the toolbar search box.
     */
    private void initSearchBox() {
        // Set up on first use of the search item. Each text change runs the adapter's filter
        // again; with no adapter the call throws and is ignored.
        searchBox = findViewById(R.id.rss_search_editbox);
        searchBox.setTextColor(Settings.getTextColor(getApplicationContext(), darkTheme));
        if (Build.VERSION.SDK_INT >= 21) {
            searchBox.setBackgroundTintList(Settings.getTintList(getApplicationContext(), darkTheme));
        } else {
            Settings.setEditTextColors(searchBox, ContextCompat.getColor(getApplicationContext(), R.color.dateColorPrimary), ContextCompat.getColor(getApplicationContext(), R.color.dateColorPrimaryDark));

        }
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus forces the soft keyboard open.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    articleAdapter.getFilter().filter(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public static ArrayList<FeedItem> collectFeedArticles(Context context) {
        // Collect saved feed names
        ArrayList<String> feedNames = WidgetUpdateService.loadFeedTitles(context);
        ArrayList<FeedItem> newArticles = new ArrayList<>();
        // Nothing to collect without saved feeds
        if (feedNames.size() == 0) {
            return newArticles;
        }

        try {
            // Loop through each feed item
            for (String item : feedNames) {
                // loadFeedArticles returns an empty list for a feed without a readable cache, so
                // one such feed does not stop the loop.
                newArticles.addAll(loadFeedArticles(context, WidgetUpdateService.getFeedKey(context, item)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sort articles by the saved sort order
        newArticles = sortFeeds(newArticles, Settings.getSortOrder(context));
        return newArticles;
    }

    /**
     * Posts the new-articles notification with id 15, which restoreFeedState and onResume cancel.
     * Tapping it opens this activity with the extra notification set to true, which makes
     * restoreFeedState load All Feeds. When alerts are enabled a sound plays: the default
     * ringtone, or the one stored in the ringtone setting.
     */
    @SuppressLint("WrongConstant")
    public static void notifyNewArticles(Context context, int newArticleNum) {
        Intent intent = new Intent(context, RssMain.class);
        // A new action on each call makes the intent differ under Intent.filterEquals, so
        // FLAG_UPDATE_CURRENT yields a fresh PendingIntent instead of updating an earlier one.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // SINGLE_TOP with CLEAR_TOP reuses a running instance of this activity and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), TickerWidgetProvider.class);
        AppWidgetManager.getInstance(context.getApplicationContext());
        intent.putExtra("notification", true);

        // The task stack adds the parent activities declared for RssMain, so Back from the opened
        // screen follows that chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(RssMain.class);
        stackBuilder.addNextIntent(intent);
        stackBuilder.getIntentCount();
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("14159265358979", "com.jt.ticker.newsfeeder.NOTIFICATION", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "14159265358979")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setSmallIcon(R.drawable.rss)
                        .setSound(null)
                        .setChannelId("14159265358979")
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentTitle(context
                                .getApplicationContext().getString(R.string.newArticles))
                        .setContentText(newArticleNum + " " + context.getApplicationContext().getString(R.string.newArticles)).setContentIntent(
                        pendingIntent).setAutoCancel(false);


        // If enabled play the notification sound
        if (Settings.getBoolean(context.getApplicationContext(), "enable_alert")) {
            // Play default sound
            if (Settings.getBoolean(context.getApplicationContext(), "default_ringtone")) {
                // The sound is played by the app itself, apart from the notification, which has
                // setSound(null).
                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), defaultRingtoneUri);
                // On API 26 and above a second channel is created and the ringtone keeps its
                // default stream; below that it is set to the notification stream.
                if (Build.VERSION.SDK_INT >= 26) {
                    mNotificationManager.createNotificationChannel(new NotificationChannel("com.jt.ticker.newsfeeder.NOTIFICATION", "Notification", NotificationManager.IMPORTANCE_DEFAULT));

                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        r.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    } else {
                        r.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    }
                }
                r.play();
            }

            // Or play selected sound
            else {
                // A chosen sound plays through MediaPlayer on the notification stream:
                // prepareAsync prepares it without blocking, and the prepared listener starts it.
                if (Build.VERSION.SDK_INT < 26) {
                    try {
                        String ringtone = Settings.getString(context.getApplicationContext(), "ringtone");
                        Uri ringtoneUri = Uri.parse(ringtone);
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(context.getApplicationContext(), ringtoneUri);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                        // The player is released once the sound has played.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String ringtone = Settings.getString(context.getApplicationContext(), "ringtone");
                    Uri ringtoneUri = Uri.parse(ringtone);
                    Log.e("RssMain", "notifyNewArticles: ");
                    // On API 26 and above this channel is created with its sound set to null, so
                    // only the MediaPlayer below is heard.
                    NotificationChannel mChannel = new NotificationChannel("com.jt.ticker.newsfeeder.NOTIFICATION", "Notification", NotificationManager.IMPORTANCE_LOW);
                    mChannel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(mChannel);
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(context.getApplicationContext(), ringtoneUri);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                        // The player is released once the sound has played.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // setAutoCancel(false) keeps the notification after a tap; it goes away when the app
        // cancels id 15.
        mNotificationManager.notify(15, mBuilder.build());
    }

    /**
     * Writes the provided lists of feed items to a file for persistent use.
     *
     * @param context The current context for obtaining the cache directory.
     * @param file    The name of the file to be written.
     * @param items   The list of feed items to be cached to storage.
     */
    private static void saveArticles(Context context, String file, ArrayList<FeedItem> items) {
        try {
            // Every / is removed from the key to form the file name key + articles, which
            // hasCachedArticles and loadFeedArticles build the same way.
            file = file.replace("/", "");
            FileOutputStream fileOut = new FileOutputStream(new File(context.getCacheDir(), file + "articles"));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(items);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists the recently read feeds using Java serialization.
     *
     * @param context The current context for obtaining the cache directory.
     * @param items   The list of recent feeds.
     */
    public static void saveRecentFeeds(Context context, ArrayList<String> items) {
        try {
            // Written to the recent file in the cache directory, which loadRecentFeeds reads.
            FileOutputStream fileOut = new FileOutputStream(new File(context.getCacheDir(), "recent"));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(items);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an orientation change while no web page is shown. From 360 dp the drawer header is
     * shown and the drawer locked open in landscape, or hidden and unlocked in portrait. The
     * layout manager is then chosen from the feed's mode and the width, with thresholds of its
     * own. Last, from 360 dp, the activity is recreated unless drawerLocked is set.
     */
    private void adjustLayoutForOrientation(Configuration newConfig) {

        int screenWidth = getSmallestWidthDp();

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(screenWidth >= 360) {
                View view = findViewById(R.id.topDrawerView);
                ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
                TextView appName = (TextView) findViewById(R.id.appName);
                int textColor = (darkTheme) ? R.color.textColorPrimary : R.color.textColorPrimaryDark;
                appName.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));
                drawerLogo.setVisibility(View.VISIBLE);
                appName.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                setupLandscapeLayout();
            }
            try {
                switch (Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString())) {
                    case "linear":
                        // Margins go to 0 while a fullscreen video or a web page shows; with a
                        // null videoClient the check is skipped.
                        if (videoClient != null) if (videoClient.isFullscreen() || webviewShowing) updateDrawerMargins(0);
                        // linear in landscape: above 800 dp 3 columns, 551 to 800 gives 2,
                        // otherwise a linear list.
                        if(screenWidth > 800) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }
                        else if(screenWidth > 550) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }

                        else {
                            if(screenWidth >= 360) {
                                setupLandscapeLayout();
                                linearLayoutManager = new WrapContentLinearLayoutManager(this);
                                isLinearLayout = true;
                                recyclerView.setLayoutManager(linearLayoutManager);
                            }

                            else {
                                linearLayoutManager = new WrapContentLinearLayoutManager(this);
                                isLinearLayout = true;
                                recyclerView.setLayoutManager(linearLayoutManager);
                            }
                        }
                        break;

                    case "grid":
                        // grid in landscape: above 700 dp 5 columns, 551 to 700 gives 4, otherwise
                        // 3.
                        if(screenWidth > 700) {
                            setupLandscapeLayout();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5);
                            isLinearLayout = false;
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }

                        else if(screenWidth > 550) {
                            setupLandscapeLayout();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }

                        else {
                            if(screenWidth >= 360) {
                                setupLandscapeLayout();
                                isLinearLayout = false;
                                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                                recyclerView.setLayoutManager(gridLayoutManager);
                            }

                            else {
                                isLinearLayout = false;
                                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                                recyclerView.setLayoutManager(gridLayoutManager);
                            }
                        }
                        break;

                    default:
                        // Other modes in landscape: above 750 dp 3 columns, 550 to 750 gives 2,
                        // otherwise a linear list.
                        if(screenWidth > 750) {
                            setupLandscapeLayout();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            isLinearLayout = false;
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }

                        else if(screenWidth >= 550) {
                            setupLandscapeLayout();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            isLinearLayout = false;
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }

                        else {
                            if(screenWidth >= 360) {
                                setupLandscapeLayout();
                                linearLayoutManager = new WrapContentLinearLayoutManager(this);
                                isLinearLayout = true;
                                recyclerView.setLayoutManager(linearLayoutManager);
                            }

                            else {
                                linearLayoutManager = new WrapContentLinearLayoutManager(this);
                                isLinearLayout = true;
                                recyclerView.setLayoutManager(linearLayoutManager);
                            }
                        }
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if(screenWidth >= 360) {
                View view = findViewById(R.id.topDrawerView);
                ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
                TextView appName = (TextView) findViewById(R.id.appName);
                int textColor = (darkTheme) ? R.color.textColorPrimary : R.color.textColorPrimaryDark;
                appName.setTextColor(ContextCompat.getColor(getApplicationContext(), textColor));

                drawerLogo.setVisibility(View.INVISIBLE);
                appName.setVisibility(View.INVISIBLE);
                view.setVisibility(View.INVISIBLE);
                setupPortraitLayout();
                closeDrawer();
            }
            try {
                if (Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString()).equals("linear")) {
                    // The else belongs to the inner if. With a videoClient the margins become 0
                    // while fullscreen or a web page shows and the status bar height otherwise;
                    // with no videoClient nothing changes.
                    if(videoClient != null) if (videoClient.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
                    // linear in portrait: 550 to 800 dp gives 2 columns, above 800 gives 3, below
                    // 550 a linear list.
                    if (screenWidth <= 800 && screenWidth >= 550) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    }

                    else if(screenWidth > 800) {
                        setupPortraitLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    }

                    else {
                        if(videoClient != null) if (videoClient.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
                        linearLayoutManager = new WrapContentLinearLayoutManager(this);
                        isLinearLayout = true;
                        recyclerView.setLayoutManager(linearLayoutManager);
                        setupPortraitLayout();
                    }
                }

                else {
                    if(videoClient != null) if (videoClient.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
                    if(screenWidth >= 360)
                        setupPortraitLayout();
                    // Other modes in portrait take refreshLayoutManager's grid.
                    refreshLayoutManager();
                }
            } catch (Exception e) {
            }
        }

        // From 360 dp the activity is recreated, so onCreate inflates the layout for the new
        // orientation; the article position and view flags are first written into a local bundle
        // through onSaveInstanceState. With drawerLocked set there is no recreate, and in
        // landscape the drawer is closed instead.
        if(screenWidth >= 360) {

            Bundle savedInstance = new Bundle();

            if (!drawerLocked) {
                savedInstance.putInt("articlePosition", articlePosition);
                savedInstance.putBoolean("webviewShowing", webviewShowing);
                savedInstance.putBoolean("descShowing", descShowing);
                savedInstance.putBoolean("savedArticlesShowing", savedArticlesShowing);
                onSaveInstanceState(savedInstance);
                recreate();
            } else {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    closeDrawer();
                }
            }
        }
        if(fabToolbar.isShown()) collapseFab();
    }

     /**
      * Opens a single feed. With a cache it shows the cache when no update is due or the network
      * may not be used, and downloads otherwise. Without a cache it downloads when network use is
      * allowed, else shows a no-connection toast. Callers pass the same title twice.
      */
     private void loadFeed(String feed, String title) {
        String feedKey = WidgetUpdateService.getFeedKey(contextRef.get(), title);
         if(hasCachedArticles(contextRef.get(), feedKey)) {
             if(!Settings.isUpdateDue(contextRef.get(), WidgetUpdateService.getFeedKey(contextRef.get(), feed)) || !Settings.isNetworkAllowed(contextRef.get().getApplicationContext()))
                new FeedLoadTask(feed, feedKey, this, contextRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else {
                 showActionBarTitle(contextRef.get(), feed);
                 currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feed);
                 feedTask = new SingleFeedDownloadTask(currentFeedUrl, false, this);
                 feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
             }
        } else {
             if (Settings.isNetworkAllowed(contextRef.get().getApplicationContext())) {
                 currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feed);
                 feedTask = new SingleFeedDownloadTask(currentFeedUrl, false, this);
                 feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
             } else
                 Settings.showToast(contextRef.get(), getResources().getString(R.string.noconnection));
         }
     }

    /**
     * Counts the unread articles of a feed as its cached articles minus those whose title is in
     * the read list. The list is cachedTitles when it has entries, else the stored one. Ten cached
     * articles with three titles on the list give 7. A null url gives 0, and so does a feed
     * without cache, through its empty list.
     */
    public static int countUnread(Context context, String url) {

        if(url != null) {
            // Find number of unread articles in selected feed
            ArrayList<String> oldUrls = new ArrayList<>();

            if (cachedTitles == null)
                oldUrls = Settings.loadArticleList(context.getApplicationContext());

            else if (cachedTitles.size() == 0)
                oldUrls = Settings.loadArticleList(context.getApplicationContext());

            else
                oldUrls = cachedTitles;

            String feed = WidgetUpdateService.getFeedKey(context.getApplicationContext(), url);
            int unreadArticles = 0;
            ArrayList<FeedItem> selectedFeeds = loadFeedArticles(context.getApplicationContext(), feed);

            try {
                // Each article is checked on its own, so two cached articles sharing a read title
                // both count as read.
                for (FeedItem i : selectedFeeds)
                    unreadArticles = (oldUrls.contains(i.getTitle()))
                            ? unreadArticles + 1 : unreadArticles;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                unreadArticles = selectedFeeds.size() - unreadArticles;
                return unreadArticles;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Finds a thumbnail URL in an article's HTML; text-over-5-characters is the value that means
     * none was found. A video iframe wins over everything, then the first image with a known image
     * extension and an http address, then the first video's poster. Null or empty text gives the
     * sentinel.
     */
    public static String extractThumbnail(String txt) {
        if(txt != null) {
            if (!txt.isEmpty()) {
                String url = "text-over-5-characters";
                String video;
                String cta = null;
                String yt = null;
                Document doc = Jsoup.parse(txt);
                Elements images = doc.select("img");
                Elements videos = doc.select("video");
                Elements facebook = doc.select("iframe");

                for (Element e : images) {
                    String imageUrl = e.attr("src");
                    // Only images whose src contains one of these extensions, or images?uuid,
                    // qualify, and the loop stops at the first one starting with http.
                    if (imageUrl.contains(".jpg") || imageUrl.contains(".gif") || imageUrl.contains(".png") || imageUrl.contains(".jpeg") || imageUrl.contains(".bmp") || imageUrl.contains(".tiff") || imageUrl.contains(".svg") || imageUrl.contains(".webp") || imageUrl.contains(".bpg") || imageUrl.contains("images?uuid")) {
                        if (imageUrl.substring(0, 4).equals("http")) {
                            try {
                                url = Uri.parse(imageUrl).toString();
                                break;
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                // Elements.attr returns the poster of the first video that has one, or an empty
                // string.
                video = videos.attr("poster");

                try {
                    // Later iframes overwrite cta, so the last matching one wins.
                    for (Element e : facebook) {
                        if (e.attr("src").contains("youtube")) {
                            yt = e.attr("src");
                            // The video id is the last path segment without its query: a src
                            // ending in /embed/abc?rel=0 gives /abc, and the thumbnail URL is
                            // built around it.
                            cta = yt.substring(yt.lastIndexOf("/"), yt.length());
                            if (cta.contains("?")) {
                                cta = cta.substring(0, cta.indexOf("?"));
                            }
                            cta = "http://img.youtube.com/vi" + cta + "/0.jpg";
                        }

                        // For a facebook embed the encoded src is decoded for / and :, and the
                        // second-to-last segment names the picture. A src with fewer than two
                        // segments throws; the catch also ends the loop and keeps cta as set so
                        // far.
                        String facebookUrl = e.attr("src");
                        if (facebookUrl.contains("facebook")) {
                            facebookUrl = facebookUrl.replace("%2F", "/").replace("%3A", ":");
                            String[] result = facebookUrl.split("/");
                            facebookUrl = "https://graph.facebook.com/" + result[result.length - 2] + "/picture";
                            cta = facebookUrl;
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // Priority is the iframe thumbnail, then the image found, then the video poster,
                // then the sentinel.
                if (cta != null) {
                    url = cta;
                } else if (!video.equals("text-over-5-characters") || !url.equals("text-over-5-characters")) {
                    if (url != null && !url.isEmpty() && !url.equals("text-over-5-characters"))
                        url = url;
                    else if (!video.isEmpty() && !video.equals("text-over-5-characters"))
                        url = video;
                    else
                        url = "text-over-5-characters";
                }
                return url;
            }
        }
        return "text-over-5-characters";
    }

    /**
     * Fills and binds the combined ticker for one widget, or for all widgets when the id is
     * invalid. Articles come from the all cache; when it is missing or empty, the null passes
     * through sortFeeds and the partial all.tmp list is used. The widget is flagged
     * allFeedsShowing so updateWidgets keeps it combined.
     */
    public static void updateWidget(Context context, int widgetId) {
        Context c = context.getApplicationContext();
        ArrayList<FeedItem> articles;
        String seperator;
        StringBuilder stringBuilder = new StringBuilder();
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        // Fetch articles
        articles = loadAllFeeds(c);

        RemoteViews widget = new RemoteViews(c.getPackageName(),
                Settings.getWidgetLayoutId(c, widgetId));

        // Show 3 widget buttons if enabled
        if (Settings.getFeedPrefsEnabled(c, widgetId)) {
            widget.setViewVisibility(R.id.widget_settings_button, View.VISIBLE);
            widget.setViewVisibility(R.id.widget_theme_button, View.VISIBLE);
            widget.setViewVisibility(R.id.appwidget_title, View.VISIBLE);

            if (!FeedDownloadTask.isDownloading) {
                widget.setViewVisibility(R.id.widget_progress, View.GONE);
                widget.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
            }
            else {
                widget.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                widget.setViewVisibility(R.id.widget_title_icon, View.INVISIBLE);
            }
        }

        // Otherwise, show none
        else {
            widget.setViewVisibility(R.id.widget_settings_button, View.GONE);
            widget.setViewVisibility(R.id.widget_theme_button, View.GONE);
            widget.setViewVisibility(R.id.appwidget_title, View.GONE);
            widget.setViewVisibility(R.id.widget_progress, View.GONE);
            widget.setViewVisibility(R.id.widget_title_icon, View.GONE);
        }

        // Set widget text size
        int fontSize = Settings.getTextSizeSp(c, widgetId);
        widget.setFloat(R.id.title, "setTextSize", fontSize);
        widget.setFloat(R.id.desc, "setTextSize", fontSize);

        // Set widget text color
        widget.setTextColor(R.id.title,
                Settings.getTitleTextColor(c, widgetId));
        widget.setTextColor(R.id.desc,
                Settings.getHeadlineTextColor(c, widgetId));

        // Set widget title icon
        widget.setImageViewResource(R.id.widget_title_icon,
                Settings.getWidgetBackgroundRes(c));

        // Set separator
        seperator = Settings.getWidgetString(c, "separator", widgetId);
        if (seperator == null) seperator = "\u25cf";

        ArrayList<FeedItem> sortedArticles = sortFeeds(articles,
                Settings.getWidgetSortOrder(c, widgetId));
        articles = (sortedArticles != null) ? sortedArticles
                : loadTempAllArticles(c.getApplicationContext());

        if (articles != null) {

            // Display article with timestamps and separator
            for (int i = 0; i < articles.size(); i++) {
                if (Settings.getWidgetBoolean(c, "timestamps", widgetId)) {
                    List<String> spinnerItems = new ArrayList<>();
                    long volume;

                    try {
                        volume = articles.get(i).getDate().getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 1000 * 60 * 60 * 24 * 10 is 864,000,000 ms, ten days, which still fits
                        // in an int; an undated article is shown as ten days old.
                        volume = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 10));
                    }

                    spinnerItems.add(c.getString(R.string.timestamp1));
                    spinnerItems.add(c.getString(R.string.timestamp2));
                    spinnerItems.add(c.getString(R.string.timestamp3));
                    spinnerItems.add(c.getString(R.string.timestamp4));
                    spinnerItems.add(c.getString(R.string.timestamp5));
                    spinnerItems.add(c.getString(R.string.timestamp6));
                    spinnerItems.add(c.getString(R.string.timestamp7));
                    spinnerItems.add(c.getString(R.string.timestamp8));
                    spinnerItems.add(c.getString(R.string.timestamp9));
                    spinnerItems.add(c.getString(R.string.timestamp10));

                    int spinnerValue =
                            Settings.getWidgetInt(c, "timestamp", widgetId);

                    // Styles below 10 use the date pattern at that index, 10 and above a relative
                    // time.
                    String date = (spinnerValue < 10) ?
                            "[" + Settings.formatDate(spinnerItems.get(spinnerValue), volume) + "] "
                            : "[" + Settings.relativeTimeString(c, volume) + "] ";

                    stringBuilder.append(date).append(articles.get(i).getTitle())
                            .append("&#160;&#160;")
                            .append(seperator)
                            .append("&#160;&#160;");
                } else {
                    stringBuilder.append(articles.get(i).getTitle())
                            .append("&#160;&#160;")
                            .append(seperator)
                            .append("&#160;&#160;");
                }
            }

            // Scroll through articles without scrolling issue
            sb.append(stringBuilder.toString());
            // As in updateWidgetViews, the text is repeated to at least 3000 characters and cut to
            // the first 2999 plus the last.
            if (sb.length() != 0) {
                while (sb.length() < 3000) sb.append(stringBuilder.toString());
                sb.delete(2999, sb.length() - 1);
            }

            // Display all feeds
            Settings.saveWidgetBoolean(c, "allFeedsShowing", true, widgetId);
            widget.setTextViewText(R.id.title,
                    c.getResources().getString(R.string.all_feeds));
            widget.setTextViewText(R.id.desc, Html.fromHtml(sb.toString()));
            // An invalid widget id updates every widget with the same views.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                WidgetUpdateService.bindWidget(c, widget, widgetId);
            else WidgetUpdateService.updateAllWidgets(c, widget);
        } else WidgetUpdateService.showNoFeeds(c, widgetId);
    }

    /**
     * Replaces the saved-articles file (saved, in the files directory) with the given list: the
     * old file is deleted and a new one written. deleteArticle and migrateCacheFiles use it.
     */
    private void saveAllFeeds(Context c, ArrayList<FeedItem> stories) {
        try {
            File file = new File(c.getFilesDir(), "saved");
            file.delete();
            file.createNewFile();
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(stories);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved-articles list, or null when the file is missing or cannot be read.
     * saveArticle then starts a new list, and showSavedArticles shows its no-saved-articles
     * message.
     */
    public static ArrayList<FeedItem> loadSavedArticles(Context c) {
        ArrayList<FeedItem> saved = null;
        try {
            File file = new File(c.getFilesDir(), "saved");
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            saved = ((ArrayList<FeedItem>) in.readObject());
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c1) {
            c1.printStackTrace();
        }
        return saved;
    }

    /**
     * Tries each pattern of dateFormats in order and returns the first result, or null when none
     * parses.
     */
    public static Date parseDate(String date) {
        Date parsed;
        for (String parse : dateFormats) {
            try {
                parsed = new SimpleDateFormat(parse).parse(date);
                return parsed;
            } catch (ParseException e) {
                // Try the next format
            }
        }
        return null;
    }

    /**
     * Loads a feed's stored icon by the file name faviconUrl gives with every / removed, from the
     * cache directory, else from the files directory. BitmapFactory.decodeFile returns null when
     * the file cannot be decoded, so the result may be null.
     */
    public static Bitmap loadFavicon(Context c, String key) {
        // Get favicon
        String favicon = faviconUrl(key);

        Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

        // Check in cache for favicon
        File file = new File(c.getApplicationContext().getCacheDir(),
                favicon.replace("/", ""));

        // Check in files for favicon
        File filesDirFile = new File(c.getApplicationContext().getFilesDir(),
                favicon.replace("/", ""));

        if (!file.exists()) b = BitmapFactory.decodeFile(filesDirFile.getAbsolutePath());
        else b = BitmapFactory.decodeFile(file.getAbsolutePath());
        return b;
    }

    /**
     * Turns a feed key into an icon query for the Google favicon service on the feed's site host.
     * Some feed hosts are mapped to their site's host first. The key All Feeds gives allfeeds
     * instead of a URL.
     */
    public static String faviconUrl(String key) {

        String host = Settings.getHostName(key);

        try {
            if (key.equals("All Feeds"))
                return "allfeeds";
            if (host.equals("feeds.mashable.com"))
                host = "www.mashable.com";
            if (key.contains("blogspot/hsDu"))
                host = "android-developers.googleblog.com";
            if (host.equals("feeds.feedburner.com")) {
                // Switch to proper URL
                if (key.contains("TheHackersNews"))
                    host = "www.thehackernews.com";
                else if (key.contains("mysteriousuniverse"))
                    host = "www.mysteriousuniverse.org";
                else if (key.contains("TheDailyGalaxyNews"))
                    host = "www.dailygalaxy.com";
                else if (key.contains("centauri-dreams"))
                    host = "www.centauri-dreams.org";
                else {
                    // Switch host to DNS format
                    String[] bits = key.split("/");
                    String topDomain = null;

                    // Extract top domain name
                    if (key.contains(".com"))
                        topDomain = ".com";
                    else if (key.contains(".org"))
                        topDomain = ".org";
                    else if (key.contains(".gov"))
                        topDomain = ".gov";

                    host = bits[3] + topDomain;
                }
            }

            // Fix Drudge report feed
            if (host.equals("drudgereportfeed.com")) host = "drudgereport.com";

            // Get rid of pesky "feeds." and "m." prefix
            if(host.contains("feeds."))
                host = host.replace("feeds.", "");

            // replace removes each occurrence of the text, here feeds. above and m. here, wherever
            // it appears in the host.
            if(host.contains("m."))
                host = host.replace("m.", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exceptions above are only logged, so the query is built from whatever host was reached.
        String query = "http://www.google.com/s2/favicons?domain=" + host;

        return query;
    }

    /**
     * Reads the combined list from the all cache. A missing or unreadable file and an empty list
     * all give null, so callers test for null.
     */
    public static ArrayList<FeedItem> loadAllFeeds(Context c) {
        ArrayList<FeedItem> feedItems = new ArrayList<>();

        try {
            File file = new File(c.getCacheDir(), "all");
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            feedItems = (ArrayList<FeedItem>) ois.readObject();
            ois.close();
            fis.close();
        }

        catch (IOException | ClassNotFoundException i) {
            i.printStackTrace();
        }

        if (feedItems.isEmpty())
            return null;

        return feedItems;
    }

    /**
     * Reads a feed's cached list from the key with / removed plus articles. Any failure, a null
     * key included, gives an empty list, never null.
     */
    public static ArrayList<FeedItem> loadFeedArticles(Context context, String feedUrl) {
        ArrayList<FeedItem> articleList = new ArrayList<>();


        try {
            String fileKey = feedUrl.replace("/", "");
            FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), fileKey + "articles"));
            ObjectInputStream ois = new ObjectInputStream(fis);


            articleList = (ArrayList<FeedItem>) ois.readObject();


            ois.close();
            fis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return articleList;
    }

    /**
     * The cached articles of the feed that is current in the settings.
     */
    public static ArrayList<FeedItem> loadCurrentArticles(Context context) {
        return loadFeedArticles(context, WidgetUpdateService.getFeedKey(context, Settings.getFeedName(context).toString()));
    }

    /**
     * Queues a download into the public Downloads folder under the URL's last path segment. An
     * existing name gets -1, -2 and so on after the whole name: report.pdf becomes report.pdf-1,
     * then report.pdf-2. A URL without a path segment throws and the error toast shows.
     */
    private void downloadFile(String url) {
        int suffix = 1;
        try {
            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloads, lastPathSegment);
            while (file.exists()) {
                file = new File(downloads, lastPathSegment + "-" + suffix);
                suffix++;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName());
            request.allowScanningByMediaScanner();
            // The system notification stays after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Settings.showToast(getApplicationContext(), getResources().getString(R.string.downloading));
        } catch (Exception e) {
            Settings.showToast(getApplicationContext(), getResources().getString(R.string.error_occured));
            e.printStackTrace();
        }
    }

    public static long getLastUpdate(Context context, String urlKey) {
        /** Returns the stored time of the feed's last update, or 0 */

        long l;
        try {

            // The key is built as in setLastUpdate: / removed, then UPDATE appended.
            String ul = urlKey.replace("/", "");
            l = Settings.getLongPreference(context, ul + "UPDATE");
        } catch (Exception e) {
            e.printStackTrace();
            l = 0L;
        }

        return l;
    }

    /**
     * Enum.valueOf needs the exact constant name. Null gives Standard, and any other unknown name
     * throws IllegalArgumentException to the caller.
     */
    private JazzyViewPager.TransitionEffect parseTransition(String effectName) {
        return effectName == null ? JazzyViewPager.TransitionEffect.Standard
                : JazzyViewPager.TransitionEffect.valueOf(effectName);
    }

    /**
     * Reads the partial all-feeds result that finishLoading promotes. Only I/O and class errors
     * give an empty list; other exceptions reach the caller.
     */
    public static ArrayList<FeedItem> loadTempAllArticles(Context context) {
        ArrayList<FeedItem> articleList = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), "all.tmp"));
            ObjectInputStream ois = new ObjectInputStream(fis);
            articleList = (ArrayList<FeedItem>) ois.readObject();
            ois.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return articleList;
    }

    /**
     * Sums the unread counts of every saved feed. With no feeds it returns 0.
     */
    public static int getTotalUnreadCount(Context context) {
        int total = 0;
        for (String title : WidgetUpdateService.loadFeedTitles(context.getApplicationContext())) {
            total = countUnread(context.getApplicationContext(), title) + total;
        }
        return total;
    }

    /**
     * Reads the title-to-mode map that saveViewMode writes, or null on any failure, a missing file
     * included; applyLayoutMode catches the exception that null then causes.
     */
    public static HashMap loadViewModes(Context context) {
        HashMap viewModes;
        try {
            File file = new File(context.getFilesDir(), "viewmode");
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            viewModes = (HashMap) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            viewModes = null;
        }
        return viewModes;
    }

    /**
     * Reads the list written by saveRecentFeeds; an empty list when it cannot be read.
     */
    public static ArrayList<String> loadRecentFeeds(Context context) {
        ArrayList<String> recentList = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), "recent"));
            ObjectInputStream ois = new ObjectInputStream(fis);
            recentList = (ArrayList<String>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recentList;
    }

    /**
     * Applies the light theme to the toolbar, drawer, list and system bars, and stores
     * viewer_theme as false, so calling it also turns the dark setting off. The static darkTheme
     * is not changed here.
     */
    public void applyTheme() {
        Settings.savePreference(this, "viewer_theme", Boolean.valueOf(false));
        toolbar.setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getToolbarActions().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getTopView().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getFeedList().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getEditGrid().setBackgroundColor(Settings.getPrimaryColor(this));
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // FLAG_TRANSLUCENT_STATUS off, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navBar));
        }
        // A ripple background needs API 21; older devices get a flat color.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.drawer_all_feeds_container)
                    .setBackground(getResources().getDrawable(R.drawable.ripple_day));
        } else {
            findViewById(R.id.drawer_all_feeds_container)
                    .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        }
        drawerLayout.setDrawerElevation(0.0F);
        drawerLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        ((ImageView) findViewById(R.id.nav_drawer_icon)).setImageResource(R.drawable.ic_menu_black_48p);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        titleView.setTextColor(Settings.getTitleColor(getApplicationContext(), darkTheme));
        drawerFragment.refreshTheme();
    }

    /**
     * Looks up the drawer layout and drawer view on each call instead of using the drawerLayout
     * field.
     */
    public void openDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout_new)).openDrawer(findViewById(R.id.navigation_drawer));
    }

    public void closeDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout_new)).closeDrawer(findViewById(R.id.navigation_drawer));
    }

    /**
     * Shows the saved articles in the list and turns pull-to-refresh off, creating the adapter if
     * none exists and otherwise giving it the new items. An empty list, or a missing file (null,
     * whose isEmpty throws), shows a message and restores the flags.
     */
    public void showSavedArticles() {
        if (exitPending) {
            drawerFragment.refreshFeedList(contextRef.get());
        }
        if (searchMode) {
            exitSearchMode();
        }
        ArrayList<FeedItem> savedArticles = loadSavedArticles(contextRef.get());
        try {
            savedArticlesShowing = true;
            swipeRefresh.setEnabled(false);
            if (!savedArticles.isEmpty()) {
                if (articleAdapter == null) {
                    articleAdapter = new RssRecyclerAdapter(activityRef.get(), contextRef.get());
                    articleAdapter.setItems(savedArticles);
                    recyclerView.setAdapter(articleAdapter);
                } else {
                    articleAdapter.setItems(savedArticles);
                    articleAdapter.notifyDataSetChanged();
                }
                showActionBarTitle(contextRef.get(), getResources().getString(R.string.savedarticles));
                // Saved articles keep a layout mode of their own, stored under the saved-articles
                // title.
                applyLayoutMode(getResources().getString(R.string.savedarticles));
            } else {
                Settings.showSnackbar(rootView, Settings.getString(contextRef.get(), R.string.nosavedarticles));
                savedArticlesShowing = false;
                swipeRefresh.setEnabled(true);
            }
        } catch (Exception e) {
            Settings.showSnackbar(rootView, Settings.getString(contextRef.get(), R.string.nosavedarticles));
            savedArticlesShowing = false;
            swipeRefresh.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Leaves search mode: the full list comes back and pull-to-refresh is on again.
     */
    private void exitSearchMode() {
        refreshAdapter(contextRef.get());
        searchMode = false;
        swipeRefresh.setEnabled(true);
    }

    /**
     * RotateAnimation with four float arguments takes the pivot in pixels, here the icon's center
     * from integer halves of width and height. With fillAfter false the icon is back at 0° after
     * the 300 ms turn.
     */
    public void rotateArrowUp() {
        Animation animation = new RotateAnimation(0.0F, 180.0F, arrowIcon.getWidth() / 2, arrowIcon.getHeight() / 2);
        animation.setDuration(300L);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        animation.setFillEnabled(true);
        arrowIcon.startAnimation(animation);
    }

    public void rotateArrowDown() {
        // Mirror of rotateArrowUp. It also ends with the icon unrotated, because the
        // transform is not kept.
        Animation animation = new RotateAnimation(180.0F, 0.0F, arrowIcon.getWidth() / 2, arrowIcon.getHeight() / 2);
        animation.setDuration(300L);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        animation.setFillEnabled(true);
        arrowIcon.startAnimation(animation);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, 0 when it is not set; the TypedArray is
     * recycled after use.
     */
    public int getActionBarSize() {
        TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int size = (int) array.getDimension(0, 0.0F);
        array.recycle();
        return size;
    }

    /**
     * Measured height of the action bar, which is 0 before the first layout.
     */
    public int getActionBarHeight() {
        return getSupportActionBar().getHeight();
    }

    public void adjustProgressBarMargin() {
        // toolbarOffset keeps the last non-zero inset, so a temporary zero inset does not move the
        // bar.
        if (getStatusBarHeight() != 0) {
            toolbarOffset = getStatusBarHeight();
        }
        // Example: an action bar of 168 px, toolbarOffset of 63 px and a bar 10 px tall give a top
        // margin of 168 + 63 - 5 = 226 px.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, getActionBarHeight() + toolbarOffset - progressBar.getHeight() / 2,
                layoutParams.rightMargin, layoutParams.bottomMargin);
        progressBar.setLayoutParams(layoutParams);
    }

    /**
     * Cancels running refresh tasks and then switches to a feed that was
     * requested while refreshing, if any.
     */
    public void finishLoading() {
        if (feedTask != null) {
            // cancel(true) may interrupt the task's thread; the spinner and progress bar are then
            // hidden and the drawer counts reloaded.
            feedTask.cancel(true);
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            onRefreshFinished();
            if (switchFeedPending && pendingFeedUrl != null) {
                if (openFeedByUrl) {
                    showActionBarTitle(this, pendingFeedUrl);
                    Settings.saveString(contextRef.get().getApplicationContext(), "currentFeed", pendingFeedUrl);
                    drawerFragment.feedAdapter.notifyDataSetChanged();
                    switchFeedPending = false;
                    openFeedByUrl = false;
                } else {
                    selectFeed(articlePosition);
                }
            }
        }
        if (refreshingAllFeeds) {
            refreshingAllFeeds = false;
            invalidateOptionsMenu();
            if (allFeedsTask != null) {
                allFeedsTask.cancelled = true;
                allFeedsTask.cancel(true);
            }
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            onRefreshFinished();
            // keep whatever was downloaded before the cancel
            File file = new File(getApplicationContext().getCacheDir(), "all");
            File tempFile = new File(getApplicationContext().getCacheDir(), "all.tmp");
            // all.tmp replaces all only when it exists, and renameTo takes the place of the older
            // file.
            if (tempFile.exists()) {
                tempFile.renameTo(file);
            }
            // With All Feeds shown, the list reloads from the promoted cache; otherwise a feed
            // switch that waited on the refresh is carried out.
            if (allFeedsActive) {
                reloadFeeds(contextRef.get().getApplicationContext(), false);
            } else if (switchFeedPending && pendingFeedUrl != null) {
                if (openFeedByUrl) {
                    showActionBarTitle(this, pendingFeedUrl);
                    Settings.saveString(contextRef.get().getApplicationContext(), "currentFeed", pendingFeedUrl);
                    drawerFragment.feedAdapter.notifyDataSetChanged();
                    switchFeedPending = false;
                    openFeedByUrl = false;
                } else {
                    selectFeed(articlePosition);
                }
            }
        }
    }

    /**
     * Ends a cancelled refresh the way a finished download ends: the drawer's unread counts are
     * read again, since part of the feeds may have been saved.
     */
    private void onRefreshFinished() {
        new CheckedIdsLoader(this).execute();
        new UnreadCountTask(getApplicationContext(), drawerLayout).execute();
    }

    public void refreshLayoutManager() {

        /*
         Picks the number of grid columns from the smallest screen width,
         with one column more in landscape on small screens.
         */

        int smallestWidth = getSmallestWidthDp();

        // Widths above 800 dp get 5 columns
        // and widths from 551 to 800 get 4. Exactly 550 gets 3, and anything narrower gets 2 in
        // portrait or 3 in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: 600 dp in portrait gives 4 columns, 360 dp gives 2.
            if (smallestWidth > 800) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;

            } else if (smallestWidth > 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;

            } else if (smallestWidth == 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;
            }

            else {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;
            }
        } else {
            if (smallestWidth > 800) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;

            } else if (smallestWidth > 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;

            } else if (smallestWidth == 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;
            }

            else {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, GridLayoutManager.VERTICAL, false);
                isLinearLayout = false;
            }
        }
        // This method always picks a grid, so isLinearLayout ends up false. Re-setting the adapter
        // makes it rebind under the new manager.
        recyclerView.setLayoutManager(gridLayoutManager);
        if (articleAdapter != null) {
            recyclerView.setAdapter(articleAdapter);
        }
    }

    /**
     * Card layout: above 800 dp a 3-column grid, 551 to 800 a 2-column grid, else a linear list;
     * 600 dp gives 2 columns. Setting the adapter again makes the rows bind under the new manager.
     */
    public void setCardLayoutManager() {
        int smallestWidth = getSmallestWidthDp();
        if (smallestWidth > 800) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, GridLayoutManager.VERTICAL, false);
            isLinearLayout = false;
            recyclerView.setLayoutManager(gridLayoutManager);
        } else if (smallestWidth > 550) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, GridLayoutManager.VERTICAL, false);
            isLinearLayout = false;
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new WrapContentLinearLayoutManager(this);
            isLinearLayout = true;
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        if (articleAdapter != null) {
            recyclerView.setAdapter(articleAdapter);
        }
    }

    /**
     * List layout: above 750 dp 3 columns, 551 to 750 two, else a linear list. It is also the
     * fallback of restoreLayoutMode.
     */
    public void setListLayoutManager() {
        int smallestWidth = getSmallestWidthDp();
        if (smallestWidth > 750) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            isLinearLayout = false;
        } else if (smallestWidth > 550) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            isLinearLayout = false;
        } else {
            linearLayoutManager = new WrapContentLinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            isLinearLayout = true;
        }
        if (articleAdapter != null) {
            recyclerView.setAdapter(articleAdapter);
        }
    }

    /**
     * Folds the FAB toolbar and dismisses the sort dialog; sortDialog keeps its reference.
     */
    public void collapseFab() {
        fabToolbar.hide();
        fabExpanded = false;
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
    }

    /** Shows the next 20 articles of the current list */
    public void loadMoreArticles() {
        if (!isLoadingMore) {
            try {
                // Example: with 50 items, 20 grows to 40 and shows range 20 to 40. With 35 items,
                // 40 is clamped to 35 and the range 20 to 35 is shown. Once the count is the full
                // size, no range is posted. A null adapter makes this throw, and the catch ignores
                // it.
                final int shown = allFeedsNext;
                allFeedsNext += 20;
                if (allFeedsNext > articleAdapter.getItems().size()) {
                    allFeedsNext = articleAdapter.getItems().size();
                }
                if (allFeedsNext > shown) {
                    final int added = allFeedsNext - shown;
                    // Posted to the list's message queue so that the new rows are announced on
                    // the UI thread after the current work.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            RssMain.this.articleAdapter.notifyItemRangeInserted(shown, added);
                        }
                    });
                }
            } catch (Exception e) {}
        }
    }

    public CharSequence getActionBarTitle() {
        /** Returns the current action bar title */
        return ((TextView) titleView.findViewById(R.id.actionbar_title)).
                getText();

    }

    /**
     * Article view: only the more item, index 1, shows.
     */
    public void showSelectedMenu() {

        optionsMenu.getItem(0).setVisible(false);
        optionsMenu.getItem(1).setVisible(true);
        optionsMenu.getItem(2).setVisible(false);
    }

    /**
     * Back to the list: only search, index 0, shows.
     */
    public void hideSelectedMenu() {

        optionsMenu.getItem(0).setVisible(true);
        optionsMenu.getItem(1).setVisible(false);
        optionsMenu.getItem(2).setVisible(false);
    }

    /**
     * Reads the titles file of the older cache layout, or null when it cannot be read. It is one
     * of five parallel lists (titles, descs, dates, urls, imgurls) that migrateCacheFiles joins by
     * index.
     */
    public ArrayList<String> loadTitles() {
        ArrayList<String> titlelist;


        try {
            FileInputStream fis;
            File file;
            ObjectInputStream ois;


            file = new File(contextRef.get().getCacheDir(), "titles");
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);


            titlelist = (ArrayList<String>) ois.readObject();


            ois.close();
            fis.close();

        } catch (Exception e) {

            e.printStackTrace();
            titlelist = null;
        }

        return titlelist;
    }

    /**
     * Reads the descs file of the older layout; null on I/O or class errors, while other
     * exceptions reach the caller.
     */
    public ArrayList<String> loadDescriptions() {
        ArrayList<String> desclist;


        try {
            FileInputStream fis;
            File file;
            ObjectInputStream ois;


            file = new File(contextRef.get().getCacheDir(), "descs");
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);


            desclist = (ArrayList<String>) ois.readObject();


            ois.close();
            fis.close();

        } catch (IOException | ClassNotFoundException e) {

            e.printStackTrace();
            desclist = null;
        }

        return desclist;
    }

    /**
     * Reads the dates file as strings and parses each with parseDate, so an entry no pattern fits
     * becomes null in its place. On failure the result is null, or the part parsed so far when a
     * later entry throws.
     */
    public ArrayList<Date> loadDates() {
        File file = new File(contextRef.get().getCacheDir(), "dates");
        ArrayList<Date> datelist = null;


        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);


            ArrayList<String> dateStrings = (ArrayList<String>) ois.readObject();
            datelist = new ArrayList<>();
            for (String dateString : dateStrings) {
                datelist.add(parseDate(dateString));
            }


            ois.close();
            fis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return datelist;
    }

    /**
     * Reads the urls file of the older layout, or null when it cannot be read.
     */
    public ArrayList<String> loadUrls() {
        ArrayList<String> urlist = null;


        try {
            FileInputStream fis;
            File file;
            ObjectInputStream ois;


            file = new File(contextRef.get().getCacheDir(), "urls");
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);


            urlist = (ArrayList<String>) ois.readObject();


            ois.close();
            fis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return urlist;
    }

    /**
     * Reads the imgurls file of the older layout, or null when it cannot be read.
     */
    public ArrayList<String> loadImageUrls() {
        ArrayList<String> imgurlist = null;


        try {
            FileInputStream fis;
            File file;
            ObjectInputStream ois;


            file = new File(contextRef.get().getCacheDir(), "imgurls");
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);


            imgurlist = (ArrayList<String>) ois.readObject();


            ois.close();
            fis.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return imgurlist;
    }

    /**
     * Finds an article by URL: in the static articles list while All Feeds is active, else in the
     * current feed's cache. Returns its index, or -1 when the URL is null or not found.
     */
    public int indexOfArticle(String url) {

        ArrayList<FeedItem> item;

        if (allFeedsActive) {

            item = articles;
        } else {

            item = loadCurrentArticles(getApplicationContext());
        }

        if (item != null && url != null) {

            for (int i = 0; i < item.size(); i++) {

                if (item.get(i).getUrl().equals(url)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public String buildDisqusHtml(String comments_id, String comments_shortname) {

        // values are escaped so they stay inside their JavaScript strings
        String safeId = String.valueOf(comments_id).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
        String safeShortname = String.valueOf(comments_shortname).replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");

        // The page holds the thread container and a script that sets the identifier and shortname
        // and then appends the embed.js of that shortname to the head.
        Document doc = Jsoup.parse("<html><head></head><body><div id='disqus_thread'></div>" +
                "<script type='text/javascript'>var disqus_identifier = '" + safeId +
                "';" + "var disqus_shortname = '" + safeShortname +
                "'; (function() {" + " var dsq = document.createElement('script'); " +
                " dsq.type = 'text/javascript'; dsq.async = true;" +
                "dsq.src = 'http://' + disqus_shortname + '.disqus.com/embed.js';" +
                "(document.getElementsByTagName('head')[0] || document.getElementsByTagName('body')[0]).appendChild(dsq);" +
                " })();</script></body></html>");


        // Html.fromHtml strips the title's markup, and htmlEncode then escapes what remains. The
        // title is taken from the adapter at articlePosition, so that index must be valid.
        String titleHtml = "<body><center><font size=5>" +
                TextUtils.htmlEncode(Html.fromHtml(articleAdapter.getItems().get(articlePosition).getTitle()).toString())
                + "<br><hr>" +
                "</center></font>";


        // The title block is appended to the head element.
        doc.head().append(titleHtml);


        return doc.html();

    }

    /**
     * Drawer callback; the position indexes the saved feed list.
     */
    @Override
    public void onFeedSelected(int position) {
        selectFeed(position);

    }

    public void shareArticle(Context context, int position) {
        /** Sets an intent to share the given articles URL using third-party apps */


        if (savedArticlesShowing) {
            // Saved mode reads the saved list by position, which is in the order it is shown.
            ArrayList<FeedItem> saved = loadSavedArticles(context);


            String urlToShare =
                    saved.get(position).getUrl();

            String artTitle =
                    saved.get(position).getTitle();

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, artTitle);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } else {

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Outside saved mode the position indexes the static articles list, and while searching
            // the filtered list in RssRecyclerAdapter.sharedArticles, as the rows and Save do.
            ArrayList<FeedItem> shown = searchMode ? RssRecyclerAdapter.sharedArticles : articles;
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shown.get(position).getTitle());
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shown.get(position).getUrl());
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

    }

    /**
     * Switches the screen to All Feeds and starts loading it; with no saved feeds the add-feed
     * panel shows instead. An empty adapter stands in while loading. showAll false loads through
     * FeedDownloadTask, 300 ms later when the drawer entry asked for it. showAll true, from
     * pull-to-refresh, starts the cancellable refresh after 300 ms unless a download already runs.
     */
    public void reloadFeeds(final Context context, boolean showAll) {

        if (WidgetUpdateService.loadFeedTitles(context.getApplicationContext()) != null) {
            if (WidgetUpdateService.loadFeedTitles(context.getApplicationContext()).size() == 0) {
                setupAddFeedButton();
                return;
            } else {
                this.allFeedsActive = true;
                this.savedArticlesShowing = false;
                Settings.saveString(context.getApplicationContext(), "currentFeed", context.getResources().getString(R.string.all_feeds));

                // A widget that launched the app follows the switch.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Settings.saveWidgetString(context.getApplicationContext(), "currentFeed", context.getResources().getString(R.string.all_feeds), appWidgetId);
                }

                // swapAdapter with true removes and recycles the old rows while the empty adapter
                // stands in.
                if (this.articleAdapter != null)
                    this.recyclerView.swapAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);

                findViewById(R.id.recycler_progress).setVisibility(View.VISIBLE);

                // firstArticle is the link of the first item after sorting by the saved order,
                // from the all cache and then from all.tmp when that exists. It stays null when
                // neither exists, and an exception from the first file stops the second.
                String oldestFeedLink = null;

                try {


                    File allCacheFile = new File(context.getApplicationContext().getCacheDir(),
                            "all");
                    if (allCacheFile.exists()) {

                        ArrayList<FeedItem> allFeeds = loadAllFeeds(context.getApplicationContext());

                        allFeeds = sortFeeds(allFeeds, Settings.getSortOrder(context));

                        oldestFeedLink = allFeeds.get(0).getLink();


                    }

                    //load partial feed
                    File partialCacheFile = new File(context.getApplicationContext().getCacheDir(),
                            "all.tmp");
                    if (partialCacheFile.exists()) {

                        ArrayList<FeedItem> allFeeds = loadTempAllArticles(context.getApplicationContext());

                        allFeeds = sortFeeds(allFeeds, Settings.getSortOrder(context));

                        oldestFeedLink = allFeeds.get(0).getLink();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Settings.saveString(context.getApplicationContext(), "firstArticle", oldestFeedLink);

                TextView allFeedsButton = (TextView) findViewById(R.id.drawer_all_feeds_text);
                allFeedsButton.setTypeface(null, Typeface.BOLD);

                drawerFragment.feedAdapter.notifyDataSetChanged();


                showActionBarTitle(context, context.getResources().getString(R.string.all_feeds));

                if (this.allFeedsClicked && !showAll) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            final FeedDownloadTask allFeedsLoadTask = new FeedDownloadTask(
                                    context.getApplicationContext(), false, true, (RssMain) activityRef.get());

                            allFeedsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            allFeedsClicked = false;
                        }
                    }, 300);
                } else if (!showAll) {
                    // A full reload comes only from the download below, the one that can be
                    // stopped: a load started here would hold it off (isDownloading).
                    final FeedDownloadTask allFeedsLoadTask = new FeedDownloadTask(
                            context.getApplicationContext(), false, true, (RssMain) activityRef.get());
                    allFeedsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                if (showAll) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The stop item appears through refreshingAllFeeds and
                            // invalidateOptionsMenu, and the task is kept in allFeedsTask so
                            // finishLoading can stop it.
                            if (!FeedDownloadTask.isDownloading) {
                                refreshingAllFeeds = true;
                                invalidateOptionsMenu();
                                recyclerView.swapAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);
                                allFeedsTask = new FeedDownloadTask(
                                        context, false, true, (RssMain) activityRef.get());

                                allFeedsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }, 300);
                }
            }
        } else {

            setupAddFeedButton();

        }
    }

    /**
     * Clears the screen for an article's web page: the content margins are reset and the toolbar
     * container, banner and feed container hidden. It sets webviewShowing false and drawerLocked
     * true, then resets the drawer margins.
     */
    public void closeArticle(RelativeLayout feedContainer) {

        //reset margins
        RelativeLayout webviewContainer = (RelativeLayout) findViewById(R.id.upper_webview_container);

        if (!isLandscapeLayout) {
            // The content's layout params type depends on its parent, DrawerLayout in portrait and
            // a FrameLayout in the landscape layout, so the cast must follow isLandscapeLayout.
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();

            params.setMargins(0, 0, 0, 0);

            contentContainer.setLayoutParams(params);

            mainContainer.setVisibility(View.GONE);
        } else {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();

            params.setMargins(0, 0, 0, 0);

            contentContainer.setLayoutParams(params);
            mainContainer.setVisibility(View.GONE);
        }

        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        feedContainer.setVisibility(View.GONE);

        this.webviewShowing = false;
        this.drawerLocked = true;
        invalidateOptionsMenu();

        updateDrawerMargins(0);


    }

    /**
     * Opens the current pager article's link, in an external app when the external_browser setting
     * is on, otherwise in the given web view 200 ms later. An empty link shows a toast, and any
     * exception is logged.
     */
    public void openArticle(final VideoEnabledWebView webView, final RelativeLayout feedContainer) {

        try {


            String currentUrl = ((ViewerPagerAdapter) articlePager.getAdapter()).getArticle(
                    articlePager.getCurrentItem()).getLink();


            webView.setBackgroundColor(Color.WHITE);

            if (currentUrl != null && !currentUrl.isEmpty()) {
                if (savedArticlesShowing) {
                    showActionBarTitle(this.contextRef.get(),
                            getResources().getString(R.string.savedarticles));

                }
                if (Settings.getBoolean(this.contextRef.get().getApplicationContext(), "external_browser")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    this.contextRef.get().startActivity(intent);
                } else {
                    final String url = currentUrl;


                    Handler handler = new Handler();
                    // about:blank loads first so the previous page is cleared, the article chrome
                    // is closed, then the link loads and paging stops so that swipes reach the
                    // page.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            articles = articleAdapter.getItems();

                            webView.loadUrl("about:blank");
                            closeArticle(feedContainer);

                            Log.e("currentUrl", url);
                            webView.loadUrl(url);

                            FeedWebViewClient.setPendingLogin(url);

                            articlePager.setPagingEnabled(false);
                        }
                    }, 200);
                }
            } else {
                Settings.showToast(this.contextRef.get(),
                        this.contextRef.get().getResources().getString(R.string.nofullarticle));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets a layout animation on the list: each row fades in and rises from one screen height
     * below over 400 ms. With a delay of 0.2 each row starts 80 ms (20% of 400) after the previous
     * one, so the fifth starts at 320 ms. It runs on the list's next layout.
     */
    public void animateRecyclerIn(CustomRecyclerView view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;

        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                0, 0, height, 0
        );
        animation.setInterpolator(new DecelerateInterpolator(4.f));
        animation.setDuration(400);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);

        view.setLayoutAnimation(controller);

    }

    /**
     * Shares the named feed's key as plain text through the chooser.
     */
    public void shareFeed(Context context, String name) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_TEXT, WidgetUpdateService.getFeedKey(context.getApplicationContext(), name));
        context.startActivity(Intent.createChooser(shareIntent, getResources().getString(
                R.string.sharefeed)));
    }

    /**
     * Maps the feed's stored mode to a manager: grid gives refreshLayoutManager, linear the card
     * manager, and any other stored value, such as the card the card button stores, the list
     * manager.
     */
    public void applyLayoutMode(String feedName) {

        try {
            // A feed with no stored mode makes get() return null, and the equals() call then
            // throws. The catch sends that case to the default mode of the settings.
            if (loadViewModes(getApplicationContext())
                    .get(feedName).equals("grid")) {

                refreshLayoutManager();

            } else if (loadViewModes(getApplicationContext())
                    .get(feedName).equals("linear")) {

                setCardLayoutManager();


            } else {
                setListLayoutManager();
            }
        } catch (Exception e) {
            restoreLayoutMode();
        }
    }

    /**
     * Opens the feed at a drawer position. It stops running downloads, leaves the search, saved
     * and article views, stores the feed as current for the app and the widget, and loads it. In
     * portrait the drawer closes and the load follows 300 ms later; in the landscape layout or
     * while exitPending is set it loads at once. A position past the end throws to the caller.
     */
    public void selectFeed(final int position) {

        pageCount = 0;

        this.currentFeedName = WidgetUpdateService.loadFeedTitles(
                getApplicationContext()).get(position);

        DrawerFragment.currentFeedIndex = position;

        // This local shadows the field of the same name, which stays as it is until loadFeed
        // starts a download.
        String currentFeedUrl = null;

        if (currentFeedName != null) {

            currentFeedUrl = WidgetUpdateService.getFeedKey(getApplicationContext(),
                    currentFeedName);

        }

        if (currentFeedUrl == null) {
            Settings.showSnackbar(rootView,
                    contextRef.get().getResources().getString(R.string.badFeed));
        } else {


            String name = currentFeedUrl;
            name = name.replace("/", "");

            if (contextRef == null)
                contextRef = new WeakReference<>(this);
            //close add feed window
            if (addFeedShowing) {
                showFeedList();
                collapseFab();
            }

            this.allFeedsOpen = true;

            Settings.saveWidgetBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing",
                    Boolean.valueOf(false), appWidgetId);

            this.allFeedsActive = false;
            this.allFeedsNext = 0;
            try {
                currentFeed = titleView.getText().toString();
            } catch (Exception e) {
                currentFeed = null;
            }

            // A running download or all-feeds refresh is stopped, and an expanded FAB collapsed,
            // before another feed loads.
            if (this.feedTask != null || refreshingAllFeeds) {
                finishLoading();
            }
            if (fabExpanded) {
                collapseFab();
            }


            if (swipeRefresh != null)
                swipeRefresh.setEnabled(true);


            if (searchMode) {

                searchMode = false;
                refreshAdapter(this);
            }
            if (savedArticlesShowing) {
                savedArticlesShowing = false;
                if (webviewShowing) {
                    if (articlePager.getAdapter() != null) {
                        hideArticleView();
                    }
                }
            }

            if (webviewShowing) {
                if (articlePager.getAdapter() != null) {

                    hideArticleView();
                }
            }
            if (searchMode) {

                searchMode = false;
                refreshAdapter(contextRef.get());
            }
            // drawerLocked means a web page was open, so its view is reset and the interstitial
            // counter advanced.
            if (drawerLocked) {

                resetArticleView();

                drawerLocked = false;
                titleView.requestFocus();
                // the interstitial is shown once every few returns from an article
                int count = Settings.getAdCounter(contextRef.get().getApplicationContext());

                // Counts 0, 1 and 2 are raised by one. At 3 or more the interstitial shows if it
                // is loaded and the app is not ad-free, and the count goes back to 0; otherwise it
                // stays and the check repeats next time.
                if (count > 2) {
                    if (interstitialAd != null) {
                        if (interstitialAd.isLoaded()) {

                            if (!Settings.isAdFree(this)) {

                                interstitialAd.show();
                                Settings.setAdCounter(contextRef.get(), 0);
                            }
                        }
                    }
                } else {
                    Settings.setAdCounter(contextRef.get(), count + 1);
                }
                if (fullscreenEnabled) {
                    fullscreenEnabled = false;
                    recreate();
                }
            }


            // Saved for the widget (appWidgetId may be invalid) and globally; onResume compares
            // the global name with the title.
            Settings.saveWidgetString(contextRef.get(), "currentFeed", currentFeedName, appWidgetId);
            Settings.saveString(contextRef.get(), "currentFeed", currentFeedName);

            if (adView != null) {
                if (Settings.isAdFree(contextRef.get().getApplicationContext())) {

                    adView.setVisibility(View.GONE);
                    updateDrawerMargins(0);
                } else {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            showActionBarTitle(contextRef.get(), currentFeedName);


            currentFeedTitle = currentFeedName;


            // In the landscape layout the drawer stays open, and while exitPending is set it is
            // not closed.
            if (isLandscapeLayout || exitPending) {
                loadFeed(currentFeedName, currentFeedName);
            } else {
                closeDrawer();
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFeed(currentFeedName, currentFeedName);
                    }
                }, 300);

            }

            // The All Feeds entry loses its bold face.
            TextView allFeedsButton = (TextView) findViewById(R.id.drawer_all_feeds_text);
            allFeedsButton.setTypeface(null, Typeface.NORMAL);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Settings.saveWidgetBoolean(this.getApplicationContext(),
                        "allFeedsShowing", Boolean.valueOf(false), appWidgetId);
            }

            drawerFragment.feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves search: the box is hidden, the title and icon come back with the current feed's name,
     * the keyboard closes and the list shows the static articles again. Any failure reopens the
     * feed at DrawerFragment.currentFeedIndex.
     */
    public void refreshAdapter(Context context) {

        this.searchBox.setVisibility(View.GONE);
        this.titleView.setVisibility(View.VISIBLE);
        this.titleIcon.setVisibility(View.VISIBLE);
        try {


            String feedName = Settings.getCurrentFeed(context).toString();

            String url = WidgetUpdateService.getFeedKey(context.getApplicationContext(),
                    feedName);


            if (!savedArticlesShowing) {

                showActionBarTitle(context, feedName);
            }

            progressBar.setVisibility(View.GONE);

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // An existing adapter is reused and given the new items rather than replaced. Their
            // number may differ from the rows shown (after a search), so every row is redrawn.
            if (articleAdapter != null) {

                articleAdapter.setItems(this.articles);
                articleAdapter.notifyDataSetChanged();
            } else {

                articleAdapter = new RssRecyclerAdapter(this, this, this.articles);
                recyclerView.setAdapter(articleAdapter);
            }


        } catch (Exception e) {
            e.printStackTrace();

            try {
                selectFeed(DrawerFragment.currentFeedIndex);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    /**
     * Lays out the drawer for the portrait layout. While the banner is hidden or unmeasured, a
     * height for it is stored from the smallest width. The drawer then sits at the top with its
     * header shown while drawerLocked or drawerHeaderVisible is set, or below the action bar with
     * the header hidden. In the landscape layout nothing changes.
     */
    public void updateDrawerMargins(int size) {

        if (!isLandscapeLayout && adView != null) {


            if (adView.getVisibility() == View.GONE || adView.getHeight() == 0) {

                // 700 dp and above stores 90, 401 to 699 stores 50, the rest 32; 600 dp stores 50.
                if (getSmallestWidthDp() >= 700) {


                    Settings.setAdHeight(this, 90);
                } else if (getSmallestWidthDp() > 400 && getSmallestWidthDp() < 720) {

                    Settings.setAdHeight(this, 50);
                } else {

                    Settings.setAdHeight(this, 32);
                }


            } else {
                adView.getHeight();
            }
            if (drawerFragment != null) {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerFragment.getView().getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                drawerFragment.getView().setLayoutParams(params);
            }
        }

        if (!isLandscapeLayout) {

            if (this.drawerLocked || drawerHeaderVisible) {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerFragment.getView().getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                drawerFragment.getView().setLayoutParams(params);

                View v = findViewById(R.id.topDrawerView);
                ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
                TextView logoName = (TextView) findViewById(R.id.appName);
                logoName.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        (darkTheme) ? R.color.textColorPrimary :
                                R.color.textColorPrimaryDark));

                drawerLogo.setVisibility(View.VISIBLE);
                logoName.setVisibility(View.VISIBLE);
                v.setVisibility(View.VISIBLE);
            } else {

                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerFragment.getView().getLayoutParams();
                // A top margin of the action bar size keeps the drawer below the toolbar; the
                // params are changed in place.
                params.setMargins(0, getActionBarSize(), 0, 0);

                View v = findViewById(R.id.topDrawerView);
                ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
                TextView logoName = (TextView) findViewById(R.id.appName);
                logoName.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        (!darkTheme) ? R.color.textColorPrimaryDark :
                                R.color.textColorPrimary));

                drawerLogo.setVisibility(View.GONE);
                logoName.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows a title and its icon: the RSS icon for titles containing Saved Articles or equal to
     * the app name, the All Feeds icon for that label, otherwise the feed's favicon. It also
     * stores the title in currentFeedLink and rebuilds the options menu. A null title does
     * nothing.
     */
    public void showActionBarTitle(Context context, String title) {
        if (title != null) {

            currentFeedLink = title;

            this.titleView = (TextView) findViewById(R.id.actionbar_title);
            this.titleView.requestFocus();

            this.titleView.setText(title);

            titleView.setTextColor(Settings.getTitleColor(getApplicationContext(), darkTheme));

            invalidateOptionsMenu();

            if (titleIcon != null) {

                if (!title.contains("Saved Articles")) {
                    if (title.equals(Settings.getResourceString(getApplicationContext(),
                            R.string.app_name))) {

                        titleIcon.setImageResource(R.drawable.rss_icon2);
                        // Returning here skips the drawer adapter refresh at the end.
                        return;

                    } else {
                        if (!title.equals(context.getString(R.string.all_feeds))) {

                            // The favicon is found by feed key; loadFavicon may give null, which
                            // clears the image.
                            String url = WidgetUpdateService.getFeedKey(context.getApplicationContext(), title);

                            Bitmap favicon = loadFavicon(context, url);

                            titleIcon.setImageBitmap(favicon);
                            drawerOpen = true;

                        } else {

                            titleIcon.setImageResource(
                                    Settings.getAllFeedsIcon(darkTheme));
                        }
                    }
                } else {
                    titleIcon.setImageResource(R.drawable.rss_icon2);
                }
            }

            drawerFragment.feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns the older cache of five parallel lists into FeedItems, writes them through
     * saveAllFeeds, then deletes the five old files. onCreate runs it while the descs file exists.
     */
    public void migrateCacheFiles(Context context) {

        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> imgUrls = new ArrayList<>();
        ArrayList<String> descs = new ArrayList<>();
        ArrayList<Date> dates = new ArrayList<>();


        ArrayList<FeedItem> tempFeedItems = new ArrayList<FeedItem>();

        // The lists are filled in order inside one try, so the first null return stops those after
        // it.
        try {
            urls.addAll(loadUrls());
            titles.addAll(loadTitles());
            imgUrls.addAll(loadImageUrls());
            descs.addAll(loadDescriptions());
            dates.addAll(loadDates());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Items are joined by index with titles giving the count; a shorter list throws, and
            // the catch skips the save.
            for (int i = 0; i < titles.size(); i++) {
                FeedItem item = new FeedItem();

                item.setLink(urls.get(i));
                item.setDate(dates.get(i));
                item.setTitle(titles.get(i));

                item.setDescription(descs.get(i));

                item.setImageUrl(imgUrls.get(i));
                item.setContent("");
                tempFeedItems.add(item);
            }
            saveAllFeeds(context.getApplicationContext(), tempFeedItems);
        } catch (Exception e) {
            e.printStackTrace();
        }


        File oldTitles = new File(context.getCacheDir(), "titles");
        File oldDescription = new File(context.getCacheDir(), "descs");
        File oldDatesCache = new File(context.getCacheDir(), "dates");
        File oldUrlsCache = new File(context.getCacheDir(), "urls");
        File oldImagesCache = new File(context.getCacheDir(), "imgurls");

        // The deletions run after both try blocks, so the descs file is gone and onCreate does not
        // start the migration again.
        oldTitles.delete();
        oldDescription.delete();
        oldDatesCache.delete();
        oldUrlsCache.delete();
        oldImagesCache.delete();


    }

    /**
     * Returns true when writing to storage is already allowed or the device is below API 23.
     * Otherwise it requests the permission with the given code and returns false;
     * onRequestPermissionsResult carries on for codes 114 to 117.
     */
    public boolean requestStoragePermission(int code) {
        boolean hasPermission = true;
        // Marshmallow+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {

            hasPermission = false;
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
        }

        return hasPermission;

    }

    /**
     * Removes the article at articlePosition from the saved file and then from the list. The two
     * indexes match because showSavedArticles shows the file's list in its order. From a saved
     * article's page the page closes first and the row is removed 500 ms later; from the list it
     * goes at once.
     */
    public void deleteArticle(final Context context) {

        ArrayList<FeedItem> savedFeeds = loadSavedArticles(context);
        savedFeeds.remove(articlePosition);

        saveAllFeeds(context, savedFeeds);

        if (webviewShowing) {

            updateDrawerMargins(getStatusBarHeight());

            if (savedArticlesShowing) {
                if (descShowing) {
                    descShowing = false;
                }

                hideArticleView();

                showActionBarTitle(this, getResources().getString(R.string.savedarticles));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        articleAdapter.getItems().remove(articlePosition);

                        articleAdapter.notifyItemRemoved(articlePosition);
                    }
                }, 500);

            } else {

                hideArticleView();
            }
        } else {

            articleAdapter.getItems().remove(articlePosition);

            articleAdapter.notifyItemRemoved(articlePosition);
        }
    }

    /**
     * Wires the FAB toolbar: the FAB expands it, the layout buttons store a mode and apply it,
     * mark read and unread start a RefreshTask, and sort toggles the sort dialog. The local
     * toolbar here is the FAB's LinearLayout, not the toolbar field.
     */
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

        // The FAB tint follows the theme.
        addFeedButton.setBackgroundTintList(ColorStateList.valueOf(darkTheme ? ContextCompat.getColor(getApplicationContext(), R.color.fab_dusk) : ContextCompat.getColor(getApplicationContext(), R.color.fab_day)));
        addFeedButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabExpanded = true;
                        fabToolbar.show();
                        toolbar.requestFocus();
                    }
                });

        gridButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All Feeds stays active under the saved articles, which keep a mode of
                        // their own.
                        if (allFeedsActive && !savedArticlesShowing) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "grid");
                            applyLayoutMode(getResources().getString(R.string.all_feeds));
                        }
                        // When All Feeds is active the else branch below runs as well and stores
                        // the mode under Settings.getFeedName.
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "grid");
                            applyLayoutMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "grid");
                            applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        linearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (allFeedsActive && !savedArticlesShowing) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "linear");
                            applyLayoutMode(getResources().getString(R.string.all_feeds));
                        }
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "linear");
                            applyLayoutMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "linear");
                            applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        cardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (allFeedsActive && !savedArticlesShowing) {
                            saveViewMode(contextRef.get(), getResources().getString(R.string.all_feeds), "card");
                            applyLayoutMode(getResources().getString(R.string.all_feeds));
                        }
                        if (savedArticlesShowing) {
                            saveViewMode(contextRef.get(), contextRef.get().getResources().getString(R.string.savedarticles), "card");
                            applyLayoutMode(contextRef.get().getResources().getString(R.string.savedarticles));
                        } else {
                            saveViewMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString(), "card");
                            applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                        }
                        collapseFab();
                    }
                });

        markReadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Mark read needs the list showing and at least one article; mark
                            // unread needs only the list.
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
                            if (!isDirty) {
                                new RefreshTask((RssMain) activityRef.get()).execute(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        collapseFab();
                    }
                });

        // Losing focus folds the toolbar.
        toolbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    collapseFab();
                }
            }
        });
        if (sortButton != null) {
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sort acts as a toggle. If sortDialog holds something still showing, it is
                    // dismissed and cleared, so the next tap opens the dialog again.
                    if (sortDialog == null) {
                        showSortDialog();
                    } else {
                        if (sortDialog.isShowing()) {
                            sortDialog.dismiss();
                            sortDialog = null;
                        } else {
                            showSortDialog();
                        }
                    }
                }
            });
        }
    }

    /**
     * Has the signature of a view click handler; opens the feed finder in the drawer's window
     * context.
     */
    public void onAddCircleClick(View view) {
        drawerFragment.openFeedFinder(drawerFragment.getWindowContext());
    }

    /**
     * Closes the article pager. When drawerLocked is set, the window flags of a full-screen page
     * are cleared first; the view then slides right over 300 ms and is hidden, the title goes back
     * to the feed, and refreshRunnable runs after the slide.
     */
    public void hideArticleView() {
        if (contentContainer == null) {
            contentContainer = (RelativeLayout) findViewById(R.id.upper_webview_container);
        }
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
        // The slide covers the container's own width.
        TranslateAnimation animation = new TranslateAnimation(0, contentContainer.getWidth(), 0, 0);
        int duration = 300;
        animation.setDuration(duration);
        contentContainer.startAnimation(animation);
        contentContainer.setVisibility(View.GONE);
        descShowing = false;
        invalidateOptionsMenu();
        updateDrawerMargins(0);
        // As in resetArticleView: with no widget launch, the title is the global feed name.
        showActionBarTitle(getApplicationContext(), (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? Settings.getWidgetFeedName(getApplicationContext(), appWidgetId) : Settings.getFeedName(getApplicationContext())).toString());
        if (adView != null && Settings.isLayoutSettingsSet(getApplicationContext())) {
            adView.setVisibility(View.GONE);
        }

        new Handler().postDelayed(refreshRunnable, duration);
        if (!isLandscapeLayout) {
            // The top margin leaves room for the action bar; the params are changed in place.
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();
            layoutParams.setMargins(0, getActionBarSize(), 0, 0);
        }
        drawerFragment.feedAdapter.notifyDataSetChanged();
    }

    /**
     * Like hideArticleView, used when a web page was shown: it also clears webviewShowing, always
     * re-enables paging and sets the params explicitly. The slide covers the screen width.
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

        // With no widget launch, the title falls back
        // to the global feed name.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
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
     * Back is handled by the first matching state: edit state ends, the FAB folds, the article
     * pager closes, the drawer closes, the web page closes, saved articles return to the feed,
     * search ends. Only when none applies are the downloads cancelled and the default Back run.
     * Before that, an open comments popup is dismissed and the video client may take the press.
     */
    @Override
    public void onBackPressed() {
        // The read-title list is reloaded on every Back press.
        cachedTitles = Settings.loadArticleList(getApplicationContext());
        if (commentsShowing && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            commentsShowing = false;
        }

        // When videoClient reports the press as handled, nothing else happens.
        if (videoClient == null || !videoClient.handleBackPressed()) {
            if (exitPending) {
                if (webviewShowing) {
                    exitPending = false;
                } else {
                    exitPending = false;
                }
            } else if (fabExpanded) {
                this.collapseFab();
            } else if (descShowing) {
                // Leaving the pager resets pageNumber and restores the All Feeds title when that
                // is shown.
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
                } else if (this.drawerLayout.isDrawerOpen(Gravity.START) && !isLandscapeLayout) {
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
                    // With dirtyFlag set only the view is reset and the flag cleared.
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
                        // then shown only if interstitialAd.isLoaded() is true and the layout setting is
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

                        if (fullscreenEnabled) {
                            fullscreenEnabled = false;
                            this.recreate();
                        }
                        // The layout is picked only in onCreate, so a
                        // mismatch with isLandscapeLayout needs a recreate.
                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            if (!isLandscapeLayout) {
                                this.recreate();
                            }
                        }

                        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (isLandscapeLayout) {
                                this.recreate();
                            }
                        }

                        // 300 ms later, after the slide, paging is re-enabled and the pager pages
                        // built again.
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
                    // Leaving saved articles goes back to All Feeds, or to the feed last opened in
                    // the drawer with that feed's layout mode.
                    if (allFeedsActive) {
                        this.reloadFeeds(contextRef.get(), false);
                    } else {
                        this.selectFeed(DrawerFragment.currentFeedIndex);
                        savedArticlesShowing = false;
                        this.applyLayoutMode(currentFeedName);
                    }
                }
            } else if (searchMode) {
                // Search ends: the adapter is restored, the flag cleared and the list set back to
                // the unfiltered articles.
                this.refreshAdapter(contextRef.get());
                searchMode = false;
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
                // Running downloads are cancelled before the activity finishes.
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
     * Configuration changes arrive here instead of restarting the activity. The progress bar is
     * placed again first. With no web page, adjustLayoutForOrientation does the rest and may
     * recreate the activity; with a web page the content frame is resized (drawer hidden in
     * portrait, padded in landscape) and fullscreenEnabled set so the next close recreates.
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
        // Builds the screen: picks the layout by smallest width and orientation, wires the views,
        // works out the feed to show from the launching widget or All Feeds, runs the old cache
        // migration, applies theme and layout, then lets restoreFeedState load it. setupViews
        // needs the inflated layout, and the theme methods need the views it found.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // From 360 dp the portrait layout hides the drawer header and the landscape layout shows
        // it with the drawer open; smaller screens always use the portrait layout with the header
        // invisible.
        if (getSmallestWidthDp() >= 360) {
            Settings.saveInt(getApplicationContext(), "smallestWidth", getSmallestWidthDp());

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.news_feeder_layout);
                View topDrawerView = findViewById(R.id.topDrawerView);
                ImageView imageView = (ImageView) findViewById(R.id.drawer_logo);
                TextView appname = (TextView) findViewById(R.id.appName);
                // darkTheme is read from the settings further down, so here it still holds the
                // static field's current value.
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
            imageView.setVisibility(View.INVISIBLE);
            appname.setVisibility(View.INVISIBLE);
            topDrawerView.setVisibility(View.INVISIBLE);
        }

        activityRef = new WeakReference<>(this);
        // contextRef holds the window's context, reached through activityRef.
        contextRef = new WeakReference<>(activityRef.get().getWindow().getContext());

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        webviewShowing = false;
        savedArticlesShowing = false;
        // darkTheme is loaded before setupViews because the views are colored from it.
        darkTheme = Settings.getBooleanPref(getApplicationContext(), "viewer_theme");
        setupViews();
        ComponentName thisWidget = new ComponentName(getApplicationContext(), TickerWidgetProvider.class);
        TickerWidgetProvider.widgetIds = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);

        try {
            // A NullPointerException here means changedColors has no value; the setting is then
            // written as no, widget settings reset and feedMissing set.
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
        // A launch from a widget carries its id; without one the id is INVALID_APPWIDGET_ID and
        // All Feeds is shown.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

            Settings.widgetId = appWidgetId;

            currentFeedTitle = Settings.getWidgetString(getApplicationContext(), "currentFeed", appWidgetId);
            Log.e("RssMain", "CurrentFeed: " + currentFeedTitle);

            descShowing = false;
            webviewShowing = false;
            // The drawer index comes from the widget's feed title; a null title gives 0.
            DrawerFragment.currentFeedIndex = indexOfFeed(currentFeedTitle);

            // With no feed stored for the widget, the app's current feed is used and saved for it;
            // All Feeds also sets the all-feeds flag.
            if (currentFeedTitle == null) {
                try {
                    currentFeedTitle = Settings.getFeedName(getApplicationContext()).toString();
                    Settings.saveWidgetString(getApplicationContext(), "currentFeed", Settings.getFeedName(getApplicationContext()).toString(), appWidgetId);
                    if (currentFeedTitle != null) {

                        String all = getResources().getString(R.string.all_feeds);

                        if (currentFeedTitle.equals(all)) {
                            Settings.saveBoolean(getApplicationContext(), "allFeedsShowing", true);
                            allFeedsActive = true;

                        }
                    }
                } catch (Exception e) {

                    boolean b = new File(getFilesDir(), "feedTitleList").exists();

                    if (!b) {
                        showAddFeedPanel();
                        WidgetUpdateService.refreshEmptyWidgets(getApplicationContext());
                    }
                }
            } else {
                // The widget's feed becomes the app's current feed, which onResume keeps shown.
                Settings.saveString(getApplicationContext(), "currentFeed", currentFeedTitle);
            }
            updateWidgets(getApplicationContext());
        } else {
            currentFeedTitle = contextRef.get().getResources().getString(R.string.all_feeds);
            Log.e("RssMain", "widgetId was 0");
            Settings.saveBoolean(getApplicationContext(), "allFeedsShowing", true);
            allFeedsActive = true;
            updateWidgets(getApplicationContext());
        }

        // The descs file belongs to the older cache layout, so its presence starts the migration.
        if (new File(contextRef.get().getCacheDir(), "descs").exists()) {
            migrateCacheFiles(getApplicationContext());
        }
        if (currentFeedTitle != null) {
            feedMissing = false;
        }
        Log.e("RssMain", "SW: " + getSmallestWidthDp());
        // If the dark theme fails, the light theme is applied and dark turned off in the settings.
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


        // Hardware acceleration is turned on for the window except on API 15.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        invalidateOptionsMenu();
        // The layout manager is set before restoreFeedState, so the loaded articles appear in the
        // right layout.
        updateLayoutManager(getResources().getConfiguration());
        restoreFeedState(extras);
    }

    /**
     * Menu items are addressed by index (0 search, 1 more, 2 clear), so this depends on the item
     * order in R.menu.menu. Only one state is set up: article view wins over refreshingAllFeeds, which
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
        else if (refreshingAllFeeds) {
            menu.getItem(2).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    darkTheme ? R.drawable.ic_clear_white_48p : R.drawable.ic_clear_black_48p));
            hideSearchMenu();
        } else {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(),
                    darkTheme ? R.drawable.ic_search_white_48p : R.drawable.ic_search_black_48p));
            showSearchMenu();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the download streams, drops the web view references when a page shows, and destroys
     * the banner before the activity goes.
     */
    @Override
    protected void onDestroy() {
        try {
            cancelTasks();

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

    /**
     * Handles search, the article menu and the stop item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.new_search:
                // Search is not offered without a feed title, that is, with the app name or an
                // empty title.
                if (getActionBarTitle().toString().equals(getResources().getString(R.string.app_name)) || getActionBarTitle().toString().isEmpty())
                    break;

                if (searchBox == null) {
                    initSearchBox();
                }
                // searchMode is set here when the search box
                // opens, and pressing the item again leaves search, reloads the adapter and
                // re-enables pull-to-refresh.
                if (searchMode) {
                    refreshAdapter(contextRef.get());
                    searchMode = false;
                    swipeRefresh.setEnabled(true);
                    break;
                }
                else if (descShowing) {
                    // Search is not offered over the article pager or an empty list.
                    return super.onOptionsItemSelected(item);
                }
                else if (articleAdapter == null || articleAdapter.getItems().size() == 0) {
                    return super.onOptionsItemSelected(item);
                }

                if (fabToolbar.isShown()) {
                    fabExpanded = false;
                    fabToolbar.hide();
                }
                // The unfiltered list is kept in articles so leaving search can restore it, and an
                // earlier filter text is applied again.
                articles = articleAdapter.getItems();
                searchBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                titleIcon.setVisibility(View.GONE);
                searchMode = true;

                if (RssRecyclerAdapter.filterText != null) {
                    searchBox.setText(RssRecyclerAdapter.filterText);
                    searchBox.setSelection(RssRecyclerAdapter.filterText.length());
                    articleAdapter.getFilter().filter(RssRecyclerAdapter.filterText);
                }
                recyclerView.scrollToPosition(0);
                swipeRefresh.setEnabled(false);
                break;

            // The article menu shares, saves or, for saved articles, removes the article at
            // articlePosition.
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
                            // While searching, Save indexes the filtered list; otherwise the
                            // static articles.
                            if (searchMode)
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

            // Stop ends a running all-feeds refresh through finishLoading.
            case R.id.stop_all_feeds:
                finishLoading();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the banner and reads the allFeedsCached time.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null)
            adView.pause();
        lastRefreshTime = Settings.getLongPref(contextRef.get().getApplicationContext(), "allFeedsCached");
    }

    /**
     * Carries on with the action that asked for permission: 114 downloads the pending file, 115
     * starts the image download for cachedFeedName, 116 imports and 117 exports OPML. 114 and 115
     * need a grant; 116 and 117 run whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 114: {
                // Only a grant with a non-empty pending URL starts the download.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && !pendingDownloadUrl.isEmpty()) {
                    downloadFile(pendingDownloadUrl);
                }
                break;
            }
            case 115: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && cachedFeedName != null) {
                    new ImageDownloadTask(contextRef.get()).execute(cachedFeedName);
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

    /**
     * Restores view state after recreation and builds the views again. This class's
     * onSaveInstanceState writes neither RecyclerScrollPosition nor allFeedsNext, so Bundle.getInt
     * gives 0 for them. Any failure recreates the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            savedArticlesShowing = savedInstanceState.getBoolean("savedArticlesShowing");
            descShowing = savedInstanceState.getBoolean("descShowing");
            articlePosition = savedInstanceState.getInt("articlePosition");
            lastVisibleItem = savedInstanceState.getInt("RecyclerScrollPosition");
            allFeedsNext = savedInstanceState.getInt("allFeedsNext");

            setupViews();

            if (savedArticlesShowing) {
                showSavedArticles();
            }
            // If the pager was showing, it is rebuilt over the static articles at the saved
            // position and slid in 100 ms later.
            if (descShowing) {
                articlePager = (JazzyViewPager) findViewById(R.id.lower_webview_pager);
                articlePager.setTransitionEffect(parseTransition(Settings.getStringPref(contextRef.get().getApplicationContext(), "jazzy")));
                ViewerPagerAdapter adapters = new ViewerPagerAdapter((RssMain) activityRef.get(), articles, articlePager);
                articlePager.setAdapter(adapters);
                articlePager.setCurrentItem(articlePosition);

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

    /**
     * Runs on every return to the screen. It restarts the activity if the add-feed panel asked for
     * that, removes the new-articles notification, and reloads the feed when the app's current
     * feed differs from the title shown, as after a widget changed it. It also handles the first
     * launch, changed settings and newly added feeds.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (addFeedShowing) {
            addFeedShowing = false;
            final Intent intent = getIntent();
            // finish() followed by startActivity with the same intent gives a fresh instance.
            finish();
            startActivity(intent);
        }
        contextRef = new WeakReference<>(activityRef.get().getWindow().getContext());

        cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());

        // With Settings.isLayoutSettingsSet the banner is shrunk to height 0 on each resume.
        if (Settings.isLayoutSettingsSet(contextRef.get())) {
            adView = (AdView) findViewById(R.id.adView);
            ViewGroup.LayoutParams adParams = adView.getLayoutParams();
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
                nm.cancel(15);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // With no saved feeds the theme is reapplied and onResume returns early, skipping
                // everything below, the drawer theme refresh included.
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

                if (isFirstLaunch) {

                    if (articleAdapter != null) {
                        articleAdapter.notifyDataSetChanged();
                    }

                    else {
                        try {
                            currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(),
                                    Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                            showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                            feedTask = new SingleFeedDownloadTask(currentFeedUrl, true, this);
                            feedTask.execute(currentFeedUrl);
                        } catch (Exception e) {
                            if (!new File(getFilesDir(), "feedTitleList").exists())
                                showAddFeedPanel();
                            updateWidgets(contextRef.get());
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

                // Paging applies only to All Feeds.
                if (!allFeedsActive)
                    allFeedsNext = 0;


                // isDirty is true while the add-feed panel replaced the list, so the list and
                // FAB toolbar are brought back.
                if (isDirty) {
                    showFeedList();
                    showFabToolbar();
                }

                // A feed chosen elsewhere, such as in a widget, is loaded here, with any article
                // or web view closed first.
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
                    currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(),
                            Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                    showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    feedTask = new SingleFeedDownloadTask(currentFeedUrl, true, this);
                    feedTask.execute(currentFeedUrl);
                }

            } catch (Exception e) {

                // On failure the add-feed panel shows when there is no list file; otherwise the
                // first feed opens.
                if (!new File(getFilesDir(), "feedTitleList").exists()) {
                    showAddFeedPanel();
                    updateWidgets(contextRef.get());
                } else {
                    Log.e("RssMain", "HEY LOOK AT THE STACK TRACE BELOW");
                    selectFeed(0);
                }

                e.printStackTrace();
            }
            // Ads resume unless the layout setting hides them; then the drawer is laid out without
            // the banner unless a web page shows.
            if (adView != null) {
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

            // On the way back from the settings after the viewer text size changed (the size
            // dialog sets viewerSettingsChanged), the theme, layout and feed are restored, and
            // viewerSettingsChanged is cleared so this happens once.
            if (viewerSettingsChanged) {
                if (isDirty) {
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

                viewerSettingsChanged = false;

                try {
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        applyLayoutMode(Settings.getFeedTitle(contextRef.get().getApplicationContext(), appWidgetId).toString());
                    }
                    else
                        applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(),
                            Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                    showActionBarTitle(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                    if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "allFeedsShowing")) {
                        reloadFeeds(contextRef.get(), false);
                    }
                    else {
                        feedTask = new SingleFeedDownloadTask(currentFeedUrl, true, this);
                        feedTask.execute(currentFeedUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // feedMissing: the add-feed panel shows when there is no list file, and in portrait
            // below 550 dp the margins and app name are set; the flag is then cleared.
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                updateWidgets(contextRef.get());
                showAddFeedPanel();
            }
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                    && getSmallestWidthDp() < 550) {
                updateDrawerMargins(getStatusBarHeight());
                showActionBarTitle(this, getResources().getString(R.string.app_name));
            }
            feedMissing = false;
        }

        if (adView != null) {
            if (darkTheme)
                adView.setBackgroundColor(Color.BLACK);
            else
                adView.setBackgroundColor(Settings.getThemeColorPrimaryDark(this));
        }

        try {
            // After feeds were added, the drawer opens with a new adapter carrying unreadCounts
            // and scrolls to its end, and AllFeedBuilder rebuilds the combined list. The flag is
            // cleared so this runs once.
            if (Settings.getBooleanPref(getApplicationContext(), "addedFeeds")) {

                openDrawer();
                ArrayList<String> itemTitles = WidgetUpdateService.loadFeedTitles(getApplicationContext());
                drawerFragment.feedAdapter = new DrawerItemsAdapter(this, itemTitles);
                drawerFragment.feedAdapter.setUnreadCounts(unreadCounts);
                drawerFragment.feedList.setAdapter(drawerFragment.feedAdapter);
                compactLayout = false;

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

        // Drawer colors are refreshed on every resume.
        drawerFragment.refreshTheme();
    }

    /**
     * Saves the four values that onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("webviewShowing", webviewShowing);
        outState.putBoolean("descShowing", descShowing);
        outState.putBoolean("savedArticlesShowing", savedArticlesShowing);
        outState.putInt("articlePosition", articlePosition);
    }

    /**
     * Slides the article pager in from the right over 300 ms below the action bar, sets
     * descShowing, shows the banner and rebuilds the menu for article mode.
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
        animation.setDuration(300);
        contentContainer.startAnimation(animation);
        contentContainer.setVisibility(View.VISIBLE);
        descShowing = true;

        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }

        invalidateOptionsMenu();
        updateDrawerMargins(0);

        mainContainer.setVisibility(View.VISIBLE);
        drawerFragment.feedList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces the list with the add-feed panel: the adapter is removed, All Feeds turned off in
     * state and settings, the all-read view hidden and the FAB toolbar swapped for the add-feed
     * container. In landscape from 360 dp the drawer is locked open with an empty title.
     */
    public void showAddFeedPanel() {
        isDirty = true;
        allFeedsActive = false;
        Settings.saveBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing", false);
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        articleAdapter = null;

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

    /**
     * Hides the FAB toolbar container and shows the add-feed container; showFabToolbar does the
     * reverse, leaving the add-feed one invisible rather than gone.
     */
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
        addFeed.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens comments for the article at articlePosition: a popup is created and CommentLoader runs
     * with the article's link.
     */
    public void showComments(View view) {
        commentsShowing = true;

        popupWindow = new PopupWindow(contextRef.get());

        CommentLoader commentLoader = new CommentLoader(this);
        commentLoader.execute(articleAdapter.getItems().get(articlePosition).getLink());
    }

    public void showFeedList() {
        // Counterpart of setupAddFeedButton. onResume reads isDirty to decide whether to swap
        // the list back in.
        isDirty = false;
        RelativeLayout addFeed = (RelativeLayout) findViewById(R.id.add_feed_container);
        swipeRefresh.setVisibility(View.VISIBLE);
        addFeed.setVisibility(View.GONE);
    }

    /**
     * Shows the add-feed container in place of the list, colored for the theme, with the app name
     * as title. A tap opens NewFeedFinder with request code 301.
     */
    public void setupAddFeedButton() {
        isDirty = true;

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
                startActivityForResult(intent, 301);
            }
        });

        swipeRefresh.setVisibility(View.GONE);
        addFeed.setVisibility(View.VISIBLE);
    }

    /**
     * Same computation as getSmallestScreenDp: the smaller screen side in dp, truncated, so it
     * does not change with orientation. Most layout choices in this class compare against it.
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

    /**
     * Width in pixels in the current orientation, used as the distance of the article slides.
     */
    public int getScreenWidth() {
    	return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Top of the window's visible frame, which is the status bar height while the bar is shown and
     * 0 when nothing covers the top.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Requests the next interstitial; the ad listener calls this when one is closed.
     */
    public void loadAd() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Counterpart of applyTheme: black toolbar, drawer and system bars, the dark list color, and
     * viewer_theme stored as true. The static darkTheme is not changed here, so the title color
     * and drawer icon follow its current value.
     */
    public void applyDarkTheme() {
        Settings.saveBoolean(this, "viewer_theme", true);

        toolbar.setBackgroundColor(Color.BLACK);
        drawerFragment.getToolbarActions().setBackgroundColor(Color.BLACK);
        drawerFragment.getTopView().setBackgroundColor(Color.BLACK);
        drawerFragment.getFeedList().setBackgroundColor(Color.BLACK);
        drawerFragment.getEditGrid().setBackgroundColor(Color.BLACK);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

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

        drawerFragment.refreshTheme();
    }

}
