/*
 * Runs one feed download on an AsyncTask and hands the result to either the RssMain screen or a
 * widget. onPreExecute shows a spinner, then doInBackground calls fetchFeeds, which calls loadFeed
 * for the given URL and, if that yields nothing, again for a resolved URL. loadFeed tries up to
 * four parsers in order, filling the shared items list and itemCount and publishing {index, total}
 * progress pairs as it goes. On success it saves the feed and starts AllFeedBuilder.
 * onProgressUpdate passes the pairs to updateProgress, and onPostExecute passes the Boolean to
 * updateUi, which reads items on the UI thread.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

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
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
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
 * Downloads one feed and shows it either in the RssMain activity (widgetId 0) or on a home-screen
 * widget (widgetId non-zero). In widget mode activityRef stays null, so every activity-only path
 * checks widgetId or activityRef first.
 */
@SuppressWarnings("all")
public class SingleFeedDownloadTask extends AsyncTask{
    /**
     * Built by loadFeed on the worker thread and read by updateUi on the UI thread after
     * onPostExecute. loadFeed replaces it with a new list each time it is called.
     */
    private ArrayList<FeedItem> items;
    /**
     * Zero-based index of the next item in the current parser pass. A value of 0 after a pass is
     * also the signal that the next parser should run.
     */
    private int itemCount = 0;
    /**
     * Serves both as the cap on the progress total and as the threshold for the loop break in
     * every parser pass.
     */
    private int maxItems = 50;
    private String title;
    private final String logTag = "RssViewerDownload";
    private WeakReference<Context> contextRef;
    private WeakReference <RssMain> activityRef;
    private String url;
    private boolean aborted = false;
    /**
     * 0 selects activity mode. Only the widget constructor sets it to anything else.
     */
    private int widgetId = 0;
    /**
     * Each parser attempt overwrites this, so onCancelled can only reach the stream opened most
     * recently.
     */
    public InputStream stream = null;

    /**
     * Widget mode: no URL or activity is kept; the widget's progress and title icon are updated,
     * and its headlines redrawn from the saved feed.
     */
    public SingleFeedDownloadTask(Context context, int widgetId){
        contextRef = new WeakReference<>(context);
        this.widgetId = widgetId;
    }

    /**
     * Activity mode: widgetId stays 0; fullRefresh is accepted but not stored.
     */
    public SingleFeedDownloadTask(String url,boolean fullRefresh, RssMain activity){
        this.url = url;
        activityRef = new WeakReference<>(activity);
        // The application context is kept separately so that cache, save and prefs work in
        // loadFeed uses an application-scoped context rather than the activity.
        contextRef= new WeakReference<>(activity.getApplicationContext());
    }

    /**
     * Returns the first cached item whose link equals the given string, or null if there is none.
     */
    private FeedItem findItem(ArrayList<FeedItem> items, String link){
        // Linear scan over the cached list. A null link never matches, not even a cached item
        // whose own link is null.
        for(FeedItem item : items){
            if(link != null && link.equals(item.getLink())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON. On a read error, whatever
     * was read so far is returned.
     */
    private String readStream(Context c, InputStream is) {
        BufferedReader reader;
        String line;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while((line = reader.readLine())!=null){
                builder.append(line);
            }
            reader.close();
        }catch (Exception e){
            Log.e("Error: ", e.getMessage());
        }
        return builder.toString();
    }

    /**
     * Tries four parsers in turn: SAX RSS, Atom, RssParser, then the rss2json web API. Each later
     * parser runs only while itemCount is still 0, and every failure resets itemCount to 0 so the
     * next one is tried. Returns true only if some parser produced at least one item.
     */
    private boolean loadFeed(String feedUrl){
        try {
            // The cache is cleared once it grows past 100,000,000 bytes. A failure here must not
            // stop the download.
            if (Settings.folderSize(contextRef.get().getCacheDir()) > 100_000_000) {
                Settings.clearCache(contextRef.get().getApplicationContext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
            // A new list on every call, so a second call from fetchFeeds does not carry over items
            // from the first.
            items = new ArrayList();

             // Earlier saved articles, used below to keep each article's original date across
             // refreshes.
             ArrayList<FeedItem> cachedFeedItems = RssMain.loadFeedArticles(contextRef.get(), feedUrl);

            try {

                // Each parser pass opens its own connection and does not reuse a stream that a
                // failed parser has partly read.
                stream = new URL(feedUrl).openStream();
                List<RssItem> result = RssReader.read(stream).getRssItems();
                Iterator<RssItem> iterator = result.iterator();

                while (iterator.hasNext()) {
                    RssItem rssItem = iterator.next();
                    FeedItem item = new FeedItem();
                    // Runs of two or more whitespace characters collapse to one space before
                    // trimming, e.g. "Big\n   news " becomes "Big news". A null title throws, and
                    // the catch below ends the whole pass.
                    item.setTitle(rssItem.getTitle().replaceAll("\\s{2,}"," ").trim());
                    Document soup = null;
                    try {
                        // The stored description is Jsoup's re-serialised HTML. If parsing throws,
                        // the title is used instead and soup stays null.
                        soup = Jsoup.parse(rssItem.getDescription());
                        item.setDescription(soup.html());
                    }catch (NullPointerException | IllegalArgumentException e){
                        item.setDescription(rssItem.getTitle());
                        e.printStackTrace();
                    }

                    try{
                        // An image supplied by the feed wins; otherwise the thumbnail is taken
                        // from the parsed description. With soup null, that call throws
                        // NullPointerException, which falls through to the fixed fallback string.
                        if (rssItem.getImage() != null && !rssItem.getImage().isEmpty()) {
                            item.setImage(rssItem.getImage());
                        } else {
                            item.setImage(RssMain.extractThumbnail(soup.html()));
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                        item.setImage("text-over-5-characters");
                    }

                    try {
                        item.setLink(rssItem.getLink());
                    }catch(Exception e) {
                        item.setLink("link");
                        e.printStackTrace();
                    }
                    // A matched article keeps its stored date, so refreshing does not make old
                    // articles look new. Unmatched or undated articles get the current time.
                    FeedItem match = findItem(cachedFeedItems,rssItem.getLink());
                    if(match!=null){
                        if(match.getDate()!=null){
                            item.setDate(match.getDate());
                        }else{
                            item.setDate(new Date(Settings.now()));
                        }
                    }else{
                        item.setDate(new Date(Settings.now()));
                    }
                    item.setFeedUrl(feedUrl);
                    items.add(item);
                    // The progress total is capped at maxItems, e.g. 80 entries give a total of
                    // 50.
                    publishProgress(new Integer[]{itemCount, result.size()>maxItems ? maxItems : result.size()});
                    // The check runs after the add and before the increment, so at most maxItems +
                    // 2 items are kept (52 with the default 50).
                    if(itemCount>maxItems) {
                        break;
                    }
                    itemCount++;
                }
            }catch(Exception e){
                // Any failure, including a partial parse, resets the count and drops the items
                // added so far, so the Atom parser gets a turn with an empty list.
                itemCount = 0;
                items.clear();
            }

            // Runs only when the SAX pass kept no item, either because it threw or because the
            // feed had no entries.
            if(itemCount==0){
                AtomParser atomParser = new AtomParser();
                try {
                        stream = new URL(feedUrl).openStream();
                        List<AtomParser.AtomEntry> results = atomParser.parse(stream);
                        Log.d(logTag,"FeedParser");
                        Iterator<AtomParser.AtomEntry> iterator = results.iterator();
                        while (iterator.hasNext()) {
                            AtomParser.AtomEntry atomEntry = iterator.next();
                            FeedItem item = new FeedItem();
                            // Same mapping as the SAX pass, except that any exception while
                            // parsing the summary, not just NullPointerException or
                            // IllegalArgumentException, falls back to the title.
                            item.setTitle(atomEntry.title.replaceAll("\\s{2,}"," ").trim());
                            Document soup = null;
                            try {
                                soup = Jsoup.parse(atomEntry.summary);
                                item.setDescription(soup.html());
                            }catch(Exception e){
                               item.setDescription(atomEntry.title);
                            }
                            try{
                                // The entry's own thumbnail is preferred. Otherwise it is
                                // extracted from the summary HTML, and any failure, including a
                                // null soup, sets the fixed fallback string.
                                if (atomEntry.thumbnail != null && !atomEntry.thumbnail.isEmpty()) {
                                    item.setImage(atomEntry.thumbnail);
                                } else {
                                    item.setImage(RssMain.extractThumbnail(soup.html()));
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                                item.setImage("text-over-5-characters");
                            }

                            try {
                                item.setLink(atomEntry.link);
                            }catch(Exception e) {
                                item.setLink("link");
                                e.printStackTrace();
                            }

                            // Dates follow the same rule as the SAX pass: a known link keeps its
                            // cached date, and everything else gets the current time.
                            FeedItem match = findItem(cachedFeedItems,atomEntry.link);
                            if(match!=null){
                                if(match.getDate()!=null){
                                    item.setDate(match.getDate());
                                }else{
                                    item.setDate(new Date(Settings.now()));
                                }
                            }else{
                                item.setDate(new Date(Settings.now()));
                            }

                            item.setFeedUrl(feedUrl);
                            items.add(item);
                            // The reported total is the entry count before the cap, e.g. 30
                            // entries report a total of 30 and 120 report 50.
                            publishProgress(new Integer[]{itemCount, results.size() > maxItems ? maxItems : results.size()});
                            if (itemCount > maxItems) {
                                break;
                            }
                            itemCount++;
                        }
                } catch (Exception e) {
                    // A failed Atom pass is discarded in the same way, which hands over to
                    // RssParser with an empty list.
                    e.printStackTrace();
                    itemCount = 0;
                    items.clear();
                }
            }

            if(itemCount==0){
                RssParser rssParser = new RssParser();
                try {
                    // For this host only, the URL is switched to https before the third attempt.
                    // Because the variable is reassigned, items, the save and the last-updated
                    // time use the https form.
                    if(feedUrl.contains("http://www.popsci")){
                        feedUrl = feedUrl.replace("http://","https://");
                    }
                    stream = new URL(feedUrl).openStream();
                    List<RssParser.RssEntry> results = rssParser.parse(stream);
                    Log.d(logTag,"AtomParser");
                    Iterator<RssParser.RssEntry> iterator = results.iterator();

                    while (iterator.hasNext()) {
                        RssParser.RssEntry rssItem = iterator.next();
                        FeedItem item = new FeedItem();
                        item.setTitle(rssItem.getTitle().replaceAll("\\s{2,}"," ").trim());
                        Document soup = null;
                        try {
                            soup = Jsoup.parse(rssItem.description);
                            item.setDescription(soup.html());
                        } catch(Exception e){
                            item.setDescription(rssItem.title);
                        }
                        try {
                            // This pass has no feed-supplied image to check, so the thumbnail
                            // always comes from the description. A null soup throws here and the
                            // fixed fallback string is used.
                            item.setImage(RssMain.extractThumbnail(soup.html()));
                        }catch(Exception e){
                            e.printStackTrace();
                            item.setImage("text-over-5-characters");
                        }
                        try {
                            item.setLink(rssItem.link);
                        }catch(Exception e) {
                            item.setLink("link");
                            e.printStackTrace();
                        }
                        FeedItem match = findItem(cachedFeedItems, rssItem.link);
                        if (match != null) {
                            if (match.getDate() != null) {
                                item.setDate(match.getDate());
                            } else {
                                item.setDate(new Date(Settings.now()));
                            }
                        } else {
                            item.setDate(new Date(Settings.now()));
                        }

                        item.setFeedUrl(feedUrl);
                        items.add(item);
                        publishProgress(new Integer[]{itemCount, results.size() > maxItems ? maxItems : results.size()});
                        if (itemCount > maxItems) {
                            break;
                        }
                        itemCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    itemCount = 0;
                    items.clear();
                }
            }

            // Reached only after all three local parsers kept nothing.
            if(itemCount==0) {
                //use the rss2json API as a last resort
                try {
                    // Every colon, slash, hyphen, equals sign and question mark in the feed URL is
                    // replaced by its percent form, so that "?k=v" becomes "%3Fk%3Dv" and the
                    // whole URL travels as one query value. The extra API parameters are appended
                    // after this encoding.
                    String jsonUrl = "https://api.rss2json.com/v1/api.json?rss_url=" + feedUrl
                            .replace(":", "%3A")
                            .replace("/", "%2F")
                            .replace("-","%2D")
                            .replace("=","%3D")
                            .replace("?","%3F")
                            + FeedChecker.getApiParams();
                    stream = new URL(jsonUrl).openStream();
                    // The whole JSON response is read into one string before Gson maps it.
                    String data = readStream(contextRef.get(), stream);
                        // Gson maps the response onto the app's own RssItem type, whose items
                        // field holds the entries. If that field is missing, the iterator call
                        // below throws and the catch returns false.
                        com.jt.ticker.newsfeeder.parsers.RssItem jsonRssFeed = new Gson().fromJson(data, com.jt.ticker.newsfeeder.parsers.RssItem.class);
                        List<com.jt.ticker.newsfeeder.parsers.RssItem> jsonFeedItems = jsonRssFeed.items;
                        Log.d(logTag, "JSON Parser");
                        Iterator<com.jt.ticker.newsfeeder.parsers.RssItem> iterator = jsonFeedItems.iterator();
                        // Entries without a title are skipped and do not advance itemCount.
                        itemLoop:while (iterator.hasNext()) {
                            com.jt.ticker.newsfeeder.parsers.RssItem rssItem = iterator.next();
                            FeedItem item = new FeedItem();
                            if(rssItem.getTitle()!=null) {
                                item.setTitle(rssItem.getTitle().replaceAll("\\s{2,}"," ").trim());
                            }else{
                                continue itemLoop;
                            }
                            Document soup = null;
                            try {
                                soup = Jsoup.parse(rssItem.description);
                                item.setDescription(soup.html());
                            } catch(Exception e){
                                item.setDescription(rssItem.title);
                            }
                            try {
                                item.setImage(RssMain.extractThumbnail(soup.html()));
                            }catch(Exception e){
                                e.printStackTrace();
                                item.setImage("text-over-5-characters");
                            }
                            try {
                                item.setLink(rssItem.link);
                            }catch(Exception e) {
                                item.setLink("link");
                                e.printStackTrace();
                            }
                            FeedItem match = findItem(cachedFeedItems, rssItem.link);
                            if (match != null) {
                                if (match.getDate() != null) {
                                    item.setDate(match.getDate());
                                } else {
                                    item.setDate(new Date(Settings.now()));
                                }
                            } else {
                                item.setDate(new Date(Settings.now()));
                            }

                            item.setFeedUrl(feedUrl);
                            items.add(item);
                            // The total counts untitled entries as well, even though they are
                            // skipped, so the bar's total can exceed the number of items kept.
                            publishProgress(new Integer[]{itemCount, jsonFeedItems.size() > maxItems ? maxItems : jsonFeedItems.size()});
                            if (itemCount > maxItems) {
                                break;
                            }
                            itemCount++;
                        }
                } catch (Exception e) {
                    // This is the last parser, so failing here ends the attempt with false.
                    Log.e(logTag, "Unable to parse feed.");
                    return false;
                }
            }

            // Success needs at least one kept item from the last pass that ran.
            if (itemCount == 0) {
                return false;
            }else {

                try{
                    // Diagnostic logging only. The surrounding try keeps a failing size check from
                    // blocking the save below.
                    Log.d(logTag,"Cache size is "+Settings.folderSize(contextRef.get().getCacheDir())
                            +" ; "+ Settings.formatBytes(contextRef.get().getApplicationContext(),Settings.folderSize(contextRef.get().getCacheDir())));
                }catch (Exception e){
                    e.printStackTrace();
                }

                //save the feed data
                RssMain.saveFeedList(contextRef.get().getApplicationContext(),feedUrl, items);
                // The last-update time is keyed by feedUrl, which may be the https form or, on
                // fetchFeeds' second call, the resolved URL.
                RssMain.setLastUpdate(contextRef.get().getApplicationContext(),feedUrl,Settings.now());
                AllFeedBuilder build = new AllFeedBuilder(contextRef.get());
                // Builds the combined feed on the thread pool so it does not wait behind tasks on
                // the default serial executor.
                build.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                // This filter runs after saveFeedList has already been called with the full list.
                // The list that updateUi later shows is the filtered one.
                if(Settings.getBooleanPref(contextRef.get().getApplicationContext(),"hideRead")) {
                    // Iterates over a copy because removing from the list while looping over it
                    // would throw ConcurrentModificationException.
                    ArrayList<FeedItem> itemClone = new ArrayList<>(items);
                    for (FeedItem item : itemClone) {
                        // An item is dropped when Settings.containsArticle finds its title and
                        // image in RssMain.cachedTitles.
                        if (Settings.containsArticle(contextRef.get().getApplicationContext(),item.getTitle(),item.getImage(),RssMain.cachedTitles)) {
                            items.remove(item);
                        }
                    }
                }
                return true;
            }
    }

    /**
     * Returns false only when both the given URL and the resolved URL fail to load. Any other
     * exception from the first attempt still yields true.
     */
    protected Boolean fetchFeeds(String... urls){
        // Only the first URL is used; any further arguments are ignored.
        String feedUrl = urls[0];
        try{
            if(RssMain.appWidgetId != 0){
                // Title lookups go through activityRef, which is null in widget mode. The
                // exception is caught and title stays null.
                title = Settings.getFeedTitle(activityRef.get(),RssMain.appWidgetId).toString();
            }else{
                // title is used later by updateUi as the layout title.
                title = Settings.getFeedName(activityRef.get()).toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            stream = new URL(feedUrl).openStream();
        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            if (loadFeed(feedUrl) == false) {
                //if we didn't load the feed OK, try to resolve the URL
                try {
                    // A second attempt using whatever FeedChecker.resolveUrl returns for the
                    // original URL.
                    return loadFeed(FeedChecker.resolveUrl(feedUrl));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Closes whichever stream loadFeed opened last.
        if(stream!=null){
            try{
            stream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        // Restores the widget's title icon, because the progress spinner shown in onPreExecute
        // would otherwise stay visible.
        if(widgetId!=0) {
            // Only widgets whose feed prefs are enabled get their icon restored. This mirrors the
            // check in onPreExecute that showed the spinner.
            if(Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(),widgetId)) {
                // A fresh RemoteViews carrying just the two visibility changes is pushed through
                // WidgetUpdateService.bindWidget.
                RemoteViews views = new RemoteViews(contextRef.get().getPackageName(),
                        Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
                WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
            }
        }
    }

    /**
     * Runs on the UI thread via onPostExecute. In widget mode it restores the title icon and
     * redraws the widget. In activity mode it either installs the new list or shows the empty or
     * error state, and both activity paths end by calling applyLayoutMode with title.
     */
    protected void updateUi(Boolean loaded){
        // In widget mode the spinner is hidden whether or not the load succeeded.
        if (widgetId != 0) {

            if(Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(),widgetId)) {

                RemoteViews views = new RemoteViews(contextRef.get().getPackageName(),
                        Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
                WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
            }
            // The redraw happens even when the prefs check above fails, so the widget's headlines
            // are always rebuilt from the saved feed.
            WidgetUpdateService.refreshWidget(contextRef.get().getApplicationContext(), widgetId);
        } else if (activityRef.get() != null) {
            // The activity may have been left, and collected, during the download.
            if (loaded == true) {
                // The adapter wraps items, which in hideRead mode has already lost the articles
                // removed by loadFeed.
                activityRef.get().articleAdapter = new RssRecyclerAdapter(activityRef.get(), activityRef.get(), items);
                activityRef.get().recyclerView.setAdapter(activityRef.get().articleAdapter);
                if(RssMain.savedArticlesShowing){
                    activityRef.get().applyLayoutMode(activityRef.get().getResources().getString(R.string.savedarticles));
                }else {
                    activityRef.get().applyLayoutMode(title);
                }

                if(Settings.getBooleanPref(activityRef.get().getApplicationContext(),"hideRead")){

                    // When every article is already read and hidden, shows the "all caught up"
                    // view instead of the empty list.
                    if(items.size()==0){

                        RelativeLayout container = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);
                        activityRef.get().recyclerView.setVisibility(View.INVISIBLE);
                        container.setVisibility(View.VISIBLE);
                        // allRead is saved as true here and false in the other branch, so the flag
                        // always matches which view is visible.
                        Settings.saveBoolean(activityRef.get(),"allRead",true);
                        ((TextView)activityRef.get().findViewById(R.id.all_caught_up))
                                .setTextColor(Settings.getTextColorPrimary(activityRef.get().getApplicationContext(),RssMain.darkTheme));
                        // The recycler's own spinner is hidden as well, because no list will
                        // appear to replace it.
                        activityRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
                        ((ImageView)activityRef.get().findViewById(R.id.all_read_image))
                                .setImageResource(RssMain.darkTheme ? R.drawable.check_all : R.drawable.check_all_black);

                    }else{
                        RelativeLayout container = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);
                        activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                        container.setVisibility(View.GONE);
                        Settings.saveBoolean(activityRef.get().getApplicationContext(),"allRead",false);
                    }
                }
                // Stores the adapter's list before sorting it.
                RssMain.articles = activityRef.get().articleAdapter.getItems();
                activityRef.get().articleAdapter.sortArticles(0);
                // The action bar shows the feed name from Settings, which is looked up separately
                // from title.
                activityRef.get().showActionBarTitle(activityRef.get().getApplicationContext(),Settings.getFeedName(activityRef.get().getApplicationContext()).toString());
                // When the activity was opened for a widget, that widget is redrawn too, because
                // its feed has just been saved again.
                if (RssMain.appWidgetId != 0) {
                    WidgetUpdateService.refreshWidget(activityRef.get().getApplicationContext(), RssMain.appWidgetId);
                }
                activityRef.get().recyclerView.setNestedScrollingEnabled(true);
                activityRef.get().swipeRefresh.setRefreshing(false);
                final Animation anim = AnimationUtils.loadAnimation(activityRef.get().getApplicationContext(),R.anim.fadeout);
                activityRef.get().progressBar.startAnimation(anim);

                // The Handler is created on the UI thread, so the delayed Runnable below also runs
                // there.
                Handler progressHandler = new Handler();

                // Both follow-up tasks start only after the new list is in place, and both are
                // given the activity.
                CheckedIdsLoader checked = new CheckedIdsLoader(activityRef.get());
                checked.execute(new Void[0]);

                new UnreadCountTask(activityRef.get(),activityRef.get().drawerLayout).execute(new Void[0]);

                // Hides the bar one second later, giving the fadeout animation time to play. The
                // max is reset to 100 for the next run.
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have gone by the time the delay ends, so the reference
                        // is checked again here.
                        if (activityRef.get() == null) {
                            return;
                        }
                        activityRef.get().progressBar.setVisibility(View.GONE);
                        activityRef.get().progressBar.setMax(100);
                    }
                }, 1000);


            } else {
                // On failure, the pull-to-refresh spinner stops and the bar is hidden at once,
                // without the fade used on success.
                activityRef.get().swipeRefresh.setRefreshing(false);
                if (activityRef.get().progressBar.getVisibility() == View.VISIBLE) {
                    activityRef.get().progressBar.setVisibility(View.GONE);
                }

                // With no feeds configured at all, shows the empty state rather than a bad-feed
                // error.
                if (WidgetUpdateService.loadFeedTitles(activityRef.get().getApplicationContext()).size() == 0) {
                    activityRef.get().showAddFeedPanel();
                    activityRef.get().recyclerView.setEmptyAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);
                    if (activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        activityRef.get().showActionBarTitle(activityRef.get().getApplicationContext(),Settings.getStringResource(activityRef.get().getApplicationContext(),R.string.app_name));
                    }
                } else {
                    // suppressErrors silences only the toast; the empty adapter is still
                    // installed.
                    if (!RssMain.suppressErrors) {
                        Settings.showToast(activityRef.get().getApplicationContext(), Settings.getStringResource(activityRef.get().getApplicationContext(), R.string.badFeed));
                    }
                    activityRef.get().progressBar.setVisibility(View.INVISIBLE);
                    activityRef.get().recyclerView.setEmptyAdapter(RssRecyclerAdapter.createEmptyAdapter(), true);
                }
            }

            // Runs on both the success and failure paths, after any applyLayoutMode call above, so
            // the layout always ends with title, which may be null if the lookup in fetchFeeds
            // failed.
            activityRef.get().applyLayoutMode(title);
        }
    }

    /**
     * Receives the {index, total} pairs that loadFeed publishes, by way of onProgressUpdate.
     */
    protected void updateProgress(Integer... progress){
    // activityRef is null in widget mode, so there is no bar to update; nor is there once the
    // activity has been collected.
    if(activityRef!=null && activityRef.get()!=null){
        // progress[0] is a zero-based index, so the max is total - 1. For example, 20 items give
        // max 19, and index 19 fills the bar.
        activityRef.get().progressBar.setMax(progress[1]-1);
        activityRef.get().progressBar.setProgress(progress[0]);
    }
        super.onProgressUpdate(progress);
    }

    /**
     * Runs on the worker thread. The Boolean that fetchFeeds returns becomes the argument of
     * onPostExecute.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        // The feed URL must be the first argument.
        return fetchFeeds((String) objects[0]);
    }

    /**
     * Runs on the UI thread. It is skipped if the task was cancelled, in which case onCancelled
     * runs instead.
     */
    @Override
    protected void onPostExecute(Object feedLoaded){
            updateUi((Boolean) feedLoaded);
    }

    /**
     * Runs on the UI thread before doInBackground. In activity mode it does nothing while
     * suppressErrors is set, so silent refreshes show neither the spinner nor the bar.
     */
    @Override
    protected void onPreExecute() {
        if (widgetId == 0) {
            if (!RssMain.suppressErrors) {
                // Saved articles are not downloaded, so no refresh spinner is shown.
                if(RssMain.savedArticlesShowing){
                    activityRef.get().swipeRefresh.setRefreshing(false);
                }else {
                    activityRef.get().swipeRefresh.setRefreshing(true);
                    // progressBar may be null; the bar reset and the posted work are then skipped,
                    // but the swipe spinner has already been started.
                    if (activityRef.get().progressBar != null) {
                        activityRef.get().progressBar.setProgress(0);
                        // Posted through drawerLayout so that showFeedList and showing the bar
                        // run after onPreExecute returns.
                        activityRef.get().drawerLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                activityRef.get().showFeedList();
                                activityRef.get().progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        } else {
            // Swaps the widget title icon for a spinner until onPostExecute or onCancelled swaps
            // it back.
            if (Settings.getFeedPrefsEnabled(contextRef.get().getApplicationContext(), widgetId)) {
                RemoteViews views = new RemoteViews(contextRef.get().getPackageName(),
                        Settings.getWidgetLayoutId(contextRef.get().getApplicationContext(), widgetId));
                views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                views.setViewVisibility(R.id.widget_title_icon, View.INVISIBLE);
                WidgetUpdateService.bindWidget(contextRef.get().getApplicationContext(), views, widgetId);
            }
        }

    }

    /**
     * loadFeed always publishes an Integer[], which the raw varargs pass through unchanged, so
     * this cast holds.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
