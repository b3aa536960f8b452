/*
 * Rebuilds the widget's feed data on a background thread by exporting OPML, deleting article
 * caches, clearing the feeds and importing them again, then starts a FeedDownloadTask on the UI
 * thread. The context and dialog are held only by weak references.
 */
package com.jt.ticker.newsfeeder.viewer;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jt.ticker.newsfeeder.fragments.OpmlFragment;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.lang.ref.WeakReference;

public class WidgetRefreshTask extends AsyncTask{

    private WeakReference<Context> contextRef;
    private WeakReference<Dialog> dialogRef;


    public WidgetRefreshTask(Context context, Dialog dialog){
        contextRef = new WeakReference<Context>(context);
        dialogRef = new WeakReference<Dialog>(dialog);
    }

    /**
     * The four calls run in this order, one after another. Each call reads the weak context again
     * rather than keeping one strong reference.
     */
    protected Void refreshInBackground(Void... voids){
        OpmlFragment.exportOpml(contextRef.get().getApplicationContext(),true);
        WidgetUpdateService.deleteArticleCaches(contextRef.get());
        WidgetUpdateService.clearFeeds(contextRef.get());
        OpmlFragment.importFeeds(contextRef.get().getApplicationContext());
        return null;
    }

    protected void finishRefresh(Void v){
        // The stored context is cast to RssMain, so the caller must pass an RssMain instance.
        FeedDownloadTask task = new FeedDownloadTask(contextRef.get().getApplicationContext(),true,true,(RssMain)contextRef.get());
        task.setDialog(dialogRef.get());
        task.execute(new Void[0]);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The task ignores the arguments passed to execute. The null result is handed to
        // onPostExecute on the UI thread.
        return refreshInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        finishRefresh((Void)o);
    }
}
