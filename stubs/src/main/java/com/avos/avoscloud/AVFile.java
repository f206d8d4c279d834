/*
 * Stand-in for the app's cloud backend (LeanCloud's Android SDK is not served here): an in-memory store.
 * Saved files are served over HTTP by a small file server on localhost, started with the first one.
 */
package com.avos.avoscloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps its bytes in memory; the url, given when an object holding the file is saved, serves them on this machine. */
public class AVFile {

    /** The saved files' bytes by their path on the file server. */
    static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;

    private final String name;
    private final byte[] data;
    private String url;

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    void upload() {
        if (url == null) {
            String path = "/files/" + UUID.randomUUID() + "/" + name;
            served.put(path, data);
            // A localhost url, not LeanCloud storage; once AVOSCloud.initialize clears served, the
            // url answers 404.
            url = "http://localhost:" + port() + path;
        }
    }

    /** The file server's port; it answers a GET of a saved file's path with its bytes, anything else with 404. */
    private static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/files/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] bytes = served.get(exchange.getRequestURI().getPath());
                    if (bytes == null || !"GET".equals(exchange.getRequestMethod())) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, bytes.length);
                        OutputStream body = exchange.getResponseBody();
                        body.write(bytes);
                        body.close();
                    }
                    exchange.close();
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return data.length;
    }

    public String getOriginalName() {
        return name;
    }
}
