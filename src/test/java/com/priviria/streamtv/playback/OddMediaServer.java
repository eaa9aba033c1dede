/*
 * Local HTTP server for tests that serves sample.mp4 in one of two modes, fixed at construction.
 * In range mode every GET gets a 206 whose Content-Range total is "*". In endless mode Range is
 * ignored and the file is streamed, followed by zero blocks, until the client goes away. The
 * server binds a free loopback port that url() reports. close stops the server and interrupts the
 * pool threads, which ends any endless writer.
 */
package com.priviria.streamtv.playback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.addons.AddonServer;

/**
 * Test helper: serves the stand-in's sample.mp4 the way some media servers do and the add-on
 * stand-in doesn't: ranges answered with an unknown total ("bytes a-b/*"), or the range ignored
 * and a body that never ends (the file, then zeros at about 800 KB/s).
 */
final class OddMediaServer implements AutoCloseable {

    /**
     * The whole file, read once and shared by every response.
     */
    private final byte[] movie;
    private final boolean endless;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    OddMediaServer(boolean endless) throws IOException {
        this.movie = Files.readAllBytes(AddonServer.findRoot().resolve("media/sample.mp4"));
        this.endless = endless;
        // Port 0 asks the system for a free port. A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        // A cached pool gives each request its own thread, so an endless response never blocks
        // other requests.
        server.setExecutor(threads);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media";
    }

    private void answer(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (endless) {
            // HEAD gets a 200 with length -1, meaning headers and no body.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            // A length of 0 means chunked transfer with no declared size, which is what lets the
            // body go on without end.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(movie);
                while (true) {
                    // 8192 zero bytes every 10 ms is about 800 KB/s. The loop exits only through
                    // an IOException when the client disconnects, or an interrupt from close.
                    out.write(new byte[8192]);
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException closed) {
                return;
            }
        }
        // String.valueOf turns a missing header into "null", which does not match, so the file is
        // sent from byte 0.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int start = range.matches() ? Integer.parseInt(range.group(1)) : 0;
        // A start at or past the end of the file gets 416 with no body.
        if (start >= movie.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        // An open or oversized end is clamped to the last byte. For example, "bytes=100-" on a
        // 1000-byte file gives 100-999, which is 900 bytes.
        int end = range.matches() && !range.group(2).isEmpty()
                ? Math.min(Integer.parseInt(range.group(2)), movie.length - 1) : movie.length - 1;
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/*");
        // The status is 206 even when no Range header was sent.
        exchange.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(movie, start, end - start + 1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
