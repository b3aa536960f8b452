/*
 * Helpers for Robolectric tests of the app. They reset its static state, store feeds, point the
 * JVM proxy at a local server, and drive the paused main looper while real AsyncTask threads
 * finish. Waiting alternates idling the main looper, which runs results that tasks posted, with
 * sleeping the test thread. tasksDone reads the AsyncTask pool to tell when no background work
 * remains. The view helpers walk visible TextViews so tests can find rows and read screens by
 * their text.
 */
package com.jt.ticker.newsfeeder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.adapter.RssRecyclerAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the job tests share: subscribing a feed as the app stores it, waiting for the app's
 * background tasks, and reading the text that a view shows.
 */
public final class Jobs {
    private Jobs() {
    }

    /**
     * RssMain keeps its state in statics, which a new process starts without; Robolectric keeps
     * them from test to test, so each test that launches RssMain starts here.
     */
    public static void newProcess() {
        // A task that an earlier test left running would finish into this test's state.
        for (int i = 0; i < 100 && !tasksDone(); i++) {
            // Up to 100 passes, each 50 ms here plus up to 50 ms inside tasksDone, so about 5 to
            // 10 seconds. The reset below runs even if tasks are still going.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Each static is set back to a start state: nothing selected, no mode or overlay on, no
        // widget and no pending download.
        RssMain.allFeedsNext = 0;
        RssMain.searchMode = false;
        RssMain.descShowing = false;
        RssMain.webviewShowing = false;
        RssMain.selectedPositions.clear();
        RssMain.unreadCounts = null;
        RssMain.refreshingAllFeeds = false;
        RssMain.drawerLocked = false;
        RssMain.commentsShowing = false;
        RssMain.exitPending = false;
        RssMain.fullscreenEnabled = false;
        RssMain.appWidgetId = 0;
        RssMain.viewerSettingsChanged = false;
        RssMain.darkTheme = false;
        RssRecyclerAdapter.filterText = null;
        RssRecyclerAdapter.sharedArticles = null;
        Settings.widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        FeedDownloadTask.isDownloading = false;
    }

    /**
     * Subscribes a feed the way the add-feed screens store it: its title in the list, its URL under
     * the title. The install is a current one, past the one-time upgrade of older versions' caches.
     */
    public static void subscribe(Context context, String title, String url) {
        WidgetUpdateService.appendFeedTitle(context, title);
        WidgetUpdateService.saveFeedUrl(context, title, url);
        Settings.saveBoolean(context, "upgradedToVersion3.13", true);
    }

    /** Sends the JVM's http and https proxy traffic (to the addresses the code names) to 127.0.0.1:port. */
    public static void proxyTo(int port) {
        // System properties are JVM-wide, so they outlast the test. noProxy clears them.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    public static void noProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }


    /** Runs the main looper until the condition holds or five seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of idle plus a 50 ms sleep, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A task that ended after that idle has posted its result already: it runs before the
            // condition counts.
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        // One last check after the final sleep, so a condition met in the last 50 ms still counts.
        return condition.getAsBoolean();
    }

    /**
     * True when no AsyncTask is running or queued. A task handed to an idle pool thread shows as
     * neither until that thread wakes, so the pool must also stay idle, finishing nothing, for 50 ms.
     */
    public static boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Read before the sleep, so a task that both starts and ends during it shows up as a
        // change in the completed count.
        long finished = pool.getCompletedTaskCount();
        if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()) {
            return false;
        }
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Example: 7 completed before the sleep and 8 after means a task ran in between, so the
        // answer is false.
        return pool.getActiveCount() == 0 && pool.getCompletedTaskCount() == finished;
    }

    /** The text of every visible TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** Runs the main looper over two seconds of its clock while background tasks finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // idleFor advances the looper's clock by 100 ms and runs posts due in that span. The
            // 10 ms real sleep gives task threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The child of the list that shows this text. */
    public static View row(ViewGroup list, String text) {
        // The first match wins. Only rows that are currently laid out are children, so a row
        // scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Opens the feed from the drawer's list, as a tap on its row does. */
    public static void openFeed(Activity activity, String title) throws InterruptedException {
        // settle then gives the feed's loading time to post its result.
        row(activity.findViewById(R.id.drawer_listview), title).performClick();
        settle();
    }

    /** Clicks the item with this id in the popup menu shown last, as a tap on its row would. */
    public static void clickPopupItem(int itemId) {
        // The latest popup's content view is cast to ListView, so any other content fails with a
        // ClassCastException.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Calls the list's item-click listener with the position and adapter id, passing
                // no row view.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    private static void collect(View view, List<String> out) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts count here, since they are TextViews.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
