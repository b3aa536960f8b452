/*
 * Plain name-and-URL pair for a feed, with public fields that the getters and setters read and
 * write directly.
 */
package com.jt.ticker.newsfeeder.parsers;

public class FeedSource {
    public FeedSource() {
    }

    public String name;
    public String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
