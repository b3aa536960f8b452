/*
 * Builds a new fragment and gives a fixed tab title for each of the feed finder's pager indexes.
 * FragmentPagerAdapter calls getItem only when it holds no fragment for an index yet. getCount
 * keeps indexes in 0..2.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jt.ticker.newsfeeder.fragments.FeedSearchFragment;
import com.jt.ticker.newsfeeder.fragments.ManualFeedFragment;
import com.jt.ticker.newsfeeder.fragments.OpmlFragment;

/**
 * The feed finder's three pages: search, manual entry and OPML import/export.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any index other than 0 or 1 falls through to the OPML page. With a count of 3, that can
        // only be index 2.
        switch (position) {
            case 0:
                return new FeedSearchFragment();
            case 1:
                return new ManualFeedFragment();
            default:
                return new OpmlFragment();
        }
    }

    @Override
    public int getCount() {
        // This must match the cases in getItem and getPageTitle. A larger count would add more
        // OPML pages.
        return 3;
    }

    // WidgetFeedFinder compares the third title with "OPML".
    @Override
    public CharSequence getPageTitle(int position) {
        // The order follows getItem, so each title sits over its own fragment.
        switch (position) {
            case 0:
                return "Search";
            case 1:
                return "Manual";
            default:
                return "OPML";
        }
    }
}
