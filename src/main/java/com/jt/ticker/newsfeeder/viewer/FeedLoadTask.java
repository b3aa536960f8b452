package com.jt.ticker.newsfeeder.viewer;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asynchronously loads the cached articles of one feed and shows them
 * in the adapter.
 */
public class FeedLoadTask extends AsyncTask<String, String, Void> {

    WeakReference<RssMain> activityRef;
    WeakReference<Context> contextRef;
    String cacheName;
    String title;
    String url;

    FeedLoadTask(String title, String url, RssMain activity, Context context){
        this.title = title;
        this.url = url;

        // Every "/" is stripped from the url, so "a/b/c" becomes "abc"; DeleteFeedsTask strips
        // cache file names the same way.
        cacheName = url.replace("/", "");

        // Weak references keep this task from holding the activity reachable while the load is
        // running.
        activityRef = new WeakReference<>(activity);
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(String... params) {
        //load the cached articles of the feed, if there are any; the context, mostly the activity
        //itself, may already be gone
        if(contextRef.get() != null && RssMain.hasCachedArticles(contextRef.get(), url)){
            // RssMain.articles is a static list shared with the activity; when the feed has no cache it
            // is left as it was, and updateViews shows the earlier list.
            RssMain.articles = RssMain.loadFeedArticles(contextRef.get(), url);

            if(activityRef.get() != null && Settings.getBooleanPref(activityRef.get().getApplicationContext(), "hideRead")){
                // Loop over a copy, because removing from articles while iterating it would
                // throw ConcurrentModificationException.
                ArrayList<FeedItem> unread = new ArrayList<>(RssMain.articles);

                for(FeedItem item: unread){
                    if(Settings.containsArticle(activityRef.get().getApplicationContext(), item.getLink(), item.getTitle(), RssMain.cachedTitles)){
                        RssMain.articles.remove(item);
                    }
                }
            }

        }
        return null;
    }

    /**
     * If the grid/list adapter is tied to an activity, update its adapter with unread articles
     * @param voids empty
     */
    protected void updateViews(Void voids){
        if (activityRef.get() != null){
            // An empty list, including one emptied by hideRead, shows the all read container
            // instead of the list and stores "allRead" as true.
            if (RssMain.articles.size() != 0) {
                RelativeLayout allRead = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);

                activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                allRead.setVisibility(View.GONE);

                activityRef.get().articleAdapter = new RssRecyclerAdapter(activityRef.get(), contextRef.get(), RssMain.articles);
                activityRef.get().recyclerView.setAdapter(activityRef.get().articleAdapter);

                activityRef.get().articleAdapter.sortArticles(Settings.getSortOrder(contextRef.get()));

                activityRef.get().applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());

                activityRef.get().showActionBarTitle(contextRef.get().getApplicationContext(), title);
            }
            else {
                RelativeLayout allRead = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);

                activityRef.get().recyclerView.setVisibility(View.INVISIBLE);
                allRead.setVisibility(View.VISIBLE);

                Settings.saveBoolean(activityRef.get(), "allRead", true);

                TextView allCaughtUp = ((TextView) activityRef.get().findViewById(R.id.all_caught_up));

                allCaughtUp.setTextColor(Settings.getTextColorPrimary(activityRef.get().getApplicationContext(), RssMain.darkTheme));

                activityRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);

                ImageView allReadImage = (ImageView) activityRef.get().findViewById(R.id.all_read_image);
                allReadImage.setImageResource(RssMain.darkTheme ? R.drawable.check_all : R.drawable.check_all_black);

            }
        }

        // The context is the activity itself for most callers, and may be gone with it.
        if (contextRef.get() == null) {
            return;
        }

        //reload the list of read articles
        RssMain.cachedTitles = Settings.loadArticleList(contextRef.get().getApplicationContext());

        WidgetUpdateService.refreshWidget(contextRef.get().getApplicationContext(), RssMain.appWidgetId);
    }

    @Override
    protected void onPostExecute(Void voids){
        // onPostExecute runs on the UI thread, so every view change happens in updateViews rather
        // than doInBackground.
        updateViews(voids);
    }
}
