/*
 * Adapts a list of feed articles to a RecyclerView, building rows in list, grid or card layouts,
 * binding each article's title, date, read state, favicon and thumbnail, and opening the tapped
 * article in the activity's pager. RecyclerView drives it through onCreateViewHolder, which calls
 * inflateHolder and sets the layoutMode field, and then onBindViewHolder, which calls bindHolder
 * and reads that field, so a row is always inflated before it is bound. State is shared with
 * RssMain through its static fields (articles, searchMode, articlePosition, selectedPositions and
 * others) and through this class's static sharedArticles and filterText, which the filter writes
 * and bindHolder and openArticle read. Searching swaps the adapter's list for the filter result,
 * while sortArticles and reloadArticles work on RssMain.articles and point the adapter at it.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.viewer.SingleArticleTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The raw Adapter type is used, so every holder is cast to ArticleHolder. The items list can be
 * replaced by setItems, by the filter's publishResults, by bindHolder's search swap and by its
 * reload after an out-of-range read.
 */
public class RssRecyclerAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Holder most recently built by inflateHolder; each new inflation overwrites it.
     */
    public ArticleHolder currentHolder;
    /**
     * Stored when the adapter is attached; the list-mode thumbnail dialog sizes its image from
     * this view's width and height.
     */
    private RecyclerView recyclerView;
    /**
     * Written by inflateHolder on every inflation and read by bindHolder's grid colouring, so
     * binding uses the mode read at the latest inflation.
     */
    private String layoutMode;
    /**
     * Static result of the last published filter, shared by every adapter instance; null until a
     * filter result has been published.
     */
    public static ArrayList<FeedItem> sharedArticles = null;
    /**
     * Last constraint given to the filter, written on the filter's worker thread; null until a
     * search has run.
     */
    public static CharSequence filterText;
    /**
     * Created lazily by getFilter, so one filter serves this adapter.
     */
    private ArticleFilter filter;
    /**
     * The activity is held weakly, but most methods call get() and use it directly, so the
     * activity must still exist while the adapter is in use.
     */
    private final WeakReference<RssMain> activityRef;
    private ArrayList<FeedItem> items;
    /**
     * Kept for resources and settings lookups; most calls go through its application context.
     */
    private Context context;

    /**
     * Caches the row's child views once per inflated layout so binding does not search the view
     * tree again for each article.
     */
    public class ArticleHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView dateView;
        public final ImageView iconView;
        public final ImageButton moreButton;
        public final RelativeLayout articleContainer;
        public final RelativeLayout listContainer;
        public final RelativeLayout rssContainer;
        public final ImageView feedSiteIcon;
        public final ImageView readIndicator;
        public final CardView cardView;

        ArticleHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.firstLine);
            dateView = (TextView) view.findViewById(R.id.secondLine);
            iconView = (ImageView) view.findViewById(R.id.icon);
            moreButton = (ImageButton) view.findViewById(R.id.recycler_more);
            articleContainer = (RelativeLayout) view.findViewById(R.id.article_container);
            listContainer = (RelativeLayout) view.findViewById(R.id.list_container);
            rssContainer = (RelativeLayout) view.findViewById(R.id.rss_container);
            feedSiteIcon = (ImageView) view.findViewById(R.id.allFeedSite);
            readIndicator = (ImageView) view.findViewById(R.id.article_read);
            cardView = (CardView) view.findViewById(R.id.cardview);
        }
    }

    /**
     * The passed list is also published as RssMain.articles, so sorting or filtering that
     * static list changes this adapter's data too.
     */
    public RssRecyclerAdapter(Activity activity, Context context, ArrayList<FeedItem> items) {
        // The passed activity is cast to RssMain, so any other Activity throws ClassCastException
        // here.
        super();
        this.items = items;
        RssMain.articles = items;
        this.activityRef = new WeakReference<>((RssMain) activity);
        this.context = context;
        setHasStableIds(false);
        // Starts the activity's entry animation for its recyclerView as soon as the adapter is
        // built.
        activityRef.get().animateRecyclerIn(activityRef.get().recyclerView);
    }

    /**
     * Leaves items null, so setItems must be called before getItemCount or bindHolder run, as both
     * read items.
     */
    public RssRecyclerAdapter(Activity activity, Context context) {
        super();
        this.activityRef = new WeakReference<>((RssMain) activity);
        this.context = context;
        setHasStableIds(false);
        activityRef.get().animateRecyclerIn(activityRef.get().recyclerView);
    }

    /**
     * Loads a thumbnail in two stages: first from Picasso's cache only, through the OFFLINE
     * policy, and only if that fails again with the network allowed. The tag set on the view
     * records the result, "exists" after a load and "negative" after both stages fail, and the
     * icon click listener reads it.
     */
    private void loadThumbnail(final ImageView iconView, final String url) {
        final int targetWidth;
        final int targetHeight;

        // Target size grows with the API level: up to 19 gives 75 by 63, 20 to 23 gives 175 by
        // 150, and anything newer gives 350 by 325.
        if (Build.VERSION.SDK_INT <= 19) {
            targetWidth = 75;
            targetHeight = 63;
        } else if (Build.VERSION.SDK_INT <= 23) {
            targetWidth = 175;
            targetHeight = 150;
        } else {
            targetWidth = 350;
            targetHeight = 325;
        }

        RequestCreator request = Picasso.with(context.getApplicationContext()).load(url).resize(targetWidth, targetHeight).networkPolicy(NetworkPolicy.OFFLINE);
        // The dark feed icon is used when viewer_theme is true, the light one otherwise; the same
        // rule picks the placeholder in the retry below.
        int placeHolder = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme") ? R.drawable.feed_icon : R.drawable.feed_icon_light;
        request.placeholder(placeHolder).centerCrop().into(iconView, new Callback() {

            @Override
            public void onSuccess() {
                // Only a loaded image gets the "exists" tag, which lets a list-mode tap show it in
                // a dialog.
                iconView.setTag("exists");
                iconView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                // Same request without the OFFLINE policy, so Picasso may fetch the image over the
                // network.
                Picasso.with(context.getApplicationContext()).load(url).resize(targetWidth, targetHeight).
                        placeholder(Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme") ? R.drawable.feed_icon : R.drawable.feed_icon_light).centerCrop().into(iconView, new Callback() {
                    @Override
                    public void onSuccess() {
                        iconView.setTag("exists");
                        iconView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        iconView.setTag("negative");
                        // Grid and card rows keep the icon slot and show the theme's feed icon,
                        // while list rows hide it with GONE so the text takes the full width.
                        if (Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("grid") || Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("card")) {
                            if (Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme")) {
                                iconView.setImageResource(R.drawable.feed_icon);
                            } else {
                                iconView.setImageResource(R.drawable.feed_icon_light);
                            }
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the tapped row: prepares the activity's article view, sets RssMain.articlePosition,
     * gives the pager an adapter over the filtered or full list, stores the article URL, marks the
     * row read at once and shows the upper webview after a short delay.
     */
    private void openArticle(final ArticleHolder holder, Date date) {
        if (RssMain.fabExpanded) {
            activityRef.get().collapseFab();
        }
        // The article container is looked up again on every open and stored on the activity.
        activityRef.get().contentContainer = (RelativeLayout) activityRef.get().findViewById(R.id.upper_webview_container);
        RssMain.descShowing = true;
        activityRef.get().showSelectedMenu();

        // Set position
        RssMain.articlePosition = holder.getAdapterPosition();
        RssMain.descShowing = true;

        // While searching, articlePosition stays the filtered position, as the pager, built on the
        // filtered list, and the article view's Save and Share use it. The rows are the filter's
        // result whenever bindHolder took them from sharedArticles, an empty search's full list
        // included; before any search has run they are items, as outside search.
        if (RssMain.searchMode && sharedArticles != null) {
            // Records the article's link and title in Settings, the pair that bindHolder's
            // containsArticle check reads to show the row as read.
            Settings.addArticle(context.getApplicationContext(), sharedArticles.get(holder.getAdapterPosition()).getLink(), sharedArticles.get(holder.getAdapterPosition()).getTitle());
            // A new pager adapter is built over the filtered list on every open, so the pager's
            // page indexes match the rows being tapped.
            activityRef.get().articlePager.setAdapter(new ViewerPagerAdapter(activityRef.get(), sharedArticles, activityRef.get().articlePager));
            activityRef.get().articlePager.setCurrentItem(holder.getAdapterPosition());
            ((ViewerPagerAdapter) activityRef.get().articlePager.getAdapter()).position = holder.getAdapterPosition();
            Settings.saveString(context.getApplicationContext(), "currentArticleUrl", sharedArticles.get(holder.getAdapterPosition()).getLink());
            activityRef.get().refreshAdapter(context);
        } else if (RssMain.searchMode && filterText != null && filterText.length() == 0) {
            activityRef.get().refreshAdapter(context);
            return;
        } else {
            // Outside search, or in search before any result exists, the article is loaded by
            // SingleArticleTask on the thread pool with the row's position, and the pager is built
            // over items.
            new SingleArticleTask(activityRef.get(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.getAdapterPosition());
            ViewerPagerAdapter viewerPagerAdapter = new ViewerPagerAdapter(activityRef.get(), items, activityRef.get().articlePager);
            activityRef.get().articlePager.setAdapter(viewerPagerAdapter);
            activityRef.get().articlePager.setCurrentItem(holder.getAdapterPosition());
            ((ViewerPagerAdapter) activityRef.get().articlePager.getAdapter()).position = holder.getAdapterPosition();
            Settings.saveString(context.getApplicationContext(), "currentArticleUrl", items.get(holder.getAdapterPosition()).getLink());
        }

        // Rebuilds the options menu now that an article is showing.
        activityRef.get().invalidateOptionsMenu();
        // The row is marked read at once with the read drawable; the next bind picks read or
        // read_black by theme.
        holder.readIndicator.setImageResource(R.drawable.read);
        holder.titleView.setTypeface(null, Typeface.NORMAL);
        // The Handler is bound to the looper of the thread handling the click, so showUpperWebview
        // runs there 80 ms later.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activityRef.get().showUpperWebview();
            }
        };

        // Delaying showUpperWebview by 80 ms lets the work above run first on the same looper.
        handler.postDelayed(runnable, 80);
        // The position is added only once, so repeated opens of one row leave a single entry.
        if (!RssMain.selectedPositions.contains(RssMain.articlePosition)) {
            RssMain.selectedPositions.add(RssMain.articlePosition);
            Log.e("RssRecyclerAdapter", "readPosition: " + RssMain.articlePosition);
        }

        // Unread counts and checked ids are reloaded in the background after every open.
        new UnreadCountTask(context.getApplicationContext(), activityRef.get().drawerLayout).execute();
        new CheckedIdsLoader(activityRef.get()).execute();
    }

    // Creates and returns an empty RecyclerView adapter.
    public static RecyclerView.Adapter<ArticleHolder> createEmptyAdapter() {
        // The adapter reports zero items, so RecyclerView has no row to create or bind, and
        // inflateHolder's null and the empty bindHolder are not reached.
        return new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindHolder((ArticleHolder) holder, position);
            }

            public ArticleHolder inflateHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return inflateHolder(parent, viewType);
            }

            public void bindHolder(ArticleHolder holder, int position) {
            }
        };
    }

    /**
     * Maps the global default view mode, capitalised as "List", "Grid" or "Card", to a layout; any
     * other value keeps the list layout, and so does an exception, such as the
     * NullPointerException a switch on a null string throws.
     */
    private int getLayoutResource() {
        int layout = R.layout.new_rss_layout;
        try {
            switch (Settings.getDefaultViewmode(context.getApplicationContext())) {
                case "List":
                    layout = R.layout.new_rss_layout;
                    break;
                case "Grid":
                    layout = R.layout.new_rss_grid_layout;
                    break;
                case "Card":
                    layout = R.layout.new_rss_card_layout;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Dark popup style when viewer_theme is true, the light one otherwise.
     */
    private int getPopupMenuStyle() {
        if (Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme")) {
            return R.style.PopupMenuStyleDark;
        }
        return R.style.PopupMenuStyle;
    }

    @Override
    public int getItemCount() {
        // In all-feeds mode outside saved mode the count comes from RssMain.allFeedsNext, not
        // from items, so it can exceed the list. For example, with allFeedsNext at 120 and 100
        // loaded items, positions 100 to 119 reach the IndexOutOfBoundsException branch in
        // bindHolder, which reloads the list. An allFeedsNext of 0 means no page limit is known,
        // so every item counts.
        return (RssMain.searchMode) ? items.size() : (!RssMain.allFeedsActive || RssMain.savedArticlesShowing || RssMain.allFeedsNext == 0) ? items.size() : RssMain.allFeedsNext;
    }

    // Inflates the holder view for the current layout mode
    public ArticleHolder inflateHolder(ViewGroup parent, int viewType) {
        View itemView;
        try {
            // Per-feed modes are lower case. "linear" is the list layout, and any other value or
            // failure falls back to the default view mode. Saved articles have a mode of their own.
            layoutMode = Settings.getLayoutMode(context.getApplicationContext(), RssMain.savedArticlesShowing ? context.getString(R.string.savedarticles) : Settings.getFeedName(context.getApplicationContext()).toString());
            // For example "grid" inflates the grid layout, while a value such as "Card" with a
            // capital letter matches no case and falls to the default view mode.
            switch (layoutMode) {
                case "grid":
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_rss_grid_layout, parent, false);
                    break;

                case "card":
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_rss_card_layout, parent, false);
                    break;

                case "linear":
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_rss_layout, parent, false);
                    break;

                default:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResource(), parent, false);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            itemView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResource(), parent, false);
        }

        // Store the current ViewHolder in a field
        currentHolder = new ArticleHolder(itemView);
        return currentHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is cast to ArticleHolder, which holds because inflateHolder only creates
        // that type.
        bindHolder((ArticleHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (activityRef != null) {
            activityRef.get().feedTask = null;
        }
        this.recyclerView = recyclerView;
        try {
            activityRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for every row that enters the window, so the drawer margins and the progress bar
     * position are set again on each scroll-in.
     */
    public void onHolderAttached(ArticleHolder holder) {
        // The superclass call is made here, because the onViewAttachedToWindow override below only
        // forwards to this method.
        super.onViewAttachedToWindow(holder);
        if (activityRef != null) {
            activityRef.get().updateDrawerMargins(activityRef.get().getStatusBarHeight());
            activityRef.get().adjustProgressBarMargin();
        }
    }

    // Method to set the holder view styles to specific data
    public void bindHolder(final ArticleHolder holder, final int position) {
        // Once a filter result exists, search mode binds from it, and items keeps pointing at it
        // afterwards, so getItemCount also sizes from it.
        if (RssMain.searchMode && sharedArticles != null) {
            items = sharedArticles;
        }

        // Records the position of the most recently bound row for the activity.
        RssMain.lastVisibleItem = holder.getAdapterPosition();

        // actual item layout style
        holder.cardView.setCardBackgroundColor(ColorStateList.valueOf((RssMain.darkTheme) ? Color.BLACK : ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary)));
        // Only grid rows colour their text area and overflow button, using gridTextBackground in
        // the dark theme and gridTextBackgroundDark otherwise.
        if (layoutMode.equals("grid")) {
            holder.rssContainer.setBackgroundColor((RssMain.darkTheme) ? context.getResources().getColor(R.color.gridTextBackground) : context.getResources().getColor(R.color.gridTextBackgroundDark));
            holder.moreButton.setBackgroundColor((RssMain.darkTheme) ? context.getResources().getColor(R.color.gridTextBackground) : context.getResources().getColor(R.color.gridTextBackgroundDark));
        }

        // Hide the article date in saved mode
        if (RssMain.savedArticlesShowing) {
            holder.dateView.setVisibility(View.INVISIBLE);
        } else {
            holder.dateView.setVisibility(View.VISIBLE);
        }

        String title;
        String link;
        String thumbnail;
        String thumbText;
        Date date;

        // An out-of-range read happens when getItemCount uses allFeedsNext and exceeds the loaded
        // list; the list is then reloaded whole and read again, and a second out-of-range read is
        // not caught.
        try {
            title = items.get(holder.getAdapterPosition()).getTitle();
            link = items.get(holder.getAdapterPosition()).getLink();
            thumbnail = items.get(holder.getAdapterPosition()).getThumbnail();
            thumbText = items.get(holder.getAdapterPosition()).getDescription();
            date = items.get(holder.getAdapterPosition()).getDate(); // set date
        } catch (IndexOutOfBoundsException e) {
            if (RssMain.allFeedsActive) {
                items = RssMain.loadAllFeeds(context.getApplicationContext());
            } else {
                items = RssMain.loadCurrentArticles(context.getApplicationContext());
            }
            title = items.get(holder.getAdapterPosition()).getTitle();
            link = items.get(holder.getAdapterPosition()).getLink();
            thumbnail = items.get(holder.getAdapterPosition()).getThumbnail();
            thumbText = items.get(holder.getAdapterPosition()).getDescription();
            date = items.get(holder.getAdapterPosition()).getDate();
        }

        // Set an Epoch date if the current one is null
        if (date == null) {
            date = new Date();
            date.setTime(0);
        }

        // Make the search text bold and underlined
        if (RssMain.searchMode) {
            // Pattern.quote makes the search text literal and (?i) ignores case; with filterText
            // "rss" and the title "Best RSS apps", the match "RSS" keeps the title's own casing,
            // the first occurrence is wrapped in bold and underline tags, and Html.fromHtml
            // renders them.
            Pattern pattern = Pattern.compile("(?i)" + Pattern.quote(String.valueOf(filterText)));
            Matcher m = pattern.matcher(title);
            String text = null;
            if (m.find()) {
                text = m.group();
            }
            // quoteReplacement keeps a dollar sign or backslash in the matched text from being
            // read as a group reference.
            holder.titleView.setText(Html.fromHtml(title.replaceFirst("(?i)" + Pattern.quote(String.valueOf(filterText)), Matcher.quoteReplacement("<b><u>" + text + "</b></u>"))));
        } else {
            holder.titleView.setText(Html.fromHtml(title));
        }

        // Set the title
        if (RssMain.allFeedsActive && !RssMain.descShowing && !RssMain.savedArticlesShowing) {
            activityRef.get().showActionBarTitle(activityRef.get(), context.getString(R.string.all_feeds));
        } else {
            activityRef.get().showActionBarTitle(activityRef.get(), activityRef.get().getActionBarTitle().toString());
        }

        // Mark new and read articles
        if (!Settings.containsArticle(context.getApplicationContext(), link, title, RssMain.cachedTitles)) {
            // Unread rows get the theme's new badge and a bold title, except in saved mode, where
            // titles stay normal.
            if (RssMain.darkTheme) {
                holder.readIndicator.setImageResource(R.drawable.new_box);
            } else {
                holder.readIndicator.setImageResource(R.drawable.new_box_black);
            }
            if (RssMain.savedArticlesShowing) {
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            if (RssMain.darkTheme) {
                holder.readIndicator.setImageResource(R.drawable.read);
            } else {
                holder.readIndicator.setImageResource(R.drawable.read_black);
            }
        }

        // All feeds or saved mode
        if (RssMain.allFeedsActive || RssMain.savedArticlesShowing) {
            // thumbText is reused to hold the feed's favicon value, replacing the description read
            // above.
            thumbText = items.get(holder.getAdapterPosition()).getFeedIcon();
            // Make the feed favicon visible
            if (thumbText != null) {
                // A favicon value of five characters or fewer counts as absent; a zero width and
                // height hide the icon while its visibility stays unchanged.
                if (thumbText.length() > 5) {
                    // A present favicon is sized to the title text size so it lines up with the
                    // title.
                    holder.feedSiteIcon.getLayoutParams().width = (int) Settings.getTitleTextSize(context);
                    holder.feedSiteIcon.getLayoutParams().height = (int) Settings.getTitleTextSize(context);
                    holder.feedSiteIcon.setImageBitmap(RssMain.loadFavicon(context, thumbText));
                } else {
                    holder.feedSiteIcon.getLayoutParams().width = 0;
                    holder.feedSiteIcon.getLayoutParams().height = 0;
                }
            } else {
                holder.feedSiteIcon.getLayoutParams().width = 0;
                holder.feedSiteIcon.getLayoutParams().height = 0;
            }
        } else { // Single feed
            holder.feedSiteIcon.getLayoutParams().width = 0;
            holder.feedSiteIcon.getLayoutParams().height = 0;
        }

        // Grid titles are 2 smaller than the viewer text size; this check uses the current feed's
        // mode even when saved articles are showing, whereas inflateHolder uses the saved-articles
        // mode.
        if (Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("grid")) {
            holder.titleView.setTextSize(Settings.getViewerTextSize(context.getApplicationContext()) - 2);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setTextSize(Settings.getViewerTextSize(context.getApplicationContext()));
        }

        // Load the thumbnail, or show a placeholder or hide it
        try {
            // A null or empty thumbnail, or the value text-over-5-characters, counts as no
            // thumbnail.
            if (thumbnail != null && !thumbnail.isEmpty() && !thumbnail.equals("text-over-5-characters")) {
                loadThumbnail(holder.iconView, thumbnail);
            } else {
                holder.iconView.setTag("negative");
                if (Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("grid") || Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("card")) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    if (RssMain.darkTheme) {
                        holder.iconView.setImageResource(R.drawable.feed_icon);
                    } else {
                        holder.iconView.setImageResource(R.drawable.feed_icon_light);
                    }
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            holder.iconView.setTag("negative");

            if (Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("grid") || Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString()).equals("card")) {
                holder.iconView.setVisibility(View.VISIBLE);
                if (RssMain.darkTheme) {
                    holder.iconView.setImageResource(R.drawable.feed_icon);
                } else {
                    holder.iconView.setImageResource(R.drawable.feed_icon_light);
                }
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        // Set the date
        try {
            // The date is read again by the bind position, not the adapter position; a null date
            // throws here and leaves the label empty, since the epoch date set above is not used
            // for the label.
            holder.dateView.setText(Settings.relativeTimeLabel(context.getApplicationContext(), items.get(position).getDate().getTime()));
        } catch (Exception e) {
            holder.dateView.setText("");
        }

        // Set text styles
        holder.titleView.setTextColor(ContextCompat.getColor(context, (RssMain.darkTheme) ? R.color.textColorPrimary : R.color.textColorPrimaryDark));
        holder.dateView.setTextColor(ContextCompat.getColor(context, (RssMain.darkTheme) ? R.color.dateColorPrimary : R.color.dateColorPrimaryDark));
        // The date is 3 smaller than the viewer text size.
        holder.dateView.setTextSize(Settings.getViewerTextSize(context.getApplicationContext()) - 3);

        // Binding a row means data has arrived, so any pull-to-refresh spinner is stopped.
        if (activityRef.get().swipeRefresh.isRefreshing()) {
            activityRef.get().swipeRefresh.setRefreshing(false);
        }

        holder.moreButton.setImageResource((RssMain.darkTheme) ? R.drawable.ic_more_vert_white_24dp : R.drawable.ic_more_vert_black_24dp);
        // Final copy so the listeners below can capture the date.
        final Date articleDate = date;

        holder.rssContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openArticle(holder, articleDate);
            }
        });

        // Display the overflow popup menu
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While the floating button menu is expanded, the first tap only collapses it and
                // no popup is shown.
                if (RssMain.fabExpanded) {
                    activityRef.get().collapseFab();
                } else {
                    // Set the overflow contextual menu through a PopupMenu
                    PopupMenu popupMenu = new PopupMenu(activityRef.get(), holder.rssContainer, Gravity.END, 0, getPopupMenuStyle());

                    if (RssMain.savedArticlesShowing) {
                        popupMenu.inflate(R.menu.popup_menu_saved);
                    } else {
                        popupMenu.inflate(R.menu.popup_menu);
                    }

                    // Icons are set by index, on items 0 and 1 of whichever menu was inflated.
                    popupMenu.getMenu().getItem(0).setIcon((RssMain.darkTheme) ? R.drawable.content_save : R.drawable.content_save_black);
                    popupMenu.getMenu().getItem(1).setIcon((RssMain.darkTheme) ? R.drawable.ic_share_white_48p : R.drawable.ic_share_black_48p);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.share) {
                                activityRef.get().shareArticle(context.getApplicationContext(), holder.getAdapterPosition());
                            }
                            if (item.getItemId() == R.id.save) {
                                // In search mode the saved article's position in the full list is
                                // found by its link, while the article saved is taken from items,
                                // the filtered list.
                                if (RssMain.searchMode) {
                                    RssMain.articlePosition = activityRef.get().indexOfArticle(sharedArticles.get(holder.getAdapterPosition()).getLink());
                                }
                                RssMain.saveArticle(context, items.get(holder.getAdapterPosition()));
                            }
                            if (item.getItemId() == R.id.remove) {
                                // deleteArticle works from articlePosition, so it is set just
                                // before the call.
                                RssMain.articlePosition = holder.getAdapterPosition();
                                activityRef.get().deleteArticle(context.getApplicationContext());
                            }
                            return true;
                        }
                    });
                    // Show the menu
                    popupMenu.show();
                }
            }
        });

        // List mode - show the thumbnail in a dialog
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only a thumbnail that loaded, tagged "exists", can open the dialog; without one
                // a tap opens the article.
                if ((holder.iconView.getTag() != null) && (holder.iconView.getTag().equals("exists"))) {

                    String mode = Settings.getLayoutMode(context.getApplicationContext(), Settings.getFeedName(context.getApplicationContext()).toString());
                    // Grid and card rows treat a thumbnail tap as a tap on the row.
                    if (mode.equals("grid") || mode.equals("card")) {
                        openArticle(holder, articleDate);
                    } else {
                        final Dialog dialog = new Dialog(activityRef.get(), R.style.ArticleDialog);
                        dialog.setContentView(R.layout.dialog_thumbnail);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final ImageView thumbnail = (ImageView) dialog.findViewById(R.id.dialog_thumbnail);
                        // The image is resized to the RecyclerView's size and centerInside keeps
                        // its aspect ratio within that box.
                        Picasso.with(context).load(items.get(holder.getAdapterPosition()).getThumbnail()).resize(recyclerView.getWidth(), recyclerView.getHeight()).centerInside().into(thumbnail);
                        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        dialog.show();

                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        int sWidth = display.getWidth();
                        int sHeight = display.getHeight();

                        // The dialog takes 6/7 of the display width and 4/5 of its height; on a
                        // 1080 by 1920 display that is 925 by 1536, after integer division.
                        dialog.getWindow().setLayout(sWidth * 6 / 7, sHeight * 4 / 5);
                        // Set onClick thumbnail to dismiss dialog
                        thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    openArticle(holder, articleDate);
                }
            }
        });
    }

    // Method to allow updates from other classes to articles
    public void setItems(ArrayList<FeedItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<FeedItem> getItems() {
        return this.items;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onHolderAttached((ArticleHolder) holder);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ArticleFilter();
        }
        return filter;
    }

    /**
     * 0 sorts newest first, 1 oldest first, 2 by title Z to A, 3 by title A to Z. Other values do
     * nothing. Sorting happens in place on RssMain.articles with no change notification.
     */
    public void sortArticles(int sortOrder) {
        switch (sortOrder) {
            case 0:
                try {
                    // Newest first compares the second item's time to the first's, reversing the
                    // order: times 100 and 200 come out as 200 then 100.
                    Collections.sort(RssMain.articles, new Comparator<FeedItem>() {
                        @Override
                        public int compare(FeedItem feed1, FeedItem feed2) {
                            // Null entries compare as equal to anything. An article without a
                            // date counts as dated at the epoch, as its row shows it. Exceptions
                            // thrown during a sort are caught and printed.
                            if (feed1 == null || feed2 == null) {
                                return 0;
                            } else {
                                Long date1 = feed1.getDate() == null ? 0 : feed1.getDate().getTime();
                                return Long.valueOf(feed2.getDate() == null ? 0 : feed2.getDate().getTime()).compareTo(date1);
                            }
                        }
                    });
                    // Points items at the sorted list; when items already is RssMain.articles, as
                    // after the first constructor, the reference stays the same.
                    setItems(RssMain.articles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    Collections.sort(RssMain.articles, new Comparator<FeedItem>() {
                        @Override
                        public int compare(FeedItem feed1, FeedItem feed2) {
                            if (feed1 == null || feed2 == null) {
                                return 0;
                            } else {
                                Long date1 = feed1.getDate() == null ? 0 : feed1.getDate().getTime();
                                return Long.valueOf(date1).compareTo(feed2.getDate() == null ? 0 : feed2.getDate().getTime());
                            }
                        }
                    });
                    setItems(RssMain.articles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Collections.sort(RssMain.articles, new Comparator<FeedItem>() {
                        @Override
                        public int compare(FeedItem feed1, FeedItem feed2) {
                            // String.compareTo is case-sensitive by character code, so in A to Z
                            // order "Zebra" comes before "apple", and this case gives the reverse;
                            // a null title throws and is caught below.
                            return (feed1 == null || feed2 == null) ? 0 : feed2.getTitle().compareTo(feed1.getTitle());
                        }
                    });
                    setItems(RssMain.articles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Collections.sort(RssMain.articles, new Comparator<FeedItem>() {
                        @Override
                        public int compare(FeedItem feed1, FeedItem feed2) {
                            return (feed1 == null || feed2 == null) ? 0 : feed1.getTitle().compareTo(feed2.getTitle());
                        }
                    });
                    setItems(RssMain.articles);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears RssMain.articles in place, which also empties the adapter's old list if it was that
     * list, then gives the adapter a new empty list. The position argument is the count of rows
     * removed: reloadArticles(25) reports rows 0 to 24 removed.
     */
    public void reloadArticles(int position) {
        RssMain.articles.clear();
        setItems(new ArrayList<FeedItem>());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                notifyItemRangeRemoved(0, position);
            }
        };
        // Posting to the main looper lets this be called from any thread; the removal is notified
        // later, on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(run);
    }

    // Method to filter the articles
    private class ArticleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs this on a worker thread. It also writes the static filterText that
            // bindHolder and openArticle read; items is left to publishResults, on the UI thread.
            filterText = constraint;
            FilterResults filterResults = new FilterResults();
            // A non-empty constraint keeps the titles that contain it, ignoring case through
            // toUpperCase, so "news" matches "Daily NEWS"; each match is copied into a new
            // FeedItem built from the same fields.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<FeedItem> filterList = new ArrayList<FeedItem>();
                for (int i = 0; i < RssMain.articles.size(); i++) {
                    if ((RssMain.articles.get(i).getTitle().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        FeedItem temp = new FeedItem(RssMain.articles.get(i).getTitle(), RssMain.articles
                                .get(i).getDescription(), RssMain.articles.get(i).getDate(), RssMain
                                .articles.get(i).getLink(), RssMain.articles.get(i).getThumbnail(), RssMain
                                .articles.get(i).getFeedIcon());
                        filterList.add(temp);
                    }
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                // An empty or null constraint returns RssMain.articles itself, so sharedArticles
                // then refers to the full list, and sorting that list also reorders the search
                // rows.
                filterResults.count = RssMain.articles.size();
                filterResults.values = RssMain.articles;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The old rows are reported removed using the old list's size, and then the new ones
            // inserted: going from 40 rows to 7 removes 0 to 39 and inserts 7.
            sharedArticles = (ArrayList<FeedItem>) results.values;
            notifyItemRangeRemoved(0, items.size());
            items = sharedArticles;
            notifyItemRangeInserted(0, sharedArticles.size());
        }
    }
}
