/*
 * Parses an Atom feed from a stream into a list of AtomEntry objects using a pull parser. parse
 * sets up the parser and hands the root element to readFeed, which reads lastBuildDate and each
 * entry and skips any other child. readEntry fills the instance fields from an entry's children
 * and then copies them into an immutable AtomEntry. Because those fields hold parsing state
 * between calls, two parses running at once on one instance would mix their values.
 */
package com.jt.ticker.newsfeeder.parsers;

import android.util.Xml;

import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AtomParser {

    // We don't use namespaces
    private static final String namespace = null;

    /**
     * Selectors for readFieldByType; each one maps to a single element name, and any other value
     * makes it throw IllegalArgumentException.
     */
    private static final int TAG_ID = 1, TAG_TITLE = 2, TAG_PUB = 3, TAG_LINK = 4, TAG_SUMMARY = 5,
            TAG_UPDATE = 6, TAG_LASTBUILDDATE = 7;

    /**
     * Values for the entry being read; readEntry clears them at the start of each entry.
     */
    private String id = null, title = null, link = null, summary = null, thumbnail = null;

    /**
     * updated is set only from the feed-level lastBuildDate and is never cleared, so each entry
     * gets the value read before it: 0 on a fresh instance, otherwise whatever the last
     * lastBuildDate gave, even one from an earlier parse.
     */
    private long published = 0, updated = 0;

    /**
     * Records whether the current entry has had a published element, so a later updated element
     * does not replace that time.
     */
    private boolean hasPublished = false;

    /**
     * Each branch expects the parser on the matching start tag and leaves it on that element's end
     * tag.
     */
    private String readFieldByType(XmlPullParser parser, int type) throws IOException, XmlPullParserException {
        String value;
        switch (type) {
            case TAG_ID:
                value = readTextTag(parser, "id");
                break;
            case TAG_TITLE:
                value = readTextTag(parser, "title");
                break;
            case TAG_PUB:
                value = readTextTag(parser, "published");
                break;
            case TAG_LINK:
                value = readLinkHref(parser);
                break;
            case TAG_SUMMARY:
                value = readTextTag(parser, "summary");
                break;
            case TAG_UPDATE:
                value = readTextTag(parser, "updated");
                break;
            case TAG_LASTBUILDDATE:
                value = readTextTag(parser, "lastBuildDate");
                break;
            default:
                throw new IllegalArgumentException("Unknown tag type");
        }

        return value;
    }

    /**
     * Throws XmlPullParserException unless the parser is on the named start tag before reading and
     * on its end tag after; the text is null for an empty element.
     */
    private String readTextTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return text;
    }

    /**
     * Immutable snapshot of one entry; published and updated are millisecond times, 0 when absent.
     */
    public class AtomEntry {
        public final String id, title, link, summary, thumbnail;
        public final long published, updated;

        AtomEntry(String id, String title, String link, long published, String summary, String thumbnail, long updated) {
            this.id = id;
            this.title = title;
            this.link = link;
            this.summary = summary;
            this.published = published;
            this.thumbnail = thumbnail;
            this.updated = updated;
        }
    }

    /**
     * The root must be named feed; lastBuildDate is read wherever it occurs among the root's
     * children, so its position decides which entries see it.
     */
    private List<AtomEntry> readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<AtomEntry> entries = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, namespace, "feed");
        // Ends at the closing feed tag, because each child is fully consumed by readFieldByType,
        // readEntry or skipElement before the next iteration.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("lastBuildDate")) {
                updated = RssMain.parseDate(readFieldByType(parser, TAG_LASTBUILDDATE)).getTime();
            } else if (name.equals("entry")) {
                // Starts by looking for the entry tag
                entries.add(readEntry(parser));
            } else {
                skipElement(parser);
            }
        }
        return entries;
    }

    /**
     * Loops over the entry's children until its end tag. A repeated element overwrites the earlier
     * value, and summary, content and media:description all write the same field, so the last one
     * in document order wins.
     */
    private AtomEntry readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "entry");
        // Each entry starts empty, so an entry without a field does not take the previous entry's.
        id = title = link = summary = thumbnail = null;
        published = 0;
        hasPublished = false;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "id":
                    id = readFieldByType(parser, TAG_ID);
                    break;
                case "title":
                    title = readTextTag(parser, "title");
                    break;
                case "summary":
                    summary = readTextTag(parser, "summary");
                    break;
                case "content":
                    summary = readTextTag(parser, "content");
                    break;
                case "link":
                    // A link whose rel is present but not alternate yields null, which leaves any
                    // earlier link in place.
                    String href = readFieldByType(parser, TAG_LINK);
                    if (href != null)
                        link = href;
                    break;
                case "published":
                    published = RssMain.parseDate(readFieldByType(parser, TAG_PUB)).getTime();
                    hasPublished = true;
                    break;
                // updated stands in for published only until a published element is seen: updated
                // followed by published ends with the published time, while published followed by
                // updated keeps published and skips updated.
                case "updated":
                    if (!hasPublished)
                        published = RssMain.parseDate(readFieldByType(parser, TAG_UPDATE)).getTime();
                    else
                        skipElement(parser);
                    break;
                // Names keep their prefix because namespace processing is off; the group's own end
                // tag ends the inner loop, so the outer loop then continues with the entry's next
                // child.
                case "media:group":
                    parser.require(XmlPullParser.START_TAG, namespace, "media:group");
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        switch (parser.getName()) {
                            case "media:description":
                                summary = readTextTag(parser, "media:description");
                                break;
                            case "media:thumbnail":
                                thumbnail = readThumbnailUrl(parser);
                                break;
                            default:
                                skipElement(parser);
                                break;
                        }
                    }
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }

        // updated here is the feed-level field, not this entry's updated element.
        return new AtomEntry(id, title, link, published, summary, thumbnail, updated);
    }

    /**
     * Assumes an empty element such as a self-closing media:thumbnail: next() moves onto its end
     * tag, which readEntry's loop then passes over.
     */
    private String readThumbnailUrl(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "media:thumbnail");
        String url = parser.getAttributeValue(namespace, "url");
        parser.next();
        return url;
    }

    /**
     * When rel is missing, equals throws and the catch takes href, so a link without rel counts as
     * alternate.
     */
    private String readLinkHref(XmlPullParser parser) throws IOException, XmlPullParserException {
        String href = null;
        parser.require(XmlPullParser.START_TAG, namespace, "link");
        String rel = parser.getAttributeValue(null, "rel");
        try {
            if (rel.equals("alternate")) {
                href = parser.getAttributeValue(null, "href");
            }
        } catch (NullPointerException npe) {
            href = parser.getAttributeValue(null, "href");
        }
        // Moves onto the link's end tag, as the other readers do before returning.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
        }
        return href;
    }

    /**
     * Returns null when the element has no text, leaving the parser on the end tag; otherwise
     * nextTag moves past the text to the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Depth starts at 1 for the current start tag and reaches 0 at its matching end tag; for
     * example <a><b/></a> goes 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public List<AtomEntry> parse(InputStream stream) throws IOException, XmlPullParserException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // nextTag moves to the root start tag past the prolog and whitespace, which is where
            // readFeed requires the parser to be.
            parser.nextTag();
            return readFeed(parser);
        } finally {
            // The stream is closed whether or not parsing fails; a failure to close is only
            // printed, so it never replaces the result or the parse exception.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
