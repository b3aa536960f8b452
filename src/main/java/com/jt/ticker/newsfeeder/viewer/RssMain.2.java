package com.jt.ticker.newsfeeder.viewer;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.adapter.ToolbarIconAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main screen holding the toolbar, navigation drawer, article list, article pager and ads. The
 * static fields are shared by every instance of this activity in the process, so their values
 * survive recreation, for example on rotation.
 */
public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks{

    public FullscreenVideoClient drawerState;
    public String currentFeedUrl, currentFeedName, currentFeed2;
    public DrawerLayout drawerLayout;
    public CustomRecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    private boolean isRefreshRequested = false;
    public RelativeLayout mainContainer;
    public DrawerFragment drawerFragment;
    private Toolbar toolbar;
    private ImageView emptyImage, titleIcon;
    private TextView titleView;
    public RssRecyclerAdapter articleAdapter;
    public FeedLoadTask feedTask;
    public AllFeedsTask allFeedsTask;
    public int currentIndex = 0;
    public GridView feedGrid;
    public WeakReference<Activity> activityRef;
    public JazzyViewPager articlePager;
    boolean allFeedsClicked = false;
    public ProgressBar progressBar;
    private View rootView;
    public WebView webView;
    public FloatingActionButton addFeedButton;
    public PopupWindow popupWindow;
    private boolean allFeedsOpen, addFeedShowing;
    private int toolbarOffset;
    private FABToolbarLayout fabToolbar;

    public AdView adView;
    public InterstitialAd interstitialAd;

    public static String currentFeedLink, cachedFeedTitle, cachedFeedName;
    public static int articlePosition, allFeedsNext;
    public static boolean descShowing, isEndOfList, exitPending, fullscreenEnabled, allFeedsActive;
    public static ArrayList<String> cachedTitles;
    public static ArrayList<Integer> positionHistory;
    public static final ArrayList<Integer> selectedPositions = new ArrayList<>();

    private WeakReference<Context> contextRef;

    public static boolean isLandscapeLayout, darkTheme, webviewShowing, savedArticlesShowing,
            drawerLocked;
    public static int lastVisibleItem = 0;

    public static boolean fabExpanded = false;

    /**
     * Expects contextRef and activityRef to be set and the content view to be inflated before it
     * runs, since it reads both right away. swipeRefresh and fabToolbar are used in the scroll and
     * drawer listeners registered before swipeRefresh is assigned below. This only works because
     * those callbacks fire after setup has finished.
     */
    private void setupViews() {

        // Widget ids are fetched fresh on every setup and stored statically on the provider,
        // replacing any earlier array.
        int[] widgetIds = AppWidgetManager.getInstance(contextRef.get().getApplicationContext())
                .getAppWidgetIds(new ComponentName(getApplicationContext(), TickerWidgetProvider.class));
        TickerWidgetProvider.widgetIds = widgetIds;

        cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainContainer = (RelativeLayout)findViewById(R.id.toolbar_container);
        titleIcon = (ImageView) findViewById(R.id.actionbar_logo);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        titleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // In the landscape layout the first condition is never true, so a toolbar tap there always
        // opens the drawer and never closes it.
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

        emptyImage = (ImageView) toolbar.findViewById(R.id.nav_drawer_icon);
        // In landscape on screens whose smallest width is at least 360dp, the drawer icon is given
        // zero width so it takes no room in the toolbar.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(getSmallestWidthDp() >= 360){
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                emptyImage.setLayoutParams(layoutParams);
            }
        }
        setSupportActionBar(toolbar);

        recyclerView = (CustomRecyclerView) findViewById(R.id.rss_recycler_view);


        recyclerView.setBackgroundColor(darkTheme
                ? ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark)
                : ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        recyclerView.setHasFixedSize(true);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView, newState);

                // Scroll state 1 is SCROLL_STATE_DRAGGING and 0 is SCROLL_STATE_IDLE. State 2
                // (settling) leaves isRefreshRequested unchanged. The flag is true from the start
                // of a drag until the list is idle, and the All feeds click is ignored while it is
                // set.
                switch(newState){
                    case 1:
                        isRefreshRequested = true;
                        if(fabExpanded){
                            fabExpanded = false;
                            fabToolbar.hide();
                        }
                        if(isEndOfList){
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            View view = activityRef.get().getCurrentFocus();
                            IBinder token = view.getWindowToken();
                            imm.hideSoftInputFromWindow(
                                    token,
                                    0);
                            // Clearing the recycled view pool before notifying makes every row
                            // rebind on a freshly created view instead of reusing a cached one.
                            recyclerView.getRecycledViewPool().clear();
                            articleAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 0:{
                        isRefreshRequested = false;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                if(!savedArticlesShowing) {
                    // Pull-to-refresh is enabled only when the list cannot scroll further up
                    // (direction -1). Otherwise a downward drag in mid-list would start a refresh
                    // instead of scrolling.
                    if(!recyclerView.canScrollVertically(-1)) {
                        swipeRefresh.setEnabled(true);
                    } else{
                        swipeRefresh.setEnabled(false);
                    }
                    // Paging trigger: with allFeedsNext = 20, more articles load once
                    // lastVisibleItem reaches 18. allFeedsNext of 0 means no next page is known,
                    // and no load starts after the end of the list has been reached.
                    if (allFeedsActive && lastVisibleItem >= allFeedsNext - 2
                            && allFeedsNext != 0 && !isEndOfList) {
                        loadMoreArticles();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout_new), toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_new);

        feedGrid = (GridView) findViewById(R.id.toolbar_actions);

        new UnreadCountTask(contextRef.get(), drawerLayout)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new CheckedIdsLoader(this).execute();

        // All feeds entry. A file named "feedTitleList" in the files directory marks that at least
        // one feed is saved. Without it, the add-feed panel is shown instead of loading.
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

                        // When the web view was showing, the reload waits 300 ms after
                        // resetArticleView so the article view has been reset first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(contextRef.get()
                                        .getApplicationContext().getFilesDir(), "feedTitleList");
                                if(file.exists()){
                                    // If the toolbar already shows All feeds, the reload is pushed
                                    // back another 100 ms (400 ms in total), with drawer margins
                                    // reset to 0 first.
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
        // Scrim colour 0 is fully transparent, so content behind an open drawer is not dimmed.
        drawerLayout.setScrimColor(0);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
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
                // Content follows the drawer: translation = drawer width × slideOffset, e.g. a 300
                // px drawer half open moves content 150 px. In landscape this happens only when
                // the landscape layout is not in use.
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

                // Any drawer movement collapses an expanded FAB toolbar.
                if(fabToolbar.isShown()) {
                    fabExpanded = false;
                    fabToolbar.hide();
                }
            }
        });

        feedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Grid positions follow the order of the icon arrays below: 0 saved articles, 1
                // settings, 2 share, 3 edit feeds, 4 add feed. Reordering either side breaks the
                // mapping.
                switch (pos) {
                    case 0: {

                        if(drawerFragment.isDrawerOpen() && !isLandscapeLayout){
                            closeDrawer();
                        }

                        // exitPending is set while the edit-feeds mode started from position 3 is
                        // active. The other actions call refreshFeedList first, so leaving via
                        // another action also refreshes the list.
                        if(exitPending){
                            drawerFragment.refreshFeedList(contextRef.get());
                        }
                        if(descShowing){
                            descShowing = false;
                            hideArticleView();
                        }
                        // The 300 ms delay lets the drawer close and the article view hide before
                        // the saved list is shown.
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
                        // Request code 1 identifies the settings screen's result.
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
                        // With no current feed a toast explains that a feed must be selected. When
                        // All feeds is current, nothing happens and no message is shown.
                        if(currentFeed2 != null) {
                            if (!currentFeed2.equals(getResources().getString(R.string.all_feeds))) {
                                shareFeed(contextRef.get(), currentFeed2);
                            }
                        } else{
                            Settings.showToast(getApplicationContext(), getResources()
                                    .getString(R.string.selectFeedShare));
                        }
                    }
                    break;
                    case 3:
                        // Edit mode toggles only when at least one feed title is saved; with none,
                        // the tap is ignored.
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
                        drawerFragment.openFeedFinder(contextRef.get());
                        break;
                    default:
                        break;
                }
            }
        });

        getSmallestWidthDp();

        // Both arrays must stay the same length and in the same order as the switch cases above.
        // The black set is used on the light theme.
        int[] whiteIcons = {R.drawable.content_save, R.drawable.settings, R.drawable.ic_share_white_48p,
                R.drawable.edit_white, R.drawable.ic_add_circle_white_24dp};
        int[] blackIcons = {R.drawable.content_save_black, R.drawable.settings_black,
                R.drawable.ic_share_black_48p, R.drawable.edit_black, R.drawable.ic_add_circle_black_24dp};

        feedGrid.setAdapter(new ToolbarIconAdapter(contextRef.get(), !darkTheme ? blackIcons
                : whiteIcons, this));
        feedGrid.setVisibility(View.VISIBLE);

        // The progress bar and drop shadow, each 5dp tall, are added straight to the window's
        // decor view, so they draw above the whole activity layout.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ImageView dropShadow = new ImageView(this);
        dropShadow.setImageDrawable(getResources().getDrawable(R.drawable.toolbar_dropshadow));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Settings.dpToPx(this, 5));

        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Settings.dpToPx(this, 5));

        // In the landscape layout the bar starts after the drawer content padding so it lines up
        // with the content area.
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

        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) progressBar.getLayoutParams());

        // this device model gets an extra left margin in landscape
        if(Build.MODEL.equals("SM-G950U") && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE){
            params.setMargins(params.leftMargin + 140, getStatusBarHeight() + toolbarOffset -
                    progressBar.getHeight() / 2, params.rightMargin, progressParams.bottomMargin);
        } else{
            // Top margin puts the bar's vertical centre at status bar height plus toolbarOffset.
            params.setMargins(progressParams.leftMargin, getStatusBarHeight() + toolbarOffset -
                    progressBar.getHeight() / 2, params.rightMargin, params.bottomMargin);
        }

        progressBar.setLayoutParams(params);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.rss_swipe);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // Nothing is fetched when network use is not allowed. The spinner is stopped and a
                // no-connection message is shown.
                if(Settings.isNetworkAllowed(((Context)contextRef.get()).getApplicationContext())){

                    // While an all-feeds download is running, a second refresh is refused and the
                    // method returns early.
                    if(AllFeedsTask.isDownloading){
                        Settings.showSnackbar(rootView, ((Context)contextRef.get()).getResources()
                                .getString(R.string.refreshing_please_wait));
                        return;
                    }

                    swipeRefresh.setRefreshing(true);
                    if(fabToolbar.isShown()) {
                        collapseFab();
                    }
                    // At the end of the list, the adapter is refreshed and the flag cleared before
                    // the new fetch, so paging can start again.
                    if(isEndOfList){
                        refreshAdapter(contextRef.get());
                        isEndOfList = false;
                    }

                    allFeedsOpen = false;

                    if(allFeedsActive) {
                        reloadFeeds(getApplicationContext(), true);

                    } else{
                        // The feed URL is looked up by the toolbar title text, so the title must
                        // match a saved feed name exactly.
                        currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get()
                                .getApplicationContext(), titleView.getText().toString());
                        feedTask = new FeedLoadTask(currentFeedUrl, false, (RssMain) activityRef.get());
                        feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
                    }
                }
                else{
                    swipeRefresh.setRefreshing(false);
                    Settings.showSnackbar(rootView, ((Context)contextRef.get()).getResources().getString(
                            R.string.noconnection));
                }
            }
        });

        // Ads load only when layout settings are not set. Otherwise the ad view stays in the
        // layout with its height set to 0, so views positioned against it keep their anchor.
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
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });
            interstitialAd.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
            // currentIndex comes from the saved entry count only on this path; otherwise it keeps
            // its initial 0.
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
        articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2){}

            @Override
            public void onPageSelected(int pos){

                // Each page position is recorded once as read. The list is static and final, so
                // positions accumulate across pager reloads and activity instances until something
                // clears it.
                if(!selectedPositions.contains(pos)) {
                    selectedPositions.add(pos);
                    Log.e("RssMain", "read position: " + pos);
                }
                articlePosition = pos;
                // Every page selection starts a new article load for that position, including
                // pages selected again.
                new SingleArticleTask((RssMain) activityRef.get(), false).execute(pos);
                if(!titleView.hasFocus()) {
                    titleView.requestFocus();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i){

            }
        });
        // The page transition is parsed from the string preference "jazzy".
        articlePager.setTransitionEffect(parseTransition(Settings.getStringPref(
                contextRef.get().getApplicationContext(), "jazzy")));

        initViews();
        // Stores an explicit false when no "rev_widget" value exists, so later reads find a stored
        // value.
        if(!Settings.hasRevWidget(getApplicationContext())){
            Settings.saveBoolean(getApplicationContext(), "rev_widget", false);
        }
    }

    /**
     * @param activity the {@link RssMain} calling this method
     * @return the smaller of the screen's width and height in dp
     */
    public static int getSmallestScreenDp(RssMain activity){
        // Uses the smaller dimension, so the result does not depend on orientation. Example: 1080
        // × 1920 px at density 3.0 is 360 × 640 dp, which returns 360. Fractions are truncated by
        // the int cast.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        float dpWidth = width/density;
        float dpHeight = height/density;

        float finalWidth = Math.min(dpWidth, dpHeight);

        // The second set of values only feeds the debug logs and does not affect the result.
        DisplayMetrics metrics1 = activity.getResources().getDisplayMetrics();
        float dpHeight1 = (float) metrics1.heightPixels/metrics1.density;
        float dpWidth1 = (float) metrics1.widthPixels/metrics1.density;

        Log.d("dpHeight-----", String.valueOf(dpHeight1));
        Log.d("dpWidth------", String.valueOf(dpWidth1));

        return (int)finalWidth;
    }

    /**
     * Returns the index of the first saved feed title equal to the given text. It returns 0 when
     * there is no match or loading fails, which looks the same as a match on the first feed.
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
}
