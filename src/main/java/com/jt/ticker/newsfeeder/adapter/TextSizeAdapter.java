/*
 * Lists text-size labels with radio buttons for a widget settings dialog and saves the tapped
 * label as "widget_text_size" for the widget index in sizeTarget. getView reads the stored value
 * on each bind to decide which row is checked. A tap saves the label, calls RssMain.updateWidgets
 * and dismisses the dialog. Call setSizeTarget before the dialog is used, or widget index 0 is
 * read and written.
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
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Used to list and provide text size options in the text size dialogs of the widget
 * preferences activities.
 *
 */
public class TextSizeAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<Context> contextRef;
    private WeakReference<Dialog> dialogRef;
    /**
     * Widget index used as the settings key for both reading and saving; defaults to 0.
     */
    private int sizeTarget = 0;


    public TextSizeAdapter(Context context, List<String> items, Dialog dialog) {

        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.dialogRef = new WeakReference<>(dialog);
        // The weak reference is read back straight away, so the context passed in must not be
        // null.
        inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSizeTarget(int target) {
        this.sizeTarget = target;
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

        // Recycled rows keep their ViewHolder as a tag, so inflation and findViewById happen only
        // once per row view.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.text_size_dialog_list, parent, false);

            holder.radio = (RadioButton) rowView.findViewById(R.id.size_radio);
            holder.text = (TextView) rowView.findViewById(R.id.size_text);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.size_container);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Assign dynamic color depending on selected theme
        boolean darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(), "viewer_theme");

        // For RadioButton
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The radio tint is set only on API 21 and up, where setButtonTintList exists; the
            // theme is read from preferences again on every bind.
            if (darkTheme) {
                holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef
                        .get().getApplicationContext(), (R.color.textColorPrimary))));
            } else {
                holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef
                        .get().getApplicationContext(), (R.color.textColorPrimaryDark))));
            }
        }

        if (darkTheme) {
            holder.text.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(), (R.color.textColorPrimary)));
        } else {
            holder.text.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(),
                    (R.color.textColorPrimaryDark)));
        }

        // Checked state
        String current = Settings.getWidgetString(contextRef.get().getApplicationContext(),
                "widget_text_size", sizeTarget);

        // With stored "Medium" and items ["Small","Medium","Large"], only position 1 is checked;
        // with nothing stored, no row is checked.
        if (current != null) {
            holder.radio.setChecked(current.equals(items.get(position)));
        } else {
            holder.radio.setChecked(false);
        }

        holder.text.setText(items.get(position));

        final ViewHolder holderRef = holder;

        // Built fresh on each bind, capturing this bind's position, since recycled rows are
        // rebound to other positions.
        View.OnClickListener rowListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The label is saved before RssMain.updateWidgets is called, and the dialog is
                // dismissed last.
                Settings.saveWidgetString(contextRef.get().getApplicationContext(), "widget_text_size",
                        items.get(position), sizeTarget);
                holderRef.radio.setChecked(true);
                RssMain.updateWidgets(contextRef.get().getApplicationContext());

                dialogRef.get().dismiss();
            }
        };

        holder.text.setOnClickListener(rowListener); // this completely overrides the OnItemClick
        // The container gets no listener; only the text and the radio respond to taps.
        holder.radio.setOnClickListener(rowListener);

        return rowView;
    }

    private final class ViewHolder {
        TextView text;
        RadioButton radio;
        RelativeLayout container;
    }
}
