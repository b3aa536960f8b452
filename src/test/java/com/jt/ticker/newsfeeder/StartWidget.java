/*
 * Drives Robolectric's ShadowAppWidgetManager. createWidget instantiates the provider and applies
 * its RemoteViews to a real view, and idleFor gives its refresh looper time. The resulting view
 * has no window, so it is measured, laid out and drawn by hand. The picture and its text are
 * written through StartApp.save.
 */
package com.jt.ticker.newsfeeder;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Places a ticker widget under Robolectric, as a home screen does through its AppWidgetManager:
 * the provider draws it, and after its first refresh the widget's view is laid out in a frame of
 * the widget's size in Robolectric's native graphics mode, saved as a PNG, and the text it shows
 * is printed. On a new install that is the no-feeds widget. Not part of the suite (its
 * name matches none of surefire's patterns): run it with `mvn -B test -Dtest=StartWidget`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartWidget {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(TickerWidgetProvider.class, R.layout.widget_ticker);
        // Six seconds of looper time, so work the provider posted with a delay of up to six
        // seconds has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // A home-screen row the width of the screen, as high as the widget's 40dp minimum. The still
        // shows the row in its place: a ticker layout's slide across the row is left out.
        ViewGroup widget = (ViewGroup) widgets.getViewFor(id);
        widget.setLayoutAnimation(null);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(widget);
        // At xhdpi, 80 px is the 40dp minimum and 720 px is the 360dp screen width. EXACTLY forces
        // the frame to that size whatever the widget asks for.
        frame.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 720, 80);
        Bitmap bitmap = Bitmap.createBitmap(720, 80, Bitmap.Config.ARGB_8888);
        // draw only paints. It relies on the measure and layout above, without which the views
        // would have no size.
        frame.draw(new Canvas(bitmap));

        // -Dstartwidget.png chooses another output path.
        StartApp.save(bitmap, frame, System.getProperty("startwidget.png", "target/widget.png"), "Widget");
    }
}
