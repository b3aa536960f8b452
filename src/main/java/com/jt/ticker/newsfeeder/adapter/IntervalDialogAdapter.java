/*
 * Fills a dialog's list with update-interval labels, each shown with a radio button. A row's radio
 * is checked when its label equals the saved "updateInterval" preference. Tapping the label or the
 * radio saves that label under the same key and dismisses the dialog. The theme preference is read
 * on every getView to color the radio and the label.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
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

public class IntervalDialogAdapter extends BaseAdapter {

    private List<String> intervals;
    /**
     * Both references are weak; getView and the click handler call get() and assume the context
     * and dialog are still alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<Dialog> dialogRef;
    private LayoutInflater inflater;

    public IntervalDialogAdapter(Context context, List<String> intervals, Dialog dialog) {
        this.contextRef = new WeakReference<>(context);
        this.intervals = intervals;
        this.dialogRef = new WeakReference<>(dialog);

        // The inflater is fetched once, from the context passed in.
        inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return intervals.size();
    }

    @Override
    public Object getItem(int position) {
        return intervals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View result, ViewGroup root) {
        // Replaced by the tagged holder when a recycled view is passed in.
        IntervalHolder holder = new IntervalHolder();
        if (result == null) {
            //only call this the first time
            result = inflater.inflate(R.layout.widget_interval_dialog_list, root, false);

            holder.radio = (RadioButton) result.findViewById(R.id.interval_radio);
            holder.label = (TextView) result.findViewById(R.id.interval_text);
            holder.container = (RelativeLayout) result.findViewById(R.id.interval_container);

            result.setTag(holder);
        } else {
            holder = (IntervalHolder) result.getTag();
        }

        boolean darkTheme = Settings.getBooleanPref(contextRef.get().getApplicationContext(), "viewer_theme");
        if (Build.VERSION.SDK_INT >= 21) {
            holder.radio.setButtonTintList(ColorStateList.valueOf(darkTheme ?
                    ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimary) :
                    ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimaryDark)));
        }
        holder.label.setTextColor(darkTheme ? ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimaryDark));

        // Matching is exact string equality, so a row is checked only if its label is identical to
        // the saved value; with nothing saved, every radio is unchecked.
        String interval = Settings.getStringPref(contextRef.get().getApplicationContext(), "updateInterval");
        if (interval != null)
            holder.radio.setChecked(interval.equals(intervals.get(position)));
        else
            holder.radio.setChecked(false);
        holder.label.setText(intervals.get(position));

        IntervalHolder holderRef = holder;

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text itself is saved, not its index, which is why checking compares
                // strings.
                Settings.saveString(contextRef.get().getApplicationContext(), "updateInterval", intervals.get(position));
                holderRef.radio.setChecked(true);
                dialogRef.get().dismiss();
            }
        };

        // Only the label and the radio take clicks; the container gets no listener here.
        holder.label.setOnClickListener(onClick);
        holder.radio.setOnClickListener(onClick);

        return result;
    }

    private final class IntervalHolder {
        RadioButton radio;
        TextView label;
        RelativeLayout container;
    }
}
