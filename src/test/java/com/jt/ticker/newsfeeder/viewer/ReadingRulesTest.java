/*
 * Checks three rules one call at a time, without launching the activity: how
 * RssMain.buildArticleHtml cleans an item's HTML, which URLs FeedWebViewClient lets a view load,
 * and how CommentLoader finds a comments thread in an article page.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the reading jobs rest on: the article page, which links an article may follow, and
 * where a comments thread is found.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void articlePageKeepsTheTextAndDropsScriptsLinksAndImageSizes() {
        // The title keeps its markup, while the body loses its script and anchors and the image
        // keeps only its src attribute.
        String page = RssMain.buildArticleHtml(context, "Rates <b>rise</b>",
                "<p>Body text<script>alert(1)</script> <a href='http://127.0.0.1/more'>more</a>"
                        + "<img src='http://127.0.0.1/a.png' width='900' style='float:left'></p>", "5 minutes ago");

        assertTrue(page.contains("Rates <b>rise</b>"));
        assertTrue(page.contains("Body text"));
        assertFalse(page.contains("alert(1)"));
        assertFalse(page.contains("<a "));
        assertTrue(page.contains("more"));
        assertTrue(page.contains("<img src=\"http://127.0.0.1/a.png\">"));
        // The time text follows the updated label after one space.
        assertTrue(page.contains(context.getString(R.string.updated) + " 5 minutes ago"));
    }

    @Test
    public void anArticleFollowsLinksOnItsFeedsHostAndToItsComments() {
        Jobs.subscribe(context, "News", "http://127.0.0.1:8080/rss.xml");
        Settings.saveString(context, "currentFeed", "News");
        // With News as the current feed and All Feeds off, links are judged against News's host.
        RssMain.allFeedsActive = false;
        WebView view = new WebView(context);
        FeedWebViewClient client = new FeedWebViewClient(null);

        // The feed is on port 8080 and the story on the default port, so only the host must match;
        // the view then loads the URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/story"));
        assertEquals("http://127.0.0.1/story", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "http://ads.example.com/banner");
        // A link to another host is not loaded, so the last loaded URL stays the story.
        assertEquals("http://127.0.0.1/story", shadowOf(view).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "http://storysite.disqus.com/login");
        // Comment-host links are loaded even though their host is not the feed's.
        assertEquals("http://storysite.disqus.com/login", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void commentsThreadIsFoundInTheArticlePage() throws Exception {
        try (FeedServer server = new FeedServer()) {
            String none = server.serve("/none", "<html><body>No comments here</body></html>");
            String embed = server.serve("/embed", "<html><body><script src='http://storysite.disqus.com/embed.js'>"
                    + "</script></body></html>");
            // doInBackground is called directly, so the lookup runs on the test thread.
            CommentLoader loader = new CommentLoader(null);

            // Null both for a page without a thread and for a path the server does not serve.
            assertNull(loader.doInBackground(none));
            assertNull(loader.doInBackground(server.url("/missing")));
            // without its own identifier the thread is the page's address
            assertArrayEquals(new String[]{embed, "storysite"}, loader.doInBackground(embed));
        }
    }
}
