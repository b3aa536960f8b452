/*
 * Runs as a JUnit test only for its side effects. It builds RssMain through setup (create, start,
 * resume, visible), draws its window into a bitmap and writes it out with save, which StartWidget
 * also uses. The qualifiers give a 360×640 dp screen at xhdpi, twice that in pixels, so 720×1280,
 * which matches the bitmap.
 */
package com.jt.ticker.newsfeeder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches RssMain as a tap on the launcher icon
 * would, saves a PNG of the window and prints the text it shows. Not part of the suite (its name
 * matches none of surefire's patterns): run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        RssMain activity = Robolectric.buildActivity(RssMain.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Ten rounds of 100 ms of looper time, drawing after each, so posted work and animations
        // have run. Each draw overwrites the same bitmap, so only the last one is saved.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(new Canvas(bitmap));
        }
        // -Dstartapp.png chooses another output path.
        save(bitmap, decor, System.getProperty("startapp.png", "target/rssmain.png"), "Window");
    }

    /** Saves the picture of the view as a PNG at the path, prints the path and the text the view shows. */
    static void save(Bitmap bitmap, View view, String path, String what) throws IOException {
        // Made absolute so the printed path works from anywhere. A relative path resolves against
        // the working directory.
        File png = new File(path).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " saved to " + png);
        System.out.println("Text shown:");
        for (String text : Jobs.texts(view)) {
            System.out.println("  " + text);
        }
    }
}
