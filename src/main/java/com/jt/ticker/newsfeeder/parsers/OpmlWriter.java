/*
 * Serializes a list of FeedSource objects into an OPML 2.0 document whose head title is the app
 * name and whose body holds one flat outline per feed. The Context is kept only to read that name,
 * and the Writer is closed on every path, so callers must not reuse it.
 */
package com.jt.ticker.newsfeeder.parsers;

import android.content.Context;
import android.util.Xml;

import com.jt.ticker.newsfeeder.R;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes feeds as an OPML 2.0 subscription list, one outline element per feed, and closes the
 * writer.
 */
public class OpmlWriter {
    private final Context context;

    public OpmlWriter(Context context) {
        this.context = context;
    }

    public void write(List<FeedSource> sources, Writer writer) throws IOException {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            // Declares UTF-8 in the prolog; passing null for standalone leaves that attribute out.
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "opml");
            serializer.attribute(null, "version", "2.0");
            serializer.startTag(null, "head");
            serializer.startTag(null, "title");
            serializer.text(context.getString(R.string.app_name));
            serializer.endTag(null, "title");
            serializer.endTag(null, "head");
            serializer.startTag(null, "body");
            for (FeedSource source : sources) {
                serializer.startTag(null, "outline");
                // The name goes into both text and title, so OpmlParser and other readers that
                // prefer either attribute get the same label.
                serializer.attribute(null, "text", source.getName());
                serializer.attribute(null, "title", source.getName());
                serializer.attribute(null, "type", "rss");
                serializer.attribute(null, "xmlUrl", source.getUrl());
                // Each outline is closed at once, so the output has no folders.
                serializer.endTag(null, "outline");
            }
            serializer.endTag(null, "body");
            serializer.endTag(null, "opml");
            serializer.endDocument();
        } finally {
            // Closed in finally, so a failed serialization still releases the writer and the
            // IOException propagates.
            writer.close();
        }
    }
}
