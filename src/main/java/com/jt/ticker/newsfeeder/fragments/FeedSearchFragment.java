/*
 * Builds the search tab of the feed finder: a typed term is kept in a list of at most eight recent
 * terms, shown in a four-column grid, and a FeedSearchTask is started on AsyncTask's thread pool
 * to fill the results list. The Search button and the Enter key run the same steps. OK stores each
 * selected feed that has a valid link, may make the first one a widget's current feed, and closes
 * the activity; Cancel closes it with 'addedFeeds' set to false. The static viewerTheme, read by
 * ManualFeedFragment, and static flags on NewFeedFinder and RssMain carry state to the rest of the
 * app.
 */
package com.jt.ticker.newsfeeder.fragments;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.adapter.RecentSearchAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedSearchResult;
import com.jt.ticker.newsfeeder.utils.FeedSearchTask;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.util.ArrayList;

public class FeedSearchFragment extends Fragment {
    private final String TAG = "NewFeedFinder";
    /**
     * Theme flag read from the 'viewer_theme' setting in onCreateView. It is public and static so
     * that ManualFeedFragment colors its fields the same way. Before any FeedSearchFragment has
     * built its view, it holds Java's default false.
     */
    public static boolean viewerTheme;
    private RecyclerView resultsList;
    private CustomEditText searchEditText;
    private AppCompatButton searchButton;
    /**
     * The hosting activity, saved so the click and key listeners below can reach its application
     * context and package name after onCreateView returns.
     */
    private Context activity;

    @Override
    @SuppressLint("RestrictedApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.tab1, container, false);
        activity = getActivity();
        //-----------------------------------------------
        // recent search
        //-----------------------------------------------
        final RecentSearchAdapter recentSearchAdapter = new RecentSearchAdapter(getContext());
        final GridView recentGrid = (GridView) rootView.findViewById(R.id.feed_finder_recent_searches_grid);
        final AppCompatButton clearButton = (AppCompatButton) rootView.findViewById(R.id.recent_clear);
        searchButton = (AppCompatButton) rootView.findViewById(R.id.feed_finder_search_button);
        AppCompatButton addButton = (AppCompatButton) rootView.findViewById(R.id.feed_finder_add_button);
        final TextView feedRecentSearchesText = (TextView) rootView.findViewById(R.id.feed_finder_recent_searches_text);
        final TextView feedSearchText = (TextView) rootView.findViewById(R.id.feed_finder_search_text);
        final TextView feedTitleText = (TextView) rootView.findViewById(R.id.feed_finder_title_text);
        final TextView feedUrlText = (TextView) rootView.findViewById(R.id.feed_finder_url_text);
        searchEditText = (CustomEditText) rootView.findViewById(R.id.feed_finder_edit_text);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
            searchEditText.setBackgroundTintList(Settings.getTintList(activity.getApplicationContext(), viewerTheme));
        else
            Settings.tintEditText(searchEditText, ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimary), ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimaryDark));

        CustomEditText titleEdit = (CustomEditText) rootView.findViewById(R.id.feed_finder_title_edit);
        resultsList = (RecyclerView) rootView.findViewById(R.id.feed_finder_search_list);
        final View sep = rootView.findViewById(R.id.feed_finder_separator);
        final ProgressBar feedSearchProgress = (ProgressBar) rootView.findViewById(R.id.searching_progress);
        final AppCompatButton okButton = (AppCompatButton) rootView.findViewById(R.id.okButton);
        final AppCompatButton cancelButton = (AppCompatButton) rootView.findViewById(R.id.cancelButton);
        final View snackbarView = rootView.findViewById(R.id.snackbar_view);
        //---------------------------------
        // Theme
        //---------------------------------
        viewerTheme = Settings.getBooleanSetting(getContext().getApplicationContext(), "viewer_theme");
        // The search box's tint and text color follow the theme only on Lollipop and later, while
        // older versions keep the fixed colors passed to tintEditText above.
        feedRecentSearchesText.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), viewerTheme));
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            searchEditText.setBackgroundTintList(Settings.getTintList(getContext().getApplicationContext(), viewerTheme));
            searchEditText.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), viewerTheme));
        }
        //-----------------------------------------------
        // Recent Searchs use the recent search adapter
        //-----------------------------------------------
        try {
            // With four columns and at most eight terms, the grid has at most two rows.
            recentGrid.setNumColumns(4);
            final ArrayList<String> recentTerms = RssMain.loadRecentFeeds(activity.getApplicationContext());
            // A search appends its term at the end, so index 0 is the oldest and dropping from the
            // front keeps the newest eight. For example, ten stored terms lose the first two. This
            // trim happens only in memory and is written back only if Clear is pressed.
            while (recentTerms.size() > 8) {
                recentTerms.remove(0);
            }
            // Clear empties the list loaded here and hands it to the adapter, saves the empty
            // list, and hides the whole recent section, including the Clear button. It is set even
            // with no stored terms, since a search shows the button.
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    recentTerms.clear();
                    recentSearchAdapter.setRecentTerms(recentTerms);
                    recentSearchAdapter.notifyDataSetChanged();
                    RssMain.saveRecentFeeds(activity, recentTerms);
                    recentGrid.setVisibility(View.GONE);
                    feedRecentSearchesText.setVisibility(View.GONE);
                    sep.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                }
            });
            // With no stored terms, no visibility is changed here.
            if (recentTerms.size() != 0) {
                // Make sure they are all visible
                recentGrid.setVisibility(View.VISIBLE);
                feedRecentSearchesText.setVisibility(View.VISIBLE);
                sep.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
                // The adapter is attached to the grid only when stored terms exist; otherwise the
                // first search attaches it.
                recentSearchAdapter.setSearchView(searchEditText);
                recentSearchAdapter.setRecentTerms(recentTerms);
                recentGrid.setAdapter(recentSearchAdapter);
            }
        } catch (Exception e) {
        }
        //---------------------------------------------------------
        // Show the keyboard for the search box
        //---------------------------------------------------------
        showSoftKeyboard(searchEditText);
        //---------------
        // ok button
        //---------------
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //noinspection unchecked
                FeedFinderAdapter feedFinderAdapter = (FeedFinderAdapter) resultsList.getAdapter();
                if (feedFinderAdapter != null) {
                    ArrayList<FeedSearchResult> feedsList = new ArrayList<>();
                    // A separate list is filled so that the save loop and the widget step below
                    // both walk one fixed snapshot of the adapter's items.
                    feedsList.addAll(feedFinderAdapter.getFeeds()); // arraylist containing all adapter items
                    // checking if any feed is stored yet (a placed widget leaves an empty feedTitleList file). This is used
                    // to decide if these are the first feeds being added, in which case the first one becomes the widget's
                    // 'currentFeed'
                    boolean firstFeed = Settings.getFeedTitles(activity.getApplicationContext()) == null;
                    // With no results, 'addedFeeds' is left as it was, but saveFeeds, the refresh
                    // flag and finish below still run.
                    if (feedsList.size() != 0) {
                        // mark that feeds are being added
                        Settings.saveBooleanSetting(activity.getApplicationContext(), "addedFeeds", true);
                        // A feed is stored only if it has a valid link and is selected. Each such
                        // feed goes to the title list, then the URL store, then
                        // RssMain.pendingUrls.
                        for (int i = 0; i < feedsList.size(); i++) {
                            // only add feeds that have a valid rss link
                            if (feedsList.get(i).hasValidLink()) {
                                if (feedsList.get(i).isSelected()) {
                                    WidgetUpdateService.appendFeedTitle(activity.getApplicationContext(), feedsList.get(i).getUrl()); // add feed to title list
                                    WidgetUpdateService.saveFeedUrl(activity.getApplicationContext(), feedsList.get(i).getUrl(), feedsList.get(i).getTitle()); // store the feed's url
                                    RssMain.pendingUrls.add(feedsList.get(i).getUrl());
                                }
                            }
                        }
                    }
                    WidgetUpdateService.saveFeeds(activity.getApplicationContext());
                    // This is set on every OK that gets past the adapter check, whether or not any
                    // feed was stored, just as Cancel sets it.
                    NewFeedFinder.refreshPending = true;
                    ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    RssMain.addFeedShowing = false;
                    //--------------------------------------------------------------------------------------------------------
                    // if a widget is being configured and these are the first feeds being added, make the first one
                    // added the widget's current feed and update the widget
                    //--------------------------------------------------------------------------------------------------------
                    if (firstFeed && NewFeedFinder.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        for (FeedSearchResult feed : feedsList) {
                            if (feed.hasValidLink() && feed.isSelected()) {
                                Settings.saveWidgetSetting(activity.getApplicationContext(), "currentFeed", feed.getUrl(), NewFeedFinder.widgetId);
                                Settings.saveStringSetting(activity.getApplicationContext(), "currentFeed", feed.getUrl());
                                RemoteViews views = new RemoteViews(activity.getPackageName(), Settings.getWidgetLayout(activity, NewFeedFinder.widgetId));
                                RssMain.updateWidgetViews(activity, views, NewFeedFinder.widgetId);
                                break;
                            }
                        }
                    }
                    // Closes the hosting activity, and this tab with it.
                    getActivity().finish();
                }
            }
        });
        //-------------------
        // Cancel button
        //-------------------
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                RssMain.addFeedShowing = false;
                NewFeedFinder.refreshPending = true;
                // Cancel stores nothing and records that no feeds were added, yet it still sets
                // refreshPending as OK does.
                Settings.saveBooleanSetting(activity.getApplicationContext(), "addedFeeds", false);
                getActivity().finish();
            }
        });
        // ---------------
        // Search button
        // ---------------
        searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Input is trimmed, so text of only spaces counts as empty and gets the error
                // instead of starting a search.
                String searchString = searchEditText.getText().toString().trim();
                // Error if empty
                if (searchString.isEmpty()) {
                    searchEditText.setError(activity.getApplicationContext().getResources().getString(R.string.searchempty));
                } else {
                    try {
                        boolean foundInList = false;
                        // Check if it is already there
                        final ArrayList<String> recentTerms = RssMain.loadRecentFeeds(activity.getApplicationContext());
                        // Matching is exact and case-sensitive, so 'News' and 'news' are stored as
                        // two terms. A term already in the list keeps its old position and is not
                        // moved to the end.
                        for (String s : recentTerms) {
                            if (searchString.equals(s)) {
                                foundInList = true;
                                break;
                            }
                        }
                        // if not found, add it, trim list to 8 items
                        if (!foundInList) {
                            // Example: with eight stored terms, a new one makes nine, and the loop
                            // removes index 0, the oldest, leaving eight. Only a changed list is
                            // saved and pushed to the adapter.
                            recentTerms.add(searchString);
                            while (recentTerms.size() > 8) {
                                recentTerms.remove(0);
                            }
                            RssMain.saveRecentFeeds(activity.getApplicationContext(), recentTerms);
                            recentSearchAdapter.setRecentTerms(recentTerms);
                            recentSearchAdapter.notifyDataSetChanged();
                        }
                        // Make sure they are all visible
                        recentGrid.setVisibility(View.VISIBLE);
                        feedRecentSearchesText.setVisibility(View.VISIBLE);
                        sep.setVisibility(View.VISIBLE);
                        clearButton.setVisibility(View.VISIBLE);
                        recentSearchAdapter.setSearchView(searchEditText);
                        recentSearchAdapter.setRecentTerms(recentTerms);
                        recentGrid.setAdapter(recentSearchAdapter);
                    } catch (Exception e) {
                    }
                    // Any exception in the recent-term steps above is dropped, so the search still
                    // runs. Here the current results are cut down to feeds that are both selected
                    // and have a valid link, so earlier picks stay in the adapter and everything
                    // else is removed before the new search.
                    @SuppressWarnings("unchecked")
                    FeedFinderAdapter feedFinderAdapter = (FeedFinderAdapter) resultsList.getAdapter();
                    if (feedFinderAdapter != null) {
                        feedFinderAdapter.setActionButton(searchButton);
                        ArrayList<FeedSearchResult> feedsList = feedFinderAdapter.getFeeds();
                        ArrayList<FeedSearchResult> selectedFeeds = new ArrayList<>();
                        int feedSize = feedsList.size();
                        for (int i = 0; i < feedSize; i++) {
                            if (feedsList.get(i).hasValidLink()) {
                                if (feedsList.get(i).isSelected()) {
                                    selectedFeeds.add(feedsList.get(i));
                                }
                            }
                        }
                        feedFinderAdapter.setFeeds(selectedFeeds);
                        feedFinderAdapter.notifyDataSetChanged();
                    }
                    ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchEditText.setError(null);
                    // When the results list has no adapter, feedFinderAdapter is null and the task
                    // receives null.
                    FeedSearchTask feedSearchTask = new FeedSearchTask
                            (activity.getApplicationContext(), feedFinderAdapter, resultsList, feedSearchProgress, searchButton, snackbarView);
                    // THREAD_POOL_EXECUTOR lets the task start without waiting behind other
                    // AsyncTasks on the default serial executor. The trimmed term is its only
                    // argument.
                    feedSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,searchString);
                }
            }
        });
        //----------------------------------------------------------------------------------------
        // When enter is pressed while the search text box has focus, start search
        //----------------------------------------------------------------------------------------
        searchEditText.setOnKeyListener(new OnKeyListener() {
            // Repeats the Search button's steps for the Enter key, so a change to either path
            // should be made in both. Only an Enter ACTION_DOWN while the field has focus and
            // holds text is consumed. Key-up events, other keys and an empty field return false,
            // so the event goes on to normal handling.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (searchEditText.isFocused()) {
                                String searchString = searchEditText.getText().toString().trim();
                                // Error if empty
                                if (searchString.isEmpty()) {
                                    searchEditText.setError(activity.getApplicationContext().getResources().getString(R.string.searchempty));
                                } else {
                                    try {
                                        // Check if it is already there
                                        boolean foundInList = false;
                                        final ArrayList<String> recentTerms = RssMain.loadRecentFeeds(activity.getApplicationContext());
                                        for (String s : recentTerms) {
                                            if (searchString.equals(s)) {
                                                foundInList = true;
                                                break;
                                            }
                                        }
                                        // if not found, add it, trim list to 8 items
                                        if (!foundInList) {
                                            recentTerms.add(searchString);
                                            while (recentTerms.size() > 8) {
                                                recentTerms.remove(0);
                                            }
                                            RssMain.saveRecentFeeds(activity.getApplicationContext(), recentTerms);
                                            recentSearchAdapter.setRecentTerms(recentTerms);
                                            recentSearchAdapter.notifyDataSetChanged();
                                        }
                                        // Make sure they are all visible
                                        recentGrid.setVisibility(View.VISIBLE);
                                        feedRecentSearchesText.setVisibility(View.VISIBLE);
                                        sep.setVisibility(View.VISIBLE);
                                        clearButton.setVisibility(View.VISIBLE);
                                        recentSearchAdapter.setSearchView(searchEditText);
                                        recentSearchAdapter.setRecentTerms(recentTerms);
                                        recentGrid.setAdapter(recentSearchAdapter);
                                    } catch (Exception e) {
                                    }
                                    @SuppressWarnings("unchecked")
                                    FeedFinderAdapter feedFinderAdapter = (FeedFinderAdapter) resultsList.getAdapter();
                                    if (feedFinderAdapter != null) {
                                        feedFinderAdapter.setActionButton(searchButton);
                                        ArrayList<FeedSearchResult> feedsList = feedFinderAdapter.getFeeds();
                                        ArrayList<FeedSearchResult> selectedFeeds = new ArrayList<>();
                                        int feedSize = feedsList.size();
                                        for (int i = 0; i < feedSize; i++) {
                                            if (feedsList.get(i).hasValidLink()) {
                                                if (feedsList.get(i).isSelected()) {
                                                    selectedFeeds.add(feedsList.get(i));
                                                }
                                            }
                                        }
                                        feedFinderAdapter.setFeeds(selectedFeeds);
                                        feedFinderAdapter.notifyDataSetChanged();
                                    }
                                    ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    searchEditText.setError(null);
                                    FeedSearchTask feedSearchTask = new FeedSearchTask
                                            (activity.getApplicationContext(), feedFinderAdapter, resultsList, feedSearchProgress, searchButton, snackbarView);
                                    feedSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,searchString);
                                    return true; // return true as the enter key was handled in our box
                                }
                            }
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    // Set the focus to the search edit box
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (searchEditText != null)
            searchEditText.requestFocus();
    }

    /**
     * The keyboard is requested only if the view actually takes focus. SHOW_IMPLICIT marks the
     * request as not explicitly made by the user, which lets the system decline it.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

}
