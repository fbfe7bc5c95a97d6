/*
 * Starts the loopback server on port 47532 over the real assets before each test, sends raw HTTP
 * text through a fresh socket for each request and compares the exact bytes of each reply, header
 * order included. The expected index page is read straight from the assets, so the expected body
 * and Content-Length follow the file.
 */
package com.jallera.digitalcircus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The game's files over a real loopback socket, from the app's own assets. */
@RunWith(RobolectricTestRunner.class)
public final class LoopbackGameServerTest {
    /**
     * Carries the port the server listens on; a Host naming another server is refused, as the last
     * test shows.
     */
    private static final String HOST = "Host: localhost:47532\r\n";

    private LoopbackGameServer server;
    private String index;

    @Before
    public void start() throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("index.html")) {
            index = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The error callback is ignored; a failed start shows up as the latch not reaching zero
        // within 5 seconds.
        server = new LoopbackGameServer(new GameAssets(RuntimeEnvironment.getApplication().getAssets()));
        CountDownLatch ready = new CountDownLatch(1);
        server.start(ready::countDown, error -> { });
        assertTrue(ready.await(5, TimeUnit.SECONDS));
    }

    @After
    public void close() {
        // Closing after each test frees the fixed port for the next test's server.
        server.close();
    }

    /**
     * Reads until end of stream, so it depends on the server closing the connection after each
     * reply, as its Connection: close header says.
     */
    private static String ask(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 47532)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Content-Length is always the full file's byte count, even when the body is empty for HEAD.
     */
    private String page(String body) {
        return "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + index.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    @Test
    public void getAndHeadServeIndexWithTypeAndLength() throws IOException {
        assertEquals(page(index), ask("GET / HTTP/1.1\r\n" + HOST + "\r\n"));
        assertEquals(page(index), ask("GET /index.html?v=2 HTTP/1.0\r\nHost: 127.0.0.1:47532\r\n\r\n"));
        assertEquals(page(""), ask("HEAD / HTTP/1.1\r\n" + HOST + "\r\n"));
    }

    @Test
    public void rangesGivePartialContent() throws IOException {
        int total = index.getBytes(StandardCharsets.UTF_8).length;
        String first = ask("GET / HTTP/1.1\r\n" + HOST + "Range: bytes=0-9\r\n\r\n");
        assertTrue(first, first.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(first, first.endsWith("Content-Length: 10\r\nContent-Range: bytes 0-9/" + total
                + "\r\n\r\n" + index.substring(0, 10)));
        String last = ask("GET / HTTP/1.1\r\n" + HOST + "Range: bytes=-8\r\n\r\n");
        assertTrue(last, last.endsWith("Content-Range: bytes " + (total - 8) + '-' + (total - 1) + '/' + total
                + "\r\n\r\n" + index.substring(index.length() - 8)));
        // A start equal to the file length is one past the last byte, so no bytes remain to send.
        assertEquals("HTTP/1.1 416 Range Not Satisfiable\r\nConnection: close\r\nContent-Length: 0\r\n"
                + "Content-Range: bytes */" + total + "\r\n\r\n",
                ask("GET / HTTP/1.1\r\n" + HOST + "Range: bytes=" + total + "-\r\n\r\n"));
        // A range it can't read is ignored.
        assertEquals(page(index), ask("GET / HTTP/1.1\r\n" + HOST + "Range: bytes=5-2\r\n\r\n"));
    }

    @Test
    public void missingFileAndOtherMethodsAreRefused() throws IOException {
        // game.js is not among the assets, so opening it fails.
        assertEquals("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n",
                ask("GET /game.js HTTP/1.1\r\n" + HOST + "\r\n"));
        // Allow comes after Content-Length because it is added once the Reply already holds its
        // length header.
        assertEquals("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\nContent-Length: 0\r\n"
                + "Allow: GET, HEAD\r\n\r\n", ask("POST / HTTP/1.1\r\n" + HOST + "\r\n"));
    }

    @Test
    public void malformedRequestsGetBadRequest() throws IOException {
        String bad = "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n";
        // A request line without a version.
        assertEquals(bad, ask("GET /\r\n" + HOST + "\r\n"));
        // A header line with no colon.
        assertEquals(bad, ask("GET / HTTP/1.1\r\n" + HOST + "Broken header\r\n\r\n"));
        // A Host other than the loopback server's own.
        assertEquals(bad, ask("GET / HTTP/1.1\r\nHost: example.com\r\n\r\n"));
        // 48 copies of the Host line, 1104 bytes of headers.
        assertEquals(bad, ask("GET / HTTP/1.1\r\n" + HOST.repeat(48) + "\r\n"));
    }
}
