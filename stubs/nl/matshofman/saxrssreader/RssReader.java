/*
 * Stand-in for the saxrssreader library's RssReader (nl.matshofman.saxrssreader, served by no
 * registry): reads an RSS 2.0 (or 1.0) stream with the platform's SAX parser into an RssFeed.
 * Only elements inside an item are read. A feed of another kind (Atom) gives no items, and text
 * that is not XML throws a SAXException.
 */
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssReader {

    public static RssFeed read(InputStream stream) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        DefaultHandler handler = new DefaultHandler() {
            private RssItem item;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                if (qName.equals("item")) {
                    item = new RssItem();
                    feed.rssItems.add(item);
                } else if (item != null && item.image == null) {
                    // The first image the item names: an image enclosure, or a Media RSS element.
                    String type = attributes.getValue("type");
                    if (qName.equals("media:thumbnail") || (qName.equals("enclosure") || qName.equals("media:content"))
                            && (type == null || type.startsWith("image"))) {
                        item.image = attributes.getValue("url");
                    }
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (item == null) {
                    return;
                }
                String value = text.toString().trim();
                switch (qName) {
                    case "item":
                        item = null;
                        break;
                    case "title":
                        item.title = value;
                        break;
                    case "link":
                        item.link = value;
                        break;
                    case "description":
                        item.description = value;
                        break;
                    case "pubDate":
                        // RFC 822, e.g. "Mon, 14 Dec 2026 10:00:00 GMT"; a date in another form
                        // leaves it null.
                        try {
                            item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(value);
                        } catch (ParseException e) {
                            item.pubDate = null;
                        }
                        break;
                }
            }
        };
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return feed;
    }
}
