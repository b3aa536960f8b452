package com.jt.ticker.newsfeeder.viewer;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.WrapContentGridLayoutManager;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.views.FABToolbarLayout;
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
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    public static String savedFeedUrl;
    public static ArrayList<String> cachedTitles;
    public static boolean descShowing;
    public static boolean compactLayout = false;
    public static boolean feedsChanged;
    public static boolean drawerLocked = false;
    public static boolean webviewShowing;
    public static boolean savedArticlesShowing;
    public static int articlePosition;
    public static boolean darkTheme = false;
    public FeedDownloadTask2 feedTask;
    public FeedDownloadTask allFeedsTask;
    public PopupWindow popupWindow;
    public AdView adView;
    private WeakReference<Context> contextRef;
    private FABToolbarLayout fabToolbar;
    private boolean isLinearLayout;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private WrapContentGridLayoutManager gridLayoutManager;
    public String currentFeedUrl;
    public FullscreenVideoClient drawerState;
    public CustomRecyclerView recyclerView;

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
                        if (drawerState != null) if (drawerState.isFullscreen() || webviewShowing) updateDrawerMargins(0);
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
                    if(drawerState != null) if (drawerState.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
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
                        if(drawerState != null) if (drawerState.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
                        linearLayoutManager = new WrapContentLinearLayoutManager(this);
                        isLinearLayout = true;
                        recyclerView.setLayoutManager(linearLayoutManager);
                        setupPortraitLayout();
                    }
                }

                else {
                    if(drawerState != null) if (drawerState.isFullscreen() || webviewShowing) updateDrawerMargins(0); else updateDrawerMargins(getStatusBarHeight());
                    if(screenWidth >= 360)
                        setupPortraitLayout();
                    updateLayoutForOrientation();
                }
            } catch (Exception e) {
            }
        }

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

     private void loadFeed(String feed, String title) {
        String feed2 = WidgetUpdateService.getFeedKey(contextRef.get(), title);
         if(isFeedCached(contextRef.get(), feed2)) {
             if(!Settings.isUpdateDue(contextRef.get(), WidgetUpdateService.getFeedKey(contextRef.get(), feed)) || !Settings.isNetworkAllowed(contextRef.get().getApplicationContext()))
                new FeedLoadTask(feed, feed2, this, contextRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else {
                 showActionBarTitle(contextRef.get(), feed);
                 currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feed);
                 feedTask = new FeedDownloadTask2(currentFeedUrl, false, this);
                 feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
             }
        } else {
             if (Settings.isNetworkAllowed(contextRef.get().getApplicationContext())) {
                 currentFeedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feed);
                 feedTask = new FeedDownloadTask2(currentFeedUrl, false, this);
                 feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentFeedUrl);
             } else
                 Settings.showToast(contextRef.get(), getResources().getString(R.string.noconnection));
         }
     }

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

    public static String extractThumbnail(String txt) {
        if(txt != null) {
            if (!txt.isEmpty()) {
                String url = "text-over-5-characters";
                String video;
                String cta = null;
                String url4;
                String yt = null;
                Document doc = Jsoup.parse(txt);
                Elements images = doc.select("img");
                Elements videos = doc.select("video");
                Elements facebook = doc.select("iframe");

                for (Element e : images) {
                    String imageUrl = e.attr("src");
                    if (imageUrl.contains(".jpg") || imageUrl.contains(".gif") || imageUrl.contains(".png") || imageUrl.contains(".jpeg") || imageUrl.contains(".bmp") || imageUrl.contains(".tiff") || imageUrl.contains(".svg") || imageUrl.contains(".webp") || imageUrl.contains(".bpg") || imageUrl.contains("images?uuid")) {
                        if (imageUrl.substring(0, 4).equals("http")) {
                            try {
                                url4 = Uri.parse(imageUrl).toString();
                                url = url4;
                                break;
                            } catch (Exception ee) {
                                ee.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                video = videos.attr("poster");

                try {
                    for (Element e : facebook) {
                        if (e.attr("src").contains("youtube")) {
                            yt = e.attr("src");
                            cta = yt.substring(yt.lastIndexOf("/"), yt.length());
                            if (cta.contains("?")) {
                                cta = cta.substring(0, cta.indexOf("?"));
                            }
                            cta = "http://img.youtube.com/vi" + cta + "/0.jpg";
                        }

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

                if (cta != null) {
                    url = cta;
                } else if (!video.equals("text-over-5-characters") || !url.equals("text-over-5-characters")) {
                    if ((url != null && !url.isEmpty()) || !url.equals("text-over-5-characters"))
                        url = url;
                    else if (!video.isEmpty() || !video.equals("text-over-5-characters"))
                        url = video;
                    else
                        url = "text-over-5-characters";
                }
                return url;
            }
        }
        return "text-over-5-characters";
    }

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
                : loadAllArticles(c.getApplicationContext());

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

                    String date = (spinnerValue < 10) ?
                            "[" + Settings.formatDate(spinnerItems.get(spinnerValue), volume) + "] "
                            : "[" + Settings.relativeTimeString(c, volume) + "] ";

                    stringBuilder.append(date).append(articles.get(i).getDescription())
                            .append("&#160;&#160;")
                            .append(seperator)
                            .append("&#160;&#160;");
                } else {
                    stringBuilder.append(articles.get(i).getDescription())
                            .append("&#160;&#160;")
                            .append(seperator)
                            .append("&#160;&#160;");
                }
            }

            // Scroll through articles without scrolling issue
            sb.append(stringBuilder.toString());
            if (sb.length() != 0) {
                while (sb.length() < 3000) sb.append(stringBuilder.toString());
                sb.delete(2999, sb.length() - 1);
            }

            // Display all feeds
            Settings.saveWidgetBoolean(c, "allFeedsShowing", true, widgetId);
            widget.setTextViewText(R.id.title,
                    c.getResources().getString(R.string.all_feeds));
            widget.setTextViewText(R.id.desc, Html.fromHtml(sb.toString()));
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                WidgetUpdateService.bindWidget(c, widget, widgetId);
            else WidgetUpdateService.updateAllWidgets(c, widget);
        } else WidgetUpdateService.showNoFeeds(c, widgetId);
    }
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

    public static Bitmap loadFavicon(Context c, String key) {
        // Get favicon
        String favicon = faviconUrl(key);

        Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);

        // Check in cache for favicon
        File file = new File(c.getApplicationContext().getCacheDir(),
                favicon.replace("/", ""));

        // Check in files for favicon
        File file2 = new File(c.getApplicationContext().getFilesDir(),
                favicon.replace("/", ""));

        if (!file.exists()) b = BitmapFactory.decodeFile(file2.getAbsolutePath());
        else b = BitmapFactory.decodeFile(file.getAbsolutePath());
        return b;
    }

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

            if(host.contains("m."))
                host = host.replace("m.", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String query = "http://www.google.com/s2/favicons?domain=" + host;

        return query;
    }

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
}
