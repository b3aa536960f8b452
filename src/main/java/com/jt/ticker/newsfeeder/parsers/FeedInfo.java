/*
 * Mutable holder for a feed's title, URL, category and author, filled through setters; only title
 * and URL have getters, so category and author can be set but not read back here.
 */
package com.jt.ticker.newsfeeder.parsers;

public class FeedInfo {
    public FeedInfo() {
    }

    private String title;

    private String url;

    private String category;

    private String author;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
