// Part of the stand-in for the app's business HTTP server (not available here): one request as the
// route handlers see it (JSON or multipart body, headers, the signed-in user).
package io.openim.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {
    /** A file or field of a multipart body. */
    public static final class Part {
        public final String name, fileName, contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** A non-JSON answer (evidence images). */
    public static final class Blob {
        public final String contentType;
        public final byte[] bytes;

        public Blob(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final int MAX_BODY = 16 * 1024 * 1024;

    public final String path;
    public final Map<String, Object> body;
    public final List<Part> parts;
    private final HttpExchange exchange;
    private final Accounts accounts;

    Req(HttpExchange exchange, String path, Accounts accounts) throws IOException {
        this.exchange = exchange;
        this.path = path;
        this.accounts = accounts;
        byte[] raw = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parts = multipart(raw, type);
            body = new LinkedHashMap<>();
            for (Part part : parts) if (part.fileName == null) body.put(part.name, part.text());
        } else {
            parts = Collections.emptyList();
            Object parsed;
            try {
                parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(ApiError.ARGS, "请求格式无效");
            }
            body = parsed instanceof Map ? Maps.cast(parsed) : new LinkedHashMap<>();
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String remoteIp() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /** The user of the chat token in the {@code token} header; a bad token ends the request. */
    public String user() {
        return accounts.userOfToken(header("token"));
    }

    /** The chat token of this request (checked). */
    public String token() {
        user();
        return header("token");
    }

    public String str(String key) {
        return Maps.str(body, key);
    }

    /** A non-blank string or an ARGS error naming the field. */
    public String need(String key) {
        String value = str(key).trim();
        if (value.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少参数 " + key);
        return value;
    }

    public long num(String key, long fallback) {
        return Maps.num(body, key, fallback);
    }

    public boolean bool(String key, boolean fallback) {
        return Maps.bool(body, key, fallback);
    }

    public Map<String, Object> map(String key) {
        return Maps.map(body, key);
    }

    public List<Object> list(String key) {
        return Maps.list(body, key);
    }

    public List<Part> files(String name) {
        List<Part> out = new ArrayList<>();
        for (Part part : parts) if (part.fileName != null && part.name.equals(name)) out.add(part);
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_BODY) throw new ApiError(ApiError.ARGS, "请求过大");
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body at its boundary lines. */
    private static List<Part> multipart(byte[] raw, String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new ApiError(ApiError.ARGS, "缺少 multipart 边界");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < raw.length && raw[headerStart] == '-' && raw[headerStart + 1] == '-') break;
            headerStart += 2; // CRLF after the boundary
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(raw, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(raw, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = java.util.Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = null, fileName = null, contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            if (name != null) parts.add(new Part(name, fileName, contentType, data));
            start = next;
        }
        return parts;
    }

    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
