/*
 * A checkbox preference whose title, summary and box colors follow the "viewer_theme" flag, read
 * once when it is built. An enabled checkbox gets the primary text color and a date-colored box; a
 * disabled one gets the disabled color throughout. The box is tinted with `setButtonTintList` on
 * Lollipop and later, and with `Settings.tintCheckBox` on older versions.
 */
package com.jt.ticker.newsfeeder.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;

import java.lang.ref.WeakReference;

public class SettingsCheckBoxPreference extends CheckBoxPreference {
    /**
     * Read only in the constructors, so a theme change does not recolor an instance that already
     * exists.
     */
    private boolean darkTheme;
    /**
     * Context the preference was built with, used to resolve the checkbox tint colors.
     */
    private WeakReference<Context> contextRef;

    public SettingsCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
        contextRef = new WeakReference<Context>(context);
    }

    public SettingsCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
        contextRef = new WeakReference<Context>(context);
    }

    public SettingsCheckBoxPreference(Context context) {
        super(context);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
        contextRef = new WeakReference<Context>(context);
    }

    public SettingsCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        darkTheme = Settings.getBooleanPref(context.getApplicationContext(), "viewer_theme");
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * The layout's checkbox must be an `AppCompatCheckBox`, since the cast below requires it.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        AppCompatCheckBox checkbox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
        // Branches on the checkbox widget's own enabled state.
        if (checkbox.isEnabled()) {
            title.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.textColorPrimary) : ContextCompat.getColor(view.getContext(), R.color.textColorPrimaryDark));
            summary.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.textColorPrimary) : ContextCompat.getColor(view.getContext(), R.color.textColorPrimaryDark));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkbox.setButtonTintList(ColorStateList.valueOf(darkTheme ? ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.dateColorPrimary) : ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.dateColorPrimaryDark)));
            } else {
                // Older versions get the dark and light date colors passed together to
                // `Settings.tintCheckBox`, whichever theme is active.
                Settings.tintCheckBox(checkbox, ContextCompat.getColor(contextRef.get(), R.color.dateColorPrimaryDark), ContextCompat.getColor(contextRef.get(), R.color.dateColorPrimary));
            }
        } else {
            // Both branches of each ternary resolve to the same disabled color.
            title.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.disabled) : ContextCompat.getColor(view.getContext(), R.color.disabled));
            summary.setTextColor(darkTheme ? ContextCompat.getColor(view.getContext(), R.color.disabled) : ContextCompat.getColor(view.getContext(), R.color.disabled));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkbox.setButtonTintList(ColorStateList.valueOf(darkTheme ? ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.disabled) : ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.disabled)));
            } else {
                Settings.tintCheckBox(checkbox, ContextCompat.getColor(contextRef.get(), R.color.disabled), ContextCompat.getColor(contextRef.get(), R.color.disabled));
            }
        }

    }
}
