/*
 * A minimal HTTP server on the loopback address. The test fills bodies by path, and handle answers
 * each request from that map, with 404 for any other path. Every request, including a 404, is
 * counted in hits.
 */
package com.alibaba.wukong.im;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves the given bodies by path on 127.0.0.1; any other path is a 404. Counts the requests. */
class LoopbackServer implements HttpHandler {
    final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The count is taken before the lookup, so misses are counted too.
        hits.incrementAndGet();
        byte[] body = bodies.get(exchange.getRequestURI().getPath());
        // A length of -1 sends the 404 with no body; a 200 declares the exact body length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        // Closing the exchange completes the response.
        exchange.close();
    }
}
