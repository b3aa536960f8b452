/*
 * Shows a grid of candidate separator strings, one per cell, and saves the tapped one as the
 * "separator" widget setting for the widget index given as target, then closes the dialog. The
 * "viewer_theme" preference is read once in the constructor, so a theme change only shows in a
 * newly built adapter. The context and dialog are held through weak references and fetched again
 * at each use.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter used to assist in the selection of various characters and script
 *
 */

public class SeparatorAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<Context> contextRef;
    private WeakReference<Dialog> dialogRef;
    /**
     * Widget index passed to Settings.saveWidgetString; with target 3, a tap saves the separator
     * under widget 3.
     */
    private int target = 0;
    private boolean darkTheme;


    public SeparatorAdapter(Context context, List<String> items, Dialog dialog, int target) {

        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.dialogRef = new WeakReference<>(dialog);
        // The inflater comes from the context just wrapped, read back through the weak reference
        // right away, so the context passed in must not be null.
        inflater = (LayoutInflater) (contextRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(),"viewer_theme");
        this.target = target;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;


        if(rowView == null)
        {
            // Inflated only when the grid offers no recycled cell; a recycled cell already carries
            // its ViewHolder as its tag, so findViewById runs once per cell view.
            rowView = inflater.inflate(R.layout.character_grid_item, parent, false);

            holder.label = (TextView) rowView.findViewById(R.id.textView);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        //set textview color depending on selected theme
        if(darkTheme) {
            holder.label.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(), (R.color.textColorPrimary)));
        }
        else {
            holder.label.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(), (R.color.textColorPrimaryDark)));
        }

        holder.label.setText(items.get(position));

        // The listener reads the label from the tapped view instead of looking up position, so it
        // saves whatever string that cell shows at tap time.
        View.OnClickListener handler = new View.OnClickListener() {
            public void onClick(View v) {
                // Set selected string to the preferences
                String button_text = ((TextView)v).getText().toString();
                Settings.saveWidgetString(contextRef.get().getApplicationContext(),"separator",button_text,target);
                dialogRef.get().dismiss();
            }

        };

        // Set again on every bind because recycled cells are reused for other positions.
        holder.label.setOnClickListener(handler);

        return rowView;
    }

    private final class ViewHolder {
        TextView label;
    }
}
