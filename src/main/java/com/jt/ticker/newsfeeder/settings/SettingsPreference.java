/*
 * A plain preference that colors its title and summary by the "viewer_theme" flag, read at
 * construction, and caps its icon at 75 pixels per side. It uses the primary text color when
 * enabled and the disabled color otherwise.
 */
package com.jt.ticker.newsfeeder.settings;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;

public class SettingsPreference extends Preference {
    /**
     * Read only in the constructors; a later theme change needs a new instance.
     */
    private boolean darkTheme;

    public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
    }

    public SettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
    }

    public SettingsPreference(Context context) {
        super(context);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        // The icon's maximum size is in pixels.
        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        icon.setMaxWidth(75);
        icon.setMaxHeight(75);
        // Checks the preference's own enabled state, not a child widget's.
        if (isEnabled()) {
            title.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.textColorPrimary) : ContextCompat.getColor(view.getContext(), R.color.textColorPrimaryDark));
            summary.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.textColorPrimary) : ContextCompat.getColor(view.getContext(), R.color.textColorPrimaryDark));
        } else {
            title.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.disabled) : ContextCompat.getColor(view.getContext(), R.color.disabled));
            summary.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.disabled) : ContextCompat.getColor(view.getContext(), R.color.disabled));
        }

    }
}
