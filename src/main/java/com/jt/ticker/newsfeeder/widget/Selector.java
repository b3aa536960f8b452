/*
 * Opens a dialog-styled feed picker for one widget and fills its list in the background. onCreate
 * applies the day or night dialog theme and reads the widget ID from the intent. Once the list
 * view has been laid out, it starts a FeedListTask with this activity, the list and that ID.
 */
package com.jt.ticker.newsfeeder.widget;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;

public class Selector extends AppCompatActivity {
    private ListView feedListView;
    private int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, so the chosen dialog
        // style is in place when the views are inflated.
        boolean nightTheme = Settings.getBoolean(getApplicationContext(), "viewer_theme");
        if (nightTheme) this.setTheme(R.style.DialogThemeDark);
        else this.setTheme(R.style.DialogThemeDay);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.feed_selector);
        this.setTitle(getResources().getString(R.string.selectFeed));
        this.overridePendingTransition(R.anim.scalein, R.anim.scaleout);

        feedListView = (ListView) findViewById(R.id.feed_selector_list);
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // Only updated when extras exist. Otherwise the static RssMain.appWidgetId keeps
            // whatever value it had before.
            RssMain.appWidgetId = widgetId;
        }

        final Selector selector = this;
        feedListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so later layout passes cannot
                // start a second FeedListTask.
                feedListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                FeedListTask task = new FeedListTask(selector, feedListView, widgetId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

}
