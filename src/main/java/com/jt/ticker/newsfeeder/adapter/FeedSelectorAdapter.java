/*
 * Lists feed names for a widget's feed picker, each row with a radio button, a title and an icon.
 * A row's radio is checked when its name equals the widget's saved feed title, falling back to the
 * app-wide feed name. Clicking a row saves the name as the current feed for the widget and the
 * app, sets the all-feeds flags and refreshes the widget views. It then finishes the Selector
 * activity. The context, selector reference and feed names must be set before the list is shown,
 * since getView and the click handler use them unchecked.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.Selector;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedSelectorAdapter extends BaseAdapter {

    private static int defaultIndex = -1;
    /**
     * Static, so setWidgetId on any instance changes it for all. A value of 0 makes a click
     * refresh every widget instead of saving a choice.
     */
    public static int widgetId;
    private LayoutInflater inflater;
    private ArrayList<String> feedNames = null;
    private WeakReference<Selector> selectorRef = null;
    private Context context = null;
    private RemoteViews remoteViews;
    /**
     * Fixed at construction; picks the radio tint, the title color and the all-feeds icon.
     */
    private boolean darkTheme;

    public FeedSelectorAdapter(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setWidgetId(int widgetId) {
        FeedSelectorAdapter.widgetId = widgetId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSelectorRef(WeakReference<Selector> selector) {
        this.selectorRef = selector;
    }

    public void setFeedNames(ArrayList<String> feedNames) {
        this.feedNames = feedNames;
    }

    @Override
    public int getCount() {
        return feedNames.size();
    }

    @Override
    public Object getItem(int position) {
        return feedNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View resultView, ViewGroup parent) {
        // A new holder is made on every call, but a recycled view replaces it with the one kept in
        // its tag.
        FeedSelectorHolder holder = new FeedSelectorHolder();
        final Context applicationContext = selectorRef.get().getApplicationContext();
        if (resultView == null) {
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultView = inflater.inflate(R.layout.feed_selector_list_layout, parent, false);

            holder.radio = (RadioButton) resultView.findViewById(R.id.radioButton);
            holder.title = (TextView) resultView.findViewById(R.id.widget_feed_title);
            holder.icon = (ImageView) resultView.findViewById(R.id.widget_feed_icon);
            holder.container = (RelativeLayout) resultView.findViewById(R.id.widget_title_container);

            resultView.setTag(holder);
        } else {
            //recycle layout
            holder = (FeedSelectorHolder) resultView.getTag();
        }

        // The widget-specific title is tried first. Any exception there falls back to the app-wide
        // feed name, and if that also throws, the radio keeps its previous state.
        try {
            holder.radio.setChecked(
                    Settings.getFeedTitle(applicationContext, widgetId)
                            .toString().equals(feedNames.get(position)));
        } catch (Exception e) {
            try {
                holder.radio.setChecked(Settings.getFeedName(applicationContext).toString().equals(feedNames.get(position)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }

        // Looked up with the context set through setContext, not the selector's application
        // context.
        final String feedKey = WidgetUpdateService.getFeedKey(context, feedNames.get(position));
        String imgUri = RssMain.faviconUrl(feedKey);

        // Rows keyed "allfeeds" get the widget box drawable for the current theme instead of a
        // network favicon; feedKey must be non-null for this check.
        if (!feedKey.equals("allfeeds")) {
            // A successful load is followed by a second load into a save target for the same
            // URL.
            Picasso.with(context)
                    .load(imgUri)
                    .placeholder(Settings.getBooleanPref(context, "viewer_theme") ? R.drawable.feed_icon : R.drawable.feed_icon_light)
                    .into(holder.icon, new Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(context)
                                    .load(RssMain.faviconUrl(feedKey))
                                    .into(FeedFinderAdapter.createSaveTarget(context, RssMain.faviconUrl(feedKey)));
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            Picasso.with(context)
                    .load(Settings.getWidgetBoxDrawable(darkTheme))
                    .into(holder.icon);
        }


        // A final copy so the click listener can reach this row's radio.
        final FeedSelectorHolder clickHolder = holder;

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh RemoteViews for the widget's saved layout is built on each click; only
                // the single-feed branch passes it on.
                remoteViews = new RemoteViews(selectorRef.get().getPackageName(), Settings.getWidgetLayoutId(applicationContext, widgetId));
                clickHolder.radio.setChecked(true);

                // With widgetId 0 nothing is saved and every widget is refreshed.
                if (widgetId != 0) {
                    Settings.saveWidgetString(applicationContext, "currentFeed", feedNames.get(position), widgetId);
                    Settings.saveString(applicationContext, "currentFeed", feedNames.get(position));
                    // Stores this list's row index as DrawerFragment's current feed index.
                    DrawerFragment.currentFeedIndex = position;

                    // Only the exact name "All Feeds" takes the aggregate branch; any other name
                    // is treated as a single feed.
                    boolean allFeedsPresent = feedNames.get(position).equals("All Feeds");

                    if (!allFeedsPresent) {
                        Settings.saveString(applicationContext, "forceUpdate", "false");
                        Log.e("FeedSelectAdapter", "onClick: " + feedNames.get(position));
                        // allFeedsShowing lives in three places (app preference, widget
                        // preference, static RssMain.allFeedsActive), and each branch sets all three.
                        Settings.saveBoolean(applicationContext, "allFeedsShowing", false);
                        Settings.saveWidgetBoolean(applicationContext, "allFeedsShowing", false, widgetId);
                        RssMain.allFeedsActive = false;
                        RssMain.updateWidgetViews(context, remoteViews, widgetId);
                    } else {
                        Settings.saveBoolean(applicationContext, "allFeedsShowing", true);
                        Settings.saveWidgetBoolean(applicationContext, "allFeedsShowing", true, widgetId);
                        // This branch refreshes by widget id and only then sets allFeedsActive,
                        // while the single-feed branch sets the flag before updating.
                        RssMain.updateWidget(applicationContext, widgetId);
                        RssMain.allFeedsActive = true;
                    }
                } else {
                    RssMain.updateWidgets(applicationContext);
                }

                // The picker closes after any click, whether or not a widget id was set.
                selectorRef.get().finish();
            }
        };

        // Row and radio share one listener, so tapping either performs the same save.
        holder.container.setOnClickListener(clickListener);
        holder.radio.setOnClickListener(clickListener);
        holder.title.setText(feedNames.get(position));

        // Below API 21 the radio keeps its default tint; the title color is set on all versions.
        if (Build.VERSION.SDK_INT >= 21)
            holder.radio.setButtonTintList(ColorStateList.valueOf(darkTheme ?
                    ContextCompat.getColor(context.getApplicationContext(), R.color.textColorPrimary) :
                    ContextCompat.getColor(context.getApplicationContext(), R.color.textColorPrimaryDark)));
        holder.title.setTextColor((darkTheme ? ContextCompat.getColor(context.getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(context.getApplicationContext(), R.color.textColorPrimaryDark)));
        return resultView;
    }

    private class FeedSelectorHolder {
        RelativeLayout container;
        RadioButton radio;
        TextView title;
        ImageView icon;

        public FeedSelectorHolder() {
        }
    }
}
