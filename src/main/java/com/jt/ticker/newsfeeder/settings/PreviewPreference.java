/*
 * Shows a live copy of the ticker widget inside a preference screen, using the settings of
 * `Settings.widgetId`. `onCreateView` runs first: it resolves the feed name and URL, loads the
 * articles, and marks the background and the layout animation as pending. `onBindView` then looks
 * up the row's child views and calls `refresh`. `refresh` builds the scrolling headline text and
 * applies the text size, colors, title bar visibility, pending animation and backgrounds, and the
 * title icon. The public pending flags and containers are shared state that other code can set
 * before calling `refresh` again; `refresh` needs the views bound first.
 */
package com.jt.ticker.newsfeeder.settings;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PreviewPreference extends Preference {
    /**
     * Set in `onCreateView` and cleared once `refresh` has applied the layout animation. Later
     * refreshes keep the current animation unless a caller sets the flag again.
     */
    public boolean animationPending;
    /**
     * Same pattern for the title bar and description backgrounds: they are applied on the first
     * `refresh` after the flag is set, then the flag is cleared.
     */
    public boolean widgetPending = false;
    /**
     * Context of the most recently bound row view, stored in `onBindView`.
     */
    public Context viewContext;
    /**
     * Application context taken in `onCreateView` and handed to `refresh` by `onBindView` for
     * every settings lookup.
     */
    private Context appContext;
    /**
     * Articles loaded in `onCreateView`; null if nothing has loaded yet. `buildPreviewText`
     * replaces it with the sorted list.
     */
    private ArrayList<FeedItem> feeds;
    private String feedUrl, feedName;
    private final String logTag = "PreviewPreference";
    /**
     * View references stay null until `onBindView` has run, so `refresh` must not be called before
     * then.
     */
    private TextView titleView, descView;
    public LinearLayout descContainer;
    public LinearLayout widgetContainer;
    private RelativeLayout widgetTitleBar;
    private ImageView widgetTitleIcon, settingsButton, themeButton;

    /**
     * Standard `Preference` constructors; all state is filled in later by `onCreateView` and
     * `onBindView`.
     */
    public PreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreviewPreference(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreviewPreference(Context context) {
        super(context);
    }

    /**
     * Returns an HTML string for the preview description. Each headline is optionally prefixed by
     * a bracketed timestamp and followed by the separator between non-breaking spaces. With no
     * text at all it falls back to 50 copies of the placeholder description.
     */
    private String buildPreviewText(Context context) {
        StringBuilder builder = new StringBuilder();
        StringBuilder headlines = new StringBuilder();
        String separator = Settings.getWidgetString(context, "separator", Settings.widgetId);
        if (separator == null) {
            separator = "●";
        }

        if (feeds != null) {
            // Sorts by the widget's configured order and stores the sorted list back into `feeds`.
            feeds = RssMain.sortFeeds(feeds, Settings.getWidgetSortOrder(context, Settings.widgetId));

            for (int i = 0; i < feeds.size(); i++) {
                if (!Settings.getWidgetBoolean(context, "timestamps", Settings.widgetId)) {
                    headlines.append(feeds.get(i).getTitle());
                    // "&#160;" is a non-breaking space once Html.fromHtml parses it, so the gaps
                    // around the separator are not collapsed.
                    headlines.append("&#160;&#160;");
                    headlines.append(separator);
                    headlines.append("&#160;&#160;");
                } else {
                    // Ten date format strings, indexed by the widget's "timestamp" setting.
                    List<String> timestampStrings = new ArrayList<>();
                    timestampStrings.add(context.getString(R.string.timestamp1));
                    timestampStrings.add(context.getString(R.string.timestamp2));
                    timestampStrings.add(context.getString(R.string.timestamp3));
                    timestampStrings.add(context.getString(R.string.timestamp4));
                    timestampStrings.add(context.getString(R.string.timestamp5));
                    timestampStrings.add(context.getString(R.string.timestamp6));
                    timestampStrings.add(context.getString(R.string.timestamp7));
                    timestampStrings.add(context.getString(R.string.timestamp8));
                    timestampStrings.add(context.getString(R.string.timestamp9));
                    timestampStrings.add(context.getString(R.string.timestamp10));
                    int timestamp = Settings.getWidgetInt(context, "timestamp", Settings.widgetId);

                    // Settings 0 to 9 pick a format; for example, 3 formats the publish time with
                    // `timestamp4`. Values of 10 and above show a relative time instead.
                    if (timestamp < 10) {
                        headlines.append("[");
                        headlines.append(Settings.formatDate(timestampStrings.get(timestamp), feeds.get(i).getPubDate().getTime()));
                        headlines.append("] ");
                    } else {
                        headlines.append("[");
                        headlines.append(Settings.relativeTimeString(context, feeds.get(i).getPubDate().getTime()));
                        headlines.append("] ");
                    }
                    headlines.append(feeds.get(i).getTitle());
                    headlines.append("&#160;&#160;");
                    headlines.append(separator);
                    headlines.append("&#160;&#160;");
                }

            }
            // The non-empty check below keeps the fill loop from spinning forever and the division
            // from hitting zero when the feed list is empty.
            builder.append(headlines.toString());
            // Repeat the headlines so the scrolling preview is long enough
            if (builder.length() != 0) {
                // Appends whole copies until there are at least 3000 characters, then keeps the
                // whole copies that fit in 3000, and at least one, so the cut never falls inside a
                // headline or an entity. A 700-character pass stops after five copies at 3500 and
                // keeps four, 2800 characters.
                while (builder.length() < 3000) {
                    builder.append(headlines.toString());
                }
                builder.setLength(Math.max(1, 3000 / headlines.length()) * headlines.length());
            }
        }

        // Reached when `feeds` is null or produced no headlines, so the preview still scrolls
        // placeholder text.
        if (builder.length() == 0) {
            for (int i = 0; i < 50; i++) {
                builder.append(context.getResources().getString(R.string.preview_widget_desc));
                builder.append("&#160;&#160;");
                builder.append(separator);
                builder.append("&#160;&#160;");
            }
        }
        return builder.toString();
    }

    /**
     * Settings are read with `context`, while `mContext` is used only for Picasso image loading.
     * All settings are re-read on each call, so calling it again after a change redraws the
     * preview.
     */
    public void refresh(Context context, Context mContext) {
        String previewDesc = buildPreviewText(context);
        titleView.setText(feedName);
        titleView.setTextSize(Settings.getTextSizeSp(context, Settings.widgetId));
        if (widgetPending) {
            Settings.setViewBackground(widgetTitleBar, TickerWidgetProvider.getTitleShape(context, Settings.widgetId));
            descContainer.setBackgroundResource(TickerWidgetProvider.getDescShape(context, Settings.widgetId));
            widgetPending = false;
        }
        titleView.setTextColor(Settings.getTitleTextColor(context, Settings.widgetId));
        // With feed prefs disabled, the whole title bar is hidden together with its icon and both
        // buttons.
        if (!Settings.getFeedPrefsEnabled(context, Settings.widgetId)) {
            widgetTitleIcon.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            themeButton.setVisibility(View.GONE);
            widgetTitleBar.setVisibility(View.GONE);
        } else {
            widgetTitleIcon.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            themeButton.setVisibility(View.VISIBLE);
            widgetTitleBar.setVisibility(View.VISIBLE);
        }
        if (animationPending) {
            String speed = Settings.getWidgetString(context, "widget_speed", Settings.widgetId);
            if (speed == null) {
                speed = "none";
            }
            // A missing speed becomes "none", which falls to the default medium animation like any
            // unknown value. For example, "Fast" with `rev_widget` true loads the reversed fast
            // animation.
            switch (speed) {
                case "Fast":
                    if (Settings.getWidgetBoolean(context, "rev_widget", Settings.widgetId)) {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.rev_slidinganimation_fast));
                    } else {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.slidinganimation_fast));
                    }
                    break;
                case "Slow":
                    if (Settings.getWidgetBoolean(context, "rev_widget", Settings.widgetId)) {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.rev_slidinganimation_slow));
                    } else {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.slidinganimation_slow));
                    }
                    break;
                default:
                    if (Settings.getWidgetBoolean(context, "rev_widget", Settings.widgetId)) {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.rev_slidinganimation_medium));
                    } else {
                        widgetContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.slidinganimation_medium));
                    }
            }
            animationPending = false;
        }
        // `Html.fromHtml` turns the `&#160;` entities into non-breaking spaces.
        descView.setText(Html.fromHtml(previewDesc));
        descView.setTextSize(Settings.getTextSizeSp(context, Settings.widgetId));
        descView.setTextColor(Settings.getHeadlineTextColor(context, Settings.widgetId));
        String url = RssMain.faviconUrl(feedUrl);
        // A single feed whose name is not the app name gets its site favicon. The all-feeds view,
        // and the app-name fallback used when the title lookup fails, get the generic widget box
        // drawable.
        if (!Settings.getWidgetBoolean(context, "allFeedsShowing", Settings.widgetId) && !feedName.equals(context.getResources().getString(R.string.app_name))) {
            Picasso.with(mContext)
                    .load(url)
                    .into(widgetTitleIcon);
        } else {
            Picasso.with(mContext)
                    .load(Settings.getWidgetBoxDrawable(Settings.isDarkTheme))
                    .into(widgetTitleIcon);
        }

    }
    /**
     * Binds the child views of the row, then draws the preview: the application context is used
     * for settings and the view's context for Picasso.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        viewContext = view.getContext();
        descView = (TextView) view.findViewById(R.id.preview_desc);
        descContainer = (LinearLayout) view.findViewById(R.id.preview_desc_container);
        titleView = (TextView) view.findViewById(R.id.preview_title);
        widgetContainer = (LinearLayout) view.findViewById(R.id.preview_widget_container);
        widgetTitleBar = (RelativeLayout) view.findViewById(R.id.preview_appwidget_title);
        widgetTitleIcon = (ImageView) view.findViewById(R.id.preview_widget_title_icon);
        settingsButton = (ImageView) view.findViewById(R.id.preview_widget_settings_button);
        themeButton = (ImageView) view.findViewById(R.id.preview_widget_theme_button);
        refresh(appContext, view.getContext());
    }

    /**
     * Marks both pending flags, so a newly created row gets its backgrounds and animation on the
     * first bind.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        animationPending = true;
        widgetPending = true;
        appContext = parent.getContext().getApplicationContext();

        // If the title lookup throws, the name falls back to the app name and `feedUrl` keeps
        // whatever value it had.
        try {
            feedName = Settings.getFeedTitle(appContext, Settings.widgetId).toString();
            feedUrl = WidgetUpdateService.getFeedKey(appContext, feedName);

        } catch (Exception e) {
            e.printStackTrace();
            feedName = appContext.getResources().getString(R.string.app_name);
        }
        // A loading failure is only printed, leaving `feeds` as it was; `buildPreviewText` then
        // uses that list or the placeholder.
        try {
            if (!Settings.getWidgetBoolean(appContext, "allFeedsShowing", Settings.widgetId)) {
                feeds = RssMain.loadFeedArticles(appContext, feedUrl);
            } else {
                feeds = RssMain.loadAllFeeds(appContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateView(parent);
    }
}
