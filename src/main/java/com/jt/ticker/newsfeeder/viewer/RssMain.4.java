package com.jt.ticker.newsfeeder.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.adapter.SortAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {

    public DrawerLayout drawerLayout;
    public RelativeLayout contentContainer;
    public WebView webView;
    private WeakReference<Context> contextRef;

    public AdView adView;
    public com.google.android.gms.ads.InterstitialAd adComponent;
    /**
     * Static state outlives activity recreation within the process and is shared with other
     * classes.
     */
    public static ArrayList<Integer> feedIndices;
    public static boolean isFirstLaunch;
    public static boolean allFeedsActive;
    public static boolean isLandscapeLayout;
    public AlertDialog sortDialog;

    private View rootView;
    public FeedDownloadTask2 feedTask;
    public FeedDownloadTask allFeedsTask;

    public RssRecyclerAdapter articleAdapter;
    private boolean feedMissing;
    private CustomEditText searchBox;
    private Menu optionsMenu;


    public int currentIndex = 0;
    public static boolean darkTheme;

    public String currentFeedUrl;
    public WeakReference<Activity> activityRef;
    public String currentFeed;
    public static String cachedFeedName;

    public static boolean isEndOfList;
    public static boolean dirtyFlag;
    public static boolean feedsChanged;
    public static boolean refreshPending;
    public static boolean searchActive;
    public static boolean drawerOpened;


    /**
     * Chooses what to show at start: the add-feed panel when no feeds are saved, all feeds, or a
     * single feed from cache or network.
     */
    private void restoreFeedState(Bundle savBundle) {
        if (!feedMissing) {
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                showAddFeedPanel();
                WidgetUpdateService.updateWidgets(getApplicationContext());
                return;
            } else {
                // An existing but empty title list is handled the same as a missing file.
                int numFeeds = WidgetUpdateService.getFeedTitles(getApplicationContext()).size();
                if (numFeeds == 0) {
                    showAddFeedPanel();
                    WidgetUpdateService.updateWidgets(getApplicationContext());
                    return;
                } else {
                    try {
                        // Remove notification if set
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Same id 15 as the new-articles notification, so opening the feed clears
                        // it.
                        nm.cancel(15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        updateDrawerMargins(0);
                        String feedTitle = currentFeed;
                        String feedUrl = null;

                        boolean isNotification = false;
                        try {
                            // savBundle may be null; the exception is caught and isNotification
                            // stays false.
                            isNotification = savBundle.getBoolean("notification");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A null currentFeed throws here and is handled by the
                        // NullPointerException catch below, which falls back to the add-feed panel
                        // and a widget refresh.
                        if (feedTitle.equals(contextRef.get().getResources().getString(R.string.all_feeds)) || isNotification) {

                            if (WidgetUpdateService.getFeedTitles(getApplicationContext()).size() == 0) {
                                if (!new File(getFilesDir(), "feedTitleList").exists()) {
                                    showAddFeedPanel();
                                }
                                allFeedsActive = true;
                                Settings.putBoolean(getApplicationContext(), "allFeedsShowing", true);
                            } else {
                                reloadFeeds(contextRef.get(), false);
                            }
                        } else {
                            feedUrl = WidgetUpdateService.getFeedUrl(getApplicationContext(), feedTitle);
                            allFeedsActive = false;
                        }
                        if (!allFeedsActive) {
                            // If no cached feed file exists download or show no connection symbol
                            if (hasCachedArticles(contextRef.get(), feedUrl)) {
                                // Cached feed: download again only if a refresh is due and the
                                // device is online; otherwise load from the cache.
                                if (Settings.shouldRefresh(getApplicationContext(), feedUrl)) {
                                    if (Settings.isOnline(getApplicationContext())) {
                                        currentFeedUrl = WidgetUpdateService.getFeedUrl(contextRef.get().getApplicationContext(), feedTitle);
                                        showActionBarTitle(contextRef.get(), feedTitle);
                                        feedTask = new FeedDownloadTask2(currentFeedUrl, false, this);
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
                                    currentFeedUrl = WidgetUpdateService.getFeedUrl(contextRef.get().getApplicationContext(), feedTitle);
                                    showActionBarTitle(contextRef.get(), feedTitle);
                                    // No cache yet, so the download is started with its first-load
                                    // flag set to true.
                                    feedTask = new FeedDownloadTask2(currentFeedUrl, true, this);
                                    feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
                                } else {
                                    // No cache and offline: the app name is shown as the title and
                                    // a no-connection message is displayed.
                                    showActionBarTitle(getApplicationContext(), Settings.getResourceString(getApplicationContext(), R.string.app_name));
                                    Settings.showMessage(rootView, getResources().getString(R.string.noconnection));

                                }
                            }
                        }
                        // "changedColors" is a one-shot flag and is reset once the feed has been
                        // shown.
                        if (Settings.getString(contextRef.get(), "changedColors").equals("yes")) {
                            Settings.putString(contextRef.get().getApplicationContext(), "changedColors", "no");
                        }
                    } catch (NullPointerException e) {
                        if (!new File(getFilesDir(), "feedTitleList").exists()) {
                            showAddFeedPanel();
                        }
                        WidgetUpdateService.updateWidgets(this);
                        e.printStackTrace();
                        applyConfiguration(getResources().getConfiguration());
                    }
                }
            }
        } else {
            if (!new File(getFilesDir(), "feedTitleList").exists()) {
                showAddFeedPanel();
            }
            updateDrawerMargins(0);
            showActionBarTitle(contextRef.get(), getResources().getString(R.string.app_name));
            // A landscape screen at least 360dp wide keeps the drawer locked open.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getSmallestWidthDp() >= 360) {
                    isLandscapeLayout = true;
                    openDrawer();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }
            }
        }
        // Only existing installs with saved feeds see the upgrade dialog. Fresh installs set the
        // flag at once so they never see it.
        if (!Settings.getBoolean(getApplicationContext(), "upgradedToVersion3.13")) {
            if (new File(getApplicationContext().getFilesDir(), "feedTitleList").exists()) {
                showUpgradeDialog();
            } else {
                Settings.putBoolean(getApplicationContext(), "upgradedToVersion3.13", true);
            }
        }
        Log.d("RssMain", "Smallest width: " + getSmallestWidthDp());
    }

    public static boolean hasCachedArticles(Context context, String file) {
        file = file.replace("/", "");
        File f = new File(context.getCacheDir(), file + "articles");
        return f.exists();
    }


    private void showSortPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed because the dialog supplies its own window root.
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
        // setButtonTintList needs API 21; older versions keep the default tint.
        if (Build.VERSION.SDK_INT >= 21) {
            if (darkTheme) {
                hideReadCheckbox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimary)));
            } else {
                hideReadCheckbox.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.textColorPrimaryDark)));
            }
        }

        boolean isHideRead;
        // On first use false is written, so later reads find the key.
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
                if (hideReadCheckbox.isChecked()) {
                    Settings.putBoolean(contextRef.get().getApplicationContext(), "hideRead", true);
                } else {
                    Settings.putBoolean(contextRef.get().getApplicationContext(), "hideRead", false);
                }
                // The current view is reloaded so the hide-read choice applies immediately.
                if (allFeedsActive) {
                    new AllFeedsLoadTask(getApplicationContext(), false, false, (RssMain) activityRef.get()).execute();
                } else {
                    new FeedLoadTask(currentFeed, WidgetUpdateService.getFeedUrl(getApplicationContext(), currentFeed), (RssMain) activityRef.get(), getApplicationContext()).execute();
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
        sortDialog = builder.create();
        collapseFab();
        // Present sort popup as small window
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the current attributes first means only the width changes. The width of 100 is
        // in pixels.
        params.copyFrom(sortDialog.getWindow().getAttributes());
        params.width = 100;

        sortDialog.getWindow().setAttributes(params);
        sortDialog.show();
    }

    /**
     * Locks the drawer open.
     */
    private void lockDrawer() {
        isLandscapeLayout = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        openDrawer();
    }

    /**
     * Unlocks the drawer and closes it.
     */
    private void unlockDrawer() {
        isLandscapeLayout = false;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        closeDrawer();
    }

    /**
     * Closes the streams of the running download tasks on background threads.
     */
    private void cancelTasks() {
        // Streams are closed on separate threads to keep the close off the UI thread. The task
        // fields are cleared only after the close has been attempted.
        if (feedTask != null) {
            Thread runnable = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        feedTask.stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    feedTask = null;
                }
            });
            runnable.start();
        }
        if (allFeedsTask != null) {
            Thread runnable = new Thread(new Runnable() {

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
            runnable.start();
        }

    }

    /**
     * Retrieves and sets the last saved layout mode (list, grid, card).
     */
    private void restoreLayoutMode() {
        String layoutMode = Settings.getLayoutMode(contextRef.get().getApplicationContext());
        try {
            // A null mode throws and falls back to the list layout. An unrecognised mode leaves
            // the layout unchanged.
            switch (layoutMode) {
                case "List":
                    setupLayoutManager();
                    break;
                case "Grid":
                    updateLayoutForOrientation();
                    break;
                case "Card":
                    updateLayoutManager();
                    break;
            }
        } catch (Exception e) {
            setupLayoutManager();
        }
    }

    /**
     * Displays the search menu within the toolbar.
     */
    private void showSearchMenu() {
        // Indices follow the order of the inflated menu: item 0 is search, and item 2 is shown
        // whenever search is hidden.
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
        optionsMenu.getItem(0).setVisible(false);
        optionsMenu.getItem(1).setVisible(false);
        optionsMenu.getItem(2).setVisible(true);
    }

    /**
     * Initializes the toolbar search box.
     */
    private void initSearchBox() {
        searchBox = findViewById(R.id.rss_search_editbox);
        searchBox.setTextColor(Settings.getTextColor(getApplicationContext(), darkTheme));
        // setBackgroundTintList needs API 21; older versions colour the edit box through Settings.
        if (Build.VERSION.SDK_INT >= 21) {
            searchBox.setBackgroundTintList(Settings.getTintList(getApplicationContext(), darkTheme));
        } else {
            Settings.setEditTextColors(searchBox, ContextCompat.getColor(getApplicationContext(), R.color.dateColorPrimary), ContextCompat.getColor(getApplicationContext(), R.color.dateColorPrimaryDark));

        }
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    // SHOW_FORCED opens the keyboard as soon as the box gains focus.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The list is filtered on every keystroke; if the adapter has not been created
                    // yet, the exception is only logged.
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

    /**
     * The try covers the whole loop, so one failing feed stops the remaining feeds from loading.
     * Articles added before the failure are kept and still sorted.
     */
    public static ArrayList<FeedItem> collectFeedArticles(Context context) {
        // Collect saved feed names
        ArrayList<String> feedNames = WidgetUpdateService.getFeedTitles(context);
        ArrayList<FeedItem> newArticles = new ArrayList<>();
        // Nothing to collect without saved feeds
        if (feedNames.size() == 0) {
            return newArticles;
        }

        try {
            // Loop through each feed item
            for (String item : feedNames) {
                newArticles.addAll(loadFeedArticles(context, WidgetUpdateService.getFeedUrl(context, item)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sort articles by the saved sort order
        newArticles = sortFeeds(newArticles, Settings.getSortOrder(context));
        return newArticles;
    }

    @SuppressLint("WrongConstant")
    public static void notifyNewArticles(Context context, int newArticleNum) {
        Intent intent = new Intent(context, RssMain.class);
        // A new timestamp action each time makes the intent differ under Intent.filterEquals, so
        // request code 0 does not hand back an older PendingIntent.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // SINGLE_TOP with CLEAR_TOP reuses a running RssMain instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), TickerWidgetProvider.class);
        AppWidgetManager.getInstance(context.getApplicationContext());
        // The same key restoreFeedState reads to force the all-feeds path.
        intent.putExtra("notification", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent stack from the manifest gives back navigation from the notification.
        stackBuilder.addParentStack(RssMain.class);
        stackBuilder.addNextIntent(intent);
        stackBuilder.getIntentCount();
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // A channel must exist on API 26+ before notifying; the builder uses the same channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel("14159265358979", "com.jt.ticker.newsfeeder.NOTIFICATION", NotificationManager.IMPORTANCE_LOW));
        }
        // The builder's own sound is null; any alert sound is played separately below, depending
        // on the "enable_alert" and "default_ringtone" settings.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "14159265358979")
                .setPriority(-1)
                        .setSmallIcon(R.drawable.rss)
                        .setSound((Uri) null)
                        .setChannelId("14159265358979")
                        .setVisibility(0)
                        .setContentTitle(context
                                .getApplicationContext().getString(R.string.newArticles))
                        .setContentText(newArticleNum + " " + context.getApplicationContext().getString(R.string.newArticles)).setContentIntent(
                        pendingIntent).setAutoCancel(false);


        // If enabled play the notification sound
        if (Settings.getBoolean(context.getApplicationContext(), "enable_alert")) {
            // Play default sound
            if (Settings.getBoolean(context.getApplicationContext(), "default_ringtone")) {
                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), defaultRingtoneUri);
                // On API 26+ the default ringtone still plays through Ringtone; audio attributes
                // are set only on older versions.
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
                // Before API 26, MediaPlayer starts the chosen ringtone only when asynchronous
                // preparation completes. A missing or bad URI is logged and no sound plays.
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
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String ringtone = Settings.getString(context.getApplicationContext(), "ringtone");
                    Uri ringtoneUri = Uri.parse(ringtone);
                    Log.e("RssMain", "notifyNewArticles: ");
                    // On API 26+ a channel's importance and sound are fixed once it is created,
                    // and creating it again with the same id does not change them. This id is also
                    // created with IMPORTANCE_DEFAULT in the default-ringtone branch, so whichever
                    // branch runs first decides its behaviour.
                    NotificationChannel mChannel = new NotificationChannel("com.jt.ticker.newsfeeder.NOTIFICATION", "Notification", NotificationManager.IMPORTANCE_LOW);
                    // The channel sound is cleared so the ringtone played by MediaPlayer below is
                    // the only sound heard.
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
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // Id 15 is the one cancelled in restoreFeedState, and a newer notification replaces the
        // previous one.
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
            // Same naming rule as hasCachedArticles; change both together. Any failure is only
            // logged, so callers get no signal that the cache was not written.
            file = file.replace("/", "");
            FileOutputStream fileOut = new FileOutputStream(new File(context.getCacheDir(), file + "articles"));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Every element must be Serializable, otherwise the write throws and the exception is
            // only logged.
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
            // The fixed file "recent" is overwritten on each call. It is in the cache directory,
            // which the system may clear.
            FileOutputStream fileOut = new FileOutputStream(new File(context.getCacheDir(), "recent"));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(items);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
