/*
 * Lists sort labels with radio buttons for two callers: the viewer's sort dialog, built with the
 * RssMain constructor, and widget configuration dialogs, built with the Context and Dialog
 * constructor. Exactly one of mainRef and contextRef is set, depending on the constructor, and
 * getView picks its source of settings and colors from whichever is present. In main mode a tap
 * re-sorts the shared static RssMain.articles list, saves the label as the global "sort"
 * preference and refreshes the viewer's article adapter. In widget mode it saves the label for one
 * widget and closes the dialog. The listener reads mode and applyOnly when tapped, so set them
 * before the list is shown.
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
 * Used to list sort items in the main overflow menu of the viewer as well as in the sort dialogs
 * of the widget configuration activities
 *
 */
public class SortAdapter extends BaseAdapter {
    private List<String> items;
    private LayoutInflater inflater;
    private WeakReference<RssMain> mainRef;
    private WeakReference<Context> contextRef;
    /**
     * Set only by the widget constructor; the widget branch of the click listener dismisses this
     * dialog, which is held by a strong reference.
     */
    private Dialog dialog;
    // used to determine is this is for the main dialog or widget config
    private int mode = 0; // 0 = main, 1+ = widget
    /**
     * With mode 0 and applyOnly true, a tap skips sorting and saving and only checks the radio and
     * dismisses the dialog.
     */
    private boolean applyOnly = false; // used to disable direct apply, and simply dismiss dialog

    /**
     * Viewer constructor: contextRef stays null, which later makes getView read the sort from the
     * global "sort" preference.
     */
    public SortAdapter(RssMain context, List<String> items) {
        this.items = items;
        this.mainRef = new WeakReference<>(context);
        inflater = (LayoutInflater) (mainRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Widget adapter
    public SortAdapter(Context context, List<String> items, Dialog dialog) {
        this.items = items;
        this.contextRef = new WeakReference<>(context);
        this.dialog = dialog;
        inflater = (LayoutInflater) (context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setApplyOnly(boolean applyOnly) {
        this.applyOnly = applyOnly;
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

        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.sort_layout_list, parent, false);

            holder.text = (TextView) rowView.findViewById(R.id.sort_text);
            holder.container = (RelativeLayout) rowView.findViewById(R.id.sort_container);
            holder.radio = (RadioButton) rowView.findViewById(R.id.sort_radio);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Assign color depending on selected theme
        boolean darkTheme;

        // With the widget constructor mainRef is null, so the first call throws and the catch
        // reads the theme through contextRef instead; the radio tint and text color below use the
        // same fallback.
        try {
            darkTheme = Settings.getBooleanPref(mainRef.get().getApplicationContext(), "viewer_theme");
        } catch (Exception e) {
            darkTheme = Settings.getBooleanPref(contextRef.get(), "viewer_theme");
        }

        // setButtonTintList exists only from API 21, so older devices keep the default radio tint.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (darkTheme) {
                    holder.radio.setButtonTintList(ColorStateList.valueOf(
                            ContextCompat.getColor(mainRef.get().getApplicationContext(), (R.color.textColorPrimary))));
                } else {
                    holder.radio.setButtonTintList(ColorStateList.valueOf(
                            ContextCompat.getColor(mainRef.get().getApplicationContext(), (R.color.textColorPrimaryDark))));
                }
            } catch (Exception e) {
                if (darkTheme) {
                    holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef.get(),
                            (R.color.textColorPrimary))));
                } else {
                    holder.radio.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(contextRef.get(),
                            (R.color.textColorPrimaryDark))));
                }
            }
        }

        try {
            if(darkTheme) {
                holder.text.setTextColor(ContextCompat.getColor(mainRef.get().getApplicationContext(), (R.color.textColorPrimary)));
            }
            else {
                holder.text.setTextColor(ContextCompat.getColor(mainRef.get().getApplicationContext(), (R.color.textColorPrimaryDark)));
            }
        } catch (Exception e) {
            if(darkTheme) {
                holder.text.setTextColor(ContextCompat.getColor(contextRef.get(), (R.color.textColorPrimary)));
            }
            else {
                holder.text.setTextColor(ContextCompat.getColor(contextRef.get(), (R.color.textColorPrimaryDark)));
            }
        }

        holder.text.setText(items.get(position));

        // Checked state
        String currentSort;

        // A non-null contextRef means the widget constructor was used; the stored sort is then
        // keyed by mode, so mode 2 reads widget 2's sort.
        if(contextRef!= null)
        {
            currentSort = Settings.getWidgetString(contextRef.get(),"sort",mode);
        }
        else
        {
            currentSort = Settings.getStringPref(mainRef.get(),"sort");
        }

        // A row is checked only when its label equals the stored sort exactly; stored "B" with
        // items ["A","B"] checks position 1 only, and no stored value checks none.
        if(currentSort != null)
        {
            holder.radio.setChecked(currentSort.equals(items.get(position)));
        }
        else
        {
            holder.radio.setChecked(false);
        }

        // Final copy so the anonymous listener can check this row's radio.
        final ViewHolder holderRef = holder;

        // Give whole row (+radio) a onClick listener
        View.OnClickListener rowListener = new View.OnClickListener() {
            public void onClick(View v) {
                if(mode == 0 && !applyOnly) {
                    // Row position maps to the code passed to sortFeeds: 0→1, 1→0, 2→3, 3→2, 4→4.
                    // Other positions sort nothing but still save the label. Reordering the items
                    // list changes which code each label triggers.
                    switch (position) {
                        case 0:
                            RssMain.sortFeeds(RssMain.articles, 1);
                            break;
                        case 1:
                            RssMain.sortFeeds(RssMain.articles, 0);
                            break;
                        case 2:
                            RssMain.sortFeeds(RssMain.articles, 3);
                            break;
                        case 3:
                            RssMain.sortFeeds(RssMain.articles, 2);
                            break;
                        case 4:
                            RssMain.sortFeeds(RssMain.articles, 4);
                            break;
                        default:
                            break;
                    }
                    holderRef.radio.setChecked(true);
                    // The label is saved after sorting; the article adapter is then handed the
                    // same list and told that every row, from 0 to its size, changed.
                    Settings.saveString(mainRef.get(), "sort", items.get(position));
                    // Needs the RssMain instance to still be reachable, since articleAdapter and
                    // sortDialog are read from it.
                    mainRef.get().articleAdapter.setItems(RssMain.articles);
                    mainRef.get().articleAdapter.notifyItemRangeChanged(0, RssMain.articles.size());
                    mainRef.get().sortDialog.dismiss();
                }
                else {
                    // Widget config activity
                    holderRef.radio.setChecked(true);

                    // Mode 0 reaches this branch only with applyOnly set, and then nothing is
                    // saved.
                    if(mode != 0) {
                        String sort = items.get(position);
                        Settings.saveWidgetString(contextRef.get(), "sort", sort, mode);
                    }
                    dialog.dismiss();
                }
            }

        };

        // Both the row container and the radio get the listener, so a tap on either selects the
        // row.
        holder.container.setOnClickListener(rowListener);
        holder.radio.setOnClickListener(rowListener);

        return rowView;
    }

    private final class ViewHolder {
        TextView text;
        RadioButton radio;
        RelativeLayout container;
    }
}
