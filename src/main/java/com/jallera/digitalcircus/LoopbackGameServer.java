package com.jallera.digitalcircus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class LoopbackGameServer {
    private static final int PORT = 47532;
    static final String URL = "http://localhost:" + PORT + '/';
    /**
     * Per-line byte limit: a longer line makes line() throw, run() swallows the IOException, and
     * the connection closes with no reply.
     */
    private static final int MAX_LINE = 4096;
    /**
     * Header lines read after the request line; if all 48 are used without reaching the blank
     * line, complete stays false and the client gets 400.
     */
    private static final int MAX_HEADERS = 48;

    private final GameAssets assets;
    private final ServerSocket socket;
    /**
     * Four fixed threads with 32 queue slots; once all four are busy and the queue is full,
     * execute throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32));

    /**
     * The socket is created unbound; binding happens in start(), so a bind failure reaches the
     * failure callback rather than this constructor.
     */
    LoopbackGameServer(GameAssets assets) throws IOException {
        this.assets = assets;
        socket = new ServerSocket();
    }

    /**
     * Both callbacks run on the accept thread, not the caller's, so callers must move back to
     * their own thread themselves; ready runs after bind and before the first accept.
     */
    void start(Runnable ready, Consumer<IOException> failure) {
        new Thread(() -> {
            try {
                // Must be set before bind so a restarted server can rebind the port while old
                // connections linger in TIME_WAIT.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
                ready.run();
                while (!socket.isClosed()) {
                    Socket client = socket.accept();
                    ClientRequest request = new ClientRequest(client);
                    try {
                        workers.execute(request);
                    } catch (RejectedExecutionException e) {
                        // The pool is saturated, so the socket is closed at once instead of
                        // leaving the client waiting.
                        request.close();
                    }
                }
            } catch (IOException e) {
                // After close() the pending accept throws, but the socket is already closed, so a
                // deliberate shutdown is never reported as a failure.
                if (!socket.isClosed()) failure.accept(e);
            }
        }, "game-loopback").start();
    }

    /**
     * Owns one accepted socket: run() closes it through try-with-resources, and close() handles
     * requests that never run.
     */
    private final class ClientRequest implements Runnable {
        private final Socket client;

        ClientRequest(Socket client) {
            this.client = client;
        }

        @Override
        public void run() {
            try (client) {
                // A client that stalls for four seconds gets a SocketTimeoutException, an
                // IOException, so the connection is dropped silently.
                client.setSoTimeout(4_000);
                InputStream input = new BufferedInputStream(client.getInputStream());
                String request = line(input);
                if (request == null) return;
                // Splits on single spaces: "GET /index.html HTTP/1.1" gives 3 parts, while doubled
                // spaces change the count and lead to 400.
                String[] parts = request.split(" ");
                if (parts.length != 3 || !parts[2].matches("HTTP/1\\.[01]")) {
                    write(client, GameAssets.Reply.empty(400, "Bad Request"), false);
                    return;
                }
                String host = null;
                String range = null;
                int count = 0;
                boolean complete = false;
                // Names are matched case-insensitively; a repeated host or range header overwrites
                // the earlier one, and a line with no colon or a leading colon ends the loop with
                // complete still false.
                while (count++ < MAX_HEADERS) {
                    String header = line(input);
                    if (header == null) return;
                    if (header.isEmpty()) {
                        complete = true;
                        break;
                    }
                    int colon = header.indexOf(':');
                    if (colon <= 0) break;
                    String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = header.substring(colon + 1).trim();
                    if (name.equals("host")) host = value;
                    if (name.equals("range")) range = value;
                }
                // For HEAD, only the status line and headers are written; the method is still
                // passed unchanged to assets.read.
                boolean head = parts[0].equals("HEAD");
                // Only serve requests addressed to this loopback server.
                boolean localHost = ("localhost:" + PORT).equalsIgnoreCase(host) || ("127.0.0.1:" + PORT).equals(host);
                // A missing Host gives null, which matches neither form, so it is rejected
                // together with truncated header blocks.
                if (!complete || !localHost) {
                    write(client, GameAssets.Reply.empty(400, "Bad Request"), head);
                    return;
                }
                String target = parts[1];
                // "/game.js?v=3" becomes "/game.js"; the range value is passed on raw.
                int query = target.indexOf('?');
                if (query >= 0) target = target.substring(0, query);
                write(client, assets.read(parts[0], target, range), head);
            } catch (IOException ignored) {
            }
        }

        /**
         * Used for requests that never ran: ones the pool rejected and ones drained from the queue
         * at shutdown.
         */
        void close() {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads one byte at a time, which is why run() wraps the socket stream in a
     * BufferedInputStream. Each byte becomes one char. End of stream returns null, even mid-line.
     * "Host: x\r\n" yields "Host: x".
     */
    private static String line(InputStream input) throws IOException {
        StringBuilder result = new StringBuilder();
        // The newline itself counts as one of the 4096 reads, so a line holds at most 4095
        // characters.
        for (int i = 0; i < MAX_LINE; i++) {
            int value = input.read();
            if (value < 0) return null;
            if (value == '\n') {
                int last = result.length() - 1;
                if (last >= 0 && result.charAt(last) == '\r') result.setLength(last);
                return result.toString();
            }
            result.append((char) value);
        }
        throw new IOException("Request header too long");
    }

    /**
     * Writes the status line and "Connection: close", then the reply headers in map order and a
     * blank line, all as US-ASCII; the body is reply.bytes from start for length bytes.
     */
    private static void write(Socket client, GameAssets.Reply reply, boolean head) throws IOException {
        OutputStream output = client.getOutputStream();
        StringBuilder header = new StringBuilder("HTTP/1.1 ")
                .append(reply.status)
                .append(' ')
                .append(reply.reason)
                .append("\r\nConnection: close\r\n");
        for (Map.Entry<String, String> entry : reply.headers.entrySet()) {
            header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
        }
        output.write(header.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        if (!head) output.write(reply.bytes, reply.start, reply.length);
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // shutdownNow returns queued tasks that never started; only ClientRequest objects are
        // submitted, so the cast holds, and closing them frees their sockets.
        for (Runnable task : workers.shutdownNow()) ((ClientRequest) task).close();
    }
}
