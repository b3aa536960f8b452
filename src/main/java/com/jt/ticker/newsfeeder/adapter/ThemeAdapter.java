/*
 * Shows a list of widget theme preview images and applies the tapped one to the widget identified
 * by Settings.widgetId. The row position is the theme index saved through TickerWidgetProvider.
 * The preview image is then updated, the widget refreshed, a preview-refresh flag raised and the
 * ThemePicker activity closed. Call setPicker before any tap, since the click listener finishes
 * the picker through pickerRef.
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
import com.jt.ticker.newsfeeder.settings.ThemePicker;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;

/**
 * Adapter used to list various widget themes
 *
 */

public class ThemeAdapter extends BaseAdapter {
    /**
     * Static and copied from ThemePicker.themeDrawables in the constructor, so getCount and
     * getItem depend on an instance having been built, and all instances share it.
     */
    private static int[] themeDrawables;
    private Context context;
    private ImageView preview;
    private LayoutInflater inflater;
    private WeakReference<ThemePicker> pickerRef;

    public ThemeAdapter(Context context, ImageView preview) {
        this.context = context;
        themeDrawables = ThemePicker.themeDrawables;
        this.preview = preview;
        inflater = (LayoutInflater) (context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setPicker(ThemePicker picker) {
        this.pickerRef = new WeakReference<>(picker);
    }

    @Override
    public int getCount() {
        return themeDrawables.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id for the row, boxed as an Integer.
        return themeDrawables[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;

        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.theme_list, parent, false);

            holder.image = (ImageView) rowView.findViewById(R.id.theme_image);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Any exception while binding is printed, and the row is still returned, possibly without
        // its image.
        try
        {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position doubles as the theme index; tapping the third row saves theme 2.
                    TickerWidgetProvider.saveWidgetTheme(context, position, Settings.widgetId);

                    RssMain.appWidgetId = Settings.widgetId;

                    // Update the preview image
                    preview.setImageResource(themeDrawables[position]);

                    // Updating widget
                    WidgetUpdateService.refreshWidget(context, Settings.widgetId);
                    Settings.needsPreviewRefresh = true;

                    pickerRef.get().finish();
                }
            });

             holder.image.setImageResource(themeDrawables[position]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }

    private final static class ViewHolder {
        ImageView image;
    }
}
