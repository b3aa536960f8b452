package com.jt.ticker.newsfeeder.viewer;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.fragments.DrawerFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.AllFeedBuilder;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.NamedFlag;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Removes the selected feeds, their cached articles and drawer entries, then updates the views and
 * widgets. busy is true while it runs.
 */
public class DeleteFeedsTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<String> feedNames;

    private WeakReference<RssMain> activityRef;
    private WeakReference<Context> contextRef;
    private WeakReference<DrawerItemsAdapter> drawerAdapterRef;

    private boolean currentFeedDeleted;

    private ArrayList<String> remainingFeeds;
    private int feedCount;
    private int unreadTotal;
    private ArrayList<FeedItem> unreadItems = null;

    private Dialog progressDialog;

    private boolean currentArticleDeleted = false;
    /**
     * Static flag: set in onPreExecute and cleared at the end of finishDelete.
     */
    public static boolean busy = false;


    public DeleteFeedsTask(RssMain activity, ArrayList<String> feedNames, DrawerItemsAdapter drawerAdapter){
        currentFeedDeleted = false;

        activityRef = new WeakReference<>(activity);
        this.feedNames = feedNames;

        // The application context is held so background work does not depend on the activity.
        contextRef = new WeakReference<Context>(activity.getApplication());

        drawerAdapterRef = new WeakReference<>(drawerAdapter);
    }

    protected Void deleteFeeds(Void... voids){
        // Holds the cached articles of every feed; articles of deleted feeds are filtered out and
        // the rest saved back.
        unreadItems = RssMain.loadAllFeeds(contextRef.get());
        String feedUrl;

        try {
            // With no cached articles (loadAllFeeds gives null) nothing is saved, but the feeds are
            // still removed below.
            if(unreadItems != null && unreadItems.size() != 0) {
                String currentArticle = Settings.getStringPref(contextRef.get(), "currentArticleUrl");

                for (int i = 0; i < feedNames.size(); i++) {
                    // Entries of feedNames are passed to getFeedKey like feed titles and compared with
                    // drawer names, so they hold feed names.
                    feedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feedNames.get(i));

                    // Iterate a copy, because unreadItems shrinks inside the loop.
                    ArrayList<FeedItem> all = new ArrayList<>(unreadItems);

                    for (FeedItem item : all) {

                        try {
                            //remove any articles associated with the deleted feeds
                            if (item.getFeedUrl().equals(feedUrl)) {
                                unreadItems.remove(item);

                                //remember if the article currently being read was deleted
                                try {
                                    // currentArticleUrl may be unset, so null is checked before
                                    // comparing.
                                    if (currentArticle != null)
                                        if(item.getLink().equals(currentArticle)) {
                                            currentArticleDeleted = true;
                                        }

                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                //save the new list of unread items
                RssMain.cacheAllFeeds(contextRef.get(), unreadItems);
            }
        } catch (Exception e) {
            Settings.showToast(contextRef.get().getApplicationContext(), contextRef.get().getString(R.string.error_occured));
            e.printStackTrace();
            return null;
        }

        //get the current feed title
        CharSequence currentFeedTitle = Settings.getFeedTitle(contextRef.get(), RssMain.appWidgetId);

        //if a feed isn't showing, pull the overall title from preferences
        if(currentFeedTitle == null){
            currentFeedTitle = Settings.getFeedName(contextRef.get());
        }

        for(int i = 0; i < feedNames.size(); i++) {
            feedUrl = WidgetUpdateService.getFeedKey(contextRef.get().getApplicationContext(), feedNames.get(i));

            if(!currentFeedDeleted) {
                //if the deleted feeds contain the currently showing feed title
                for (int j = 0; j < feedNames.size(); j++) {
                    if (feedNames.get(j).equals(currentFeedTitle.toString())) {
                        currentFeedDeleted = true;
                    }
                }
            }

            //delete the feed from preferences
            Settings.removeFeed(contextRef.get(), feedNames.get(i));

            //delete their corresponding cache files
            try {
                File dir = contextRef.get().getCacheDir();
                // Cache file name is the url with "/" removed plus "articles", e.g. "a/b" gives
                // "abarticles".
                File file = new File(dir, feedUrl.replace("/", "") + "articles");
                file.delete();
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        //remaining unread count
        unreadTotal = RssMain.getTotalUnreadCount(contextRef.get().getApplicationContext());

        return null;
    }

    protected void finishDelete(Void voids){


        //if the current article was deleted, close the views that may show it
        if(currentArticleDeleted){
            if(RssMain.descShowing) {
                activityRef.get().hideArticleView();
            }

            if(RssMain.webviewShowing) {
                activityRef.get().resetArticleView();
            }
        }

        // With no feeds left, widgets are reset and the no feeds view shown; otherwise the view
        // switches to all feeds.
        if(currentFeedDeleted){
            //if no feeds remain
            if(feedCount == 0) {
                //reset all widgets
                WidgetUpdateService.clearFeeds(contextRef.get());
                WidgetUpdateService.refreshEmptyWidgets(contextRef.get().getApplicationContext());

                if(Settings.getBooleanPref(contextRef.get(), "allFeedsShowing")) {
                    Settings.saveBoolean(contextRef.get(), "allFeedsShowing", false);
                    RssMain.allFeedsActive = false;
                }

                activityRef.get().recyclerView.setAdapter(null);
                activityRef.get().showAddFeedPanel();
                activityRef.get().drawerFragment.refreshFeedList(contextRef.get());
            }
            else {
                //switch to all feeds
                activityRef.get().reloadFeeds(contextRef.get(), false);
                Settings.saveString(contextRef.get(), "currentFeed", contextRef.get().getResources().getString(R.string.all_feeds));
            }
        }
        // The activity is passed only while all feeds are showing.
        if(RssMain.allFeedsActive) {
            new AllFeedBuilder(contextRef.get(), activityRef.get()).executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            new AllFeedBuilder(contextRef.get()).executeOnExecutor(THREAD_POOL_EXECUTOR);
        }


        //update the drawer unread counts
        if(feedCount != 0)
            ((TextView) activityRef.get().drawerLayout.findViewById(R.id.unread_count)).setText(String.valueOf(unreadTotal));
        else {
            ((TextView) activityRef.get().drawerLayout.findViewById(R.id.unread_count)).setText(String.valueOf(0));
        }


        //clear the selected feeds
        DrawerFragment.selectedFeeds.clear();

        // feedNames is the caller's list, not a copy, so clearing it also empties the list that was
        // passed in.
        feedNames.clear();

        busy = false;

        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute(){
        busy = true;

        // The drawer's feed list is shown and edited on the UI thread, so it is changed and
        // counted here rather than in the background.
        for(int i = 0; i < feedNames.size(); i++) {
            //remove the feed from the drawer list
            for(int j = 0; j < DrawerFragment.feedItems.size(); j++){
                if(DrawerFragment.feedItems.get(j).getName().equals(feedNames.get(i))) {
                    DrawerFragment.feedItems.remove(j);
                }
            }
        }

        //get the drawers list of remaining names
        remainingFeeds = new ArrayList<>();
        for(NamedFlag feed: DrawerFragment.feedItems){
            remainingFeeds.add(feed.getName());
        }

        feedCount = DrawerFragment.feedItems.size();

        progressDialog = new Dialog(activityRef.get().drawerFragment.getWindowContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.show();
        // Layout size is 250 by 250 pixels.
        progressDialog.getWindow().setLayout(250, 250);


        // The combined list changes with any deletion, so the reader and overlay are closed before
        // the work starts.
        if(RssMain.allFeedsActive){
            //while all feeds is showing, the current feed counts as deleted
            currentFeedDeleted = true;

            if(RssMain.webviewShowing) {
                activityRef.get().resetArticleView();
            }

            if(RssMain.descShowing) {
                activityRef.get().hideArticleView();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        deleteFeeds(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void voids){
        finishDelete(voids);
    }
}
