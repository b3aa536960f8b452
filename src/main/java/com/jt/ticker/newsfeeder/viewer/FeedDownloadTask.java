/*
 * Downloads every subscribed feed in the background and publishes the merged result either to the
 * main screen or to the home-screen widgets. doInBackground turns the stored feed titles into
 * URLs. For each URL, fetchFeed tries up to four readers in turn: an RSS library, AtomParser,
 * RssParser, then a JSON conversion service. It keeps stored dates for links it already knows and
 * saves the items per feed. All saved articles are then collected and sorted, and
 * onFeedsDownloaded either fills the activity's list or, in widget mode, notifies and stops the
 * foreground service. State shared with the rest of the app lives in the static isDownloading flag
 * and static fields on RssMain and TickerWidgetProvider.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.app.Dialog;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.parsers.AtomParser;
import com.jt.ticker.newsfeeder.parsers.RssParser;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.AllFeedBuilder;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.FeedChecker;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetIntentService;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Runs on the AsyncTask lifecycle: onPreExecute and onPostExecute run on the UI thread,
 * doInBackground on a worker thread. The widgetMode flag passed at construction picks which of the
 * two output paths every callback takes.
 */
public class FeedDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private final String logTag = "RssMultiDownload";
    /**
     * Held weakly so a finished screen can be collected while the download runs. Most methods call
     * get() without a null check, so they assume the context is still alive.
     */
    private WeakReference<Context> contextRef;
    private ArrayList<String> feedTitles;
    /**
     * Per-feed cap used by the break checks in fetchFeed. It also scales the cache limit in
     * doInBackground: 50 × 2,000,000 = 100,000,000.
     */
    private int maxItems = 50;
    private String currentUrl;
    /**
     * Shared between fetchFeed, doInBackground and onFeedsDownloaded. It first holds one feed's
     * items, then is replaced by the merged, sorted list of all feeds that the UI callbacks show.
     */
    private ArrayList<FeedItem> newItems = new ArrayList<>();
    /**
     * The connection currently being read. It is public and kept as a field so onCancelled can
     * close it and stop a blocking read.
     */
    public InputStream stream = null;
    /**
     * Checked only at the top of each feed iteration, so setting it from outside stops the loop
     * before the next feed, not in the middle of one.
     */
    public boolean cancelled = false;
    /**
     * Set through setIntentService. It is only read in onFeedsDownloaded and onCancelled, so it
     * has an effect only if set before the task ends.
     */
    private WeakReference<WidgetIntentService> serviceRef;
    private WeakReference<RssMain> mainRef;
    private WeakReference<JobService> jobServiceRef;
    /**
     * Set through setDialog. When present, onFeedsDownloaded dismisses the dialog and reloads the
     * screen.
     */
    private WeakReference<Dialog> dialogRef;
    private int progress = 0;
    private int feedCount;
    private boolean widgetMode, showProgress;
    /**
     * addedCount counts items kept for the current feed. fetchFeed expects it to be 0 on entry,
     * and doInBackground resets it after every feed.
     */
    private int addedCount, retryCount = 0;
    /**
     * Static, so other code can tell whether any instance is mid-download. It is set true once the
     * URL list is built and cleared again when the task finishes or is cancelled.
     */
    public static boolean isDownloading = false;

    public FeedDownloadTask(Context context, boolean widgetMode, boolean showProgress, RssMain mainActivity) {
        contextRef = new WeakReference<>(context);
        this.widgetMode = widgetMode;
        this.showProgress = showProgress;
        mainRef = new WeakReference<>(mainActivity);
    }

    /**
     * Linear search by link, used to carry an article's stored date over to its re-downloaded
     * copy. A null link never matches, and with duplicate links the first stored item wins.
     */
    private FeedItem findExistingItem(ArrayList<FeedItem> existingItems, String link) {
        for (FeedItem existingItem : existingItems) {
            if (link != null && link.equals(existingItem.getLink())) {
                return existingItem;
            }
        }
        return null;
    }

    /**
     * Joins the lines with no separator between them, so line breaks in the response are dropped.
     * On a read error it logs and returns whatever was read before the failure.
     */
    private String readStream(Context context, InputStream is) {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null)
                sb.append(line);
            // Closing both reader and stream here means the caller's stream field already points
            // at a closed stream afterwards.
            br.close();
            is.close();
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Returns true when at least one item was kept, after saving them under url. Each reader step
     * below runs only if every earlier step ended with addedCount at 0, and any failure inside a
     * step clears newItems so the next step starts empty.
     */
    private boolean fetchFeed(String url) {
        newItems = new ArrayList<>();

        // Previously saved items for this URL, looked up by link further down so a re-fetch does
        // not reset an article's date.
        ArrayList<FeedItem> existingItems = RssMain.loadFeedArticles(contextRef.get(), url);

        try {
            // read via rss-reader library
            stream = new URL(url).openStream();
            // A null title on any item throws out of this loop into the outer catch, which
            // discards the whole RSS result and moves on to the Atom step.
            List<RssItem> items = RssReader.read(stream).getRssItems();
            Iterator<RssItem> rssIterator = items.iterator();

            while (rssIterator.hasNext()) {
                RssItem item = rssIterator.next();
                FeedItem feedItem = new FeedItem();
                // Collapses runs of two or more whitespace characters into one space, then trims.
                // For example "Big  \n News " becomes "Big News".
                feedItem.setTitle(item.getTitle().replaceAll("\\s{2,}", " ").trim());

                Document doc = null;
                try {
                    // If parsing throws, the title becomes the description and doc stays null,
                    // which the image step below relies on to fall back.
                    doc = Jsoup.parse(item.getDescription());
                    feedItem.setDescription(doc.html());
                } catch (NullPointerException | IllegalArgumentException e) {
                    feedItem.setDescription(item.getTitle());
                    e.printStackTrace();
                }
                try {
                    // Without an image from the feed, the first image is taken from the
                    // description HTML. When doc is null, doc.html() throws and the catch stores
                    // the fixed image string instead.
                    if (item.getImage() == null || item.getImage().isEmpty()) {
                        feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                    } else {
                        feedItem.setImage(item.getImage());
                    }
                } catch (NullPointerException n) {
                    n.printStackTrace();
                    feedItem.setImage("text-over-5-characters");
                }
                try {
                    feedItem.setLink(item.getLink());
                } catch (Exception e) {
                    feedItem.setLink("link");
                    e.printStackTrace();
                }
                try {
                    // Known links keep their stored date, and new links get the current time, so
                    // refreshing does not move old articles to the top of a date sort.
                    FeedItem existingItem = findExistingItem(existingItems, item.getLink());
                    if (existingItem != null) {
                        if (existingItem.getDate() != null) {
                            feedItem.setDate(existingItem.getDate());
                        } else {
                            feedItem.setDate(new Date(Settings.now()));
                        }
                    } else {
                        feedItem.setDate(new Date(Settings.now()));
                    }
                    feedItem.setFeedUrl(url);
                    newItems.add(feedItem);
                    // The check comes before the increment. With maxItems 50, the loop stops after
                    // the 52nd item is added, leaving addedCount at 51.
                    if (addedCount > maxItems) {
                        break;
                    }
                    addedCount++;
                } catch (Exception e) {
                    // A failing item zeroes the count and drops the items added so far, so the
                    // next parser is tried on an empty list.
                    addedCount = 0;
                    newItems.clear();
                    break;
                }
            }
        } catch (Exception e) {
            addedCount = 0;
            newItems.clear();
        }

        // Atom step: the stream is closed and reopened because the first reader has already
        // consumed it.
        if (addedCount == 0) {
            // try Atom feed
            AtomParser atomParser = new AtomParser();

            try {
                stream.close();
                stream = new URL(url).openStream();
                List<AtomParser.AtomEntry> entries = atomParser.parse(stream);
                Log.d(logTag, "FeedParser");

                Iterator<AtomParser.AtomEntry> atomIterator = entries.iterator();
                while (atomIterator.hasNext()) {

                    AtomParser.AtomEntry item = atomIterator.next();
                    FeedItem feedItem = new FeedItem();
                    feedItem.setTitle(item.title.replaceAll("\\s{2,}", " ").trim());

                    Document doc = null;
                    try {
                        // A failure here leaves doc null; the catch below uses the title instead,
                        // and the thumbnail step then falls to its fixed string.
                        doc = Jsoup.parse(item.summary);
                        feedItem.setDescription(doc.html());
                    } catch (Exception e) {
                        feedItem.setDescription(item.title);
                    }
                    try {
                        if (item.thumbnail == null || item.thumbnail.isEmpty()) {
                            feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                        } else {
                            feedItem.setImage(item.thumbnail);
                        }
                    } catch (Exception n) {
                        n.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(item.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    try {
                        FeedItem existingItem = findExistingItem(existingItems, item.link);
                        if (existingItem != null) {
                            if (existingItem.getDate() != null) {
                                feedItem.setDate(existingItem.getDate());
                            } else {
                                feedItem.setDate(new Date(Settings.now()));
                            }
                        } else {
                            feedItem.setDate(new Date(Settings.now()));
                        }
                        feedItem.setFeedUrl(url);
                        newItems.add(feedItem);
                        // The same cap as the RSS step: at most maxItems + 2 entries are added
                        // before the loop stops.
                        if (addedCount > maxItems) {
                            break;
                        }
                        addedCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        addedCount = 0;
                        newItems.clear();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                addedCount = 0;
                newItems.clear();
            }
        }
        if (addedCount == 0) {
            // try another Atom feed
            try {
                // Matching URLs are rewritten to https from this step on, and the rewritten url is
                // the one stored in each item's feedUrl and used as the save key.
                if (url.contains("http://www.popsci")) {
                    url = url.replace("http://", "https://");
                }

                RssParser rssParser = new RssParser();
                stream.close();
                stream = new URL(url).openStream();
                // Unlike the two steps above, this one never reads a feed-provided image and
                // always extracts the thumbnail from the description.
                List<RssParser.RssEntry> entries = rssParser.parse(stream);
                Log.d(logTag, "AtomParser");

                Iterator<RssParser.RssEntry> rssParserIterator = entries.iterator();
                while (rssParserIterator.hasNext()) {

                    RssParser.RssEntry item = rssParserIterator.next();
                    FeedItem feedItem = new FeedItem();
                    feedItem.setTitle(item.getTitle().replaceAll("\\s{2,}", " ").trim());

                    Document doc = null;
                    try {
                        doc = Jsoup.parse(item.description);
                        feedItem.setDescription(doc.html());
                    } catch (Exception e) {
                        feedItem.setDescription(item.title);
                    }
                    try {
                        feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                    } catch (Exception n) {
                        n.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(item.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    try {
                        FeedItem existingItem = findExistingItem(existingItems, item.link);
                        if (existingItem != null) {
                            if (existingItem.getDate() != null) {
                                feedItem.setDate(existingItem.getDate());
                            } else {
                                feedItem.setDate(new Date(Settings.now()));
                            }
                        } else {
                            feedItem.setDate(new Date(Settings.now()));
                        }
                        feedItem.setFeedUrl(url);
                        newItems.add(feedItem);
                        if (addedCount > maxItems) {
                            break;
                        }
                        addedCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        addedCount = 0;
                        newItems.clear();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                addedCount = 0;
                newItems.clear();
            }
        }

        // Last resort: the feed address is handed to a conversion service that returns JSON.
        // Unlike the other steps, any error here makes fetchFeed return false at once.
        if (addedCount == 0) {
            // try JSON feed

            try {
                String jsonUrl = "https://api.rss2json.com/v1/api.json?rss_url=" + url.replace(":", "%3A").replace("/", "%2F").replace("-", "%2D").replace("=", "%3D").replace("?", "%3F") + FeedChecker.getApiParams();
                stream.close();
                stream = new URL(jsonUrl).openStream();
                String jsonString = readStream(contextRef.get(), stream);
                Gson gson = new Gson();

                // Gson maps the whole response onto the parser's RssItem class, whose items list
                // holds the entries. A missing items list throws and is caught below.
                com.jt.ticker.newsfeeder.parsers.RssItem entries = gson.fromJson(jsonString, com.jt.ticker.newsfeeder.parsers.RssItem.class);
                Log.d(logTag, "JSON Parser");
                Iterator<com.jt.ticker.newsfeeder.parsers.RssItem> jsonIterator = entries.items.iterator();
                while (jsonIterator.hasNext()) {

                    com.jt.ticker.newsfeeder.parsers.RssItem item = jsonIterator.next();
                    FeedItem feedItem = new FeedItem();

                    // entries without a title are skipped
                    if (item.getTitle() != null) {
                        feedItem.setTitle(item.getTitle().replaceAll("\\s{2,}", " ").trim());
                    } else {
                        continue;
                    }

                    Document doc = null;
                    try {
                        doc = Jsoup.parse(item.description);
                        feedItem.setDescription(doc.html());
                    } catch (Exception e) {
                        feedItem.setDescription(item.title);
                    }
                    try {
                        feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                    } catch (Exception n) {
                        n.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(item.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    try {
                        FeedItem existingItem = findExistingItem(existingItems, item.link);
                        if (existingItem != null) {
                            if (existingItem.getDate() != null) {
                                feedItem.setDate(existingItem.getDate());
                            } else {
                                feedItem.setDate(new Date(Settings.now()));
                            }
                        } else {
                            feedItem.setDate(new Date(Settings.now()));
                        }
                        feedItem.setFeedUrl(url);
                        newItems.add(feedItem);

                        // Same cap as the other steps, but a failure in this try returns false
                        // instead of clearing the list and going on.
                        if (addedCount > maxItems) {
                            break;
                        }
                        addedCount++;
                    } catch (Exception e) {
                        Log.e(logTag, "Unable to parse feed.");
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "Unable to parse feed.");
                return false;
            }
        }


        // Reaching here with addedCount still 0 means the JSON step parsed an empty list or only
        // untitled entries.
        if (addedCount == 0) {
            return false;

        } else {
            try {
                // Logs the cache size only; a failure while measuring must not stop the save
                // below, so it is caught on its own.
                Log.d(logTag, "Cache size is " + Settings.folderSize(contextRef.get().getCacheDir()) + " ; " + Settings.formatBytes(contextRef.get().getApplicationContext(), Settings.folderSize(contextRef.get().getCacheDir())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saves before the hideRead filter below runs, so the stored list keeps read articles
            // and only the in-memory newItems loses them.
            RssMain.saveFeedList(contextRef.get().getApplicationContext(), url, newItems);
            RssMain.setLastUpdate(contextRef.get().getApplicationContext(), url, Settings.now());

            // executeOnExecutor with the thread pool lets the builder run now instead of queuing
            // behind tasks on AsyncTask's default serial executor.
            new AllFeedBuilder(contextRef.get()).executeOnExecutor(THREAD_POOL_EXECUTOR);

            if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "hideRead")) {
                // Iterates over a copy so that removing from newItems inside the loop does not
                // break the iterator.
                for (FeedItem item : new ArrayList<>(newItems)) {
                    if (Settings.containsArticle(contextRef.get().getApplicationContext(), item.getLink(), item.getTitle(), RssMain.cachedTitles)) {
                        newItems.remove(item);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Maps each stored feed title to its URL through WidgetUpdateService. Titles whose stored
     * address is not a valid URL are logged and skipped, so the result can be shorter than
     * feedTitles.
     */
    private ArrayList<URL> loadFeedUrls() {
        ArrayList<URL> urls = new ArrayList<>();
        feedTitles = WidgetUpdateService.loadFeedTitles(contextRef.get().getApplicationContext());

        if (feedTitles != null && feedTitles.size() != 0) {
            for (String key : feedTitles) {

                try {
                    URL url = new URL(WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), key));

                    urls.add(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return urls;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Check if cache is larger than 100 MB, and if so, clear it.
            if (Settings.folderSize(contextRef.get().getCacheDir()) > maxItems * 2000000) {
                Settings.clearCache(contextRef.get().getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<URL> urls = loadFeedUrls();
        // Used by updateProgress as the progress bar maximum, so it must count the valid URLs, not
        // the titles.
        feedCount = urls.size();
        isDownloading = true;

        for (int i = 0; i < urls.size(); i++) {
            if (cancelled) break;
            currentUrl = urls.get(i).toString();

            Log.d(logTag, currentUrl);

            String thisEntry = urls.get(i).toString();
            try {
                // If resolving throws, the unresolved address is used as it stands.
                thisEntry = FeedChecker.resolveUrl(urls.get(i).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean feedGood = fetchFeed(thisEntry);

            // The retry resolves the already resolved address again, and its result is ignored. An
            // IOException while resolving skips only this feed; the remaining feeds are fetched.
            if (!feedGood) {
                // try fixed url
                try {
                    fetchFeed(FeedChecker.resolveUrl(thisEntry));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // fetchFeed depends on this reset: without it, the next feed's addedCount == 0 checks
            // would skip its fallback readers.
            addedCount = 0;

            // Reports how many feeds are done, e.g. 1 through 4 for four feeds, matching the
            // maximum of feedCount.
            publishProgress(i + 1);
        }

        // The combined list of every feed. Widget mode saves it right here on the background
        // thread; activity mode shows it, then rebuilds it through AllFeedBuilder bound to the
        // screen (onFeedsDownloaded).
        newItems = RssMain.sortFeeds(RssMain.collectFeedArticles(contextRef.get().getApplicationContext()), Settings.getSortOrder(contextRef.get()));
        if (widgetMode) {
            RssMain.cacheAllFeeds(contextRef.get().getApplicationContext(), newItems);
        }

        // Records when the merged list was last rebuilt, even when a feed failed.
        Settings.saveLong(contextRef.get().getApplicationContext(), "allFeedsCached", Settings.now());

        return true;
    }

    /**
     * For widgets that show all feeds and have feed preferences enabled, it hides the progress
     * spinner and shows the title icon again. It depends on TickerWidgetProvider.widgetIds having
     * been filled earlier, as onPreExecute does in widget mode.
     */
    public void refreshWidgets() {

        for (int widgetId : TickerWidgetProvider.widgetIds) {
            if (Settings.getWidgetBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing", widgetId)
                    && Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(), widgetId)) {
                RemoteViews views = new RemoteViews(contextRef.get().getPackageName(), Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                views.setViewVisibility(R.id.widget_progress, View.GONE);
                views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
                WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
            }
        }
    }

    public void setDialog(Dialog dialog) {
        dialogRef = new WeakReference<>(dialog);

    }

    /**
     * Posts a new-article notification only when the total unread count is non-zero and
     * notifications are enabled in settings.
     */
    public void showNotifications(Context c) {
        int unreadCount = RssMain.getTotalUnreadCount(c.getApplicationContext());
        if (unreadCount != 0 && Settings.getBooleanPref(c.getApplicationContext(), "enable_notifications")) {
            RssMain.notifyNewArticles(c.getApplicationContext(), unreadCount);
        }
    }

    /**
     * UI-thread end of the download, reached through onPostExecute. On success it restores the
     * widgets and then updates either the activity or, in widget mode, notifications and the
     * foreground service. On failure it resets the screen or restores the cached file. In both
     * cases it reschedules widget updates.
     */
    protected void onFeedsDownloaded(Boolean result) {
        isDownloading = false;

        if (result) {
            for (int widgetId : TickerWidgetProvider.widgetIds) {
                if (Settings.getWidgetBoolean(contextRef.get().getApplicationContext(), "allFeedsShowing", widgetId)
                        && Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(), widgetId)) {
                    RemoteViews views = new RemoteViews(contextRef.get().getPackageName(), Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                    views.setViewVisibility(R.id.widget_progress, View.GONE);
                    views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
                    WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
                }
            }

            RssMain.refreshingAllFeeds = false;

            // The screen may have been left, and collected, while the feeds were downloaded.
            if (!widgetMode && mainRef.get() != null) {
                // The fade starts now, and the bar is hidden after a 1000 ms delay so the
                // animation can play first. The delayed runnable checks mainRef again because the
                // screen may be gone by then.
                Animation a = AnimationUtils.loadAnimation(contextRef.get(), R.anim.fadeout);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mainRef.get() != null)
                            mainRef.get().progressBar.setVisibility(View.GONE);
                    }
                }, 1000);
                // Publishes the merged list built at the end of doInBackground as the list the
                // rest of the app reads.
                RssMain.articles = newItems;
                mainRef.get().applyLayoutMode(contextRef.get().getResources().getString(R.string.all_feeds));
                mainRef.get().recyclerView.setNestedScrollingEnabled(true);
                mainRef.get().progressBar.startAnimation(a);
                mainRef.get().invalidateOptionsMenu();
                mainRef.get().progressBar.setProgress(100);
                mainRef.get().swipeRefresh.setRefreshing(false);

                mainRef.get().showActionBarTitle(contextRef.get().getApplicationContext(), contextRef.get().getApplicationContext().getResources().getString(R.string.all_feeds));
                // The adapter gets a freshly sorted list, using the sort order read at this
                // moment.
                mainRef.get().articleAdapter.setItems(RssMain.sortFeeds(newItems, Settings.getSortOrder(contextRef.get())));
                mainRef.get().articleAdapter.notifyItemRangeChanged(0, mainRef.get().articleAdapter.getItemCount());
                // These three tasks run after the list is shown: unread counts for the drawer,
                // checked ids for the screen, and the combined-feed rebuild bound to the screen.
                new UnreadCountTask(contextRef.get(), mainRef.get().drawerLayout).execute();
                new CheckedIdsLoader(mainRef.get()).execute();
                new AllFeedBuilder(contextRef.get(), mainRef.get()).execute();
            } else if (widgetMode) {
                showNotifications(contextRef.get());
                if (serviceRef != null) {
                    try {
                        // Ends the foreground state of the widget service. A service already
                        // collected makes get() return null, and that exception is caught.
                        serviceRef.get().stopForeground(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            // Only set when there are more than 20 items; otherwise the existing value is kept.
            if (newItems.size() > 20) RssMain.allFeedsNext = 20;
        } else {
            if (!widgetMode && mainRef.get() != null) {
                mainRef.get().swipeRefresh.setRefreshing(false);
                if (mainRef.get().progressBar.getVisibility() == View.VISIBLE) {
                    mainRef.get().progressBar.setVisibility(View.GONE);
                }
                // With no subscribed feeds the screen switches to the add-feed panel and an empty
                // list. Otherwise it reloads what the adapter already holds.
                if (WidgetUpdateService.loadFeedTitles(contextRef.get().getApplicationContext()).size() == 0) {
                    mainRef.get().showAddFeedPanel();
                    mainRef.get().recyclerView.swapAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);
                    if (contextRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mainRef.get().showActionBarTitle(contextRef.get().getApplicationContext(), Settings.getStringResource(contextRef.get().getApplicationContext(), R.string.app_name));
                    }
                } else {
                    mainRef.get().progressBar.setVisibility(View.INVISIBLE);
                    mainRef.get().articleAdapter.reloadArticles(mainRef.get().articleAdapter.getItemCount());
                }


            } else if (widgetMode) {
                // Moves the cache file "all.tmp" onto "all" in the cache directory. The result of
                // renameTo is not checked.
                File from = new File(contextRef.get().getApplicationContext().getCacheDir(), "all.tmp");
                File to = new File(contextRef.get().getApplicationContext().getCacheDir(), "all");
                from.renameTo(to);
            }

        }

        isDownloading = false;

        // Only when setDialog was called. This path needs the activity to still exist, because
        // mainRef.get() is used without a check.
        if (dialogRef != null) {
            dialogRef.get().dismiss();
            Settings.saveBoolean(contextRef.get().getApplicationContext(), "upgradedToVersion3.13", true);
            mainRef.get().reloadFeeds(contextRef.get(), false);
        }

        try {
            RssMain.updateWidgets(contextRef.get().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after every outcome, so widget refresh scheduling continues even when the download
        // failed.
        TickerWidgetProvider.scheduleUpdates(contextRef.get().getApplicationContext(), TickerWidgetProvider.widgetIds);
    }


    public void setJobService(WeakReference<JobService> jobService) {
        this.jobServiceRef = jobService;
    }

    /**
     * Sets the maximum on every call because feedCount is known only once doInBackground has built
     * the URL list. A collected activity makes mainRef.get() null, and the exception is caught and
     * logged.
     */
    protected void updateProgress(Integer... progress) {
        if (!widgetMode) {
            try {
                if (mainRef.get().progressBar != null) {
                    mainRef.get().progressBar.setMax(feedCount);
                    mainRef.get().progressBar.setProgress(progress[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setIntentService(WeakReference<WidgetIntentService> service) {
        this.serviceRef = service;
    }

    /**
     * Cleanup when the task is cancelled: restores the widget views, closes the open connection so
     * a blocking read ends, and releases the foreground service. Each step is wrapped in its own
     * try so that one failure does not skip the rest.
     */
    protected void onCancelled() {
        super.onCancelled();
        refreshWidgets();

        // Close the input stream
        try {
            if (stream != null) {
                stream.close();
                // The cache-file rename happens only when a stream had been opened, matching the
                // widget-mode failure path in onFeedsDownloaded.
                File from = new File(contextRef.get().getApplicationContext().getCacheDir(), "all.tmp");
                File to = new File(contextRef.get().getApplicationContext().getCacheDir(), "all");
                from.renameTo(to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A null serviceRef, or a collected service, throws here; the exception is caught and
            // logged.
            serviceRef.get().stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isDownloading = false;
    }

    protected void onPostExecute(Boolean result) {
        onFeedsDownloaded(result);
    }

    @Override
    protected void onPreExecute() {
        if (!widgetMode) {
            if (RssMain.savedArticlesShowing) {
                mainRef.get().swipeRefresh.setRefreshing(false);
            } else {
                if (mainRef.get().progressBar != null) {
                    mainRef.get().progressBar.setProgress(0);
                    // After a 300 ms delay, shows the feed list and the progress bar. Unlike the
                    // delayed runnable in onFeedsDownloaded, this one does not check mainRef.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainRef.get().showFeedList();
                            mainRef.get().progressBar.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                    mainRef.get().swipeRefresh.setRefreshing(true);
                    // Creates the adapter over a new empty article list the first time; later runs
                    // reload the adapter that already exists.
                    if (mainRef.get().articleAdapter == null) {
                        RssMain.articles = new ArrayList<>();
                        mainRef.get().articleAdapter = new RssRecyclerAdapter(mainRef.get(), contextRef.get(), RssMain.articles);
                        mainRef.get().recyclerView.setAdapter(mainRef.get().articleAdapter);
                    } else {
                        mainRef.get().articleAdapter.reloadArticles(mainRef.get().articleAdapter.getItemCount());
                    }
                }
            }

        } else {
            RssMain.articles = new ArrayList<>();
            // Reads the current widget ids from AppWidgetManager. refreshWidgets and
            // onFeedsDownloaded loop over this array, so it must be filled before they run.
            TickerWidgetProvider.widgetIds = AppWidgetManager.getInstance(contextRef.get().getApplicationContext()).getAppWidgetIds(new ComponentName(contextRef.get().getApplicationContext(), TickerWidgetProvider.class));

            for (int widgetId : TickerWidgetProvider.widgetIds) {
                // Only the feed-preference check applies here, while the restore loops also
                // require allFeedsShowing. So a widget can show the spinner here without being
                // restored afterwards.
                if (Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(), widgetId)) {
                    RemoteViews views = new RemoteViews(contextRef.get().getPackageName(), Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                    views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_title_icon, View.INVISIBLE);
                    WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
                }
            }
        }
    }

    // Invoked on the UI thread.
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Hands each published count to updateProgress.
        updateProgress(progress);
    }
}
