/*
 * Records the outcome of media downloads as diagnostic fields without the destination: the URL
 * survives only as a SHA-256 hex digest, and each capture remembers the diagnostics owner and
 * account generation at creation. The downloads interceptor creates one capture per request and
 * reports thrown I/O errors and non-success responses. For successful responses it wraps the body
 * so that a single verdict (empty, truncated or success) is reported when the caller reads to end
 * of stream. record drops the report when the owner is empty or has changed, or when the account
 * generation has moved on since the capture began.
 */
package io.openim.android.ouicore.diagnostics;

import io.openim.android.ouicore.net.AppEndpoints;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** Media download evidence reduced to destination-independent fields; the URL is kept only as a hash. */
public final class MediaDiagnostics {
    private final String kind, stage, scope, owner;
    /**
     * started is taken at construction, so elapsed time covers the whole request plus however long
     * the caller takes to consume the body.
     */
    private final long generation, started = System.nanoTime();

    public MediaDiagnostics(String url, String kind, String stage) {
        this.kind = kind;
        this.stage = stage;
        String derived = "";
        // Hex-encodes the digest as two lowercase digits per byte, giving 64 characters for
        // SHA-256; if hashing throws, scope stays the empty string and construction still
        // succeeds.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ((url == null ? "" : url)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            derived = hex.toString();
        } catch (Exception ignored) {
        }
        scope = derived;
        owner = ClientDiagnostics.owner();
        generation = AppEndpoints.accountGeneration();
    }

    /**
     * Returns false once the account generation or the diagnostics owner differs from what was
     * captured, so a download started under one account does not report under the next.
     */
    public boolean current() {
        return generation == AppEndpoints.accountGeneration()
                && owner.equals(ClientDiagnostics.owner());
    }

    public void success() {
        record(true, null, null);
    }

    public void failure(String reason) {
        record(false, reason, null);
    }

    /**
     * Only three exception types map to named reasons; any other IOException, such as a refused
     * connection, is reported as unknown.
     */
    public void failure(IOException error) {
        failure(error instanceof SSLException ? "tls_failed"
                : error instanceof UnknownHostException ? "dns_no_address"
                : error instanceof SocketTimeoutException ? "deadline" : "unknown");
    }

    private void record(boolean ok, String reason, Integer status) {
        // Exceptions are swallowed so that diagnostics cannot disturb the download itself.
        try {
            if (owner.isEmpty() || !current()) return;
            Map<String, Object> fields = new HashMap<>();
            fields.put("mediaKind", kind);
            fields.put("stage", stage);
            fields.put("target", "object_storage");
            fields.put("entryGroup", "android");
            // Nanoseconds are integer-divided, so 2,500,000 ns gives 2 ms; the result is clamped
            // at zero.
            fields.put("elapsedMs", Math.max(0, (System.nanoTime() - started) / 1_000_000));
            if (reason != null) fields.put("reason", reason);
            if (status != null) fields.put("httpStatus", status);
            ClientDiagnostics.recordMedia(owner, generation, stage + "_failed", ok, scope, fields);
        } catch (Exception ignored) {
        }
    }

    public static Interceptor downloads(String kind) {
        return chain -> {
            MediaDiagnostics scope = new MediaDiagnostics(chain.request().url().toString(),
                    kind, "media_download");
            Response response;
            try {
                response = chain.proceed(chain.request());
            } catch (IOException error) {
                // Cancelled calls are not reported, and the original exception is rethrown so
                // OkHttp callers see the same failure.
                if (!chain.call().isCanceled()) scope.failure(error);
                throw error;
            }
            if (!response.isSuccessful()) {
                // A non-success response is reported with its status code under httpStatus and
                // returned unchanged.
                if (!chain.call().isCanceled()) scope.record(false, "http_error", response.code());
                return response;
            }
            ResponseBody body = response.body();
            if (body == null) {
                scope.failure("empty_file");
                return response;
            }
            // The wrapper passes content type and length through from the original body and only
            // observes reads through a forwarding source.
            return response.newBuilder().body(new ResponseBody() {
                private final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                    private boolean observed;
                    private long bytes;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        try {
                            long read = super.read(sink, byteCount);
                            if (read > 0) bytes += read;
                            // A read of -1 means end of stream, and observed keeps the verdict to
                            // one report even if the caller reads past the end again. For example,
                            // contentLength 1000 with 600 bytes read gives truncated_file, while
                            // an unknown length of -1 skips the truncation check.
                            if (read == -1 && !observed) {
                                observed = true;
                                if (!chain.call().isCanceled()) {
                                    if (bytes == 0) {
                                        scope.failure("empty_file");
                                    } else if (body.contentLength() >= 0 && bytes != body.contentLength()) {
                                        scope.failure("truncated_file");
                                    } else scope.success();
                                }
                            }
                            return read;
                        } catch (IOException error) {
                            // A read error counts as a failure only if no verdict has been
                            // reported yet; observed then blocks any later report.
                            if (!observed && !chain.call().isCanceled()) scope.failure(error);
                            observed = true;
                            throw error;
                        }
                    }
                });

                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    return body.contentLength();
                }

                @Override
                public BufferedSource source() {
                    return source;
                }
            }).build();
        };
    }
}
