/*
 * Supplies five grid icons, picking each image from one of two parallel resource arrays by the
 * "viewer_theme" preference, which is read on every getView.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

public class ThemedIconGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int[] lightIcons;
    private int[] darkIcons;
    private Context context;

    public ThemedIconGridAdapter(Context context, int[] lightIcons, int[] darkIcons) {
        this.context = context;
        this.lightIcons = lightIcons;
        this.darkIcons = darkIcons;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Fixed at five, so both arrays need at least five entries or getView throws
        // ArrayIndexOutOfBoundsException.
        return 5;
    }

    @Override
    public Object getItem(int position) {
        // Returns the light-array resource id whatever the theme.
        return lightIcons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IconGridHolder holder = new IconGridHolder();
        if (view == null) {
            // Inflated with no parent, so layout params from the XML root are not applied.
            view = inflater.inflate(R.layout.drawer_edit_grid_items, null);
            holder.icon = (ImageView) view.findViewById(R.id.drawer_edit_grid_img);
            view.setTag(holder);
        } else {
            holder = (IconGridHolder) view.getTag();
        }

        // A true preference picks lightIcons and false picks darkIcons.
        if (Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme")) {
            holder.icon.setImageResource(lightIcons[position]);
        } else {
            holder.icon.setImageResource(darkIcons[position]);
        }

        return view;
    }

    private class IconGridHolder {
        ImageView icon;
    }
}
