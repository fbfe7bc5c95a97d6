/*
 * Turns an HTTP method, a request target and an optional Range header value into a Reply built
 * from a file in the app's assets. read checks the method, maps the target to an asset name, loads
 * the whole file into memory, picks a Content-Type from the extension, then either keeps the full
 * body or narrows it to one byte range. Reply holds the status line parts, the headers in order,
 * and the slice of the byte array to send.
 */
package com.jallera.digitalcircus;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's files, read from the app's assets and answered as HTTP replies. */
final class GameAssets {
    /**
     * At most 18 digits per bound keeps Long.parseLong from overflowing; lists of ranges or other
     * units do not match, so the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("js", "text/javascript; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("json", "application/json"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("webp", "image/webp"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("ogg", "audio/ogg"),
            Map.entry("wav", "audio/wav"),
            Map.entry("wasm", "application/wasm"),
            Map.entry("glb", "model/gltf-binary"),
            Map.entry("gltf", "model/gltf+json"));

    private final AssetManager assets;

    GameAssets(AssetManager assets) {
        this.assets = assets;
    }

    Reply read(String method, String target, String range) {
        if (!method.equals("GET") && !method.equals("HEAD")) {
            Reply reply = Reply.empty(405, "Method Not Allowed");
            reply.headers.put("Allow", "GET, HEAD");
            return reply;
        }
        // The target is used as the asset path as given; "/" becomes index.html and one leading
        // slash is dropped.
        String name = target.equals("/") ? "index.html" : target.substring(target.startsWith("/") ? 1 : 0);
        byte[] bytes;
        // Any IOException while opening or reading gives 404, not only a missing asset.
        try (InputStream input = assets.open(name)) {
            bytes = input.readAllBytes();
        } catch (IOException e) {
            return Reply.empty(404, "Not Found");
        }
        // With no dot, lastIndexOf gives -1 and the whole name becomes the key, so a name like
        // LICENSE gets the default type.
        String type = TYPES.getOrDefault(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
        // HEAD gets this same body here; read does not tell it apart from GET.
        Reply whole = new Reply(200, "OK", type, bytes, 0, bytes.length);
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // A header that is not one readable byte range is ignored, and the whole file is sent.
        if (matcher == null || !matcher.matches() || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()) {
            return whole;
        }
        long total = bytes.length;
        long start;
        long end = total - 1;
        // With total 100, bytes=-8 gives start 92 and end 99; bytes=-0 gives start 100, which the
        // check below answers with 416.
        if (matcher.group(1).isEmpty()) {
            // "-n" is the last n bytes.
            start = total - Math.min(Long.parseLong(matcher.group(2)), total);
        } else {
            start = Long.parseLong(matcher.group(1));
            // An end past the file is clamped: bytes=90-500 on 100 bytes gives 90-99.
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
        }
        // This also catches every range on an empty file, since total is then 0.
        if (start >= total) {
            Reply reply = Reply.empty(416, "Range Not Satisfiable");
            reply.headers.put("Content-Range", "bytes */" + total);
            return reply;
        }
        // A backwards range such as 5-2 is treated as unreadable and the whole file is sent.
        if (end < start) return whole;
        // The casts hold because start and end both lie below total, the length of an int-indexed
        // array; bytes=0-9 gives length 10.
        Reply reply = new Reply(206, "Partial Content", type, bytes, (int) start, (int) (end - start + 1));
        reply.headers.put("Content-Range", "bytes " + start + '-' + end + '/' + total);
        return reply;
    }

    static final class Reply {
        final int status;
        final String reason;
        /** Written in order after the status line. */
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] bytes;
        final int start;
        final int length;

        /**
         * Content-Type and Content-Length go in first, so headers added later, such as Allow or
         * Content-Range, follow them.
         */
        private Reply(int status, String reason, String type, byte[] bytes, int start, int length) {
            this.status = status;
            this.reason = reason;
            this.bytes = bytes;
            this.start = start;
            this.length = length;
            if (type != null) headers.put("Content-Type", type);
            headers.put("Content-Length", Integer.toString(length));
        }

        /**
         * No body and no Content-Type, only Content-Length 0.
         */
        static Reply empty(int status, String reason) {
            return new Reply(status, reason, null, new byte[0], 0, 0);
        }
    }
}
