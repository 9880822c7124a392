/*
 * Answers download requests with fixed HTTP responses on a loopback port the OS picks. One handler
 * on "/" picks each response by its request path. Tests build addresses with url, wait on
 * firstHalfSent to act while the slow download is stalled, then call release or close to let it
 * finish.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the download tests: /track.mp3 and /other.mp3 (audio), paths
 * under /album (audio whose bytes are the path), /page.html (text/html), /missing.mp3 (404) and /slow.mp3, which sends its first 2.5 MiB, then waits for
 * {@link #release} before sending 2.5 MiB more.
 */
final class TrackServer implements AutoCloseable {

    static final byte[] TRACK = "ID3 a short track".getBytes();
    static final int SLOW_HALF = 5 << 19;

    final CountDownLatch firstHalfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the OS choose a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The full length, 5,242,880 bytes, is declared before the stall, so the
                    // client sees the whole size up front.
                    exchange.sendResponseHeaders(200, 2L * SLOW_HALF);
                    byte[] half = new byte[SLOW_HALF];
                    out.write(half);
                    out.flush();
                    firstHalfSent.countDown();
                    // The result of await is ignored, so after ten seconds the second half is sent
                    // even without release.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(half);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                    byte[] body = path.endsWith(".html") ? "<html></html>".getBytes()
                            : path.startsWith("/album") ? path.getBytes() : TRACK;
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        release.countDown();
    }

    @Override
    public void close() {
        // Releasing first frees any handler still blocked on the slow path before the server
        // stops.
        release();
        server.stop(0);
    }

    /**
     * True only for an exact byte match with TRACK, so album and slow bodies never match.
     */
    static boolean holdsTrack(java.io.File file) throws IOException {
        return Arrays.equals(TRACK, java.nio.file.Files.readAllBytes(file.toPath()));
    }
}
