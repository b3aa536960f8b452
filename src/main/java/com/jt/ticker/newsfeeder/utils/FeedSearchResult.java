package com.jt.ticker.newsfeeder.utils;

/**
 * One row of the feed finder. url holds the feed's name shown on the row and title the feed's
 * URL; fromFeed is the ticked check box, hidden means the feed has been checked, and bookmarked
 * that the check found a valid feed.
 */
public class FeedSearchResult {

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

    public boolean hasValidLink() {
        return bookmarked;
    }

    public boolean isSelected() {
        return fromFeed;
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

    public void setChecked(boolean checked) {
        this.fromFeed = checked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setEnabled(boolean enabled) {
        this.hidden = enabled;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.url = name;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setSubscribed(boolean subscribed) {
        this.bookmarked = subscribed;
    }

}
