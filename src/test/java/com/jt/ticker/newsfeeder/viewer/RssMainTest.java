package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssMainTest {
    private final FeedServer server = new FeedServer();

    public RssMainTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void launchWithOneFeedListsItsArticleTitles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Jobs.subscribe(context, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));

        RssMain activity = Robolectric.buildActivity(RssMain.class).setup().get();
        View list = activity.findViewById(R.id.rss_recycler_view);

        assertTrue(Jobs.idleUntil(() -> Jobs.texts(list).contains("Third story")));
        List<String> shown = Jobs.texts(list);
        assertTrue(shown.toString(), shown.contains("First story") && shown.contains("Second story"));
    }
}
