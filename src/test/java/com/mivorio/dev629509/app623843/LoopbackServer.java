/*
 * Serves fixed responses over HTTP on the loopback address: serve registers a path with its
 * content type and body, url builds the address a client fetches, and close stops the server.
 */
package com.mivorio.dev629509.app623843;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on loopback for the tests: each path answers with the body given for it. */
final class LoopbackServer implements AutoCloseable {
    interface BeforeBody {
        void run(HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LoopbackServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    LoopbackServer serve(String path, String contentType, byte[] body, BeforeBody beforeBody) {
        // The optional hook runs before the headers are sent, letting a test act while the client
        // waits.
        server.createContext(path, exchange -> {
            if (beforeBody != null)
                beforeBody.run(exchange);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declaring the exact body length sends a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
