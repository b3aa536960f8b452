/*
 * Lists viewer view modes with radio buttons and stores the tapped one as the default view mode.
 * Each bind reads the "viewer_theme" preference again for colors, and the "defaultViewmode" string
 * to decide which row is checked. A tap writes through Settings.setDefaultViewmode, checks the row
 * and closes the dialog. The context and dialog are held weakly and fetched at each use.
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
 * Used to list view modes in the preferences of the viewer.
 *
 */
public class ViewModeAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<Context> contextRef;
    /**
     * The dialog is dismissed through this reference after a choice, so it must still be reachable
     * then.
     */
    private WeakReference<Dialog> dialogRef;


    public ViewModeAdapter(Context context, List<String> items, Dialog dialog) {
        this.contextRef = new WeakReference<>(context);
        this.items = items;
        this.dialogRef = new WeakReference<>(dialog);
        // The context passed in is read back at once, so it must not be null.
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

        // A fresh row is inflated and its views looked up only when no recycled view is offered;
        // otherwise the holder stored as the tag is reused.
        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.viewmode_dialog_list, parent, false);

            holder.radio = (RadioButton) rowView.findViewById(R.id.viewmode_radio);
            holder.text = (TextView) rowView.findViewById(R.id.viewmode_text);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.viewmode_container);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Assign dynamic color depending on selected theme
        boolean darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(),"viewer_theme");

        // setButtonTintList needs API 21, so the radio tint is applied only from there; the text
        // color below applies on all versions.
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
            holder.text.setTextColor(ContextCompat.getColor(contextRef.get().getApplicationContext(), (R.color.textColorPrimaryDark)));
        }

        // Checked state
        String defaultViewmode = Settings.getStringPref(contextRef.get().getApplicationContext(),
                "defaultViewmode");

        // Matching is by exact string equality with the row label; a stored value that matches no
        // label leaves every row unchecked, as does no stored value.
        if(defaultViewmode != null)
        {
            holder.radio.setChecked(defaultViewmode.equals(items.get(position)));
        }
        else
        {
            holder.radio.setChecked(false);
        }

        holder.text.setText(items.get(position));

        // Final copy so the anonymous listener can reach this row's radio.
        final ViewHolder holderRef = holder;

        // Rebuilt on each bind so the captured position follows the item the recycled row now
        // shows.
        View.OnClickListener rowListener = new View.OnClickListener() {
            public void onClick(View v) {
                Settings.setDefaultViewmode(contextRef.get().getApplicationContext(), items.get(position));
                holderRef.radio.setChecked(true);
                dialogRef.get().dismiss();
            }
        };

        holder.text.setOnClickListener(rowListener); // overrides onItemClick
        // The container has no listener, so only taps on the text or the radio select a mode.
        holder.radio.setOnClickListener(rowListener);

        return rowView;
    }

    private final class ViewHolder {
        TextView text;
        RadioButton radio;
        RelativeLayout container;
    }
}
