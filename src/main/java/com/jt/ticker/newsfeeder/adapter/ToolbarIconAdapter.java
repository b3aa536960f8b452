/*
 * Supplies five toolbar action icon views from an array of drawable resource ids, reusing recycled
 * views through a holder kept in the view tag.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.viewer.RssMain;

public class ToolbarIconAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int[] icons;
    private Context context;
    private RssMain main;

    public ToolbarIconAdapter(Context context, int[] icons, RssMain main) {
        this.icons = icons;
        this.context = context;
        this.main = main;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Fixed at five regardless of the array length; an array with fewer ids makes getItem and
        // getView throw.
        return 5;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IconHolder holder = new IconHolder();
        if (view == null) {
            // Inflated with no parent, so layout params from the XML root are not applied.
            view = inflater.inflate(R.layout.toolbar_action_layout, null);
            holder.icon = (ImageView) view.findViewById(R.id.action);
            view.setTag(holder);
        } else {
            holder = (IconHolder) view.getTag();
        }

        // Set on every call, so a recycled view shows the icon for its new position.
        holder.icon.setImageResource(icons[position]);
        return view;
    }

    private class IconHolder {
        ImageView icon;
    }
}
