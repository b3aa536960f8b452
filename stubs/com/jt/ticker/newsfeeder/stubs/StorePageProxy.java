/*
 * Stand-in for the app store's web pages (https://play.google.com/store/apps/details?id=...),
 * which cannot be reached here. It is an HTTPS proxy on 127.0.0.1: a CONNECT to play.google.com is
 * answered by this process itself, which ends the TLS with the certificate in the key store named
 * by javax.net.ssl.trustStore (the one the JVM trusts), and serves each listed package's details
 * page with its version where the store page shows it (the listing: store-listing.tsv beside this
 * class, or the file given). It answers the feed-to-JSON service's host (api.rss2json.com) the
 * same way, with FeedToJson's replies. Other hosts and unlisted packages get 404.
 * A JVM reaches it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT.
 */
package com.jt.ticker.newsfeeder.stubs;

import java.io.FileInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StorePageProxy implements AutoCloseable {
    static final String STORE_HOST = "play.google.com";

    private final Map<String, String> versions;
    private final ServerSocket server;
    private final SSLContext tls;

    /**
     * Starts on 127.0.0.1:port (0 picks a free port) with a listing of package name to version.
     */
    public StorePageProxy(int port, Map<String, String> versions) throws Exception {
        this.versions = versions;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "store-page-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            String[] request = readHead(socket.getInputStream()).split(" ");
            String host = request[1].replace(":443", "");
            if (!request[0].equals("CONNECT") || !List.of(STORE_HOST + ":443", FeedToJson.HOST + ":443").contains(request[1])) {
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, 443, false)) {
                secure.setUseClientMode(false);
                String target = readHead(secure.getInputStream()).split(" ")[1];
                respond(secure.getOutputStream(), host, target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void respond(OutputStream out, String host, String target) throws IOException {
        String version = host.equals(STORE_HOST) && target.startsWith("/store/apps/details?") ? versions.get(query(target).get("id")) : null;
        String json = host.equals(FeedToJson.HOST) && target.startsWith(FeedToJson.PATH) ? FeedToJson.reply(query(target).get("rss_url")) : null;
        String status = version == null && json == null ? "404 Not Found" : "200 OK";
        byte[] body = (json != null ? json : version == null ? "<html><body>Not found</body></html>"
                : "<html><body><div itemprop=\"softwareVersion\">" + version + "</div></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + (json != null ? "application/json" : "text/html")
                + "; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** The parameters of a request target or a query string, decoded. */
    static Map<String, String> query(String target) {
        Map<String, String> params = new HashMap<>();
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    // Reads a request head up to its blank line and returns the request line.
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
            head.append((char) c);
        }
        return head.toString().split("\r\n")[0];
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Arguments: the port (8443 if none) and a listing file (store-listing.tsv beside this class if none). */
    public static void main(String[] args) throws Exception {
        Map<String, String> listing = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(args.length > 1
                ? new FileInputStream(args[1])
                : StorePageProxy.class.getResourceAsStream("store-listing.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] entry = line.split("\t");
                if (!line.startsWith("#") && entry.length == 2) {
                    listing.put(entry[0], entry[1]);
                }
            }
        }
        StorePageProxy proxy = new StorePageProxy(args.length > 0 ? Integer.parseInt(args[0]) : 8443, listing);
        System.out.println("Store pages for " + listing + " through the proxy 127.0.0.1:" + proxy.getPort());
        Thread.currentThread().join();
    }
}
