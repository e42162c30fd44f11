/*
 * Downloads the update APK over HTTPS, resumes a partial file with a Range request, and proves the
 * result against the manifest by size and SHA-256. download walks a host list, preferred host
 * first, and calls attempt and validate for each one. classify maps any exception to a Failure
 * kind, and retryable decides whether to try the next host or stop. Cancellation comes from the
 * stopped supplier or a thread interrupt, both checked between steps, and from cancel(), which
 * aborts the call held in active.
 */
package io.openim.android.demo.update;

import io.openim.android.ouicore.net.EndpointPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

final class AppUpdateTransfer {
    interface Progress { void update(long downloaded); }

    enum Kind {
        VERSION_CHANGED(7300), DNS(7301), TLS(7302), TIMEOUT(7303),
        HTTP(7304), RANGE(7305), TRUNCATED(7306), CHECKSUM(7307),
        STORAGE(7308), CANCELLED(7309), VALIDATION(7310),
        UNKNOWN(7311), PACKAGE(7312), CERTIFICATE(7313),
        INSTALLED_SIGNATURE(7314);

        final int code;

        Kind(int code) { this.code = code; }
    }

    /**
     * Extending IOException lets each kind travel through IO signatures. status holds the response
     * code for HTTP failures and is 0 otherwise.
     */
    static final class Failure extends IOException {
        final Kind kind;
        final int status;

        Failure(Kind kind) { this(kind, 0); }
        Failure(Kind kind, int status) {
            super(kind.name()); this.kind = kind; this.status = status;
        }
    }

    private static final Pattern RANGE = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    private final Call.Factory calls;
    private final BooleanSupplier stopped;
    /**
     * Volatile so that a cancel() from another thread sees the call that is currently running.
     */
    private volatile Call active;

    AppUpdateTransfer(Call.Factory calls, BooleanSupplier stopped) {
        this.calls = calls;
        this.stopped = stopped;
    }

    void cancel() {
        Call cancel = active;
        if (cancel != null) cancel.cancel();
    }

    static List<String> urls(
            AppUpdateManifest manifest, String preferredHost) throws Failure {
        String officialUrl =
                "https://downloads.example/download/android/aiyu-latest.apk";
        // The manifest URL must equal the fixed official one; the URLs actually fetched are
        // rebuilt from the host list, not taken from the manifest.
        if (!officialUrl.equals(manifest.url))
            throw new Failure(Kind.VALIDATION);
        // Insertion order puts an allowed preferred host first and drops its duplicate: preferred
        // host b with HOSTS [a, b] gives b, then a.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        if (EndpointPolicy.allowedHost(preferredHost)) hosts.add(preferredHost);
        hosts.addAll(EndpointPolicy.HOSTS);
        List<String> urls = new ArrayList<>();
        for (String host : hosts) {
            urls.add("https://" + host + "/download/android/aiyu-latest.apk");
        }
        return urls;
    }

    void download(AppUpdateManifest manifest, File destination,
            String preferredHost, Progress progress) throws IOException {
        List<String> urls = urls(manifest, preferredHost);
        checkStopped();
        if (destination.exists() && !destination.isFile()) {
            throw new Failure(Kind.STORAGE);
        }
        // A partial file larger than the expected size cannot be resumed, so it is deleted.
        if (destination.length() > manifest.metadata.fileSize) discard(destination);
        // A file already at full size is only hashed; a mismatch deletes it and throws CHECKSUM,
        // which ends the call without any request.
        if (destination.isFile() && destination.length()
                == manifest.metadata.fileSize) {
            verifyBytes(destination, manifest);
            return;
        }
        // With no URLs the loop is skipped and this UNKNOWN failure is thrown.
        Failure last = new Failure(Kind.UNKNOWN);
        for (String url : urls) {
            checkStopped();
            try {
                attempt(url, manifest.metadata.fileSize, destination,
                        progress);
                checkStopped();
                verifyBytes(destination, manifest);
                return;
            } catch (IOException error) {
                // This check comes first so that an abort through cancel() is reported as
                // CANCELLED instead of as a network error.
                checkStopped();
                last = classify(error);
                // On a retryable kind the partial file is kept, so the next host resumes from its
                // length.
                if (!retryable(last)) throw last;
            }
        }
        throw last;
    }

    private void attempt(String url, long expectedSize, File destination,
            Progress progress) throws IOException {
        long offset = destination.isFile() ? destination.length() : 0L;
        Request.Builder builder = new Request.Builder().url(url)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache");
        if (offset > 0) builder.header("Range", "bytes=" + offset + "-");
        Call call = calls.newCall(builder.build());
        active = call;
        try {
            checkStopped();
            try (Response response = call.execute()) {
                boolean resumed = validate(response, offset, expectedSize);
                // A 200 reply to a Range request restarts the download: the file is opened without
                // append and overwritten from byte 0.
                long downloaded = resumed ? offset : 0L;
                FileOutputStream output;
                try {
                    output = new FileOutputStream(destination, resumed);
                } catch (IOException error) { throw new Failure(Kind.STORAGE); }
                try (InputStream input = response.body().byteStream();
                     FileOutputStream ignored = output) {
                    byte[] buffer = new byte[128 * 1024];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        checkStopped();
                        // Rejects a body longer than expected: with size 1000 and 900 bytes
                        // written, a read of 200 throws RANGE before anything is written.
                        if (read > expectedSize - downloaded) {
                            throw new Failure(Kind.RANGE);
                        }
                        try {
                            output.write(buffer, 0, read);
                        } catch (IOException error) {
                            throw new Failure(Kind.STORAGE);
                        }
                        downloaded += read;
                        progress.update(downloaded);
                        checkStopped();
                    }
                    try {
                        output.getFD().sync();
                    } catch (IOException error) {
                        throw new Failure(Kind.STORAGE);
                    }
                    // A body that ended early throws TRUNCATED, which download retries on the next
                    // host by resuming from the partial file.
                    if (downloaded != expectedSize) {
                        throw new Failure(Kind.TRUNCATED);
                    }
                }
            }
        } finally {
            active = null;
        }
    }

    static boolean validate(Response response, long offset, long expectedSize)
            throws Failure {
        int status = response.code();
        if (status != 200 && status != 206) {
            throw new Failure(Kind.HTTP, status);
        }
        if (response.body() == null) throw new Failure(Kind.TRUNCATED);
        // A missing Content-Encoding counts as identity, and Content-Type parameters are cut off:
        // application/octet-stream; charset=binary becomes application/octet-stream.
        String encoding = response.header("Content-Encoding", "identity");
        String type = response.header("Content-Type", "")
                .split(";", 2)[0].trim();
        if (!"identity".equalsIgnoreCase(encoding) || (!"application/vnd.android.package-archive"
                .equalsIgnoreCase(type)
                && !"application/octet-stream".equalsIgnoreCase(type))) {
            throw new Failure(Kind.VALIDATION);
        }
        long expectedBodySize = expectedSize;
        if (status == 206) {
            Matcher range = RANGE.matcher(response.header("Content-Range", ""));
            try {
                // A 206 is valid only for a request that sent a Range header, and it must cover
                // offset through the last byte: size 1000 with offset 400 needs bytes 400-999/1000
                // and a 600-byte body.
                if (offset <= 0 || !range.matches()
                        || Long.parseLong(range.group(1)) != offset
                        || Long.parseLong(range.group(2))
                        != expectedSize - 1
                        || Long.parseLong(range.group(3)) != expectedSize) {
                    throw new Failure(Kind.RANGE);
                }
            } catch (NumberFormatException error) {
                // Digit runs too long for a long end up here and count as a range error.
                throw new Failure(Kind.RANGE);
            }
            expectedBodySize = expectedSize - offset;
        }
        // OkHttp reports -1 for an unknown length, so bodies without Content-Length are rejected.
        if (response.body().contentLength() != expectedBodySize) {
            throw new Failure(Kind.RANGE);
        }
        return status == 206;
    }

    static void verifyBytes(File file, AppUpdateManifest manifest)
            throws IOException {
        // Size is checked before hashing, and a wrong size keeps the file.
        if (file.length() != manifest.metadata.fileSize) {
            throw new Failure(Kind.TRUNCATED);
        }
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(error);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x",
                    value & 0xff));
        }
        if (!manifest.normalizedSha256().equals(actual.toString())) {
            // A full-size file with the wrong hash is deleted, so the next download starts from
            // zero instead of resuming bad bytes.
            discard(file);
            throw new Failure(Kind.CHECKSUM);
        }
    }

    static void discard(File file) throws Failure {
        // An absent file is not an error; only a failed delete of an existing file is.
        if (file.exists() && !file.delete()) {
            throw new Failure(Kind.STORAGE);
        }
    }

    static Failure classify(Throwable error) {
        // Failures pass through unchanged, keeping the kinds set by validate, attempt and
        // checkStopped.
        if (error instanceof Failure) return (Failure) error;
        if (error instanceof UnknownHostException) {
            return new Failure(Kind.DNS);
        }
        if (error instanceof SSLException) return new Failure(Kind.TLS);
        // SocketTimeoutException is itself an InterruptedIOException; both map to TIMEOUT.
        if (error instanceof SocketTimeoutException
                || error instanceof InterruptedIOException) {
            return new Failure(Kind.TIMEOUT);
        }
        return new Failure(Kind.UNKNOWN);
    }

    static boolean retryable(Failure error) {
        switch (error.kind) {
            // Network errors, an early end of body, unknown errors and HTTP 502, 503 and 504 move
            // on to the next host. Every other kind, including CANCELLED, CHECKSUM and RANGE,
            // stops the download.
            case DNS: case TLS: case TIMEOUT: case TRUNCATED:
            case UNKNOWN: return true;
            case HTTP:
                return error.status == 502 || error.status == 503
                        || error.status == 504;
            default: return false;
        }
    }

    private void checkStopped() throws Failure {
        // isInterrupted reads the interrupt flag without clearing it.
        if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new Failure(Kind.CANCELLED);
        }
    }
}
