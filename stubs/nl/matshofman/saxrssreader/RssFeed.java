/*
 * Stand-in for the saxrssreader library's RssFeed (nl.matshofman.saxrssreader, served by no
 * registry): the items RssReader read from one feed.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    final ArrayList<RssItem> rssItems = new ArrayList<>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
