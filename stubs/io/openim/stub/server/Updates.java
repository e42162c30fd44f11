// Stand-in for the server's app-update release, which cannot be had here: the update manifest and
// the package it names, served on every endpoint at /download/android/aiyu-latest.json and
// /download/android/aiyu-latest.apk (byte ranges for resumed downloads).
package io.openim.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nothing is published until a test or the start command calls {@link #publish}; until then both
 * paths answer 404. The manifest's "url" is the package's official address, which the app
 * requires; the bytes themselves come from whichever endpoint the app asks.
 */
public final class Updates {
    private static final String OFFICIAL_URL =
            "https://downloads.example/download/android/aiyu-latest.apk";
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-");

    private byte[] manifest;
    private byte[] apk;

    void serve(HttpServer http) {
        http.createContext("/download/android/aiyu-latest.json", exchange -> {
            byte[] body;
            synchronized (this) {
                body = manifest;
            }
            if (body == null) send(exchange, 404, "text/plain", new byte[0], null);
            else send(exchange, 200, "application/json", body, null);
        });
        http.createContext("/download/android/aiyu-latest.apk", this::sendPackage);
    }

    /**
     * Publishes a release: the package bytes and a manifest naming their size and SHA-256, with
     * the signer certificate's SHA-256 (hex) the app must find on the package.
     */
    public synchronized void publish(String packageName, long versionCode, String versionName,
                                     byte[] bytes, String certificateSha256, boolean mandatory,
                                     String notes) {
        apk = bytes.clone();
        Map<String, Object> metadata = Maps.of("packageName", packageName,
                "versionCode", versionCode, "versionName", versionName,
                "fileSize", (long) bytes.length, "sha256", sha256(bytes),
                "certificateSha256", certificateSha256, "notes", notes);
        manifest = Json.write(Maps.of("latest", true, "mandatory", mandatory,
                "url", OFFICIAL_URL, "metadata", metadata)).getBytes(StandardCharsets.UTF_8);
    }

    /** Serves other bytes of the same size than the manifest announces: a corrupted package. */
    public synchronized void corrupt() {
        for (int i = 0; i < apk.length; i += 4096) apk[i] ^= 0x5A;
    }

    private void sendPackage(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = apk;
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            long offset = Long.parseLong(matcher.group(1));
            if (offset >= bytes.length) {
                send(exchange, 416, "text/plain", new byte[0], null);
                return;
            }
            byte[] rest = new byte[bytes.length - (int) offset];
            System.arraycopy(bytes, (int) offset, rest, 0, rest.length);
            send(exchange, 206, "application/vnd.android.package-archive", rest,
                    "bytes " + offset + "-" + (bytes.length - 1) + "/" + bytes.length);
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", bytes, null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body,
                             String contentRange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
