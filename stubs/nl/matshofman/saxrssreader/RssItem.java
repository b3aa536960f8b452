/*
 * Stand-in for the saxrssreader library's RssItem (nl.matshofman.saxrssreader, served by no
 * registry): one item of an RSS feed, filled by RssReader. A field the item lacks stays null.
 */
package nl.matshofman.saxrssreader;

import java.util.Date;

public class RssItem {
    String title;
    String link;
    String description;
    Date pubDate;
    String image;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getImage() {
        return image;
    }
}
