/*
 * Robolectric tests that launch RssMain against a local feed server and check how it asks for ads.
 * Without the ad-free flag, the banner starts loading and the interstitial is loaded, and each
 * round of reading an article and then picking the feed moves the stored ad counter. With the flag
 * set, there is no interstitial, the banner is collapsed to zero height, and the counter never
 * goes through its fourth-round reset. Each test builds its own activity through launch, and the
 * server is closed after every test.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J39: the banner and the interstitial are asked for unless the ad-free flag is set. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server and its own
     * served feed.
     */
    private final FeedServer server = new FeedServer();
    private final Context context = RuntimeEnvironment.getApplication();

    public AdsJobTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Subscribes to the served RSS file as Test Feed and sets up the activity. It then waits until
     * the third story is listed, so ad assertions never run against an empty screen; the
     * assertTrue fails if idleUntil gives up first.
     */
    private RssMain launch() throws Exception {
        Jobs.newProcess();
        Jobs.subscribe(context, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
        RssMain main = Robolectric.buildActivity(RssMain.class).setup().get();
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(main.findViewById(R.id.rss_recycler_view)).contains("Third story")));
        return main;
    }

    /** Opens the first article, then its full text, then picks the feed in the drawer. */
    private void readAnArticleAndPickTheFeed(RssMain main) throws Exception {
        ViewGroup list = main.findViewById(R.id.rss_recycler_view);
        list.getChildAt(0).findViewById(R.id.rss_container).performClick();
        // Each click is followed by a one-second idle of the main looper, so posted work finishes
        // before the next view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.articlePager.findViewById(R.id.see_full_article).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerFragment.feedList.getChildAt(0).findViewById(R.id.drawer_items_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void adsAreAskedForAndTheInterstitialShowsOnTheFourthReturn() throws Exception {
        RssMain main = launch();
        assertTrue(main.adView.isLoading());
        assertTrue(main.interstitialAd.isLoaded());

        // The counter read after each round goes 1, 2, 3 and then back to 0, so the fourth return
        // is the one that resets it, and an interstitial is still loaded afterwards.
        for (int expected : new int[]{1, 2, 3, 0}) {
            readAnArticleAndPickTheFeed(main);
            assertEquals(expected, Settings.getAdCounter(context));
        }
        assertTrue(main.interstitialAd.isLoaded());
    }

    @Test
    public void noAdsWhenTheAdFreeFlagIsSet() throws Exception {
        // Saved before launch, so the activity is created with the flag already on.
        Settings.saveBoolean(context, "adFree", true);
        RssMain main = launch();
        assertFalse(main.adView.isLoading());
        assertNull(main.interstitialAd);
        assertEquals(0, main.adView.getLayoutParams().height);

        for (int i = 0; i < 4; i++) {
            readAnArticleAndPickTheFeed(main);
        }
        // Four rounds leave the counter at 3. The test above sees the fourth round reset it to 0,
        // so with the flag set that reset is what is skipped.
        assertEquals(3, Settings.getAdCounter(context));
    }
}
