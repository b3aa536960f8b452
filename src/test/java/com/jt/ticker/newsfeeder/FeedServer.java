/*
 * Local HTTP stub for tests: a path-to-bytes map holds the answers, and a latch can stall them.
 * The constructor binds a free port, starts serving and points the JVM's proxy properties at
 * itself. serve and serveResource register bodies and return full URLs, hold delays every request
 * until released, and close stops the server. The map is concurrent because the server thread
 * reads it while the test thread writes.
 */
package com.jt.ticker.newsfeeder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves the tests' feeds on 127.0.0.1: each path answers the body it was given, or 404.
 */
public class FeedServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * A count of zero lets requests through at once; hold swaps in a latch of one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    public FeedServer() throws IOException {
        // Port 0 makes the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // await gives up after five seconds even if the latch is never counted down, so a
                // forgotten release only slows a test.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // A length of -1 sends no body, which is used for 404. An empty registered body gives
            // length 0, which HttpServer treats as chunked encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The hosts the code names (favicons, the JSON fallback) are reached through this server
        // as the JVM's proxy, so no test calls out; it answers them 404.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    /** Serves the test resource at {@code resource} under {@code path}; returns its URL. */
    public String serveResource(String path, String resource) throws IOException {
        try (InputStream in = FeedServer.class.getResourceAsStream(resource)) {
            // The resource is decoded as UTF-8 and re-encoded, so UTF-8 resources are served byte
            // for byte.
            return serve(path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public String serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String serve(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    /** Holds every answer until the returned latch is counted down (five seconds at most). */
    public CountDownLatch hold() {
        // Requests already waiting stay on the old latch. Only requests arriving after this call
        // wait on the new one.
        hold = new CountDownLatch(1);
        return hold;
    }

    /** From now on the path answers 404. */
    public void remove(String path) {
        bodies.remove(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress. The proxy properties stay set
        // until Jobs.noProxy clears them.
        server.stop(0);
    }
}
