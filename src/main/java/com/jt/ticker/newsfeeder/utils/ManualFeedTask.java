/*
 * Checks a feed URL typed by the user on a background thread and turns it into at most 50 FeedItem
 * objects, trying four parsers in turn until one yields items. On success it caches the articles
 * and adds the feed as a subscribed row in the feed finder list. onPreExecute shows the progress
 * bar and captures the adapter's current feeds. doInBackground calls fetchFeedWithFallback, which
 * runs fetchFeed once and, on failure, once more with the URL from FeedChecker.resolveUrl.
 * onPostExecute hands the Boolean to showResult. fetchFeed leaves feedUrl and errorMessage in
 * fields for showResult to read, and views and context are held only weakly.
 */
package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.parsers.AtomParser;
import com.jt.ticker.newsfeeder.parsers.RssParser;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.CustomEditText;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Raw AsyncTask: the first execute argument must be the feed URL as a String, and the Object
 * result is always a Boolean.
 */
public class ManualFeedTask extends AsyncTask {

    private final String logTag = "CheckManualFeed";
    public  WeakReference<Context> contextRef;
    private WeakReference<CustomEditText> editTextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<RecyclerView> recyclerViewRef;
    private WeakReference<View> anchorViewRef;
    /**
     * Rebuilt at the start of every fetchFeed call and cleared whenever a parser plan throws.
     */
    private ArrayList<FeedItem> articles;
    /**
     * Shared counter across the four plans: each later plan runs only while it is still 0, and
     * each loop stops when it reaches 50.
     */
    private int articleCount = 0;
    /**
     * Holds the stream opened by plan 1 or plan 2 so that onCancelled can close it.
     */
    private InputStream inputStream = null;
    private String feedName;
    /**
     * Only plan 4's exception handlers set this. When it stays null, showResult shows the generic
     * bad-feed message.
     */
    private String errorMessage;
    private String feedUrl;
    /**
     * Null unless onPreExecute found a non-empty list in the adapter.
     */
    private ArrayList<FeedSearchResult> feeds;

    public ManualFeedTask(Context context, ProgressBar progressBar, RecyclerView recyclerView, CustomEditText editText, String feedName, View headerView) {
        this.contextRef = new WeakReference<Context>(context);
        this.progressBarRef = new WeakReference<ProgressBar>(progressBar);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        this.editTextRef = new WeakReference<CustomEditText>(editText);
        this.feedName = feedName;
        this.anchorViewRef = new WeakReference<View>(headerView);
    }


    /**
     * Returns true only when at least one article was parsed; in that case the articles have been
     * saved and AllFeedBuilder started. Plans run in order SAX RSS, Atom, RSS, then the remote
     * JSON service, each only if the previous ones produced nothing.
     */
    private boolean fetchFeed(String feedUrl) {
        // Clear the cache when it grows too large
        try {
            // The threshold is compared with Settings.folderSize of the cache directory. Any
            // failure here is only logged, so cache housekeeping never stops the fetch.
            if (Settings.folderSize(contextRef.get().getCacheDir()) > 100000000) {
                Settings.clearCache(contextRef.get().getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.feedUrl = feedUrl;
        articles = new ArrayList<FeedItem>();
        try {
            // A failure to open is only logged. The parse below is left to fail, and its catch
            // hands over to plan 2.
            inputStream = new URL(feedUrl).openStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Plan 1 - SAX RSS parser
        try {
            Log.d(logTag, "Sax parser");
            final List<RssItem> entries = RssReader.read(inputStream).getRssItems();
            for (RssItem rssItem : entries) {
                FeedItem feedItem = new FeedItem();
                // Collapses every run of two or more whitespace characters into one space, so "Big
                // \n News " becomes "Big News".
                feedItem.setTitle(rssItem.getTitle().replaceAll("\\s{2,}", " ").trim());
                Document doc = null;
                try {
                    // On a null or unparsable description the title is used instead and doc stays
                    // null.
                    doc = Jsoup.parse(rssItem.getDescription());
                    feedItem.setDescription(doc.html());
                } catch (NullPointerException e) {
                    feedItem.setDescription(rssItem.getTitle());
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    feedItem.setDescription(rssItem.getTitle());
                    e.printStackTrace();
                }
                try {
                    // An image supplied by the feed item wins; otherwise the thumbnail is
                    // extracted from the description HTML. If doc is null, the resulting
                    // NullPointerException puts the fixed fallback string into the image field.
                    if (rssItem.getImage() != null && !rssItem.getImage().isEmpty()) {
                        feedItem.setImage(rssItem.getImage());
                    } else {
                        feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    feedItem.setImage("text-over-5-characters");
                }
                try {
                    feedItem.setLink(rssItem.getLink());
                } catch (Exception e) {
                    feedItem.setLink("link");
                    e.printStackTrace();
                }
                // Every item gets the fetch time as its date, not a date taken from the feed.
                feedItem.setDate(new Date(Settings.now()));
                feedItem.setFeedUrl(feedUrl);
                articles.add(feedItem);
                articleCount++;
                if (articleCount == 50) break;
            }
        } catch (Exception e) {
            articleCount = 0;
            articles.clear();
        }
        // Plan 2 - Feed parser
        if (articleCount == 0) {
            AtomParser atomParser = new AtomParser();
            try {
                // The URL is reopened because plan 1 has already consumed its stream. Storing it
                // in inputStream keeps it closable on cancel.
                inputStream = new URL(feedUrl).openStream();
                List<AtomParser.AtomEntry> atomEntries = atomParser.parse(inputStream);
                Log.d(logTag, "FeedParser");
                for (AtomParser.AtomEntry atomEntry : atomEntries) {
                    FeedItem feedItem = new FeedItem();
                    feedItem.setTitle(atomEntry.title.replaceAll("\\s{2,}", " ").trim());
                    Document doc = null;
                    try {
                        doc = Jsoup.parse(atomEntry.summary);
                        feedItem.setDescription(doc.html());
                    } catch (Exception e) {
                        feedItem.setDescription(atomEntry.title);
                    }
                    try {
                        if (atomEntry.thumbnail != null && !atomEntry.thumbnail.isEmpty()) {
                            feedItem.setImage(atomEntry.thumbnail);
                        } else {
                            feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(atomEntry.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    feedItem.setDate(new Date(Settings.now()));
                    feedItem.setFeedUrl(feedUrl);
                    articles.add(feedItem);
                    articleCount++;
                    if (articleCount == 50) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                articleCount = 0;
                articles.clear();
            }
        }
        // Plan 3 - RSS parser
        if (articleCount == 0) {
            RssParser rssParser = new RssParser();
            try {
                // The http-to-https rewrite for this host changes only the local feedUrl. The
                // field set above keeps the URL as given, while the items and the saved list use
                // the rewritten one.
                if (feedUrl.contains("http://www.popsci"))
                    feedUrl = feedUrl.replace("http://", "https://");
                // This stream is opened inline and is not stored in inputStream.
                List<RssParser.RssEntry> rssEntries = rssParser.parse(new URL(feedUrl).openStream());
                Log.d(logTag, "AtomParser");
                for (RssParser.RssEntry rssEntry : rssEntries) {
                    FeedItem feedItem = new FeedItem();
                    feedItem.setTitle(rssEntry.getTitle().replaceAll("\\s{2,}", " ").trim());
                    Document doc = null;
                    try {
                        doc = Jsoup.parse(rssEntry.description);
                        feedItem.setDescription(doc.html());
                    } catch (Exception e) {
                        feedItem.setDescription(rssEntry.title);
                    }
                    try {
                        // Plans 3 and 4 never read an image field from the entry; the image always
                        // comes from the description HTML.
                        feedItem.setImage(RssMain.extractThumbnail(doc.html()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(rssEntry.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    feedItem.setDate(new Date(Settings.now()));
                    feedItem.setFeedUrl(feedUrl);
                    articles.add(feedItem);
                    articleCount++;
                    if (articleCount == 50) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                articleCount = 0;
                articles.clear();
            }
        }
        // Plan 4 - JSON Parser
        if (articleCount == 0) {
            try {
                String apiUrl = "https://api.rss2json.com/v1/api.json?rss_url=" + feedUrl.replace(":", "%3A")
                        .replace("/", "%2F")
                        .replace("-", "%2D")
                        .replace("=", "%3D")
                        .replace("?", "%3F")
                        + FeedChecker.getApiParams();
                String json = Jsoup.connect(apiUrl).ignoreContentType(true).execute().body();
                // The response maps into the app's own parsers.RssItem, not the SAX reader's
                // RssItem. A missing items list throws NullPointerException in the loop, which the
                // RuntimeException handler catches.
                com.jt.ticker.newsfeeder.parsers.RssItem rssItem = new Gson().fromJson(json, com.jt.ticker.newsfeeder.parsers.RssItem.class);
                for (com.jt.ticker.newsfeeder.parsers.RssItem item : rssItem.items) {
                    Log.d(logTag, "JSON Parser");
                    FeedItem feedItem = new FeedItem();
                    if (item.getTitle() != null) {
                        feedItem.setTitle(item.getTitle().replaceAll("\\s{2,}", " ").trim());
                    } else {
                        // Items without a title are skipped and do not count toward the 50-item
                        // cap.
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
                    } catch (Exception e) {
                        e.printStackTrace();
                        feedItem.setImage("text-over-5-characters");
                    }
                    try {
                        feedItem.setLink(item.link);
                    } catch (Exception e) {
                        feedItem.setLink("link");
                        e.printStackTrace();
                    }
                    feedItem.setDate(new Date(Settings.now()));
                    feedItem.setFeedUrl(feedUrl);
                    articles.add(feedItem);
                    articleCount++;
                    if (articleCount == 50) break;
                }
            } catch (FileNotFoundException e) {
                errorMessage = contextRef.get().getResources().getString(R.string.no_valid_feed);
                return false;
            } catch (MalformedURLException e) {
                errorMessage = contextRef.get().getResources().getString(R.string.invalid_url);
                return false;
            } catch (RuntimeException e) {
                errorMessage = contextRef.get().getResources().getString(R.string.unable_document);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = contextRef.get().getResources().getString(R.string.error_cannot_resolve);
                return false;
            }
        } // end of if
        if (articleCount == 0) {
            return false;
        } else {
            // Cached titles are reloaded before the new list is saved.
            RssMain.cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());
            // Log the cache size
            Log.d(logTag, "Cache size is " + Settings.folderSize(contextRef.get().getCacheDir()) + " ; " +
                    Settings.formatBytes(contextRef.get().getApplicationContext(), Settings.folderSize(contextRef.get().getCacheDir())));
            // Save or timestamp failures are only logged, and the fetch still reports success.
            try {
                RssMain.saveFeedList(contextRef.get(), feedUrl, articles);
                RssMain.setLastUpdate(contextRef.get().getApplicationContext(), feedUrl, Settings.now());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AllFeedBuilder allFeedBuilder = new AllFeedBuilder(contextRef.get());
            // AllFeedBuilder runs on the thread pool rather than AsyncTask's default serial
            // executor, so it is not queued behind this still-running task.
            allFeedBuilder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchFeedWithFallback((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object object) {
        // Unboxing cannot meet null here because fetchFeedWithFallback only returns values boxed
        // from booleans.
        showResult((Boolean) object);
    }

    @Override
    protected void onPreExecute() {
        progressBarRef.get().setVisibility(View.VISIBLE);
        try {
            // A null or different adapter throws and is only logged. An empty list is ignored, so
            // showResult later starts a fresh one.
            ArrayList<FeedSearchResult> feeds = ((FeedFinderAdapter) recyclerViewRef.get().getAdapter()).getFeeds();
            if (feeds.size() != 0) this.feeds = feeds;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showResult(Boolean result) {
        if (result) {
            // When feeds came from the adapter, the new row is appended to that same list object
            // before setFeeds hands it back.
            if(this.feeds == null) this.feeds = new ArrayList<FeedSearchResult>();
            FeedSearchResult feed = new FeedSearchResult();
            feed.setName(feedName);
            feed.setTitle(feedUrl);
            // The new row is shown already checked, enabled and subscribed, named by feedName and
            // titled by the URL that was checked.
            feed.setChecked(true);
            feed.setEnabled(true);
            feed.setSubscribed(true);
            feeds.add(feed);
            if (recyclerViewRef.get() != null) {
                final FeedFinderAdapter adapter = (FeedFinderAdapter) recyclerViewRef.get().getAdapter();
                recyclerViewRef.get().setHasFixedSize(true);
                // A new LinearLayoutManager replaces the current one on every successful result.
                recyclerViewRef.get().setLayoutManager(new LinearLayoutManager(contextRef.get()));
                if (adapter != null) {
                    adapter.setFeeds(feeds);
                    adapter.notifyDataSetChanged();
                } else {
                    // Without an existing adapter, a new one is created and given the header view
                    // passed to the constructor.
                    FeedFinderAdapter feedFinderAdapter = new FeedFinderAdapter(contextRef.get(), feeds);
                    feedFinderAdapter.setHeaderView(anchorViewRef.get());
                    recyclerViewRef.get().setAdapter(feedFinderAdapter);
                }
                recyclerViewRef.get().setVisibility(View.VISIBLE);
                // The progress bar is hidden in this branch only when the RecyclerView is still
                // alive.
                progressBarRef.get().setVisibility(View.GONE);
            }
        } else {
            // errorMessage is only set by plan 4's handlers. Failures from the earlier plans, or a
            // plan 4 that simply yields no items, get the generic message.
            if (errorMessage != null) {
                Settings.showToast(contextRef.get(), errorMessage);
            } else {
                Settings.showToast(contextRef.get(), contextRef.get().getResources().getString(R.string.badFeed));
            }
            if (progressBarRef.get() != null) progressBarRef.get().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Closes the last stream stored by plan 1 or plan 2, if any. An IOException while closing
        // is only logged.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes at most two fetchFeed attempts, the second with FeedChecker.resolveUrl's result. That
     * retry reruns all four plans. An IOException from resolveUrl ends the task with false.
     */
    protected Boolean fetchFeedWithFallback(String... params) {
        String feedUrl = params[0];
        boolean result = fetchFeed(feedUrl);
        if (!result) {
            try {
                return fetchFeed(FeedChecker.resolveUrl(feedUrl));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }
}
