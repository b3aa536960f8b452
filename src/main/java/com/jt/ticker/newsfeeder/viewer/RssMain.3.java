package com.jt.ticker.newsfeeder.viewer;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.WrapContentGridLayoutManager;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

public class RssMain extends AppCompatActivity implements DrawerFragment.DrawerCallbacks {
    /**
     * These flags are static, so every instance and the static helpers here such as
     * buildArticleHtml read the same values.
     */
    public static boolean compactLayout, drawerOpen, savedArticlesShowing, darkTheme;
    public String currentFeedName;
    public CustomRecyclerView recyclerView;
    private boolean isLinearLayout;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private WrapContentGridLayoutManager gridLayoutManager;
    private WeakReference<Context> contextRef;

    /**
     * The relaxed whitelist plus hr, iframe, video and source. Media src and poster attributes
     * keep only http and https URLs, and any other scheme is dropped by Jsoup.clean.
     */
    private static Whitelist articleWhitelist() {
        return Whitelist.relaxed()
                .addTags("hr", "iframe", "video", "source")
                .addAttributes("iframe", "src", "width", "height", "allowfullscreen", "frameborder")
                .addAttributes("video", "src", "poster", "controls", "width", "height")
                .addAttributes("source", "src", "type")
                .addProtocols("iframe", "src", "http", "https")
                .addProtocols("video", "src", "http", "https")
                .addProtocols("video", "poster", "http", "https")
                .addProtocols("source", "src", "http", "https");
    }

    /**
     * Builds a complete HTML page for one article. It is coloured by the static darkTheme flag and
     * uses the app's colour resources.
     */
    public static String buildArticleHtml(Context c, String fromTitle, String fromDesc, String pubDate) {
        // The title may keep only simple text formatting. The description gets the wider article
        // whitelist.
        fromTitle = Jsoup.clean(fromTitle, Whitelist.simpleText());
        fromDesc = Jsoup.clean(fromDesc, articleWhitelist());
        StringBuilder s = new StringBuilder();
        String colorBackground, colorForeground;
        // The mask drops the alpha byte so %06X gives exactly six hex digits. For example,
        // Color.BLACK 0xFF000000 becomes "#000000".
        colorBackground = String.format("#%06X", (darkTheme ? Color.BLACK : ContextCompat.getColor(c.getApplicationContext(),
                R.color.colorPrimary)) & 0xFFFFFF);
        colorForeground = String.format("#%06X", (darkTheme ? ContextCompat.getColor(c.getApplicationContext(),
                R.color.textColorPrimary) : ContextCompat.getColor(c.getApplicationContext(),
                R.color.textColorPrimaryDark))
                & 0xFFFFFF);
        String linkTitle = "<body><center><font size=5>" + fromTitle + "<br><hr></center></font>";
        String css = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style type=\"text/css\">" +
                "   body {\n" +
                "    background-color: " + colorBackground + ";\n" +
                "    color: " + colorForeground + ";\n" +
                "    margin-left: auto;\n" +
                "    margin-right: auto;\n" +
                "    word-wrap: break-word;\n" +
                "    padding: 10px 15px 10px 15px;\n" +
                "  }" +
                "@media screen {\n" +
                "  img {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    margin-right: auto;\n" +
                "    margin-left: auto;\n" +
                "  }" +
                "  iframe {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    max-height: 90%;\n" +
                "    margin: 20px auto;\n" +
                "  }" +
                "  video {\n" +
                "    display: block;\n" +
                "    width: auto;\n" +
                "    height: auto;\n" +
                "    max-width: 100%;\n" +
                "    max-height: 90%;\n" +
                "    margin: 20px auto;\n" +
                "  }" +
                "}" +
                "</style>";
        // the styles go into a nested head element appended to the parsed title's head
        Element head = Jsoup.parse(fromTitle).head().appendElement("head").append(css);
        // head's string form is its HTML, so the stylesheet comes before the title markup and the
        // cleaned description.
        s.append(head + linkTitle).append(fromDesc);
        // The joined head, title and description are parsed again so jsoup builds one normalised
        // document before the img and div selections.
        Document document = Jsoup.parse(s.toString());
        Elements imgs = document.select("img");
        Elements div = document.select("div");

        // Inline size and style attributes are removed so the stylesheet's max-width of 100%
        // decides image and block width.
        imgs.removeAttr("style");
        imgs.removeAttr("height");
        imgs.removeAttr("width");
        div.removeAttr("style");

        for (Element img : imgs) {
            String src = img.attr("src");
            if (src.contains("?w=")) {
                src.substring(0, src.indexOf("?"));
            }
        }

        // The footer is added only for a non-null, non-empty pubDate. While saved articles are
        // showing, the "updated" label and the date are both left out and only the spacing
        // remains.
        document.append((pubDate != null && !pubDate.isEmpty()) ? ("<br><br><font size=2>" + (savedArticlesShowing ? "" : (c.getString(R.string.updated)) + " " + pubDate) + "</font><br><br><br><br>") : "");

        Elements links = document.select("a");
        // Links are unwrapped so their text stays in the article but nothing in it is tappable.
        links.unwrap();
        return document.html();
    }

    /**
     * Sorts the given list in place and returns that same list. Orders: 0 newest first, 1 oldest
     * first, 2 title Z to A, 3 title A to Z, 4 random. Any other value leaves the order unchanged.
     * Exceptions from sorting are printed, not thrown.
     */
    public static ArrayList<FeedItem> sortFeeds(ArrayList<FeedItem> itemsList, int order) {
        switch (order) {
            case 0:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                        @Override
                        public int compare(final FeedItem eItem, final FeedItem eItem2) {
                            // If either item has no date, the pair compares as equal.
                            return eItem.getPubDate() != null && eItem2.getPubDate() != null ?
                                    eItem2.getPubDate().compareTo(eItem.getPubDate()) : 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                        @Override
                        public int compare(final FeedItem eItem, final FeedItem eItem2) {
                            return eItem != null && eItem2 != null ? Long.valueOf(eItem.getPubDate().getTime()).compareTo(
                                    Long.valueOf(eItem2.getPubDate().getTime()))
                                    : 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                                @Override
                                public int compare(final FeedItem eItem, final FeedItem eItem2) {
                                    return eItem != null && eItem2 != null ? eItem2.getTitle().compareTo(
                                            eItem.getTitle()) : 0;
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Collections.sort(itemsList, new Comparator<FeedItem>() {
                                @Override
                                public int compare(final FeedItem eItem, final FeedItem eItem2) {
                                    return eItem != null && eItem2 != null ? eItem.getTitle().compareTo(
                                            eItem2.getTitle()) : 0;
                                }
                            }
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    Collections.shuffle(itemsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return itemsList;
    }

    /**
     * Widget ids are read again on every call and stored in the provider's static field. Widgets
     * get a no-feeds view unless the feedTitleList file exists.
     */
    public static void updateWidgets(final Context context) {
        ComponentName myWidget = new ComponentName(context.getApplicationContext(), TickerWidgetProvider.class);
        TickerWidgetProvider.widgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(myWidget);
        for (final int s : TickerWidgetProvider.widgetIds) {

            if (new File(context.getFilesDir(), "feedTitleList").exists()) {
                if (!Settings.getWidgetBoolean(context, "allFeedsShowing", s)) {
                    final RemoteViews views = new RemoteViews(context.getPackageName(), Settings.getWidgetLayoutId(context.getApplicationContext(), s));
                    updateWidgetViews(context, views, s);
                } else {
                    updateWidget(context.getApplicationContext(), s);
                }
            } else {
                WidgetUpdateService.showNoFeeds(context.getApplicationContext(), s);
            }

        }
    }

    /**
     * Fills one widget's RemoteViews with header state, text style and the scrolling headline
     * string, then binds it. It returns early without binding when no feed title can be found.
     */
    public static void updateWidgetViews(final Context context, final RemoteViews views, final int s) {
        if (Settings.getFeedPrefsEnabled(context, s)) {
            views.setViewVisibility(R.id.widget_settings_button, View.VISIBLE);
            views.setViewVisibility(R.id.widget_theme_button, View.VISIBLE);
            views.setViewVisibility(R.id.appwidget_title, View.VISIBLE);

            if (!FeedDownloadTask.isDownloading) {
                views.setViewVisibility(R.id.widget_progress, View.GONE);
                views.setViewVisibility(R.id.widget_title_icon, View.VISIBLE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space, so the header does not shift
                // while the progress indicator shows.
                views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
                views.setViewVisibility(R.id.widget_title_icon, View.INVISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.widget_settings_button, View.GONE);
            views.setViewVisibility(R.id.widget_theme_button, View.GONE);
            views.setViewVisibility(R.id.appwidget_title, View.GONE);
            views.setViewVisibility(R.id.widget_progress, View.GONE);
            views.setViewVisibility(R.id.widget_title_icon, View.GONE);
        }

        final int asSp = Settings.getTextSizeSp(context, s);
        views.setFloat(R.id.title, "setTextSize", asSp);
        views.setFloat(R.id.desc, "setTextSize", asSp);
        views.setTextColor(R.id.title, Settings.getTitleTextColor(context, s));
        views.setTextColor(R.id.desc, Settings.getHeadlineTextColor(context, s));
        final SpannableStringBuilder widgetContent = new SpannableStringBuilder();
        CharSequence cTitle = Settings.getFeedTitle(context, s); // uses pref here to get title
        String title;
        // Title lookup order: this widget's saved title, then the app-wide feed name, then the
        // first saved feed title. The last one is also stored as this widget's currentFeed.
        if (cTitle == null) {
            cTitle = Settings.getFeedName(context);
            if (cTitle == null) {
                if (new File(context.getFilesDir(), "feedTitleList").exists()) {
                    cTitle = (CharSequence) WidgetUpdateService.loadFeedTitles(context).get(0);
                    Settings.saveWidgetString(context, "currentFeed", cTitle.toString(), s);
                } else {
                    // Nothing has been bound to this widget yet, so the empty-widget refresh
                    // handles it instead.
                    WidgetUpdateService.refreshEmptyWidgets(context);
                    return;
                }
            }
        }
        title = cTitle.toString();

        final String feedPrefName = WidgetUpdateService.getFeedKey(context, title); // loads pref name for getting content here
        final ArrayList<FeedItem> tempList = loadFeedArticles(context, feedPrefName);
        final ArrayList<FeedItem> items = sortFeeds(tempList, Settings.getWidgetSortOrder(context, s));
        StringBuilder content;
        content = new StringBuilder();
        String separator = Settings.getWidgetString(context, "separator", s);

        if (separator == null) {
            // Default separator is a filled circle.
            separator = "\u25cf";
        }

        // With no items, the widget still gets its title, and the headline text is left empty.
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {

                if (!Settings.getWidgetBoolean(context, "timestamps", s)) {
                    // &#160; is a non-breaking space. Html.fromHtml keeps it, so each separator
                    // stays padded by two spaces on each side instead of being collapsed.
                    content.append(items.get(i).getTitle()).append("&#160;&#160;").append(separator).append("&#160;&#160;");
                } else {
                    // show timestamp
                    List<String> timestamps = new ArrayList<>();
                    long time;
                    try {
                        time = items.get(i).getPubDate().getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A missing or unreadable date falls back to ten days before now:
                        // 864000000 ms is 10 × 86400000 ms.
                        time = System.currentTimeMillis() - 864000000;
                    }
                    timestamps.add(context.getString(R.string.timestamp1));
                    timestamps.add(context.getString(R.string.timestamp2));
                    timestamps.add(context.getString(R.string.timestamp3));
                    timestamps.add(context.getString(R.string.timestamp4));
                    timestamps.add(context.getString(R.string.timestamp5));
                    timestamps.add(context.getString(R.string.timestamp6));
                    timestamps.add(context.getString(R.string.timestamp7));
                    timestamps.add(context.getString(R.string.timestamp8));
                    timestamps.add(context.getString(R.string.timestamp9));
                    timestamps.add(context.getString(R.string.timestamp10));
                    int timestampStyle = Settings.getWidgetInt(context, "timestamp", s);
                    // Styles 0 to 9 pick one of the ten format patterns above by index. Any value
                    // of 10 or more shows a relative time instead.
                    String dateStr = timestampStyle < 10 ? ("[" + Settings.formatDate(timestamps.get(timestampStyle), time) + "] ") : ("[" + Settings.relativeTimeString(context, time) + "] ");
                    content.append(dateStr).append(items.get(i).getTitle()).append("&#160;&#160;").append(separator).append("&#160;&#160;");
                }
            }
            widgetContent.append(content.toString());
            // This check keeps the loop below from running forever, since appending an empty
            // string never brings the length up to 3000.
            if (widgetContent.length() != 0) {
                // The headline text is repeated until it reaches at least 3000 characters so the
                // ticker has a long run to scroll. For example, 700 characters of headlines become
                // five copies, 3500 characters, before the trim below.
                while (widgetContent.length() < 3000) {
                    widgetContent.append(content.toString());
                }
                widgetContent.delete(2999, widgetContent.length() - 1);

            }
        }
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.desc, Html.fromHtml(widgetContent.toString()));

        WidgetUpdateService.bindWidget(context, views, s);

    }

    /**
     * Appends the item to the serialized saved list unless an entry with the same link is already
     * there. The whole list is rewritten each time.
     */
    public static void saveArticle(Context c, FeedItem item) {
        Context dummyContext = c.getApplicationContext();
        ArrayList<FeedItem> saved = loadSavedArticles(dummyContext);
        if (saved != null) {
            for (FeedItem f : saved) {
                if (f.getLink().equals(item.getLink())) {
                    Settings.showToast(dummyContext, c.getResources().getString(R.string.already_saved));
                    return;
                }
            }
            saved.add(item);
            try {
                File f = new File(c.getFilesDir(), "saved");
                // The old file is deleted and created again, so the new write never lands on top
                // of stale bytes.
                f.delete();
                f.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(saved);
                objectOutputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Settings.showToast(dummyContext, "Saved: " + item.getTitle());
        } else {
            ArrayList<FeedItem> toWrite = new ArrayList<>();
            toWrite.add(item);
            try {
                File f = new File(c.getFilesDir(), "saved");
                f.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(toWrite);
                objectOutputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Settings.showToast(dummyContext, "Saved: " + item.getTitle());

        }

    }

    public static void setLastUpdate(Context c, String currentFeed, long date) {
        try {
            // Slashes are removed from the key. For example, "news/tech" is stored as
            // "newstechUPDATE".
            Settings.saveLong(c, currentFeed.replace("/", "") + "UPDATE", date);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Keeps a serialized map from feed name to view mode in the "viewmode" file. Errors are
     * printed and nothing is thrown.
     */
    public static void saveViewMode(Context c, String f, String viewMode) {
        try {
            HashMap<String, String> map;
            File view = new File(c.getFilesDir(), "viewmode");
            if (view.exists()) {
                File viewTemp = new File(c.getFilesDir(), "viewmode.tmp");
                FileInputStream inputStream = new FileInputStream(view);
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                map = (HashMap<String, String>) objectInputStream.readObject();
                objectInputStream.close();
                inputStream.close();

                // The updated map goes to a temporary file first and then replaces the old file. A
                // failed write therefore leaves the previous map in place.
                FileOutputStream fileOutputStream = new FileOutputStream(viewTemp);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                if (map.containsKey(f)) {
                    map.remove(f);
                    map.put(f, viewMode);
                } else {
                    map.put(f, viewMode);
                }

                objectOutputStream.writeObject(map);
                objectOutputStream.close();
                fileOutputStream.close();
                viewTemp.renameTo(view);

            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(view);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                map = new HashMap<>();
                map.put(f, viewMode);

                objectOutputStream.writeObject(map);
                objectOutputStream.close();
                fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list is never written, so an empty download does not replace stored articles.
     */
    public static void saveFeedList(Context c, String f, ArrayList<FeedItem> itemsList) {
        if (!itemsList.isEmpty()) {
            writeFeedList(c, f, itemsList);
        }
    }

    /**
     * The combined list goes to the cache directory, not the files directory.
     */
    public static void cacheAllFeeds(Context c, ArrayList<FeedItem> sortedItems) {
        String fileName = "all";
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(c.getCacheDir(), fileName));
            Log.e("RssMain", "cacheAllFeeds: caching feeds");
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(sortedItems);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses list or grid and the column count from orientation, the feed's layout mode and the
     * smallest width in dp. For example, in landscape with "linear" mode and 600 dp you get a
     * 2-column grid. Any failure is printed and the current layout manager stays in place.
     */
    private void updateLayoutManager(Configuration newConfig) {
        final int smallestWidth = getSmallestWidthDp();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //LANDSCAPE
            try {
                String layoutMode = Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                switch (layoutMode) {
                    case "linear":
                        if (smallestWidth > 800) {
                            clearLayoutState();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                            isLinearLayout = false;
                        } else if (smallestWidth >= 550) {
                            clearLayoutState();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 360) {
                            clearLayoutState();
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        } else {
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        }
                        break;

                    case "grid":
                        if (smallestWidth > 700) {
                            clearLayoutState();
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5);
                            isLinearLayout = false;
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth > 550) {
                            clearLayoutState();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4);
                            recyclerView.setLayoutManager(gridLayoutManager);

                        } else if (smallestWidth >= 360) {
                            clearLayoutState();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else {
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        }
                        break;

                    // Any mode other than "linear" or "grid" uses these landscape thresholds.
                    default:
                        if (smallestWidth > 750) {
                            clearLayoutState();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 550) {
                            clearLayoutState();
                            isLinearLayout = false;
                            gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                            recyclerView.setLayoutManager(gridLayoutManager);
                        } else if (smallestWidth >= 360) {
                            clearLayoutState();
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        } else {
                            isLinearLayout = true;
                            linearLayoutManager = new WrapContentLinearLayoutManager(this);
                            recyclerView.setLayoutManager(linearLayoutManager);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            //PORTRAIT
            try {
                String layoutMode = Settings.getLayoutMode(contextRef.get(), Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
                // Portrait grid: over 800 dp gives 5 columns, 551 to 800 gives 4, exactly 550
                // gives 3, and narrower gives 2.
                if (layoutMode.equals("grid")) {
                    if (smallestWidth > 800) {
                        clearCompactLayout();
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 5);
                        isLinearLayout = false;
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth > 550) {
                        clearCompactLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 4);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth == 550) {
                        clearCompactLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        clearCompactLayout();
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                        isLinearLayout = false;
                        recyclerView.setLayoutManager(gridLayoutManager);
                    }
                } else {
                    if (smallestWidth > 800) {
                        clearCompactLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else if (smallestWidth >= 550) {
                        clearCompactLayout();
                        isLinearLayout = false;
                        gridLayoutManager = new WrapContentGridLayoutManager(contextRef.get(), 2);
                        recyclerView.setLayoutManager(gridLayoutManager);
                    } else {
                        clearCompactLayout();
                        linearLayoutManager = new WrapContentLinearLayoutManager(contextRef.get());
                        isLinearLayout = true;
                        recyclerView.setLayoutManager(linearLayoutManager);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
