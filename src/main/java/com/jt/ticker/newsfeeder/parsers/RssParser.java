/*
 * Reads RSS items in one pass over the pull-parser events, from the first tag to the end of the
 * document. A start tag named item opens a new RssEntry, matching child tags are copied into it
 * while inside the item, and the item's end tag appends it to the returned list. Matching tags
 * outside any item, such as the channel title, are ignored.
 */
package com.jt.ticker.newsfeeder.parsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser that collects each RSS item element into an RssEntry. Tag names are matched
 * case-insensitively and without namespace processing.
 */
public class RssParser {
    /**
     * The entry being filled; it is replaced at each item start and stays set after parse returns.
     */
    private RssEntry currentItem;

    /**
     * Fields hold the raw text found in the feed; pubDate is not turned into a date here.
     */
    public class RssEntry {
        public String title;
        public String link;
        public String description;
        public String pubDate;
        public String thumbnail;

        public String getTitle() {
            return title;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPubDate(String pubDate) {
            this.pubDate = pubDate;
        }
    }

    public List<RssEntry> parse(InputStream stream) throws IOException, XmlPullParserException {
        List<RssEntry> items;

        items = new ArrayList<RssEntry>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();

            int eventType = parser.getEventType();

            boolean inItem = false;

            // The loop starts on the event reached by nextTag, so the root start tag is handled
            // like any other.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("item")) {
                            // New item
                            inItem = true;
                            currentItem = new RssEntry();
                        }

                        // nextText leaves the parser on the element's end tag, which has the same
                        // name, so at most one of these checks reads a value; the next() at the
                        // end of the loop then moves past that end tag before the END_TAG case can
                        // see it.
                        if (inItem) {
                            if (parser.getName().equalsIgnoreCase("title")) {
                                currentItem.setTitle(parser.nextText());
                            }
                            if (parser.getName().equalsIgnoreCase("link")) {
                                currentItem.setLink(parser.nextText());
                            }
                            if (parser.getName().equalsIgnoreCase("description")) {
                                currentItem.setDescription(parser.nextText());
                            }
                            if (parser.getName().equalsIgnoreCase("pubdate")) {
                                currentItem.setPubDate(parser.nextText());
                            }
                            // Matched literally since namespaces are off; description and
                            // content:encoded share one field, so whichever comes later wins, for
                            // example content:encoded after description replaces it.
                            if (parser.getName().equalsIgnoreCase("content:encoded")) {
                                currentItem.setDescription(parser.nextText());
                            }
                            if (parser.getName().equalsIgnoreCase("thumb_big")) {
                                currentItem.setThumbnail(parser.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // An item with no recognised children is still added, with all fields
                        // null.
                        if (parser.getName().equalsIgnoreCase("item")) {
                            items.add(currentItem);
                            inItem = false;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } finally {
            try {
                // A failure to close is only printed, so it does not replace the result or a parse
                // exception.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Empty when the document has no item elements.
        return items;
    }

}
