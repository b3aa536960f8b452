package com.jt.ticker.newsfeeder.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * One article of a feed. Lists of these are written to the article caches with
 * ObjectOutputStream. The image is the thumbnail URL ("text-over-5-characters" when there is
 * none); the feed URL is also the key of the feed's favicon.
 */
public class FeedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String link;
    private Date date;
    private String image;
    private String feedUrl;
    private String content;

    public FeedItem() {
    }

    public FeedItem(String title, String description, Date date, String link, String image, String feedUrl) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.link = link;
        this.image = image;
        this.feedUrl = feedUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getDate() {
        return date;
    }

    public Date getPubDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getFeedIcon() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
