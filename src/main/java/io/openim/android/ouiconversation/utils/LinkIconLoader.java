/*
 * Finds a site icon by trying candidate URLs in order until one decodes into a bitmap. A
 * Subscription walks at most four URLs within a ten-second deadline and hands each to a shared
 * LinkPreviewLoader.Loader built over an LRU cache, with fetch as its fetch function. fetch issues
 * a GET, follows up to three redirects, caps the body at 256 KiB and decodes it with
 * LinkIconDecoder. Each Result carries an expiry that the loader's freshness test compares
 * against: one minute for failures, one day for successes.
 */
package io.openim.android.ouiconversation.utils;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class LinkIconLoader {
    private static final int MAX_BYTES = 262_144;
    /**
     * Access-ordered map whose removeEldestEntry drops the least recently used entry once there
     * are more than 64.
     */
    private static final Map<String, Result> CACHE = new LinkedHashMap<String, Result>(64, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Result> entry) {
            return size() > 64;
        }
    };
    /**
     * Wired with the cache, the public-web URL filter, fetch, a factory for an empty Result, and a
     * test treating a Result as fresh until its expiresAt.
     */
    private static LinkPreviewLoader.Loader<Result> loader =
            new LinkPreviewLoader.Loader<>(CACHE, 2, 32, 6_000L,
                    LinkPreviewLoader::isPublicWebUri, LinkIconLoader::fetch,
                    key -> new Result(null), result -> result.expiresAt > SystemClock.elapsedRealtime());

    private LinkIconLoader() {
    }

    /**
     * The URL list is copied and the first attempt starts at once; the returned object is what
     * callers cancel.
     */
    public static Subscription load(List<String> urls, Callback callback) {
        Subscription subscription = new Subscription(urls, callback);
        subscription.next();
        return subscription;
    }

    static Result fetch(LinkPreviewLoader.Pending<Result> pending) {
        String address = pending.url;
        // Up to four requests: the first plus three redirects; on the last pass a 3xx falls
        // through to the status check and gives an empty result.
        for (int i = 0; i <= 3; i++) {
            try {
                pending.remainingMillis();
                URI uri = URI.create(address);
                // Each redirect target is checked with the same filter as the first URL.
                if (!pending.owner.allowedUrl.test(uri)) return new Result(null);
                Call call = pending.owner.http.newCall(new Request.Builder()
                .url(address)
                .header("Accept", "image/*,*/*;q=0.1")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) rallevik")
                .build());
                call.timeout().timeout(pending.remainingMillis(), TimeUnit.MILLISECONDS);
                synchronized (pending.owner.cache) {
                    pending.remainingMillis();
                    pending.call = call;
                }
                try (Response response = call.execute()) {
                    int code = response.code();
                    if (code >= 300 && code < 400 && i < 3) {
                        String location = response.header("Location");
                        if (location == null) return new Result(null);
                        // Relative Location values are resolved against the URL just requested.
                        address = uri.resolve(location).toString();
                        continue;
                    }
                    // A declared length over the limit fails early; an unknown length of -1 passes
                    // and is bounded while reading.
                    if (code < 200 || code >= 300 || response.body() == null || response.body().contentLength() > MAX_BYTES)
                        return new Result(null);
                    try (InputStream stream = response.body().byteStream();
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4_096];
                        int count;
                        while ((count = stream.read(buffer)) != -1) {
                            pending.remainingMillis();
                            // The running total enforces the limit for bodies without a declared
                            // length.
                            if (bytes.size() + count > MAX_BYTES) return new Result(null);
                            bytes.write(buffer, 0, count);
                        }
                        return new Result(LinkIconDecoder.decode(bytes.toByteArray()));
                    }
                }
            } catch (Exception ignored) {
                return new Result(null);
            } finally {
                // Runs on every exit from the try, including continue, so no finished call stays
                // attached.
                pending.call = null;
            }
        }
        return new Result(null);
    }

    static final class Result {
        final Bitmap bitmap;
        final long expiresAt;

        Result(Bitmap bitmap) {
            this.bitmap = bitmap;
            // elapsedRealtime keeps counting through device sleep, so expiry is measured in real
            // elapsed time.
            this.expiresAt = SystemClock.elapsedRealtime() + (bitmap == null ? 60_000 : 86_400_000);
        }
    }

    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    public static final class Subscription {
        private final List<String> urls;
        /**
         * Fixed at construction, so all attempts together share ten seconds.
         */
        private final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        private Callback callback;
        private LinkPreviewLoader.Subscription<Result> pending;
        private int index;

        Subscription(List<String> urls, Callback callback) {
            this.urls = new ArrayList<>(urls);
            this.callback = callback;
        }

        public synchronized void cancel() {
            // With the callback cleared, later next, accept or complete calls do nothing.
            callback = null;
            if (pending != null) pending.cancel();
            pending = null;
        }

        private synchronized void next() {
            if (callback == null) return;
            // Failure is reported once the list is exhausted, four URLs have been tried, or the
            // deadline has passed.
            if (index >= urls.size() || index >= 4 || System.nanoTime() >= deadline) {
                complete(null);
                return;
            }
            pending = loader.load(urls.get(index++), this::accept, deadline);
        }

        private synchronized void accept(Result result) {
            if (callback == null) return;
            pending = null;
            if (result.bitmap != null) complete(result.bitmap);
            else next();
        }

        private void complete(Bitmap bitmap) {
            // Reached only from the synchronized next and accept; clearing the callback first
            // means it is invoked at most once.
            Callback current = callback;
            callback = null;
            pending = null;
            if (current != null) current.onLoaded(bitmap);
        }
    }
}
