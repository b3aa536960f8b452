/*
 * Lists ticker speed labels with radio buttons for a widget's settings dialog and saves the tapped
 * label as "widget_speed" for the widget index in speedTarget. Each bind reads the stored speed to
 * set the radio, then applies colors from the "viewer_theme" preference. A tap saves the label,
 * checks the row and dismisses the dialog. Call setSpeedTarget before showing the dialog, or
 * widget index 0 is used.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Used to list ticker speeds in the widget preferences activities
 *
 */
public class WidgetSpeedAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<Context> contextRef;
    private WeakReference<Dialog> dialogRef;
    /**
     * Widget index for both the read in getView and the write on click; with speedTarget 4, the
     * row checked and the value saved both belong to widget 4.
     */
    private int speedTarget = 0;


    public WidgetSpeedAdapter(Context context, List<String> items, Dialog dialog) {
        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.dialogRef = new WeakReference<>(dialog);
        // The weak reference is read back immediately, so the context passed in must not be null.
        inflater = (LayoutInflater) (contextRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSpeedTarget(int target) {
        this.speedTarget = target;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;

        // A row is inflated and its views found only when no recycled view is offered; otherwise
        // the ViewHolder stored as the tag is reused.
        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.widget_speed_dialog_list, parent, false);

            holder.radio = (RadioButton) rowView.findViewById(R.id.speed_radio);
            holder.text = (TextView) rowView.findViewById(R.id.speed_text);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.speed_container);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Checked state
        String current = Settings.getWidgetString(contextRef.get().getApplicationContext(),
                "widget_speed", speedTarget);

        // Only an exact label match is checked; stored "Fast" with items ["Slow","Fast"] checks
        // row 1, and no stored value leaves every row unchecked.
        if(current != null)
        {
            holder.radio.setChecked(current.equals(items.get(position)));
        }
        else
        {
            holder.radio.setChecked(false);
        }

        // Assign dynamic color depending on selected theme
        boolean darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(),"viewer_theme");

        // setButtonTintList needs API 21, so the radio tint is applied only there; the text color
        // below applies on all versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (darkTheme) {
                holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef
                        .get().getApplicationContext(), (R.color.textColorPrimary))));
            } else {
                holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef
                        .get().getApplicationContext(), (R.color.textColorPrimaryDark))));
            }
        }

        if(darkTheme) {
            holder.text.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(),
                    (R.color.textColorPrimary)));
        }
        else {
            holder.text.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(),
                    (R.color.textColorPrimaryDark)));
        }

        holder.text.setText(items.get(position));

        // Final copy so the anonymous listener can check this row's radio.
        final ViewHolder holderRef = holder;

        // Rebuilt on each bind so the captured position matches the item a recycled row now shows.
        View.OnClickListener rowListener = new View.OnClickListener() {
            public void onClick(View v) {
                Settings.saveWidgetString(contextRef.get().getApplicationContext(), "widget_speed",
                        items.get(position), speedTarget);

                holderRef.radio.setChecked(true);
                dialogRef.get().dismiss();
            }
        };

        holder.text.setOnClickListener(rowListener); // this completely overrides the OnItemClick
        // The container has no listener, so only the text and the radio select a speed.
        holder.radio.setOnClickListener(rowListener);

        return rowView;
    }

    private final class ViewHolder {
        TextView text;
        RadioButton radio;
        RelativeLayout container;
    }
}
