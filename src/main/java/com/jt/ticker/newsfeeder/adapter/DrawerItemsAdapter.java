/*
 * Backs the drawer list of feeds, showing each title with its favicon and unread count. Rows use a
 * portrait or landscape layout, and a title equal to RssMain.currentFeedLink is drawn bold. A
 * successful favicon load triggers a second load into a save target from FeedFinderAdapter. Clicks
 * and long clicks go back through the owning RssMain's drawerFragment to select a feed or open the
 * edit dialog. Unread counts come from the list given to setUnreadCounts, or from
 * RssMain.unreadCounts when that list is empty.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DrawerItemsAdapter extends RecyclerView.Adapter {

    /**
     * Held weakly; every bind and click calls get() and assumes the activity is still there.
     */
    public WeakReference<RssMain> mainRef;
    /**
     * Indexed by row in parallel with feedTitles; during binding it is replaced by
     * RssMain.unreadCounts while empty.
     */
    public ArrayList<Integer> unreadCounts;
    public ArrayList<String> feedTitles;
    public DrawerItemHolder lastHolder;
    /**
     * Read once in the constructor, so a theme change shows only in a new adapter.
     */
    private boolean themeEnabled = false;

    public DrawerItemsAdapter(RssMain mainRef, ArrayList<String> feedTitles) {
        this.mainRef = new WeakReference<>(mainRef);
        themeEnabled = Settings.getBooleanPref(this.mainRef.get(), "viewer_theme");
        this.feedTitles = feedTitles;
    }

    @Override
    public int getItemCount() {
        return feedTitles.size();
    }

    public DrawerItemHolder createHolder(ViewGroup parent, int viewType) {
        // Landscape uses drawer_items_ls only when the smallest width is at least 600dp. Portrait
        // and narrower landscape, e.g. 360dp, use drawer_items.
        View v = mainRef.get().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_items, parent, false) :
                //wide screens in landscape get the landscape drawer layout
                mainRef.get().getSmallestWidthDp() >= 600 ?
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_items_ls, parent, false) :
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_items, parent, false);

        lastHolder = new DrawerItemHolder(v);
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        bindHolder((DrawerItemHolder) h, i);
    }

    public void bindHolder(final DrawerItemHolder holder, final int position) {
        holder.title.setText(feedTitles.get(position));
        holder.title.setTextSize(Settings.getViewerTextSize(mainRef.get()));
        holder.title.setTextColor(ContextCompat.getColor(mainRef.get().getApplicationContext(),
                themeEnabled ? R.color.textColorPrimary : R.color.textColorPrimaryDark));
        // The unread count text is always textColorPrimary, whatever the theme.
        holder.unreadCount.setTextColor(ContextCompat.getColor(mainRef.get().getApplicationContext(), R.color.textColorPrimary));

        // Compares currentFeedLink with the displayed title text, so the bold row is the one whose
        // title equals that value.
        if (RssMain.currentFeedLink.equals(holder.title.getText().toString())) {
            holder.title.setTypeface(null, Typeface.BOLD);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }
        final String feedKey = WidgetUpdateService.getFeedKey(mainRef.get(), feedTitles.get(position));
        String imgUri = RssMain.faviconUrl(feedKey);
        // After the icon shows, it is loaded again into a save target built for the same URL.
        // Load errors are ignored.
        Picasso.with(mainRef.get()).load(imgUri).into(holder.feedIcon, new Callback() {
            @Override
            public void onSuccess() {
                Picasso.with(mainRef.get())
                        .load(RssMain.faviconUrl(feedKey))
                        .into(FeedFinderAdapter.createSaveTarget(mainRef.get(), RssMain.faviconUrl(feedKey)));
            }

            @Override
            public void onError() {
            }
        });

        // An index outside the counts, e.g. position 5 with four entries, throws and is caught.
        // The badge then keeps whatever text the view already had.
        try {
            if (unreadCounts.size() != 0)
                holder.unreadCount.setText(String.valueOf(unreadCounts.get(position)));
            else if (RssMain.unreadCounts.size() != 0) {
                unreadCounts = RssMain.unreadCounts;
                holder.unreadCount.setText(String.valueOf(unreadCounts.get(position)));
            } else {
                holder.unreadCount.setText(String.valueOf(0));
            }
        } catch (Exception ignored) {
        }

        // Uses getAdapterPosition at click time rather than the bind position, so the index
        // reflects moves made since binding.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainRef.get().drawerFragment.selectFeed(view.getContext(), holder.getAdapterPosition());
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mainRef.get().drawerFragment.showEditFeedsDialog(mainRef.get(), holder.getAdapterPosition());
                return true;
            }
        });

        // The badge background follows the theme read at construction.
        holder.unreadCount.setBackgroundResource(themeEnabled ? R.drawable.toast_shape : R.drawable.toast_shape_day);

        // The same count lookup as above, run again after the listeners and background are set.
        try {
            if (unreadCounts.size() != 0)
                holder.unreadCount.setText(String.valueOf(unreadCounts.get(position)));
            else if (RssMain.unreadCounts.size() != 0) {
                unreadCounts = RssMain.unreadCounts;
                holder.unreadCount.setText(String.valueOf(unreadCounts.get(position)));
            } else {
                holder.unreadCount.setText(String.valueOf(0));
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Taken by reference; rows show the new counts only after a rebind.
     */
    public void setUnreadCounts(ArrayList<Integer> unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Throws for a position outside feedTitles.
     */
    public String getFeedTitle(int position) {
        return feedTitles.get(position);
    }


    public class DrawerItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container;
        public TextView title;
        public TextView unreadCount;
        public ImageView feedIcon;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.drawer_feedtitle);
            unreadCount = (TextView) itemView.findViewById(R.id.unread_count);
            feedIcon = (ImageView) itemView.findViewById(R.id.feed_image);
            container = (RelativeLayout) itemView.findViewById(R.id.drawer_items_container);
        }
    }
}
