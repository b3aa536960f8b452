package com.jt.ticker.newsfeeder.viewer;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.WrapContentGridLayoutManager;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Main feed viewer screen. Much of its state is held in static fields, so it is shared by every
 * instance and outlives a recreated activity for as long as the process lives. Drawer picks arrive
 * through onFeedSelected.
 */
public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {

    public static String lastFeedTitle;
    public static String lastFeedUrl;
    public static String lastArticleUrl;
    public static ArrayList<FeedItem> articles;
    public static ArrayList<Integer> checkedPositions;
    public static ArrayList<String> feedUrls;
    public static boolean feedsChanged;
    public static boolean searchMode;
    public static boolean loadMoreDisabled;
    public static boolean adsEnabled;
    public static boolean allFeedsMode;
    public static boolean refreshingAllFeeds;
    public static boolean selectionMode;
    public static boolean savedArticlesMode;
    public static int currentPosition;
    /**
     * Number of articles currently revealed in the list. loadMoreItems raises it 20 at a time and
     * never past the adapter's item count.
     */
    public static int visibleItemCount;
    public static boolean openFeedByUrl;
    public static boolean altTitleColor;
    public static final ArrayList<Integer> selectedPositions = new ArrayList<>();
    public static ArrayList<String> feedTitles = new ArrayList<>();
    public static boolean fabToolbarVisible = false;

    public RelativeLayout mainLayout;
    public FeedDownloadTask feedTask;
    public AllFeedsDownloadTask allFeedsTask;
    public GridView gridView;
    public FloatingActionButton fab;
    public SwipeRefreshLayout swipeRefreshLayout;
    public View contentView;
    public PopupWindow popupWindow;
    public JazzyViewPager viewPager;
    public android.support.v7.app.AlertDialog dialog;
    public AdView adView;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;
    private WeakReference<Context> contextRef;
    private TextView actionBarTitle;
    private Menu menu;
    private Toolbar toolbar;
    private FABToolbarLayout fabToolbar;
    private View snackbarAnchor;
    private int topOffset;
    private boolean switchFeedPending;
    private boolean listLayout;
    private ImageView arrowIcon;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private WrapContentGridLayoutManager gridLayoutManager;
    public String feedName;
    public String feedUrl;
    public String pendingFeedUrl;
    public DrawerLayout drawerLayout;
    public RssRecyclerAdapter adapter;
    public DrawerFragment drawerFragment;
    public ProgressBar progressBar;
    public WeakReference<Activity> activityRef;
    public FullscreenVideoClient videoClient;
    public CustomRecyclerView recyclerView;
    public int pageIndex = 0;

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

    private void downloadFile(String url) {
        int suffix = 1;
        try {
            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment();
            File file = new File(Environment.DIRECTORY_DOWNLOADS, lastPathSegment);
            while (file.exists()) {
                file = new File(Environment.DIRECTORY_DOWNLOADS, lastPathSegment + "-" + suffix);
                suffix++;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, lastPathSegment);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Settings.showToast(getApplicationContext(), getResources().getString(R.string.downloading));
        } catch (Exception e) {
            Settings.showToast(getApplicationContext(), getResources().getString(R.string.error_occured));
            e.printStackTrace();
        }
    }

    /**
     * Uses the same slash-stripped key as the article cache, with "UPDATE" added, for example
     * "http:a.comrssUPDATE".
     */
    public static long getLastUpdate(Context context, String urlKey) {
        /** Returns the stored time of the feed's last update, or 0 */

        long l;
        try {

            String ul = urlKey.replace("/", "");
            l = Settings.getLongPreference(context, ul + "UPDATE");
        } catch (Exception e) {
            e.printStackTrace();
            l = 0L;
        }

        return l;
    }

    /**
     * A null name falls back to Standard. A name that matches no TransitionEffect constant makes
     * valueOf throw IllegalArgumentException.
     */
    private JazzyViewPager.TransitionEffect getTransitionEffect(String effectName) {
        return effectName == null ? JazzyViewPager.TransitionEffect.Standard
                : JazzyViewPager.TransitionEffect.valueOf(effectName);
    }

    /**
     * Reads the partial all-feeds result that cancelRefresh promotes. Only I/O and class errors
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
     * Sums the unread counts of every widget feed URL. With no feeds it returns 0.
     */
    public static int getTotalUnreadCount(Context context) {
        int total = 0;
        for (String url : WidgetUpdateService.getFeedUrls(context.getApplicationContext())) {
            total = getUnreadCount(context.getApplicationContext(), url) + total;
        }
        return total;
    }

    /**
     * Unlike the list loaders, this returns null on any failure, so callers must check for null.
     * It reads from the files dir, not the cache dir.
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
     * Returns an empty list rather than null when the file is missing or unreadable.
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

    public void applyDayTheme() {
        // The day theme is saved as the preference before any view is recoloured.
        Settings.savePreference(this, "viewer_theme", Boolean.valueOf(false));
        toolbar.setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getContainerView().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getHeaderView().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getFooterView().setBackgroundColor(Settings.getPrimaryColor(this));
        drawerFragment.getListView().setBackgroundColor(Settings.getPrimaryColor(this));
        // Status and navigation bar colours can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // FLAG_TRANSLUCENT_STATUS off, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navBar));
        }
        // Ripple drawables need API 21. Older devices get a plain primary colour.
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
        actionBarTitle.setTextColor(Settings.getTitleColor(getApplicationContext(), altTitleColor));
        drawerFragment.applyDayTheme();
    }

    public void openNavigationDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout_new)).openDrawer(findViewById(R.id.navigation_drawer));
    }

    public void closeNavigationDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout_new)).closeDrawer(findViewById(R.id.navigation_drawer));
    }

    /**
     * Selection and search modes are left first so that the saved list replaces a normal view.
     * Pull-to-refresh stays off while saved articles are shown. An empty saved list, or any
     * failure, restores the normal mode and refresh.
     */
    public void showSavedArticles() {
        if (selectionMode) {
            exitSelectionMode();
        }
        if (searchMode) {
            exitSearchMode();
        }
        ArrayList<FeedItem> savedArticles = loadSavedArticles(contextRef.get());
        try {
            savedArticlesMode = true;
            swipeRefreshLayout.setEnabled(false);
            if (!savedArticles.isEmpty()) {
                if (adapter == null) {
                    adapter = new RssRecyclerAdapter(activityRef.get(), contextRef.get());
                    adapter.setItems(savedArticles);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setItems(savedArticles);
                    adapter.notifyDataSetChanged();
                }
                setCurrentFeed(contextRef.get(), getResources().getString(R.string.savedarticles));
                setActionBarTitle(getResources().getString(R.string.savedarticles));
            } else {
                Settings.showSnackbar(snackbarAnchor, Settings.getString(contextRef.get(), R.string.nosavedarticles));
                savedArticlesMode = false;
                swipeRefreshLayout.setEnabled(true);
            }
        } catch (Exception e) {
            Settings.showSnackbar(snackbarAnchor, Settings.getString(contextRef.get(), R.string.nosavedarticles));
            savedArticlesMode = false;
            swipeRefreshLayout.setEnabled(true);
            e.printStackTrace();
        }
    }

    public void rotateArrowForward() {
        // Pivot is the icon's centre in pixels. Because fillAfter is false, the icon shows
        // unrotated again once the 300 ms run ends.
        Animation animation = new RotateAnimation(0.0F, 180.0F, arrowIcon.getWidth() / 2, arrowIcon.getHeight() / 2);
        animation.setDuration(300L);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        animation.setFillEnabled(true);
        arrowIcon.startAnimation(animation);
    }

    public void rotateArrowBack() {
        // Mirror of rotateArrowForward. It also ends with the icon unrotated, because the
        // transform is not kept.
        Animation animation = new RotateAnimation(180.0F, 0.0F, arrowIcon.getWidth() / 2, arrowIcon.getHeight() / 2);
        animation.setDuration(300L);
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        animation.setFillEnabled(true);
        arrowIcon.startAnimation(animation);
    }

    public int getActionBarSize() {
        // Resolves the theme's actionBarSize and gives 0 if it is unset. The TypedArray must be
        // recycled after the read.
        TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int size = (int) array.getDimension(0, 0.0F);
        array.recycle();
        return size;
    }

    public int getActionBarHeight() {
        return getSupportActionBar().getHeight();
    }

    public void positionProgressBar() {
        // topOffset keeps the last non-zero inset, so a temporary zero inset does not move the
        // bar.
        if (getTopInset() != 0) {
            topOffset = getTopInset();
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        // Centres the bar on the action bar's lower edge. With a bar height of 56, an inset of 24
        // and a progress bar 8 high, the top margin is 56 + 24 - 4 = 76.
        layoutParams.setMargins(layoutParams.leftMargin, getActionBarHeight() + topOffset - progressBar.getHeight() / 2,
                layoutParams.rightMargin, layoutParams.bottomMargin);
        progressBar.setLayoutParams(layoutParams);
    }

    /**
     * Cancels running refresh tasks and then switches to a feed that was
     * requested while refreshing, if any.
     */
    public void cancelRefresh() {
        // The running task is cancelled before any pending feed switch, so the switched-to feed is
        // not overwritten by the cancelled download.
        if (feedTask != null) {
            feedTask.cancel(true);
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            onRefreshFinished();
            // A feed chosen during the refresh is opened now. The pending flags are cleared only
            // on the by-URL path; the drawer path goes through selectFeed.
            if (switchFeedPending && pendingFeedUrl != null) {
                if (openFeedByUrl) {
                    setCurrentFeed(this, pendingFeedUrl);
                    Settings.saveString(contextRef.get().getApplicationContext(), "currentFeed", pendingFeedUrl);
                    drawerFragment.feedAdapter.notifyDataSetChanged();
                    switchFeedPending = false;
                    openFeedByUrl = false;
                } else {
                    selectFeed(currentPosition);
                }
            }
        }
        if (refreshingAllFeeds) {
            // The flag is cleared before the menu is invalidated, so the rebuilt menu sees the
            // refresh as finished.
            refreshingAllFeeds = false;
            invalidateOptionsMenu();
            if (allFeedsTask != null) {
                allFeedsTask.cancelled = true;
                allFeedsTask.cancel(true);
            }
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            onRefreshFinished();
            // keep whatever was downloaded before the cancel
            File file = new File(getApplicationContext().getCacheDir(), "all");
            File tempFile = new File(getApplicationContext().getCacheDir(), "all.tmp");
            if (tempFile.exists()) {
                // The partial results become the "all" file before the all-feeds list is reloaded
                // below.
                tempFile.renameTo(file);
            }
            if (allFeedsMode) {
                loadAllFeeds(contextRef.get().getApplicationContext(), false);
            } else if (switchFeedPending && pendingFeedUrl != null) {
                if (openFeedByUrl) {
                    setCurrentFeed(this, pendingFeedUrl);
                    Settings.saveString(contextRef.get().getApplicationContext(), "currentFeed", pendingFeedUrl);
                    drawerFragment.feedAdapter.notifyDataSetChanged();
                    switchFeedPending = false;
                    openFeedByUrl = false;
                } else {
                    selectFeed(currentPosition);
                }
            }
        }
    }

    public void refreshLayoutManager() {

        /*
         Picks the number of grid columns from the smallest screen width,
         with one column more in landscape on small screens.
         */

        int smallestWidth = getSmallestWidthDp();

        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Widths above 800 dp get 5 columns
        // and widths from 551 to 800 get 4. Exactly 550 gets 3, and anything narrower gets 2 in
        // portrait or 3 in landscape.
        if (getResources().getConfiguration().orientation == 1) {
            if (smallestWidth > 800) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5, 1, false);
                listLayout = false;

            } else if (smallestWidth > 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4, 1, false);
                listLayout = false;

            } else if (smallestWidth == 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, 1, false);
                listLayout = false;
            }

            else {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, 1, false);
                listLayout = false;
            }
        } else {
            if (smallestWidth > 800) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5, 1, false);
                listLayout = false;

            } else if (smallestWidth > 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4, 1, false);
                listLayout = false;

            } else if (smallestWidth == 550) {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, 1, false);
                listLayout = false;
            }

            else {
                gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, 1, false);
                listLayout = false;
            }
        }
        // This method always picks a grid, so listLayout ends up false. Re-setting the adapter
        // makes it rebind under the new manager.
        recyclerView.setLayoutManager(gridLayoutManager);
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Widths above 800 dp get 3 card columns and widths from 551 to 800 get 2. Anything of 550 or
     * less gets a single-column linear list.
     */
    public void setCardLayoutManager() {
        int smallestWidth = getSmallestWidthDp();
        if (smallestWidth > 800) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, 1, false);
            listLayout = false;
            recyclerView.setLayoutManager(gridLayoutManager);
        } else if (smallestWidth > 550) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, 1, false);
            listLayout = false;
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new WrapContentLinearLayoutManager(this);
            listLayout = true;
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Same as the card layout, but the 3-column grid already starts above 750 dp.
     */
    public void setListLayoutManager() {
        int smallestWidth = getSmallestWidthDp();
        if (smallestWidth > 750) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3, 1, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            listLayout = false;
        } else if (smallestWidth > 550) {
            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2, 1, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            listLayout = false;
        } else {
            linearLayoutManager = new WrapContentLinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            listLayout = true;
        }
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The static flag is kept in step with the toolbar. Any open dialog is dismissed along with
     * it.
     */
    public void hideFabToolbar() {
        fabToolbar.hide();
        fabToolbarVisible = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Shows the next 20 articles of the current list */
    public void loadMoreItems() {
        if (!loadMoreDisabled) {
            try {
                // Example: with 50 items, 20 grows to 40 and shows range 20 to 40. With 35 items,
                // 40 is clamped to 35. When the count reaches the full size, no range is posted. A
                // null adapter makes this throw, and the catch ignores it.
                visibleItemCount += 20;
                if (visibleItemCount > adapter.getItems().size()) {
                    visibleItemCount = adapter.getItems().size();
                }
                if (visibleItemCount != adapter.getItems().size()) {
                    // Posted to the list's message queue so that showRange runs on the UI thread
                    // after the current work.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            RssMain.this.adapter.showRange(RssMain.visibleItemCount - 20, RssMain.visibleItemCount);
                        }
                    });
                }
            } catch (Exception e) {}
        }
    }

    public CharSequence getActionBarTitle() {
        /** Returns the current action bar title */
        return ((TextView) actionBarTitle.findViewById(R.id.actionbar_title)).
                getText();

    }

    public void showSelectedMenu() {

        // Depends on the inflated menu's item order: index 0 is the normal action and index 1 the
        // selection action. Calling this before the menu exists throws.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(true);
        menu.getItem(2).setVisible(false);
    }

    public void hideSelectedMenu() {

        menu.getItem(0).setVisible(true);
        menu.getItem(1).setVisible(false);
        menu.getItem(2).setVisible(false);
    }

    /**
     * Returns null, not an empty list, when the cached titles cannot be read.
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
     * Returns null on I/O or class errors. Other exceptions are not caught here.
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
     * Each stored string goes through parseDate. If that fails partway, the partly filled list is
     * returned. If the file cannot be read, the result is null.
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
     * Returns null when the cached URLs cannot be read.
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
     * Returns null when the cached image URLs cannot be read.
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
     * In all-feeds mode this searches the in-memory static list. Otherwise it reloads the current
     * feed's cache on every call. It returns -1 for a null URL, a null list or no match.
     */
    public int indexOfArticle(String url) {

        ArrayList<FeedItem> item;

        if (allFeedsMode) {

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

        Document doc = Jsoup.parse("<html><head></head><body><div id='disqus_thread'></div>" +
                "<script type='text/javascript'>var disqus_identifier = '" + safeId +
                "';" + "var disqus_shortname = '" + safeShortname +
                "'; (function() {" + " var dsq = document.createElement('script'); " +
                " dsq.type = 'text/javascript'; dsq.async = true;" +
                "dsq.src = 'http://' + disqus_shortname + '.disqus.com/embed.js';" +
                "(document.getElementsByTagName('head')[0] || document.getElementsByTagName('body')[0]).appendChild(dsq);" +
                " })();</script></body></html>");


        // Html.fromHtml strips the title's markup, and htmlEncode then escapes what remains. The
        // title is taken from the adapter at currentPosition, so that index must be valid.
        String h1_Theme = "<body><center><font size=5>" +
                TextUtils.htmlEncode(Html.fromHtml(((FeedItem) adapter.getItems().get(currentPosition)).getTitle()).toString())
                + "<br><hr>" +
                "</center></font>";


        doc.head().append(h1_Theme);


        return doc.html();

    }


    @Override
    public void onFeedSelected(int position) {
        selectFeed(position);

    }


    /**
     * NEW_TASK is needed when the context is not an Activity.
     */
    public void shareArticle(Context context, int position) {
        /** Sets an intent to share the given articles URL using third-party apps */


        if (savedArticlesMode) {
            // Saved mode reads the cached URL and title lists by position. Both must be in the
            // same order as the displayed saved list, and a null or short list throws.
            ArrayList<String> ulist = loadUrls();
            ArrayList<String> tlist = loadTitles();


            String urlToShare =
                    ulist.get(position);

            String artTitle =
                    tlist.get(position);

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, artTitle);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));

        } else {

            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Outside saved mode the position indexes the static articles list.
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, articles.get(position).getTitle());
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, articles.get(position).getUrl());
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));
        }

    }
}
