package com.jt.ticker.newsfeeder.viewer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.adapter.ViewerPagerAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FeedWebViewClient;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.VideoEnabledWebView;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that holds the feed list, the article pager and the drawer. Much of its state is kept
 * in static fields, so it is shared by every instance within the process.
 */
public class RssMain extends AppCompatActivity
        implements DrawerFragment.DrawerCallbacks {

    public static String cachedFeedName;

    public static String currentFeedLink;

    public static ArrayList<FeedItem> articles;

    public static ArrayList<Integer> positionList;

    public static ArrayList<String> cachedTitles;

    public static boolean exitPending;

    public static boolean webviewShowing;

    public static boolean isEndOfList;

    static boolean descShowing;

    public static boolean fullscreenEnabled;

    public static boolean drawerOpen;

    public static boolean allFeedsActive;

    public static boolean fabExpanded;

    public static boolean isLandscapeLayout;

    public static boolean drawerHeaderVisible;

    public static boolean drawerLocked;

    public static boolean savedArticlesShowing;

    public static int articlePosition;

    public static int appWidgetId;

    public static int allFeedsNext;

    public static boolean darkTheme;

    public static final ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    public static ArrayList<String> pendingUrls = new ArrayList<String>();

    public static boolean clearSearchVisible = false;

    public RelativeLayout mainContainer;

    public FeedDownloadTask2 feedTask;
    public FeedDownloadTask allFeedsTask;

    public SwipeRefreshLayout swipeRefresh;

    public View contentOverlay;

    public PopupWindow popupWindow;

    public JazzyViewPager articlePager;

    public ActionBar actionBar;

    public AdView adView;

    public InterstitialAd interstitialAd;

    private WeakReference<Context> contextRef;

    private ImageView titleIcon;

    private TextView titleView;

    private View rootView;

    private int pageCount;

    private boolean allFeedsOpen;
    private boolean addFeedShowing;

    private CustomEditText searchBox;

    public String currentFeedUrl;

    public String currentFeedName;

    public String currentFeed;

    public String currentFeed2;

    public DrawerLayout drawerLayout;

    public RssRecyclerAdapter articleAdapter;

    public DrawerFragment drawerFragment;

    public ProgressBar progressBar;

    public WebView webView;

    public WeakReference<Activity> activityRef;

    public FullscreenVideoClient drawerState;

    public CustomRecyclerView recyclerView;

    public RelativeLayout contentContainer;

    public int currentIndex = 0;

    boolean allFeedsClicked = false;


    public void reloadFeeds(final Context context, boolean showAll) {

        // With no stored feed titles, or an empty list of them, only the add-feed button is set up
        // and nothing loads.
        if (WidgetUpdateService.loadFeedTitles(context.getApplicationContext()) != null) {
            if (WidgetUpdateService.loadFeedTitles(context.getApplicationContext()).size() == 0) {
                setupAddFeedButton();
                return;
            } else {
                this.allFeedsActive = true;
                this.savedArticlesShowing = false;
                Settings.saveString(context.getApplicationContext(), "currentFeed", context.getResources().getString(R.string.all_feeds));

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Settings.saveWidgetString(context.getApplicationContext(), "currentFeed", context.getResources().getString(R.string.all_feeds), appWidgetId);
                }

                // The list is emptied before the load so older items are not shown while it runs.
                if (this.articleAdapter != null)
                    this.recyclerView.swapAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);

                findViewById(R.id.recycler_progress).setVisibility(View.VISIBLE);

                String oldestFeedLink = null;

                try {


                    File allCacheFile = new File(context.getApplicationContext().getCacheDir(),
                            "all");
                    if (allCacheFile.exists()) {

                        ArrayList<FeedItem> allFeeds = loadAllFeeds(context.getApplicationContext());

                        allFeeds = sortFeeds(allFeeds, Settings.getSortOrder(context));

                        // The first item in the chosen sort order is kept as the reference
                        // article.
                        oldestFeedLink = allFeeds.get(0).getLink();


                    }

                    //load partial feed
                    File allCacheFile2 = new File(context.getApplicationContext().getCacheDir(),
                            "all.tmp");
                    // A partial "all.tmp" cache is read after the full "all" cache, so when both
                    // exist its first item wins. An empty list throws inside the try, which leaves
                    // the value from the earlier file, or null, to be saved as "firstArticle".
                    if (allCacheFile2.exists()) {

                        ArrayList<FeedItem> allFeeds = loadAllArticles(context.getApplicationContext());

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

                // When the user tapped All Feeds and a full reload is not asked for, the load
                // waits 300 ms. The click flag is cleared only after the delayed load starts.
                if (this.allFeedsClicked && !showAll) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            final AllFeedsLoadTask allFeedsLoadTask = new AllFeedsLoadTask(
                                    context.getApplicationContext(), false, true, (RssMain) activityRef.get());

                            allFeedsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            allFeedsClicked = false;
                        }
                    }, 300);
                } else {

                    final AllFeedsLoadTask allFeedsLoadTask = new AllFeedsLoadTask(
                            context.getApplicationContext(), false, true, (RssMain) activityRef.get());
                    allFeedsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // The full download runs after the same 300 ms delay. It is skipped if a
                // FeedDownloadTask is already downloading, so two downloads never run at once from
                // here.
                if (showAll) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!FeedDownloadTask.isDownloading) {
                                fabExpanded = true;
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
     * Removes the article margins and hides the article and ad views. It also marks the drawer as
     * locked so the next feed selection resets the article view.
     */
    public void closeArticle(RelativeLayout feedContainer) {

        //reset margins
        RelativeLayout webviewContainer = (RelativeLayout) findViewById(R.id.upper_webview_container);

        if (!isLandscapeLayout) {
            // The container's layout params class depends on its parent in each layout:
            // DrawerLayout in portrait, FrameLayout in landscape. Casting to the other type would
            // throw ClassCastException.
            DrawerLayout.LayoutParams params4 = (DrawerLayout.LayoutParams) contentContainer.getLayoutParams();

            params4.setMargins(0, 0, 0, 0);

            contentContainer.setLayoutParams(params4);

            mainContainer.setVisibility(View.GONE);
        } else {

            FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();

            params4.setMargins(0, 0, 0, 0);

            contentContainer.setLayoutParams(params4);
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

    public void openArticle(final VideoEnabledWebView webView, final RelativeLayout feedContainer) {

        try {


            String currentUrl = ((ViewerPagerAdapter) articlePager.getAdapter()).getArticle(
                    articlePager.getCurrentItem()).getLink();


            webView.setBackgroundColor(Color.WHITE);

            // A null or empty link cannot be opened, so only a toast is shown.
            if (currentUrl != null && !currentUrl.isEmpty()) {
                if (savedArticlesShowing) {
                    showActionBarTitle(this.contextRef.get(),
                            getResources().getString(R.string.savedarticles));

                }
                // With the external browser setting on, the link is handed to any app that handles
                // ACTION_VIEW, and the in-app WebView is not used.
                if (Settings.getBoolean(this.contextRef.get().getApplicationContext(), "external_browser")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                    this.contextRef.get().startActivity(intent);
                } else {
                    final String url = currentUrl;


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            articles = articleAdapter.getItems();

                            // The WebView is loaded with a blank page before the new URL, so the
                            // previous article is cleared first.
                            webView.loadUrl("about:blank");
                            closeArticle(feedContainer);

                            Log.e("currentUrl", url);
                            webView.loadUrl(url);

                            FeedWebViewClient.setPendingLogin(url);

                            // Paging is turned off while an article is open in the WebView.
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

        // Each child starts 0.2 of the 400 ms animation after the previous one, so items enter 80
        // ms apart. Each one slides up from a full screen height below while fading in.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);

        view.setLayoutAnimation(controller);

    }

    public void shareFeed(Context context, String name) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The text that is shared is the value stored for the feed name, which selectFeed uses as
        // the feed's URL.
        shareIntent.putExtra(Intent.EXTRA_TEXT, WidgetUpdateService.getFeedKey(context.getApplicationContext(), name));
        context.startActivity(Intent.createChooser(shareIntent, getResources().getString(
                R.string.sharefeed)));
    }

    public void applyLayoutMode(String feedName) {

        try {
            // A feed with no stored mode makes get() return null, and the equals() call then
            // throws. The catch sends that case to resetLayoutMode().
            if (loadViewModes(getApplicationContext())
                    .get(feedName).equals("grid")) {

                setupLayoutManager();

            } else if (loadViewModes(getApplicationContext())
                    .get(feedName).equals("linear")) {

                updateLayoutManager();


            } else {
                setupDefaultLayoutManager();
            }
        } catch (Exception e) {
            resetLayoutMode();
        }
    }


    public void selectFeed(final int position) {

        pageCount = 0;

        // The position must be a valid index into the stored feed titles, or get() throws.
        this.currentFeedName = WidgetUpdateService.loadFeedTitles(
                getApplicationContext()).get(position);

        DrawerFragment.currentFeedIndex = position;

        String currentFeedUrl = null;

        if (currentFeedName != null) {

            currentFeedUrl = WidgetUpdateService.getFeedKey(getApplicationContext(),
                    currentFeedName);

        }

        // A feed name with no stored URL stops here with a snackbar. Only pageCount, the drawer
        // index and currentFeedName have changed by this point.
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
                hideAddFeed();
                collapseFab();
            }

            this.allFeedsOpen = true;

            // The widget is told that a single feed, not All Feeds, is now showing.
            Settings.saveWidgetBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing",
                    Boolean.valueOf(false), appWidgetId);

            this.allFeedsActive = false;
            this.allFeedsNext = 0;
            try {
                currentFeed = titleView.getText().toString();
            } catch (Exception e) {
                currentFeed = null;
            }

            // A running download or an expanded FAB is wound down before another feed loads.
            if (this.feedTask != null || fabExpanded) {
                finishLoading();
            }
            if (clearSearchVisible) {
                hideClearSearch();
            }


            if (swipeRefresh != null)
                swipeRefresh.setEnabled(true);


            if (isEndOfList) {

                refreshAdapter(this);
                isEndOfList = false;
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
            if (isEndOfList) {

                isEndOfList = false;
                refreshAdapter(contextRef.get());
            }
            if (drawerLocked) {

                resetArticleView();

                drawerLocked = false;
                titleView.requestFocus();
                // the interstitial is shown once every few returns from an article
                int count = Settings.getAdCounter(contextRef.get().getApplicationContext());

                // Each return from an article reaches this block once, and the counter only climbs
                // while it is 2 or less, so it goes 0, 1, 2, 3 and the interstitial shows on the
                // fourth return. If the ad is not loaded or the user is ad free, the counter stays
                // at 3 and the next return tries again.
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
                    // The static fields above survive recreate() within the same process, so the
                    // state set here is still in place after the activity is rebuilt.
                    recreate();
                }
            }


            // The selection is saved both for the widget and globally.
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


            currentFeed2 = currentFeedName;


            // In landscape, or while an exit is pending, the feed loads at once. Otherwise the
            // drawer is closed first and the load starts 300 ms later.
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

            TextView allFeedsButton = (TextView) findViewById(R.id.drawer_all_feeds_text);
            allFeedsButton.setTypeface(null, Typeface.NORMAL);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Settings.saveWidgetBoolean(this.getApplicationContext(),
                        "allFeedsShowing", Boolean.valueOf(false), appWidgetId);
            }

            drawerFragment.feedAdapter.notifyDataSetChanged();
        }
    }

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
            // An existing adapter is reused and given the new items rather than replaced. The
            // articles list must be non-null at this point, since its size() is read.
            if (articleAdapter != null) {

                articleAdapter.setItems(this.articles);
                articleAdapter.notifyItemRangeChanged(0, this.articles.size());
            } else {

                articleAdapter = new RssRecyclerAdapter(this, this, this.articles);
                recyclerView.setAdapter(articleAdapter);
            }


        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while rebuilding the list falls back to selecting the drawer's current
            // feed again.
            try {
                selectFeed(DrawerFragment.currentFeedIndex);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    public void updateDrawerMargins(int size) {

        if (!isLandscapeLayout && adView != null) {


            if (adView.getVisibility() == View.GONE || adView.getHeight() == 0) {

                // The ad height is stored by smallest screen width: 700 dp and up gives 90, 401 to
                // 699 dp gives 50, and 400 dp or less gives 32.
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

            // A locked drawer or a visible header puts the drawer at the top with the logo shown.
            // Otherwise the drawer is pushed down by the action bar height and the logo is hidden.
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

    public void showActionBarTitle(Context context, String title) {
        // A null title leaves the action bar unchanged.
        if (title != null) {

            currentFeedLink = title;

            this.titleView = (TextView) findViewById(R.id.actionbar_title);
            this.titleView.requestFocus();

            this.titleView.setText(title);

            titleView.setTextColor(Settings.getTitleColor(getApplicationContext(), darkTheme));

            invalidateOptionsMenu();

            if (titleIcon != null) {

                // Saved articles and the app name both use the default icon. The app-name case
                // returns early, so the drawer adapter call at the end of this method is skipped.
                if (!title.contains("Saved Articles")) {
                    if (title.equals(Settings.getResourceString(getApplicationContext(),
                            R.string.app_name))) {

                        titleIcon.setImageResource(R.drawable.rss_icon2);
                        return;

                    } else {
                        // Every title other than All Feeds is treated as a feed name, and its
                        // stored URL is used to load the favicon.
                        if (!title.equals(context.getString(R.string.all_feeds))) {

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

    public void migrateCacheFiles(Context context) {

        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> imgUrls = new ArrayList<>();
        ArrayList<String> descs = new ArrayList<>();
        ArrayList<Date> dates = new ArrayList<>();


        ArrayList<FeedItem> tempFeedItems = new ArrayList<FeedItem>();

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
            // The five lists are joined by index, and the loop is bounded by the titles list. If
            // any other list is shorter, the loop throws, the catch ends the merge, and nothing is
            // saved.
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


        // The old per-field cache files are deleted whether or not the merge above succeeded.
        File oldTitles = new File(context.getCacheDir(), "titles");
        File oldDescription = new File(context.getCacheDir(), "descs");
        File oldDatesCache = new File(context.getCacheDir(), "dates");
        File oldUrlsCache = new File(context.getCacheDir(), "urls");
        File oldImagesCache = new File(context.getCacheDir(), "imgurls");

        oldTitles.delete();
        oldDescription.delete();
        oldDatesCache.delete();
        oldUrlsCache.delete();
        oldImagesCache.delete();


    }

    /**
     * Returns true below Android M or when the permission is already granted. A false result means
     * a request was just started, and its outcome arrives later in onRequestPermissionsResult
     * under the given code.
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
     * articlePosition must index the same item both in the stored saved list and in the adapter's
     * items.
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
                // When the saved article is open, it is removed from the list 500 ms after the
                // article view is hidden.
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
}
