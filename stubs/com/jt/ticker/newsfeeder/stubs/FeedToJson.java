/*
 * Stand-in for the feed-to-JSON service that the app asks as a last resort when its own parsers
 * find no items (GET https://api.rss2json.com/v1/api.json?rss_url=URL&api_key=...&order_by=...),
 * which cannot be reached here. StorePageProxy answers a CONNECT to that host and hands each
 * request's rss_url to this class (the other parameters are ignored). It fetches that feed itself,
 * reads it leniently with Jsoup's XML parser (a feed with a bare & still reads) and answers
 * {"status":"ok","items":[{"title":...,"link":...,"description":...}]} with its RSS items or Atom
 * entries, or {"status":"error","message":...} when the page holds none or cannot be fetched.
 */
package com.jt.ticker.newsfeeder.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class FeedToJson {
    static final String HOST = "api.rss2json.com";
    static final String PATH = "/v1/api.json?";

    /** The JSON reply for the feed at rssUrl. */
    static String reply(String rssUrl) {
        JsonObject reply = new JsonObject();
        try {
            JsonArray items = new JsonArray();
            for (Element entry : Jsoup.connect(rssUrl).parser(Parser.xmlParser()).ignoreContentType(true).get().select("item, entry")) {
                Element link = entry.selectFirst("link");
                JsonObject item = new JsonObject();
                item.addProperty("title", text(entry.selectFirst("title")));
                item.addProperty("link", link != null && link.hasAttr("href") ? link.attr("href") : text(link));
                item.addProperty("description", text(entry.selectFirst("description, content, summary")));
                items.add(item);
            }
            if (items.isEmpty()) {
                throw new IOException("No feed at " + rssUrl);
            }
            reply.addProperty("status", "ok");
            reply.add("items", items);
        } catch (IOException | IllegalArgumentException e) {
            reply.addProperty("status", "error");
            reply.addProperty("message", e.getMessage());
        }
        return reply.toString();
    }

    private static String text(Element element) {
        return element == null ? null : element.text();
    }
}
