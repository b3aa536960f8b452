/*
 * Hosts the feed finder screen: a tab bar tied to a ViewPager whose pages come from
 * TabsPagerAdapter. onCreate sets the pager field before registering this activity as the tab
 * listener, so onTabSelected always finds the pager when it moves it to the chosen tab. Choosing
 * the "OPML" tab also hides the soft keyboard.
 */
package com.jt.ticker.newsfeeder.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.viewer.TabsPagerAdapter;

public class WidgetFeedFinder extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    public static boolean isShowing = false;
    private ViewPager pager;

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // On the "OPML" tab the soft keyboard is hidden before the page changes, when a view has
        // the focus (and with it the keyboard).
        if (tab.getText().toString().equals("OPML") && getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // setupWithViewPager builds the tabs from the pager's pages, so a tab's position is the
        // index of its page.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_feed_finder);
        TabLayout tabLayout = findViewById(R.id.tabs);

        this.setTitle(this.getResources().getString(R.string.feed_finder));

        pager = findViewById(R.id.viewpager);
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(pager);
    }
}
