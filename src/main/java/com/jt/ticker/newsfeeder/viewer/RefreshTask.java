package com.jt.ticker.newsfeeder.viewer;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Updates the read state of the shown articles while showing a progress bar
 */
public class RefreshTask extends AsyncTask<Boolean, Integer, Void> {

    private WeakReference<RssMain> activityRef;
    private boolean markAllRead;
    private boolean allFeeds;
    private ArrayList<FeedItem> articles;
    /**
     * Static flag shared by all instances: true from onPreExecute until finishRefresh starts
     * hiding the progress bar.
     */
    public static boolean refreshing = false;


    public RefreshTask(RssMain activity){
        activityRef = new WeakReference<>(activity);
    }

    /**
     * all[0] true adds every adapter item to the read list; false removes the current feed's
     * articles, or every feed's for "All Feeds", from it.
     */
    protected Void markArticlesRead(Boolean... all){
        markAllRead = all[0];

        //if the user has triggered a mark all read, mark every article in the adapter as read
        if(all[0]){
            // articles is the adapter's own list here, and its size later sets the progress
            // maximum.
            articles = activityRef.get().articleAdapter.getItems();

            for (int i = 0; i < activityRef.get().articleAdapter.getItems().size(); i++) {
                Settings.addArticle(activityRef.get(), activityRef.get().articleAdapter.getItems().get(i).getLink(), activityRef.get().articleAdapter.getItems().get(i).getTitle());
                // Progress reports the index just done, so it reaches size - 1 here; finishRefresh
                // sets it to the full size.
                publishProgress(i);
            }

        }
        //if there is a particular feed selected
        else {
            String feedTitle = activityRef.get().getActionBarTitle().toString();
            String feedUrl = WidgetUpdateService.getFeedKey(activityRef.get(), feedTitle);

            //get the articles just from that feed
            articles = RssMain.loadFeedArticles(activityRef.get(), feedUrl);

            //if the user selected all feeds, get all articles from all feeds
            if(feedTitle.equals("All Feeds")) {
                // The title must equal "All Feeds" exactly; the single feed list loaded above is
                // then replaced, and allFeeds makes finishRefresh show all feeds again.
                articles = RssMain.loadAllFeeds(activityRef.get());
                allFeeds = true;
            }

            for (int i = 0; i < articles.size(); i++) {
                Settings.removeArticle(activityRef.get(), articles.get(i).getLink(), articles.get(i).getTitle());
                publishProgress(i);
            }
        }
        RssMain.cachedTitles = Settings.loadArticleList(activityRef.get());
        return null;
    }

    /**
     * Refreshes the drawer and the grid/list adapter with the updated articles
     * @param voids empty
     */
    protected void finishRefresh(Void voids){
        // The activity may have been left, and collected, while the articles were marked.
        if (activityRef.get() == null) {
            refreshing = false;
            return;
        }
        // Re-enables the nested scrolling turned off in onPreExecute.
        activityRef.get().recyclerView.setNestedScrollingEnabled(true);
        activityRef.get().progressBar.setProgress(articles.size());

        Animation fadeOut = AnimationUtils.loadAnimation(activityRef.get(), R.anim.fadeout);
        activityRef.get().progressBar.startAnimation(fadeOut);
        // Cleared before the bar is hidden, so refreshing is already false during the one second
        // fade delay.
        refreshing = false;

        //hide the progress bar after a short delay
        new Handler().postDelayed(new Runnable(){
            public void run(){
                if (activityRef.get() != null)
                    activityRef.get().progressBar.setVisibility(View.GONE);
            }
        }, 1000);

        //refresh the drawer so the unread counts change
        activityRef.get().drawerFragment.getFeedList().getAdapter().notifyDataSetChanged();


        if(Settings.getBooleanPref(activityRef.get().getApplicationContext(), "hideRead")){
            // The unread path gives the adapter the articles again; mark all read empties it, here
            // on the UI thread, so the all read message shows.
            if(!markAllRead) {
                //if the grid/list view was not previously set up, set it up
                if(activityRef.get().articleAdapter == null) {
                    activityRef.get().articleAdapter = new RssRecyclerAdapter(activityRef.get(), activityRef.get(), articles);
                    activityRef.get().recyclerView.setAdapter(activityRef.get().articleAdapter);
                } else {
                    //update the grid/list view adapter
                    activityRef.get().articleAdapter.setItems(articles);
                    activityRef.get().articleAdapter.notifyItemRangeChanged(0, articles.size());
                }

                activityRef.get().applyLayoutMode(Settings.getFeedName(activityRef.get().getApplicationContext()).toString());
                activityRef.get().recyclerView.scrollToPosition(0);
            } else {
                activityRef.get().articleAdapter.setItems(new ArrayList<FeedItem>());
                activityRef.get().articleAdapter.notifyDataSetChanged();
            }

            //if there are no items, show the all read message
            if(activityRef.get().articleAdapter.getItems().size() == 0){
                RelativeLayout allRead = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);

                activityRef.get().recyclerView.setVisibility(View.INVISIBLE);
                allRead.setVisibility(View.VISIBLE);

                Settings.saveBoolean(activityRef.get(), "allRead", true);

                ((TextView) activityRef.get().findViewById(R.id.all_caught_up)).setTextColor(Settings.getTextColorPrimary(activityRef.get().getApplicationContext(), RssMain.darkTheme));

                activityRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
                ImageView allReadImage = (ImageView) activityRef.get().findViewById(R.id.all_read_image);
                allReadImage.setImageResource(RssMain.darkTheme ? R.drawable.check_all : R.drawable.check_all_black);
            } else { //if there are still articles, hide the all read message
                RelativeLayout allRead = (RelativeLayout) activityRef.get().findViewById(R.id.all_read_container);

                activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                allRead.setVisibility(View.GONE);

                activityRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
            }
        } else {
            activityRef.get().articleAdapter.notifyItemRangeChanged(0, activityRef.get().articleAdapter.getItemCount());
        }

        //if the articles of all feeds were updated, show all feeds again
        if(allFeeds) {
            activityRef.get().reloadFeeds(activityRef.get(), false);
        }

        // The thread pool lets the count run alongside other tasks instead of waiting in the
        // default serial queue.
        new UnreadCountTask(activityRef.get(), activityRef.get().drawerLayout).executeOnExecutor(THREAD_POOL_EXECUTOR);
        new CheckedIdsLoader(activityRef.get()).execute();
    }

    /**
     * Updates the progress bar multiple times as articles are marked as read
     * @param updates the index of the article just processed
     */
    protected void updateProgress(Integer... updates){
        // A failed progress update is printed and ignored so the refresh goes on.
        try {
            int position = updates[0];

            // The maximum is set on every update, since articles is only assigned in the
            // background step.
            activityRef.get().progressBar.setMax(articles.size());
            activityRef.get().progressBar.setProgress(position);

        } catch(Exception e){
            e.printStackTrace();
        }

        super.onProgressUpdate(updates);
    }

    @Override
    protected void onPreExecute() {
        // Nested scrolling stays off while articles are processed and is turned back on in
        // finishRefresh.
        activityRef.get().recyclerView.setNestedScrollingEnabled(false);

        refreshing = true;

        activityRef.get().progressBar.setProgress(0);

        //show the progress bar after a short delay
        new Handler().postDelayed(new Runnable(){
            public void run(){
                activityRef.get().progressBar.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        markArticlesRead(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void voids){
        finishRefresh(voids);
    }

    @Override
    protected void onProgressUpdate(Integer... updates){
        updateProgress(updates);
    }
}
