package com.jt.ticker.newsfeeder.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract PreferenceActivity that forwards content, menu, title and lifecycle calls to a single
 * AppCompatDelegate so a settings screen can host a support Toolbar as its action bar. Every
 * override below must keep routing through getDelegate(), or that call bypasses the delegate's
 * view hierarchy.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    // Lazily creates the AppCompat delegate that backs the support action bar of this activity.
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created on first use and kept for the life of the activity. The null callback means
            // no AppCompatCallback receives the delegate's callbacks.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    //-----------------------------------------------------------------------------------
    /**
     * Sets a {@link Toolbar} to act as the action bar for the Activity.
     *
     * @param toolbar Toolbar to set as the Activity's action bar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    //-----------------------------------------------------------------------------------
    /**
     * @param view   The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Content goes through the delegate rather than PreferenceActivity so it ends up in the
        // same hierarchy as the support action bar.
        getDelegate().addContentView(view, params);
    }

    //-----------------------------------------------------------------------------------
    /**
     * @return A MenuInflater that can be used to inflate menus from XML resources.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    //-----------------------------------------------------------------------------------
    /**
     * Should be called when the results from invoking {@link #onCreatePanelMenu}
     * are expected to change.
     */
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework handles the change first, then the delegate sees the same configuration.
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    //-----------------------------------------------------------------------------------
    /**
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains its saved data
     * @see #onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate. Keep them ahead of it when adding lines
        // here.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    //-----------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Tear-down mirrors creation: the activity is destroyed first, then the delegate.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    //-----------------------------------------------------------------------------------
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    //-----------------------------------------------------------------------------------
    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    //-----------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    //-----------------------------------------------------------------------------------
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies every title change to the delegate so the support action bar shows the same title
        // as the framework.
        getDelegate().setTitle(title);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

}
