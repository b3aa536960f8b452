package com.jt.ticker.newsfeeder.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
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
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.utils.WrapContentGridLayoutManager;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    public static String currentFeedLink;
    public static String cachedFeedTitle;
    public static String cachedFeedName;
    public static ArrayList<FeedItem> articles;
    public static ArrayList<Integer> markedPositions;
    public static ArrayList<String> cachedTitles;
    public static boolean isFirstLaunch;
    public static boolean cleanLaunch;
    public static boolean isEndOfList;
    public static boolean commentsShowing;
    public static boolean webviewShowing;
    public static boolean exitPending;
    public static boolean descShowing;
    public static boolean isLoading;
    public static boolean fullscreenEnabled;
    public static boolean allFeedsActive;
    public static boolean drawerState;
    public static boolean isFullscreen;
    public static boolean compactLayout;
    public static boolean isCompact;
    public static boolean isLandscapeLayout;
    public static boolean drawerLockedFeeds;
    public static boolean savedArticlesShowing;
    public static int articlePosition;
    public static int appWidgetId;
    public static int allFeedsNext;
    public static boolean clearSearchVisible;
    public static boolean darkTheme;
    public static final ArrayList<Integer> selectedPositions = new ArrayList<>();
    public static ArrayList<String> pendingUrls = new ArrayList<>();
    public static boolean isLoadingMore = false;
    public static int lastVisibleItem = 0;
    public static boolean fabExpanded = false;
    private static final List<String> dateFormats = Arrays.asList(new String[]{"EEE, dd MMM yyyy HH:mm:ss",
            "EEE dd MMM yyyy HH:mm:ss", "MM/dd/yyyy h:mm:ss a", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "EEE MMM d h:mm:ss a yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "EEE, MMM d h:mm:ss a yyyy"});
    public RelativeLayout mainContainer;
    public FeedLoadTask feedTask;
    public AllFeedsTask allFeedsTask;
    public GridView feedGrid;
    public FloatingActionButton addFeedButton;
    public SwipeRefreshLayout swipeRefresh;
    public View rootView;
    public PopupWindow popupWindow;
    public JazzyViewPager articlePager;
    public android.support.v7.app.AlertDialog actionBar;
    public AdView adView;
    public com.google.android.gms.ads.InterstitialAd interstitialAd;
    private WeakReference<Context> contextRef;
    private ImageView titleIcon;
    private TextView titleView;
    private Menu optionsMenu;
    private Toolbar toolbar;
    private String pendingDownloadUrl;
    private FABToolbarLayout fabToolbar;
    private View contentOverlay;
    private int toolbarOffset;
    private int pageCount;
    private boolean isLinearLayout;
    private boolean addFeedShowing;
    private boolean isDirty;
    private boolean drawerLocked;
    private boolean feedMissing;
    private ImageView emptyImage;
    private CustomEditText searchBox;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private WrapContentGridLayoutManager gridLayoutManager;
    public String currentFeedUrl;
    public String currentFeedName;
    public String currentFeed;
    public String selectedFeed;
    public DrawerLayout drawerLayout;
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
    boolean allFeedsClicked = false;

    // Rebuilds the article list after articles were read, hiding read ones when that setting is on
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            articlePager.removeAllViews();
            try {
                // A failure here is only logged, so the list is still rebuilt.
                articlePager.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "hideRead") && !savedArticlesShowing) {

                int count = articleAdapter.getItemCount();

                // Everything counts as read only when the selection covers the whole list and the
                // end of the list has not been reached.
                if (selectedPositions.size() == articleAdapter.getItems().size() && !isEndOfList) {

                    // every article was read: mark all of them and show the "all caught up" view
                    for (int i = 0; i < count; i++) {
                        // One task per index from 0 up to count, run on the shared thread pool so
                        // they can run in parallel instead of queuing on the serial executor.
                        new SingleArticleTask((RssMain) activityRef.get(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                    }

                    if (allFeedsActive) allFeedsNext = 0;

                    final RelativeLayout layout = (RelativeLayout) findViewById(R.id.all_read_container);
                    // INVISIBLE keeps the list's layout space while the caught-up view is shown.
                    recyclerView.setVisibility(View.INVISIBLE);
                    layout.setVisibility(View.VISIBLE);
                    final TextView caughtUpText = (TextView) findViewById(R.id.all_caught_up);
                    caughtUpText.setTextColor(Settings.getTextColor(getApplicationContext(), darkTheme));
                    findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
                    ImageView doneImage = (ImageView) activityRef.get().findViewById(R.id.all_read_image);
                    doneImage.setImageResource(darkTheme ? R.drawable.check_all : R.drawable.check_all_black);
                } else {
                    if (!isEndOfList) {
                        ArrayList<FeedItem> removeItems = new ArrayList<>();

                        try {
                            // Items are collected by position before anything is removed, because
                            // removing by index would shift every later position. An out-of-range
                            // position ends the loop, and the items gathered up to then are still
                            // removed.
                            for (int pos : selectedPositions) {
                                removeItems.add(articleAdapter.getItems().get(pos));
                                // The decrement comes after the add, so allFeedsNext drops once
                                // for each item actually collected.
                                if (allFeedsActive) allFeedsNext--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<FeedItem> itemArray = articleAdapter.getItems();
                        // removeAll drops every element equal to a collected item, not just one
                        // occurrence of each.
                        itemArray.removeAll(removeItems);

                        // Items are removed from itemArray while looping, so the loop walks a
                        // copy; removing from the list being iterated would throw
                        // ConcurrentModificationException.
                        ArrayList<FeedItem> tempArray = new ArrayList<>(itemArray);
                        for (FeedItem item : tempArray) {
                            if (Settings.isFiltered(getApplicationContext(), item.getTitle(), item.getLink(), cachedTitles)) {
                                itemArray.remove(item);
                            }
                        }

                        articleAdapter.setItems(itemArray);
                        articles = itemArray;

                        if (selectedPositions.size() == 1) {
                            articleAdapter.notifyItemRemoved(selectedPositions.get(0));
                        } else {
                            // Positions are stored in the order they were selected, so sorting
                            // puts the lowest first and the highest last. For [5, 2] the call gets
                            // (2, 5). For [3, 0] it gets (0, 4), since a range starting at 0 gets
                            // one extra.
                            Collections.sort(selectedPositions);
                            int endPos = selectedPositions.get(selectedPositions.size() - 1);
                            int itemsLength = endPos;

                            if (selectedPositions.get(0) == 0) {
                                itemsLength++;
                            }

                            articleAdapter.notifyItemRangeRemoved(selectedPositions.get(0), itemsLength);
                        }


                    } else {

                        // At the end of the list the feed is reloaded instead of removing items in
                        // place.
                        reloadFeed(getApplicationContext(), false);
                    }
                }
                // The static selection is cleared only after it has been used, so the next pass
                // starts empty.
                selectedPositions.clear();
                new CheckedIdsLoader((RssMain) activityRef.get()).execute();
                new UnreadCountTask(getApplicationContext(), drawerLayout).execute();

            } else {
                // With hideRead off, or saved articles showing, nothing is removed.
                recyclerView.smoothScrollToPosition(articlePosition);
            }
            // isEndOfList is reset on every run, whichever branch was taken.
            if (isEndOfList) {
                refreshAdapter(getApplicationContext());
            }
            isEndOfList = false;

        }
    };

    public DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // The URL is stored before the permission check, so it is recorded on every path.
            pendingDownloadUrl = url;
            // From API 23 storage permission is granted at runtime, so the download starts here
            // only when the check returns true. Below 23 it was granted at install.
            if (Build.VERSION.SDK_INT >= 23) {
                if (requestStoragePermission(114)) {
                    downloadFile(url);
                }
            } else {
                downloadFile(url);
            }
        }
    };

    private void showUpgradeDialog() {
        Dialog upgradeDialog;
        // The Material dialog theme exists only from API 21; older versions get Holo.
        if (Build.VERSION.SDK_INT >= 21) {
            upgradeDialog = new Dialog(contextRef.get(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            upgradeDialog = new Dialog(contextRef.get(), android.R.style.Theme_Holo_Dialog_MinWidth);
        }
        View v = getLayoutInflater().inflate(R.layout.updating_dialog, null);
        upgradeDialog.setContentView(v);

        upgradeDialog.setTitle(getString(R.string.upgrading));
        // The dialog cannot be closed by back or by touching outside. It is handed to
        // WidgetRefreshTask together with the context.
        upgradeDialog.setCancelable(false);
        upgradeDialog.setCanceledOnTouchOutside(false);
        upgradeDialog.show();

        final Dialog finalDialog = upgradeDialog;
        // The Handler posts to the calling thread's looper and runs the task one second after the
        // dialog is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new WidgetRefreshTask(activityRef.get(), finalDialog).execute();
            }
        }, 1000L);
    }

    private void resizeDrawerIcon() {
        ((ImageView) findViewById(R.id.nav_drawer_icon)).getLayoutParams().width = 30;
    }
}
