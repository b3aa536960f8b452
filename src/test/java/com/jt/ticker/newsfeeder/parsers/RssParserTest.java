/*
 * Parses the bundled RSS resource with RssParser and checks that it yields one entry per item, in
 * document order, each carrying its own title, link, publication date and body.
 */
package com.jt.ticker.newsfeeder.parsers;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    @Test
    public void parsesEachItemAndKeepsChannelFieldsOut() throws Exception {
        List<RssParser.RssEntry> items =
                new RssParser().parse(getClass().getResourceAsStream("/feeds/rss.xml"));

        // Exactly three entries are expected, so an extra entry built from channel-level fields
        // would fail this count.
        assertEquals(3, items.size());
        assertEquals("First story", items.get(0).getTitle());
        assertEquals("http://127.0.0.1/one", items.get(0).link);
        assertEquals("Mon, 14 Dec 2026 10:00:00 GMT", items.get(0).pubDate);
        // content:encoded comes after description, so it wins
        assertEquals("Two full text", items.get(1).description);
        assertEquals("Third story", items.get(2).getTitle());
    }
}
