/*
 * Reaches the Settings screen's preferences and dialogs through the same click paths a user takes.
 * follow checks the intent another activity started and builds that activity. tap finds a
 * preference row by key, and choose finds a row in the latest dialog by its visible text. Both
 * idle the main looper before returning so that whatever the click opened is in place for the next
 * step, and both fail the test when nothing matches.
 */
package com.jt.ticker.newsfeeder.settings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the Settings screen as a user does: a tap on a preference row, a tap on a row of the
 * dialog it opens.
 */
final class Screen {
    private Screen() {
    }

    /** Starts the activity that the given activity started last, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Class<T> type, Intent started) {
        // Fails unless an intent was captured and it targets exactly this class, so a different
        // activity is never built under the wrong type.
        if (started == null || !started.getComponent().getClassName().equals(type.getName())) {
            fail("expected a start of " + type.getSimpleName() + ", got " + started);
        }
        // Building from the captured intent keeps its extras, such as a widget id, and setup takes
        // the activity through create, start and resume.
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Taps the row of the preference with this key. */
    static void tap(Settings settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Adapter items that are not preferences, or that have another key, are skipped, and
            // the first match wins.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Taps the row showing this text in the dialog shown last. */
    static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first list found depth-first in the dialog's window.
        AbsListView list = find(dialog.getWindow().getDecorView(), AbsListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (Jobs.texts(row).contains(text)) {
                // A row that has a click listener, or contains a view with one, takes the click
                // itself; otherwise the click goes through the list as an item click.
                View target = clickable(row);
                if (target != null) {
                    target.performClick();
                } else {
                    list.performItemClick(row, i, adapter.getItemId(i));
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /**
     * Depth-first pre-order search: returns the view itself if it matches, otherwise the first
     * matching descendant in child order, or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first search, looking for the first view that has a click listener attached.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
