package com.ZaldaVel.insurance.Pearl99dev;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tests' HTTP server on 127.0.0.1: a path given to serve() answers its body; every other path
 * answers SIZE bytes, as text/html for a ".html" path and audio/mpeg otherwise; a "/slow" path
 * sends half of them, counts down firstPartSent and waits for release before sending the rest.
 */
final class LoopbackServer {
    static final int SIZE = 5000000;
    static final byte[] BYTES = new byte[SIZE];

    static {
        for (int i = 0; i < SIZE; i++) {
            BYTES[i] = (byte) (i * 31);
        }
    }

    final CountDownLatch firstPartSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(BYTES, 0, SIZE / 2);
                    out.flush();
                    firstPartSent.countDown();
                    release.await();
                    out.write(BYTES, SIZE / 2, SIZE - SIZE / 2);
                } else {
                    out.write(BYTES);
                }
            } catch (IOException | InterruptedException e) {
                // The client stopped reading.
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Answers the path with the body as contentType; returns its URL. */
    String serve(String path, String contentType, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }
}
