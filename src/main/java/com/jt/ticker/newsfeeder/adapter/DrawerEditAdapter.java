/*
 * Backs the edit list of feeds in the drawer, where each row shows a feed name, a checkbox, a
 * favicon and a drag handle. bindHolder fills a row from the NamedFlag list. It wires clicks that
 * add or remove the feed name and its position string in DrawerFragment's static selectedFeeds and
 * selectedPositions, keeping them in step with the checkbox. A touch down on the drag handle
 * passes the holder to the ViewHolderCallback. moveItem swaps the feed list and
 * RssMain.unreadCounts at the same indices and marks DrawerFragment's list dirty. Both bind and
 * move publish the current list to DrawerFragment.feedItems.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.NamedFlag;
import com.jt.ticker.newsfeeder.utils.ViewHolderCallback;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * The drag handle's touch listener returns false without calling performClick, which is the case
 * this lint suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
public class DrawerEditAdapter extends RecyclerView.Adapter {

    /**
     * Held weakly so the adapter does not keep the Context alive; every bind calls get() and
     * assumes the Context is still there.
     */
    private WeakReference<Context> contextRef;
    /**
     * Held by reference: moveItem reorders this same list, and both bindHolder and moveItem hand
     * it to DrawerFragment.feedItems.
     */
    private List<NamedFlag> feeds;
    private ViewHolderCallback dragListener;
    /**
     * -1 means no forced selection; otherwise the row bound at this position shows its checkbox
     * checked regardless of its NamedFlag.
     */
    private int selectedPosition = -1;
    /**
     * Only the most recently created holder, overwritten by each createHolder call.
     */
    private DrawerEditHolder lastHolder;
    /**
     * Favicon key for any row whose feed name has no key; null until setFallbackUrl is called.
     */
    private String fallbackUrl;

    public DrawerEditAdapter(Context context, List<NamedFlag> feeds, ViewHolderCallback dragListener) {
        contextRef = new WeakReference<>(context);
        this.feeds = feeds;
        this.dragListener = dragListener;
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    /**
     * Inflates with attachToRoot false, since RecyclerView attaches the row view itself.
     */
    public DrawerEditHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_edit_items, parent, false);
        lastHolder = new DrawerEditHolder(v);
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int i) {
        bindHolder((DrawerEditHolder) h, i);
    }

    /**
     * Most lookups go through holder.getAdapterPosition(), but selectedPosition is compared
     * against the position argument.
     */
    public void bindHolder(final DrawerEditHolder holder, final int position) {
        holder.title.setText(feeds.get(holder.getAdapterPosition()).getName());
        holder.title.setTextSize(Settings.getViewerTextSize(contextRef.get()));
        holder.title.setTextColor(Settings.getTextColorPrimary(contextRef.get().getApplicationContext(), RssMain.darkTheme));
        // The tag records the adapter position this checkbox was bound for.
        holder.checkbox.setTag(holder.getAdapterPosition());
        holder.checkbox.setChecked(feeds.get(holder.getAdapterPosition()).isChecked());

        // setButtonTintList exists only on API 21 and later; older versions are tinted through
        // Settings.tintCheckBox with two color resources.
        if (Build.VERSION.SDK_INT >= 21)
            holder.checkbox.setButtonTintList(Settings.getColorStateList(contextRef.get().getApplicationContext(), RssMain.darkTheme));
        else
            Settings.tintCheckBox(holder.checkbox, ContextCompat.getColor(contextRef.get(), R.color.dateColorPrimaryDark), ContextCompat.getColor(contextRef.get(), R.color.dateColorPrimary));

        // When no key is found for the feed name, the URL from setFallbackUrl is used. If that is
        // also unset, a null key reaches faviconUrl.
        String feedKey = WidgetUpdateService.getFeedKey(contextRef.get(), feeds.get(holder.getAdapterPosition()).getName());
        if (feedKey == null) {
            if (fallbackUrl != null)
                feedKey = fallbackUrl;
        }

        Uri uri = Uri.parse(RssMain.faviconUrl(feedKey));

        // A true "viewer_theme" preference picks feed_icon as the placeholder, false picks
        // feed_icon_light.
        Picasso.with(contextRef.get())
                .load(uri)
                .placeholder(Settings.getBooleanPref(contextRef.get(), "viewer_theme") ? R.drawable.feed_icon : R.drawable.feed_icon_light)
                .into(holder.favIcon);

        // Runs after the flag state was applied. With selectedPosition 3, row 3 is forced checked
        // and other rows get their flag again; with -1 each row keeps its flag.
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(feeds.get(holder.getAdapterPosition()).isChecked());
            }
        }

        // The click has already toggled the checkbox, so its new state decides between add and
        // remove. Positions are stored as strings, e.g. row 2 as "2".
        final View.OnClickListener handleItemClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.checkbox.isChecked()) {
                    DrawerFragment.selectedFeeds.add(feeds.get(holder.getAdapterPosition()).getName());
                    DrawerFragment.selectedPositions.add(String.valueOf(holder.getAdapterPosition()));
                } else {
                    DrawerFragment.selectedFeeds.remove(feeds.get(holder.getAdapterPosition()).getName());
                    DrawerFragment.selectedPositions.remove(String.valueOf(holder.getAdapterPosition()));
                }
            }
        };

        holder.checkbox.setOnClickListener(handleItemClick);

        // Reads the state before toggling it, so a checked row is removed and then unchecked,
        // mirroring the checkbox listener.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.checkbox.isChecked()) {
                    DrawerFragment.selectedFeeds.remove(feeds.get(holder.getAdapterPosition()).getName());
                    DrawerFragment.selectedPositions.remove(String.valueOf(holder.getAdapterPosition()));
                    holder.checkbox.setChecked(false);
                } else {
                    DrawerFragment.selectedFeeds.add(feeds.get(holder.getAdapterPosition()).getName());
                    DrawerFragment.selectedPositions.add(String.valueOf(holder.getAdapterPosition()));
                    holder.checkbox.setChecked(true);
                }
            }
        });

        // The drag handle icon follows the theme preference: drag_vertical when true,
        // drag_vertical_black otherwise.
        if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "viewer_theme"))
            holder.dragHandle.setImageResource(R.drawable.drag_vertical);
        else
            holder.dragHandle.setImageResource(R.drawable.drag_vertical_black);

        // Only ACTION_DOWN reaches the callback; returning false leaves the event unconsumed.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        dragListener.onItemSelected(holder);
                        break;
                }
                return false;
            }
        });
        // Republished on each bind so DrawerFragment sees the list last set by setFeeds or
        // reordered by moveItem.
        DrawerFragment.feedItems = feeds;
    }

    public void setFallbackUrl(String feedUrl) {
        this.fallbackUrl = feedUrl;
    }

    /**
     * Replaces the list without notifying the RecyclerView, so rows refresh only when a notify
     * method is called.
     */
    public void setFeeds(List<NamedFlag> feeds) {
        this.feeds = feeds;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Takes effect at the next bind; nothing here triggers a rebind.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Swaps rather than removing and inserting, so a one-step drag from 2 to 3 exchanges those
     * rows. Unread counts are swapped at the same indices, so both lists need at least max(from,
     * to)+1 entries. It always returns true, even when from equals to.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            Collections.swap(feeds, fromPosition, toPosition);
            Collections.swap(RssMain.unreadCounts, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            DrawerFragment.feedItems = feeds;
            DrawerFragment.feedListDirty = true;
        }

        return true;
    }

    /**
     * Looks up the row's child views once per inflated row.
     */
    public class DrawerEditHolder extends RecyclerView.ViewHolder {

        public ImageView favIcon, dragHandle;
        public TextView title;
        public AppCompatCheckBox checkbox;
        public RelativeLayout container;

        public DrawerEditHolder(View itemView) {
            super(itemView);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_vertical);
            favIcon = (ImageView) itemView.findViewById(R.id.favIcon);
            title = (TextView) itemView.findViewById(R.id.drawer_edit_feedtitle);
            checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.drawer_edit_checkbox);
            container = (RelativeLayout) itemView.findViewById(R.id.edit_items_container);
        }
    }
}
