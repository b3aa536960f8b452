/*
 * Marks one article as read off the UI thread, then redraws the list. doInBackground calls
 * markOneRead, which records the article at the given adapter position in Settings and starts
 * UnreadCountTask and CheckedIdsLoader. onPostExecute then calls refreshAdapter, which uses the
 * stored position or reloads the whole adapter, as chosen in the constructor.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.os.AsyncTask;

import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.CheckedIdsLoader;
import com.jt.ticker.newsfeeder.utils.UnreadCountTask;

import java.lang.ref.WeakReference;

/**
 * Marks the article at the position passed in as read
 */
public class SingleArticleTask extends AsyncTask<Integer, Integer, Void> {

    private WeakReference<RssMain> activityRef;
    /**
     * Set by markOneRead before refreshAdapter reads it, so the redrawn item is the one that was
     * marked.
     */
    private int position;
    private boolean refreshAll;

    public SingleArticleTask(RssMain activity, boolean shouldRefreshAll){
        activityRef = new WeakReference<>(activity);
        refreshAll = shouldRefreshAll;
    }

    protected Void markOneRead(Integer... pos){
        position = pos[0];

        // A bad position or missing adapter is printed and skipped, but the counts and checked ids
        // are still reloaded.
        try {
            Settings.addArticle(activityRef.get().getApplicationContext(), activityRef.get().articleAdapter.getItems().get(pos[0]).getLink(), activityRef.get().articleAdapter.getItems().get(pos[0]).getTitle());
        }catch(Exception e){
            e.printStackTrace();
        }

        new UnreadCountTask(activityRef.get().getApplicationContext(), activityRef.get().drawerLayout).execute();

        new CheckedIdsLoader(activityRef.get()).execute();

        return null;
    }

    /*
     * Refreshes either the whole adapter or only the item that was marked as read.
     */
    protected void refreshAdapter(Void voids){
        try {
            // A full reload passes the adapter's current item count; otherwise only the marked row
            // is rebound.
            if(refreshAll){
                activityRef.get().articleAdapter.reloadArticles(activityRef.get().articleAdapter.getItemCount());
            } else {
                activityRef.get().articleAdapter.notifyItemChanged(position);
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    @Override
    protected Void doInBackground(Integer... params) {
        markOneRead(params);
        return null;
    }

    @Override
    protected void onPostExecute(Void voids){
        refreshAdapter(voids);
    }
}
