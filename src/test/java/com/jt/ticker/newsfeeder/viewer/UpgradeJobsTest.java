/*
 * Checks the one-off cache migration that runs when the main activity starts with the upgraded
 * flag set to false. The test writes old serialized caches into the cache directory, launches the
 * activity, and waits until the flag is set and every background task is done. It then reads the
 * feed's articles, the widget feed titles and the saved articles back through the app's loaders,
 * and checks that the old parallel-list files are gone. A second launch must open no new dialog,
 * must not write tempfeeds again and must keep one saved article, which shows the migration runs
 * once.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J23: the one-off upgrade of an older install's caches. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FeedServer server = new FeedServer();

    public UpgradeJobsTest() throws Exception {
    }

    @Before
    public void newProcess() {
        // Runs before each test, ahead of any proxy, subscription or launch that the test makes.
        Jobs.newProcess();
    }

    @After
    public void stopServer() {
        // Undoes the Jobs.proxyTo call of the test before the server it points at is closed.
        Jobs.noProxy();
        server.close();
    }

    /**
     * Writes one Java-serialized object under the given name in the app's cache directory;
     * try-with-resources closes the stream, so the file is complete before the activity starts.
     */
    private void writeCache(String name, Serializable content) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), name)))) {
            out.writeObject(content);
        }
    }

    /** Starts the app as an update of an older install would, and runs it until its work is done. */
    private void launch(BooleanSupplier done) throws Exception {
        // Set before the activity is built, because setup runs its whole start-up at once.
        Settings.putString(context, "changedColors", "no");
        Robolectric.buildActivity(RssMain.class).setup();
        // Two seconds of virtual time let delayed posts from start-up run before the polling
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Both the caller's condition and the task check must hold on the same poll, so a flag
        // that turns true while tasks are still writing is not accepted.
        assertTrue(Jobs.idleUntil(() -> done.getAsBoolean() && Jobs.tasksDone()));
        // A second idle and wait catch work that was posted by tasks finishing during the first
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Jobs.idleUntil(Jobs::tasksDone));
    }

    @Test
    public void oldCachesAreMovedIntoTheCurrentFormOnceAndNotAgain() throws Exception {
        // Routes feed downloads to the local server's port.
        Jobs.proxyTo(URI.create(server.url("/")).getPort());
        String url = server.serveResource("/feed.xml", "/feeds/rss.xml");
        Jobs.subscribe(context, "Kept Feed", url);
        Settings.putBoolean(context, "upgradedToVersion3.13", false);
        writeCache(url.replace("/", "") + "articles", new ArrayList<>(Arrays.asList("Old story")));
        writeCache("titles", new ArrayList<>(Arrays.asList("Saved story")));
        writeCache("descs", new ArrayList<>(Arrays.asList("Saved text")));
        writeCache("dates", new ArrayList<>(Arrays.asList("2015-06-01 12:00:00")));
        writeCache("urls", new ArrayList<>(Arrays.asList("http://127.0.0.1/saved")));
        // Every old list holds one entry, so index 0 of all five lists describes the same saved
        // article.
        writeCache("imgurls", new ArrayList<>(Arrays.asList("")));

        launch(() -> Settings.getBoolean(context, "upgradedToVersion3.13"));
        List<String> titles = new ArrayList<>();
        for (FeedItem item : RssMain.loadFeedArticles(context, url)) {
            titles.add(item.getTitle());
        }
        // The three titles come from the served rss.xml and not from "Old story", so the old
        // per-feed cache was replaced by a fresh download.
        assertEquals(Arrays.asList("First story", "Second story", "Third story"), titles);
        assertEquals(Arrays.asList("Kept Feed"), WidgetUpdateService.loadFeedTitles(context));
        List<FeedItem> saved = RssMain.loadSavedArticles(context);
        // The saved article is rebuilt from the parallel lists: its title from titles and its link
        // from urls.
        assertEquals("Saved story", saved.get(0).getTitle());
        assertEquals("http://127.0.0.1/saved", saved.get(0).getLink());
        for (String old : new String[] {"titles", "descs", "dates", "urls", "imgurls"}) {
            assertFalse(old, new File(context.getCacheDir(), old).exists());
        }

        // Counting dialogs before the second launch lets an equal count afterwards show that it
        // opened none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With tempfeeds deleted, its absence after the second start shows that start did not
        // write it again.
        new File(context.getCacheDir(), "tempfeeds").delete();
        // Always true, so the second launch waits only for the tasks.
        launch(() -> true);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(new File(context.getCacheDir(), "tempfeeds").exists());
        // Still one saved article, so the second start did not add the old entry again.
        assertEquals(1, RssMain.loadSavedArticles(context).size());
    }
}
