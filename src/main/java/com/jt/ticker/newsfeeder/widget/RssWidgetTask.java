/*
 * Builds the scrolling headline text for a home-screen widget and writes it into a RemoteViews.
 * onPreExecute works out the feed title, chooses between a fresh download and the stored article
 * cache, and shows a downloading or loading label. doInBackground calls loadFeed, which reads the
 * cache or calls fetchFeed. onPostExecute passes the text to updateWidget, which sets the title
 * and headline and pushes the views to one widget or to all of them. fetchFeed tries four sources
 * in turn, each only when the one before it produced no items, and the errorDownloading text
 * doubles as the failure signal between fetchFeed and updateWidget.
 */
package com.jt.ticker.newsfeeder.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.widget.RemoteViews;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.parsers.AtomParser;
import com.jt.ticker.newsfeeder.parsers.RssParser;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParserException;

public class RssWidgetTask extends AsyncTask<String, Void, SpannableStringBuilder> {
    private WeakReference<Context> contextRef;
    private RemoteViews views;
    private String feedTitle;
    /**
     * Zero means no particular widget: the separator then comes from the global preference and
     * updateWidget pushes the result to every widget.
     */
    private int widgetId = 0;
    /**
     * Set at the start of fetchFeed and used by the first two parsing attempts; a malformed
     * address leaves the previous value, and with no previous value those attempts fail inside
     * their catch blocks.
     */
    private URL feedUrl;
    /**
     * Counts the titles the current attempt collected; a count of zero is what starts the next
     * fallback.
     */
    private int itemCount;
    /**
     * Given by the constructor but may be overwritten in onPreExecute, and loadFeed acts on the
     * overwritten value.
     */
    protected boolean useCache;

    public RssWidgetTask(Context context, RemoteViews views, boolean useCache) {
        this.views = views;
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.useCache = useCache;
    }

    private SpannableStringBuilder fetchFeed(String feed) {
        try {
            feedUrl = new URL(feed);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        String separator;
        // A widget-specific separator is used when a widget id was set, otherwise the global one.
        if (widgetId != 0)
            separator = Settings.getWidgetString(contextRef.get(),"separator", widgetId);
        else
            separator = Settings.getStringPref(contextRef.get(),"separator");


        itemCount = 0;

        SpannableStringBuilder description = null;

        // First try SAX parser.
        try {
            description = new SpannableStringBuilder();
            // A read failure, or an item without a publication date during sorting, lands in the
            // catch below, which zeroes itemCount so the Atom parser is tried next.
            RssFeed rss = RssReader.read(feedUrl.openStream());
            ArrayList<RssItem> messages = rss.getRssItems();

            // sort the list by date
            // Comparator interface requires defining compare method.
            Collections.sort(messages, new Comparator<RssItem>() {
                public int compareItems(RssItem o1, RssItem o2) {
                    //sort method to sort according to published date in descending order
                    if (o1 != null && o2 != null) {
                        Long lhsPublishTime = o1.getPubDate().getTime();
                        Long rhsPublishTime = o2.getPubDate().getTime();
                        // Comparing right to left puts later dates first, e.g. times 100 and 200
                        // sort as 200, 100; a null item compares equal to anything.
                        return (rhsPublishTime.compareTo(lhsPublishTime));
                    }
                    return 0;
                }

                @Override
                public int compare(RssItem o1, RssItem o2) {
                    return compareItems(o1, o2);
                }
            });

            for (RssItem item : messages) {
                // Html.fromHtml turns the title's markup into plain text. Each title is followed
                // by two HTML non-breaking-space entities, the separator and two more, and
                // updateWidget's own fromHtml call turns these into spaces.
                String itemString = Html.fromHtml(item.getTitle()) + "&#160;&#160;" + separator + "&#160;&#160;";
                description.append(itemString);
                itemCount++;
            }
        } catch (Exception e) {
            itemCount = 0;
        }

        // Second try Atom parser.
        if (itemCount == 0) {
            AtomParser parser = new AtomParser();
            try {
                // Opens a new connection to the same address instead of reusing the stream from
                // the SAX attempt.
                List<AtomParser.AtomEntry> atomFeed = parser.parse(new URL(feedUrl.toString()).openStream());

                // sort the list by date
                // Comparator interface requires defining compare method.
                Collections.sort(atomFeed, new Comparator<AtomParser.AtomEntry>() {
                    //sort method to sort according to published date in descending order
                    public int compareEntries(AtomParser.AtomEntry o1, AtomParser.AtomEntry o2) {
                        if (o1 != null && o2 != null) {
                            Long lhsPublishTime = o1.published;
                            Long rhsPublishTime = o2.published;
                            return (rhsPublishTime.compareTo(lhsPublishTime));
                        }
                        return 0;
                    }

                    @Override
                    public int compare(AtomParser.AtomEntry o1, AtomParser.AtomEntry o2) {
                        return compareEntries(o1, o2);
                    }
                });

                // A new builder, so no text from the SAX attempt carries over.
                description = new SpannableStringBuilder();
                for (AtomParser.AtomEntry item : atomFeed) {
                    // Atom titles are appended as received, without the fromHtml step used for SAX
                    // items.
                    String titleText = (item.title + "&#160;&#160;" + separator + "&#160;&#160;");
                    description.append(titleText);
                    itemCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                itemCount = 0;
            }
        }

        // Third try converting the feed to json with the rss2json service.
        if (itemCount == 0) {
            String jsonrss;
            try {
                jsonrss = "https://api.rss2json.com/v1/api.json?rss_url=";
                jsonrss += feed.replace(":", "%3A")
                        .replace("/", "%2F")
                        .replace("-", "%2D")
                        .replace("=", "%3D")
                        .replace("?", "%3F")
                        .replace("&", "%26");
                jsonrss += apiQuery();
                // jsoup is used to connect to the conversion service.
                Connection.Response response =
                        Jsoup.connect(jsonrss)
                                .ignoreContentType(true)
                                .execute();
                jsonrss = response.body();
            } catch (Exception e) {
                e.printStackTrace();
                // A network failure here ends fetchFeed at once with the errorDownloading text, so
                // the fourth attempt never runs.
                return new SpannableStringBuilder().append(contextRef.get().getResources().getString(R.string.errorDownloading));
            }
            try {
                // use GSON json parser and converter to get the json element list out of the json string.
                Gson gson = new Gson();
                com.jt.ticker.newsfeeder.parsers.RssItem rssJson =
                        gson.fromJson(jsonrss, com.jt.ticker.newsfeeder.parsers.RssItem.class);
                // A null parse result or a null items list raises a NullPointerException, which is
                // caught below so the last parser runs. Entries without a title are skipped and
                // not counted.
                for (com.jt.ticker.newsfeeder.parsers.RssItem jsonItem : rssJson.items) {
                    if (jsonItem.getTitle() != null) {
                        // Appended to the builder left by the Atom attempt.
                        description.append(jsonItem.getTitle() + "&#160;&#160;" + separator + "&#160;&#160;");
                        itemCount++;
                    }
                }
            } catch (JsonSyntaxException | NullPointerException e) {
                e.printStackTrace();
                itemCount = 0;
            }
        }


        // Fourth try rss parser.
        if (itemCount == 0) {
            RssParser parser = new RssParser();
            try {
                String rssString;
                // https fix for popsci
                if (feed.contains("http://www.popsci")) {
                    rssString = feed.replace("http://", "https://");
                } else
                    rssString = feed;
                // Only parser and I/O errors are caught, and they become the error text. An empty
                // list leaves itemCount at zero and the description empty.
                List<RssParser.RssEntry> rssList = parser.parse(new URL(rssString).openStream());
                for (RssParser.RssEntry rssEntry : rssList) {
                    description.append(rssEntry.title + "&#160;&#160;" + separator + "&#160;&#160;");
                    itemCount++;
                }
            } catch (XmlPullParserException | IOException e1) {
                e1.printStackTrace();
                return new SpannableStringBuilder().append(contextRef.get().getResources().getString(R.string.errorDownloading));
            }
        }

        // Cuts the text down to about the first 3000 characters.
        if (description.length() > 3000)
            description = description.delete(3000, description.length() - 1);

        // Fake scroll feeds with less than 3000 characters by filling it up
        while (description.length() > 0 && description.length() < 3000) {
            description.append(description);
        }

        // A failure to record the update time is only logged and does not throw away the fetched
        // text.
        try {
            // Save last updated date
            RssMain.setLastUpdate(contextRef.get(), feedTitle, Settings.now());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return description;
    }

    /**
     * Query tail added to every rss2json request: the API key and ordering by publication date.
     */
    public static String apiQuery() {
        return "&api_key=YOUR_API_KEY&order_by=pubDate";
    }

    protected SpannableStringBuilder loadFeed(String... feeds) {
        // Only the first argument is used.
        String feed = feeds[0];
        SpannableStringBuilder description;
        description = new SpannableStringBuilder();

        // if this is a scheduled update then download news but if no then just read from the cache.
        if (!useCache) {
            description = fetchFeed(feed);
        } else {
            // just read from the cache
            ArrayList<FeedItem> cache = RssMain.loadFeedArticles(contextRef.get(), feed);

            //else use cache
            StringBuilder loadingFeed = new StringBuilder();
            // Cached titles are joined in the same title, spaces and separator format as
            // fetchFeed, but without the cut and padding to 3000 characters.
            String separator = Settings.getWidgetString(contextRef.get(), "separator", widgetId);


            // print cache to text view
            if (!cache.isEmpty()) {
                for (int i = 0; i < cache.size(); i++) {
                    loadingFeed.append(Html.fromHtml(cache.get(i).getTitle())).append("&#160;&#160;").append(separator).append("&#160;&#160;");
                }
                description.append(loadingFeed.toString());
            } else // no cache, so download now
            {
                // An empty cache means nothing is stored for this feed yet.
                description = fetchFeed(feed);
            }

        }

        return description;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    protected void updateWidget(SpannableStringBuilder description) {

        // Replaces the downloading or loading label set in onPreExecute with the feed title.
        views.setTextViewText(R.id.title, feedTitle);

        // A failed fetch is detected by matching the whole text against the error string. On
        // failure the previous headline stays in place and a forced update is flagged.
        if (description.toString().equals(contextRef.get().getResources().getString(R.string.errorDownloading))) {
            Settings.saveBoolean(contextRef.get(), "forceUpdateReceiver", true);
        } else {
            // Save last updated date
            Settings.saveLong(contextRef.get(), "lastUpdate", Settings.now());

            views.setTextViewText(R.id.desc, Html.fromHtml(description.toString()));

        }

        // A widget id of zero pushes the views to every widget.
        if (widgetId != 0)
            WidgetUpdateService.bindWidget(contextRef.get(), views, widgetId);
        else
            WidgetUpdateService.updateAllWidgets(contextRef.get(), views);

    }

    @Override
    protected SpannableStringBuilder doInBackground(String... feeds) {
        return loadFeed(feeds[0]);
    }

    @Override
    protected void onPostExecute(SpannableStringBuilder description) {
        updateWidget(description);
    }

    @Override
    public void onPreExecute() {
        // A title stored for this widget is tried first. If it is missing, the global feed name is
        // used and saved as this widget's current feed. If neither can be read, empty widgets are
        // refreshed and the task is cancelled.
        if (widgetId != 0) {
            try {
                feedTitle = Settings.getFeedTitle(contextRef.get(), widgetId).toString();
            } catch (Exception e) {
                try {
                    CharSequence name = Settings.getFeedName(contextRef.get());
                    feedTitle = name.toString();
                    Settings.saveWidgetString(contextRef.get(), "currentFeed", feedTitle, widgetId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    WidgetUpdateService.refreshEmptyWidgets(contextRef.get());
                    cancel(true);
                }
                e.printStackTrace();
            }

        } else {
            try {
                CharSequence name = Settings.getFeedName(contextRef.get());
                feedTitle = name.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
                WidgetUpdateService.refreshEmptyWidgets(contextRef.get());
                cancel(true);
            }
        }


        // check if feed is outdated according to refresh interval or the cache should not be used
        if (Settings.isUpdateDue(contextRef.get(), feedTitle) || !useCache) {

            useCache = false;
            views.setTextViewText(R.id.title, contextRef.get().getResources().getString(R.string.downloading));

            Settings.saveLong(contextRef.get(), "lastUpdate", Settings.now());
            Settings.saveString(contextRef.get(), "forceUpdate", "false");

        } else {

            // Update time not up so just load from cache
            views.setTextViewText(R.id.title, contextRef.get().getResources().getString(R.string.loading));
            useCache = true;
        }
    }
}
