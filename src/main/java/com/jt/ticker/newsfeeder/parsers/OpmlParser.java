/*
 * Reads an OPML document from a Reader with a streaming pull parser and returns its feeds in
 * document order. The reader is always closed, whether parsing succeeds or throws.
 */
package com.jt.ticker.newsfeeder.parsers;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for OPML subscription lists. Every outline element with an xmlUrl attribute is one
 * feed; its name is the text attribute, or the title attribute when text is missing.
 */
public class OpmlParser {

    public ArrayList<FeedInfo> parse(Reader reader) throws XmlPullParserException, IOException {
        ArrayList<FeedInfo> feeds = new ArrayList<FeedInfo>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns the raw tag and attributes are looked up by
            // plain name with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Every start tag is checked, so outlines nested at any depth are visited; the tag
                // name matches in any case.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("outline")) {
                    String url = parser.getAttributeValue(null, "xmlUrl");
                    // Folder outlines without xmlUrl are skipped, but the outlines inside them are
                    // still read.
                    if (url != null) {
                        String title = parser.getAttributeValue(null, "text");
                        FeedInfo feed = new FeedInfo();
                        // The title stays null when the outline has neither a text nor a title
                        // attribute.
                        feed.setTitle(title != null ? title : parser.getAttributeValue(null, "title"));
                        feed.setUrl(url);
                        feeds.add(feed);
                    }
                }
                eventType = parser.next();
            }
        } finally {
            // Runs even when parsing throws; the exception then propagates and the partial list is
            // dropped.
            reader.close();
        }
        return feeds;
    }
}
