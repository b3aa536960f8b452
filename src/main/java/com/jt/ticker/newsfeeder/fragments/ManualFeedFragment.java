package com.jt.ticker.newsfeeder.fragments;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedSearchResult;
import com.jt.ticker.newsfeeder.utils.ManualFeedTask;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.CustomEditText;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.util.ArrayList;
import java.util.Locale;

public class ManualFeedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.tab2, container, false);
        // Declared final so the listeners below can use it after onCreateView returns.
        final Context activity = getActivity();
        TextView feedTitleText = (TextView) rootView.findViewById(R.id.feed_finder_title_text);
        TextView feedUrlText = (TextView) rootView.findViewById(R.id.feed_finder_url_text);
        final CustomEditText titleEdit = (CustomEditText) rootView.findViewById(R.id.feed_finder_title_edit);
        final CustomEditText urlEdit = (CustomEditText) rootView.findViewById(R.id.feed_finder_url_edit);
        final ProgressBar feedManualProgress = (ProgressBar) rootView.findViewById(R.id.manual_progress);
        final AppCompatButton okButtonDialog = (AppCompatButton) rootView.findViewById(R.id.okButton);
        final AppCompatButton cancelButtonDialog = (AppCompatButton) rootView.findViewById(R.id.cancelButton);
        final RecyclerView recyclerViewDialog = (RecyclerView) rootView.findViewById(R.id.feed_finder_manual_search_list);
        AppCompatButton addButtonDialog = (AppCompatButton) rootView.findViewById(R.id.feed_finder_add_button);
        final View snackbarView = rootView.findViewById(R.id.snackbar_view);

        // Reads the static theme flag that FeedSearchFragment sets while building its view; before
        // that has happened, it holds false.
        feedTitleText.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));
        feedUrlText.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            titleEdit.setBackgroundTintList(Settings.getTintList(activity.getApplicationContext(), FeedSearchFragment.viewerTheme));
            urlEdit.setBackgroundTintList(Settings.getTintList(activity.getApplicationContext(), FeedSearchFragment.viewerTheme));
        }
        else {
            Settings.tintEditText(titleEdit,ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimary), ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimaryDark));
            Settings.tintEditText(urlEdit, ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimary), ContextCompat.getColor(activity.getApplicationContext(), R.color.dateColorPrimaryDark));
        }

        // The text color of both fields follows the theme only on Lollipop and later.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
            titleEdit.setBackgroundTintList(Settings.getTintList(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));
            urlEdit.setBackgroundTintList(Settings.getTintList(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));

            titleEdit.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));
            urlEdit.setTextColor(Settings.getTextColor(getContext().getApplicationContext(), FeedSearchFragment.viewerTheme));
        }

        addButtonDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Error if empty
                if (titleEdit.getText().toString().isEmpty()) {
                    titleEdit.setError(activity.getApplicationContext().getResources().getString(R.string.titleempty));
                    // Error if url is empty
                } else if (!titleEdit.getText().toString().isEmpty() && urlEdit.getText().toString().isEmpty()) {
                    urlEdit.requestFocus();
                    urlEdit.setError(activity.getApplicationContext().getResources().getString(R.string.urlempty));
                } else {
                    final String title = titleEdit.getText().toString().trim();
                    String feedUrl = urlEdit.getText().toString().trim();
                    // Check for http in the url string. If not there, add it, then set our
                    // edit text to show the modified url for completeness.
                    StringBuilder newFeedUrl = new StringBuilder();
                    newFeedUrl.append(feedUrl);
                    if ((!feedUrl.toLowerCase(Locale.US).contains("http://")) && (!feedUrl.isEmpty()) && (!feedUrl.toLowerCase(Locale.US).contains("https://")))
                        newFeedUrl.insert(0, "http://");
                    // The field is rewritten with the normalized URL, so it shows exactly what is
                    // passed to the task.
                    urlEdit.setText(newFeedUrl.toString());

                    //noinspection unchecked
                    FeedFinderAdapter feedFinderAdapter = (FeedFinderAdapter) recyclerViewDialog.getAdapter();
                    if (feedFinderAdapter != null) {
                        ArrayList<FeedSearchResult> feedsList = feedFinderAdapter.getFeeds();
                        ArrayList<FeedSearchResult> selectedFeeds = new ArrayList<>();
                        int feedSize = feedsList.size();
                        for (int i = 0; i < feedSize; i++) {
                            if (feedsList.get(i).hasValidLink()) {
                                selectedFeeds.add(feedsList.get(i));
                            }
                        }
                        feedFinderAdapter.setFeeds(selectedFeeds);
                        feedFinderAdapter.notifyDataSetChanged();
                    }
                    ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // create the manual feed task
                    ManualFeedTask manualFeedTask = new ManualFeedTask
                            (activity.getApplicationContext(), feedManualProgress, recyclerViewDialog, urlEdit, title, snackbarView);
                    // kick off the task
                    manualFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newFeedUrl.toString());
                }
            }
        });

        okButtonDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //noinspection unchecked
                FeedFinderAdapter feedFinderAdapter = (FeedFinderAdapter) recyclerViewDialog.getAdapter();
                if (feedFinderAdapter != null) {
                    ArrayList<FeedSearchResult> feedsList = feedFinderAdapter.getFeeds();
                    boolean widgetFeedSet = false;
                    // if a widget is being configured and it has no feeds yet, the first feed that the
                    // loop below saves becomes the widget's 'currentFeed'
                    if (NewFeedFinder.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && Settings.getFeedTitles(activity.getApplicationContext()) == null) {
                        for (FeedSearchResult feed : feedsList) {
                            if (feed.hasValidLink() && feed.isSelected()) {
                                Settings.saveWidgetSetting(activity.getApplicationContext(), "currentFeed", feed.getUrl(), NewFeedFinder.widgetId);
                                Settings.saveStringSetting(activity.getApplicationContext(), "currentFeed", feed.getUrl());
                                widgetFeedSet = true;
                                break;
                            }
                        }
                    }
                    // Each stored feed goes to the title list, then the URL store, then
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
                    WidgetUpdateService.saveFeeds(activity.getApplicationContext());
                    Settings.saveBooleanSetting(activity.getApplicationContext(), "addedFeeds", true);
                    NewFeedFinder.refreshPending = true;
                    ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);

                    RssMain.addFeedShowing = false;
                    // if a current feed was set for the widget, refresh the widget
                    if (widgetFeedSet)
                        WidgetUpdateService.refreshWidget(activity.getApplicationContext(), NewFeedFinder.widgetId);

                    getActivity().finish();
                }
            }
        });
        //-------------------
        // Cancel button
        //-------------------
        cancelButtonDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Cancel stores nothing and records 'addedFeeds' as false, yet still sets
                // refreshPending, as the search tab's Cancel does.
                NewFeedFinder.refreshPending = true;
                RssMain.addFeedShowing = false;
                Settings.saveBooleanSetting(activity.getApplicationContext(), "addedFeeds", false);
                getActivity().finish();
            }
        });
        return rootView;
    }
}
