package com.jt.ticker.newsfeeder.utils;

public class FeedItem2 {

    public String url;
    public String title;

    private boolean bookmarked;
    private boolean hidden;
    private boolean fromFeed;
    public String getTitle() {
        return title;
    }
    public String getUrl() {
        return url;
    }
    public boolean isBookmarked() {
        return bookmarked;
    }

    public boolean isFromFeed() {
        return fromFeed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setFromFeed(boolean fromFeed) {
        this.fromFeed = fromFeed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

}
