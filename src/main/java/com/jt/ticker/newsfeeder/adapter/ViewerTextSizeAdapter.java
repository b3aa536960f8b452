/*
 * Lists text sizes for the viewer with radio buttons, checks the row matching the stored
 * "viewer_text_size" preference, and on a tap saves the new label and closes the dialog. The tap
 * also sets the static RssMain.viewerSettingsChanged flag. Colors follow the "viewer_theme"
 * preference, read again on each bind. The context and dialog are held weakly and fetched at each
 * use.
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
 * Used to list and provide text size options in the text size dialog of the viewer.
 *
 */
public class ViewerTextSizeAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<Context> contextRef;
    /**
     * Held weakly; each use calls get(), which returns null once the dialog has been garbage
     * collected.
     */
    private WeakReference<Dialog> dialogRef;


    public ViewerTextSizeAdapter(Context context, List<String> items, Dialog dialog) {
        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.dialogRef = new WeakReference<>(dialog);
        // The context passed in is read back at once to get the inflater, so it must not be null.
        inflater = (LayoutInflater) (contextRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // Inflation and the view lookups happen only when no recycled row is offered; a recycled
        // row already holds its ViewHolder as its tag.
        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.textsize_dialog_list, parent, false);

            holder.radio = (RadioButton) rowView.findViewById(R.id.textsize_radio);
            holder.text = (TextView) rowView.findViewById(R.id.textsize_text);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.textsize_container);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Assign dynamic color depending on selected theme
        boolean darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(),"viewer_theme");

        // setButtonTintList needs API 21, so older devices keep the default radio tint while the
        // text color still follows the theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(darkTheme) {
                holder.radio.setButtonTintList (ColorStateList.valueOf (ContextCompat.getColor (
                        contextRef.get ().getApplicationContext (), (R.color.textColorPrimary))));
            }
            else {
                holder.radio.setButtonTintList (ColorStateList.valueOf (ContextCompat.getColor (
                        contextRef.get ().getApplicationContext (), (R.color.textColorPrimaryDark))));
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

        // Checked state
        String value = Settings.getStringPref(contextRef.get().getApplicationContext(),
                "viewer_text_size");

        // With stored "Large" and items ["Small","Large"], row 1 is checked and row 0 is not; with
        // no stored value, both stay unchecked.
        if(value != null)
        {
            holder.radio.setChecked(value.equals(items.get(position)));
        }
        else
        {
            holder.radio.setChecked(false);
        }

        holder.text.setText(items.get(position));

        // Final copy so the anonymous listener can check this row's radio.
        final ViewHolder holderRef = holder;

        // Rebuilt on each bind so it captures the position the recycled row now stands for.
        View.OnClickListener rowListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is raised before the value is saved and the dialog dismissed, and all
                // three happen on every tap, even when the tapped size is already the stored one.
                RssMain.viewerSettingsChanged = true;
                holderRef.radio.setChecked(true);
                Settings.saveString(contextRef.get().getApplicationContext(),"viewer_text_size",
                        items.get(position));
                dialogRef.get().dismiss();
            }
        };

        // The container gets no listener; taps on the text or the radio run rowListener.
        holder.text.setOnClickListener(rowListener); // overrides onItemClick
        holder.radio.setOnClickListener(rowListener);

        return rowView;
    }

    private final class ViewHolder {
        TextView text;
        RadioButton radio;
        RelativeLayout container;
    }
}
