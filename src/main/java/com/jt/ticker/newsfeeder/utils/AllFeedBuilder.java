/*
 * Rebuilds the combined article list on a background thread, then pushes it into the main screen.
 * doInBackground calls loadFeeds, which collects feed articles, caches them and trims them through
 * Settings. When hideRead is on and an RssMain with an adapter is attached, loadFeeds also drops
 * articles already read. onPostExecute calls showResults, which on the UI thread swaps
 * RssMain.articles and, with an RssMain attached, rebuilds its adapter, toggles the all-read
 * placeholder and starts the unread-count and checked-id loaders. feedList carries the result from
 * the background step to the UI step.
 */
package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AllFeedBuilder extends AsyncTask<Void, Void, Void> {

  /**
   * Both references are weak, so a pending task does not keep the context or the activity from
   * being garbage collected, and each get() may return null once they are gone.
   */
  private WeakReference<Context> contextRef;
  private ArrayList<FeedItem> feedList;
  private WeakReference<RssMain> rssMainRef;

  public AllFeedBuilder(Context context) {
    contextRef = new WeakReference<Context>(context);
  }

  /**
   * With the first constructor rssMainRef stays null, so only the data work and the static
   * RssMain.articles update run; the read filter, adapter, view and loader steps are skipped.
   */
  public AllFeedBuilder(Context context, RssMain rssMain) {
    contextRef = new WeakReference<Context>(context);
    rssMainRef = new WeakReference<RssMain>(rssMain);
  }

  protected Void loadFeeds(Void... params) {

    if (contextRef != null) {
      feedList = RssMain.collectFeedArticles(contextRef.get().getApplicationContext());
      RssMain.cacheAllFeeds(contextRef.get().getApplicationContext(), feedList);
      Settings.trimArticles(contextRef.get().getApplicationContext(), feedList);

      if (rssMainRef != null && rssMainRef.get() != null && rssMainRef.get().articleAdapter != null) {
        if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "hideRead")) {
          // The loop walks a copy so items can be removed from feedList inside it; removing from
          // the list being iterated would throw ConcurrentModificationException.
          ArrayList<FeedItem> feedListCopy = new ArrayList<FeedItem>();
          feedListCopy.addAll(feedList);

          // drop the articles that are already read
          for (FeedItem item : feedListCopy) {
             if (Settings.containsArticle(contextRef.get().getApplicationContext(), item.getTitle(), item.getLink(), RssMain.cachedTitles)) {
               feedList.remove(item);
             }
          }
        }
      }

    }else {
      Log.e("AllFeedBuilder", "doInBackground: context was null.");
    }

    return null;
  }

  protected void showResults(Void result) {

    // The shown list is replaced only while All Feeds is shown, even when no RssMain was given.
    if (RssMain.allFeedsActive) {
      RssMain.articles = feedList;
    }

    if (rssMainRef != null && rssMainRef.get() != null) {

      if (RssMain.allFeedsActive) {
        // A new adapter over feedList replaces the old one, is sorted by the saved sort order, the
        // layout mode for the current feed name is applied, and the list scrolls back to its first
        // item.
        rssMainRef.get().articleAdapter = new RssRecyclerAdapter(rssMainRef.get(), contextRef.get(), feedList);
        rssMainRef.get().articleAdapter.sortArticles(Settings.getSortOrder(contextRef.get()));
        rssMainRef.get().applyLayoutMode(Settings.getFeedName(contextRef.get().getApplicationContext()).toString());
        rssMainRef.get().recyclerView.scrollToPosition(0);
      }

      if (Settings.getBooleanPref(contextRef.get().getApplicationContext(), "hideRead")) {
        // With hideRead on, an empty list means nothing unread is left, so the list is hidden, the
        // all-read placeholder is shown with an icon matching the theme, and allRead is saved as
        // true; a non-empty list is shown and allRead is cleared.
        if (feedList.size() == 0) {
          RelativeLayout layout = (RelativeLayout) rssMainRef.get().findViewById(R.id.all_read_container);
          rssMainRef.get().recyclerView.setVisibility(View.INVISIBLE);
          layout.setVisibility(View.VISIBLE);
          Settings.saveBoolean(rssMainRef.get(), "allRead", true);
          TextView allCaughtUp = (TextView) rssMainRef.get().findViewById(R.id.all_caught_up);
          allCaughtUp.setTextColor(Settings.getTextColorPrimary(rssMainRef.get().getApplicationContext(), RssMain.darkTheme));
          rssMainRef.get().findViewById(R.id.recycler_progress).setVisibility(View.INVISIBLE);
          ((ImageView) rssMainRef.get().findViewById(R.id.all_read_image)).setImageResource(RssMain.darkTheme ? R.drawable.check_all : R.drawable.check_all_black);
          Settings.saveBoolean(contextRef.get().getApplicationContext(), "allRead", true);
        }else {
          RelativeLayout layout = (RelativeLayout) rssMainRef.get().findViewById(R.id.all_read_container);
          rssMainRef.get().recyclerView.setVisibility(View.VISIBLE);
          layout.setVisibility(View.GONE);
          Settings.saveBoolean(contextRef.get().getApplicationContext(), "allRead", false);
        }
      }else {
        RelativeLayout layout = (RelativeLayout) rssMainRef.get().findViewById(R.id.all_read_container);
        rssMainRef.get().recyclerView.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
      }

      // Both follow-up tasks start only after the new list and the visibility changes are in
      // place.
      new UnreadCountTask(contextRef.get(), rssMainRef.get().drawerLayout).execute();
      new CheckedIdsLoader(rssMainRef.get()).execute();
    }

    try {
      Settings.saveBoolean(contextRef.get(), "upgradedToVersion3.13", true);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    return loadFeeds(params);
  }

  @Override
  protected void onPostExecute(Void result) {
    showResults(result);
  }


}
