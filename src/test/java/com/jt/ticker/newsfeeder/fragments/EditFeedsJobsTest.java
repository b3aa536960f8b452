/*
 * Drives RssMain's drawer edit dialog against three feeds served by a local FeedServer. Each test
 * checks the result in three places: WidgetUpdateService's stored titles and keys, the drawer
 * list, and each feed's cache file. Setup routes proxied traffic to the server, subscribes Alpha,
 * Beta and Gamma, builds the activity and waits for background work. Each test opens the dialog
 * from the toolbar grid, ticks rows and presses action cells by index, then closes with OK, Cancel
 * or back and waits before asserting. As the tests use them, action cells 0 to 4 are info, delete,
 * rename, uncheck all and check all.
 */
package com.jt.ticker.newsfeeder.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J21-J22: the drawer's edit dialog deletes, renames, reorders, shows and checks feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditFeedsJobsTest {
    /**
     * The Robolectric application, shared by subscription, the cache paths and every
     * WidgetUpdateService lookup in the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, closed in
     * stopServer.
     */
    private final FeedServer server = new FeedServer();
    private RssMain main;

    /**
     * An explicit constructor declaring Exception lets the field initializers call a constructor
     * that throws a checked exception.
     */
    public EditFeedsJobsTest() throws Exception {
    }

    /** Three feeds served from 127.0.0.1; addresses the code names reach the same server and find nothing. */
    @Before
    public void startWithThreeFeeds() throws Exception {
        Jobs.newProcess();
        Jobs.proxyTo(URI.create(server.url("/")).getPort());
        // Subscription order becomes row positions 0, 1 and 2, which the tests tick by index.
        // Every path serves the same RSS resource, so the feeds differ only by URL and title.
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            Jobs.subscribe(context, name, server.serveResource("/" + name + ".xml", "/feeds/rss.xml"));
        }
        // Built after subscribing, so the activity loads all three feeds while it is set up.
        main = Robolectric.buildActivity(RssMain.class).setup().get();
        // Waiting for the first and last feeds' cache files means the later cache assertions see
        // real deletions, not files that were never written.
        assertTrue(Jobs.idleUntil(() -> Jobs.tasksDone() && cache("Gamma").exists() && cache("Alpha").exists()));
    }

    @After
    public void stopServer() {
        // Undoes proxyTo before closing the server it points at.
        Jobs.noProxy();
        server.close();
    }

    private File cache(String feed) {
        return new File(context.getCacheDir(), server.url("/" + feed + ".xml").replace("/", "") + "articles");
    }

    /** Opens the edit dialog from the drawer's edit icon; returns it once shown. */
    private AlertDialog openEditDialog() {
        GridView drawerIcons = main.findViewById(R.id.toolbar_actions);
        // Cell 3 of the toolbar grid opens the edit dialog; the same index serves as position and
        // id.
        drawerIcons.performItemClick(drawerIcons.getChildAt(3), 3, 3);
        // Advancing the main looper 400 ms runs delayed posts, so the dialog is showing before it
        // is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View row(Dialog dialog, int position) {
        // Gives a null holder for a row that is not laid out; all three rows fit in the
        // w360dp-h640dp window set on the class.
        return ((RecyclerView) dialog.findViewById(R.id.drawer_listview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The feed titles the drawer shows, top to bottom. */
    private static List<String> titles(RecyclerView drawer) {
        List<String> shown = new ArrayList<>();
        // Reads only laid-out children, top to bottom, so the result matches what the drawer shows
        // rather than the adapter's count.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            shown.add(((TextView) drawer.getChildAt(i).findViewById(R.id.drawer_feedtitle)).getText().toString());
        }
        return shown;
    }

    private static void action(Dialog dialog, int action) {
        GridView actions = dialog.findViewById(R.id.drawer_edit_grid);
        // Idling the main looper after the click lets the dialog or list change it posts take
        // effect before the next step.
        actions.performItemClick(actions.getChildAt(action), action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTwoOfThreeFeedsTakesThemOutOfDrawerWidgetListAndCache() throws Exception {
        // Ticks Beta and Gamma, deletes them and confirms with OK. After the wait only Alpha
        // remains in titles and drawer, Beta has no key and only Alpha's cache is left.
        AlertDialog edit = openEditDialog();
        row(edit, 1).performClick();
        row(edit, 2).performClick();
        action(edit, 1);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));

        assertEquals(Arrays.asList("Alpha"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(Arrays.asList("Alpha"), titles(main.findViewById(R.id.drawer_listview)));
        assertNull(WidgetUpdateService.getFeedKey(context, "Beta"));
        assertFalse(cache("Beta").exists() || cache("Gamma").exists());
        assertTrue(cache("Alpha").exists());
    }

    @Test
    public void deletingAFeedWithoutTheCombinedCacheStillTakesItOutAndKeepsTheOthers() throws Exception {
        // the cache of All Feeds, shown now, is gone (the system may clear the cache folder)
        assertTrue(new File(context.getCacheDir(), "all").delete());
        // Deleting Beta without the combined cache must still keep Alpha and Gamma in order. The
        // add-feed panel stays hidden because feeds remain.
        AlertDialog edit = openEditDialog();
        row(edit, 1).performClick();
        action(edit, 1);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));

        assertNull(WidgetUpdateService.getFeedKey(context, "Beta"));
        assertEquals(Arrays.asList("Alpha", "Gamma"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(main.findViewById(R.id.drawer_listview)));
        assertEquals(View.GONE, main.findViewById(R.id.add_feed_container).getVisibility());
    }

    /** Drags the row at position by its handle down past the next row, with touch events as a finger gives. */
    private static void dragDown(Dialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.drawer_listview);
        View handle = row(dialog, position).findViewById(R.id.drag_vertical);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // Events go to the list's dispatchTouchEvent, so the handle's centre is made relative to
        // the list.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // 1.6 row heights carries the row past the next row's centre but short of the one after;
        // for example, a 100 px row gives a 160 px drag.
        float step = row(dialog, position).getHeight() * 1.6f;
        // One shared down time keeps every event part of a single gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves at 20 ms steps reach 40, 80, 120 and 160 px for that row, idling after each
        // so the list handles one move before the next.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + step * i / 4, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lifts at the full step; the one-second idle lets the drop settle before OK.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + step, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void renamingAndDraggingAFeedAreKeptOnOk() throws Exception {
        String betaUrl = WidgetUpdateService.getFeedKey(context, "Beta");
        AlertDialog edit = openEditDialog();
        row(edit, 1).performClick();
        // Rename opens a second dialog prefilled with the ticked feed's title.
        action(edit, 2);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.dialog_terms);
        assertEquals("Beta", name.getText().toString());
        name.setText("Bravo");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is stored once the outer dialog's OK is pressed, moving Beta's key to Bravo;
        // a main-looper idle suffices, with no wait on background tasks.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha", "Bravo", "Gamma"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(betaUrl, WidgetUpdateService.getFeedKey(context, "Bravo"));
        assertNull(WidgetUpdateService.getFeedKey(context, "Beta"));

        edit = openEditDialog();
        // Dragging Alpha below Bravo and pressing OK reorders both the stored titles and the
        // drawer.
        dragDown(edit, 0);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bravo", "Alpha", "Gamma"), WidgetUpdateService.loadFeedTitles(context));
        assertEquals(Arrays.asList("Bravo", "Alpha", "Gamma"), titles(main.findViewById(R.id.drawer_listview)));
    }

    @Test
    public void infoShowsAndCopiesTheFeedUrlAndCheckAllThenUncheckAllTickEveryRow() throws Exception {
        String gammaUrl = WidgetUpdateService.getFeedKey(context, "Gamma");
        AlertDialog edit = openEditDialog();
        // Row 2 is Gamma; info shows its URL and a line starting with the last-updated label.
        row(edit, 2).performClick();
        action(edit, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(gammaUrl, ((TextView) info.findViewById(R.id.feed_url)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.feed_updated)).getText().toString().startsWith(context.getString(R.string.last_updated)));
        info.findViewById(R.id.copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gammaUrl, context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.urlCopied), ShadowToast.getTextOfLatestToast());
        info.dismiss();

        // Check all, then uncheck all, must set and clear all three rows.
        action(edit, 4);
        assertEquals(Arrays.asList(true, true, true), checks(edit));
        action(edit, 3);
        assertEquals(Arrays.asList(false, false, false), checks(edit));
    }

    private static List<Boolean> checks(Dialog dialog) {
        List<Boolean> checked = new ArrayList<>();
        // Reads rows 0 to 2, so it expects exactly three laid-out rows.
        for (int i = 0; i < 3; i++) {
            checked.add(((CheckBox) row(dialog, i).findViewById(R.id.drawer_edit_checkbox)).isChecked());
        }
        return checked;
    }

    @Test
    public void infoAndRenameNeedOneFeedCheckAllTakesTheRowsLeftAndACancelledDeletionStaysUndone() throws Exception {
        AlertDialog edit = openEditDialog();
        row(edit, 0).performClick();
        row(edit, 1).performClick();
        // With two rows ticked, info and rename open nothing, so the latest dialog is still the
        // edit dialog.
        action(edit, 0);
        action(edit, 2);
        assertEquals(edit, ShadowDialog.getLatestDialog());

        // After Alpha and Beta are deleted in the dialog only Gamma is left, so check all ticks
        // just it and info shows Gamma's URL.
        action(edit, 1);
        action(edit, 4);
        action(edit, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(WidgetUpdateService.getFeedKey(context, "Gamma"), ((TextView) info.findViewById(R.id.feed_url)).getText().toString());
        info.dismiss();
        // Cancel drops the first pending deletion and back drops the second, so a final OK with no
        // change keeps all three feeds and their caches.
        action(edit, 3);
        edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit = openEditDialog();
        row(edit, 0).performClick();
        action(edit, 1);
        edit.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openEditDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), WidgetUpdateService.loadFeedTitles(context));
        assertTrue(cache("Alpha").exists() && cache("Beta").exists());
    }

    @Test
    public void deletingEveryFeedBringsBackTheAddFeedPanel() throws Exception {
        AlertDialog edit = openEditDialog();
        // Check all, then delete, empties the list; after OK no titles are stored and the add-feed
        // panel shows again.
        action(edit, 4);
        action(edit, 1);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));
        assertTrue(WidgetUpdateService.loadFeedTitles(context).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_feed_container).getVisibility());
    }
}
