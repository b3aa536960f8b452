/*
 * One class serves both as the reply and as each entry, so items is null on entries, and any field
 * missing from the JSON stays null.
 */
package com.jt.ticker.newsfeeder.parsers;

import java.util.List;

/**
 * The rss2json reply as Gson reads it: the reply holds the entries in items, and each entry has
 * the title, link and description fields, named as in the JSON.
 */
public class RssItem {
    public List<RssItem> items;
    public String title;
    public String link;
    public String description;

    public String getTitle() {
        return title;
    }
}
