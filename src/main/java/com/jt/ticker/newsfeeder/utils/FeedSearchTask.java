package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSearchTask extends AsyncTask {

    private FeedFinderAdapter adapter;
    private ArrayList<FeedSearchResult> items = new ArrayList<>();
    private WeakReference<Context> contextRef;
    private WeakReference<RecyclerView> recyclerRef;
    private WeakReference<ProgressBar> progressRef;
    private WeakReference<Button> buttonRef;
    private WeakReference<View> viewRef;
    private JSONObject response;
    private String query;

    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> ids = new ArrayList<String>();
    private ArrayList<String> descriptions = new ArrayList<String>();
    private int resultCount = 100;


    public FeedSearchTask(Context context, FeedFinderAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar, Button actionButton, View headerView) {
        contextRef = new WeakReference<>(context);
        recyclerRef = new WeakReference<>(recyclerView);
        progressRef = new WeakReference<>(progressBar);
        this.adapter = adapter;
        buttonRef = new WeakReference<>(actionButton);
        viewRef = new WeakReference<>(headerView);
    }

    private boolean isAlreadyAdded(String url) {
        boolean exists = false;

        int array_size;

        try {
            array_size = adapter.getFeeds().size();
        } catch (Exception e) { // No feeds added this session
            Log.d("SearchForFeed", "No items checked.  Searching for first time");
            array_size = 0;
        }

        if (array_size != 0) { // Checks if current url has been previously added
            for (int n = 0; n < array_size; n++) {
                if (adapter.getFeeds().get(n).isFromFeed() && url.equals(adapter.getFeeds().get(n).getUrl())) {
                    exists = true;
                }
            }
        }
        return exists;
    }

    // True when every character is in the Basic Latin block
    private boolean isAscii(String src) {
        boolean valid = false;
        char[] chars = src.toCharArray();

        for (char c : chars) {
            if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.BASIC_LATIN) {
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    protected ArrayList<String> searchFeeds(final String... args) {

        query = Uri.encode(args[0].trim()); // Remove leading/trailing empty space
        query.replace(" ", "%20");

        URL url = null;

        try {
            url = new URL("http://cloud.feedly.com/v3/search/feeds?query=" + query + "&count=" + resultCount);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            URLConnection connection = url.openConnection();

            // Read JSON object
            String line;
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            // Create JSONObject from retrieved JSON object
            response = new JSONObject(builder.toString());
            JSONArray array = response.getJSONArray("results");

            // Add feed information to ArrayList
            for (int x = 0; x < array.length(); x++) {
                String title = array.getJSONObject(x).getString("title");
                String prefixedId = array.getJSONObject(x).getString("feedId");
                String feedId = prefixedId.substring(5, prefixedId.length());
                String desc = array.getJSONObject(x).getString("description");
                titles.add(title);
                ids.add(feedId);
                descriptions.add(desc);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return titles;
    }

    protected void populateResults(ArrayList<String> titles) {

        ArrayList<String> storedFeedTitles = WidgetUpdateService.loadFeedTitles(contextRef.get());
        Locale locale = Resources.getSystem().getConfiguration().locale;

        // Populate existing feeds
        try {
            int feed_array_size = adapter.getFeeds().size();

            if (feed_array_size != 0) {
                for (int n = 0; n < feed_array_size; n++) {
                    if (!adapter.getFeeds().get(n).getTitle().contains("MySuperChargedLife") && !adapter.getFeeds().get(n).getUrl().contains("+ADw-") && !adapter.getFeeds().get(n).getUrl().contains(System.getProperty("line.separator"))) { // Hacky workaround for MySuperCharged feed
                        FeedSearchResult existingItem = new FeedSearchResult();
                        existingItem.setUrl(adapter.getFeeds().get(n).getUrl());
                        existingItem.setTitle(adapter.getFeeds().get(n).getTitle());
                        existingItem.setFromFeed(true);
                        existingItem.setHidden(true);
                        existingItem.setBookmarked(true);
                        items.add(existingItem);
                    }
                }
            }
        } catch (Exception e) {

        }

        // Populate new feeds
        for (int x = 0; x < titles.size(); x++) {
            if (!storedFeedTitles.contains(this.titles.get(x))) { // Hide existing feeds
                if (!isAlreadyAdded(this.titles.get(x)) && !ids.get(x).contains("MySuperChargedLife") && !this.titles.get(x).contains("+ADw-") && !this.titles.get(x).contains(System.getProperty("line.separator"))) {// Hide already added and MySuperCharged feed
                    if (isAscii(this.titles.get(x)) || !locale.getLanguage().equals("en")) { // Filter non-ASCII titles if device language set to en
                        FeedSearchResult newItem = new FeedSearchResult();
                        newItem.setUrl(this.titles.get(x));
                        newItem.setTitle(ids.get(x));
                        newItem.setFromFeed(false);
                        newItem.setHidden(false);
                        items.add(newItem);
                    }
                }
            }
        }

        if (recyclerRef.get() != null) {
            recyclerRef.get().setHasFixedSize(true);
            recyclerRef.get().setLayoutManager(new WrapContentLinearLayoutManager(contextRef.get()));
            FeedFinderAdapter adapter = new FeedFinderAdapter(contextRef.get(), items);
            adapter.setHeaderView(viewRef.get());
            adapter.setActionButton(buttonRef.get());
            recyclerRef.get().setAdapter(adapter);
            recyclerRef.get().setVisibility(View.VISIBLE);
            progressRef.get().setVisibility(View.GONE);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return searchFeeds((String) params[0]);
    }
    @Override
    protected void onPostExecute(Object titlesFull) {
        populateResults((ArrayList<String>)titlesFull);
    }

    @Override
    protected void onPreExecute() {
        progressRef.get().setVisibility(View.VISIBLE);
    }
}
