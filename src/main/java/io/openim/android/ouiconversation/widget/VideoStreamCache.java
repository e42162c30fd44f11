/*
 * Fills and reads a shared media3 SimpleCache for remote videos and tracks per-video fill state
 * for the UI. Each URL is reduced to a cache key, and one CacheEntry per key holds the state,
 * progress and byte counts. Background CacheWriter callbacks write these fields, and snapshot()
 * re-derives them from the cache's own metadata. prefetch starts at most one writer per key on a
 * two-thread pool, failures reschedule it with growing delays, and retry resets the counters
 * before starting over. Playback and copyTo read through the same cache with the same keys, so
 * data fetched by any path is reused.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import io.openim.android.ouicore.diagnostics.MediaDiagnostics;
import io.openim.android.ouicore.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide media3 read-through cache for streaming remote videos.
 *
 * The cache is deliberately a single app-scoped instance because
 * SimpleCache must not have more than one in-process owner. Background
 * prefetch runs on its own Executor.
 */
public final class VideoStreamCache {
    private static final String TAG = "VideoStreamCache";
    /**
     * One GiB (1073741824 bytes); the least-recently-used evictor removes old spans once the cache
     * grows past this.
     */
    private static final long MAX_CACHE_BYTES = 1024L * 1024L * 1024L;
    private static final int MAX_AUTOMATIC_RETRIES = 4;
    /**
     * Indexed by retry number. The first failure waits 1 s, then 2, 4 and 8 s. A fifth failure
     * finds retryCount at 4 and marks the entry FAILED.
     */
    private static final long[] RETRY_DELAYS_MS = {1000L, 2000L, 4000L, 8000L};

    private static final ExecutorService PREFETCH_EXECUTOR = Executors.newFixedThreadPool(2);
    private static final ScheduledExecutorService RETRY_EXECUTOR =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * One entry per cache key, shared by the UI thread, the prefetch pool and the retry scheduler.
     * computeIfAbsent guarantees that concurrent callers get the same entry object.
     */
    private static final Map<String, CacheEntry> ENTRIES = new ConcurrentHashMap<>();

    private static volatile SimpleCache cache;
    private static volatile Context appContext;

    private VideoStreamCache() {
    }

    public static void initialize(Context context) {
        getCache(context);
    }

    /**
     * Setting the custom cache key makes the player read and write the same spans that prefetch
     * fills, even when URLs differ only in their query string.
     */
    public static MediaItem mediaItem(String url) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (isRemoteUrl(url)) {
            builder.setCustomCacheKey(cacheKey(url));
        }
        return builder.build();
    }

    /**
     * Without FLAG_BLOCK_ON_CACHE, playback reads upstream while a prefetch holds the key's lock,
     * instead of stalling until the writer finishes.
     */
    public static DataSource.Factory playbackDataSourceFactory(Context context) {
        return cacheDataSourceFactory(context, false);
    }

    public static void prefetch(Context context, String url) {
        prefetch(context, url, -1);
    }

    /**
     * The cache is opened before any metadata lookup. A file that is already complete is detected
     * by refreshSnapshotFromCache and never downloaded again.
     */
    public static void prefetch(Context context, String url, long expectedContentLength) {
        String normalizedUrl = normalizeUrl(url);
        if (!isRemoteUrl(normalizedUrl)) {
            return;
        }
        getCache(context);
        String key = cacheKey(normalizedUrl);
        CacheEntry entry = ENTRIES.computeIfAbsent(key, ignored -> new CacheEntry());
        entry.url = normalizedUrl;
        updateExpectedContentLength(entry, expectedContentLength);
        refreshSnapshotFromCache(key, entry);

        // compareAndSet lets only one caller start a writer for this key. A user-started fill also
        // resets the automatic retry budget.
        if (entry.state != State.COMPLETED && entry.running.compareAndSet(false, true)) {
            entry.state = State.CACHING;
            entry.retryCount = 0;
            PREFETCH_EXECUTOR.execute(() -> runPrefetch(key, entry));
        }
    }

    public static void retry(Context context, String url) {
        retry(context, url, -1);
    }

    /**
     * Clears the running flag and the FAILED state so the following prefetch can claim the entry
     * and start a new writer with a fresh retry budget.
     */
    public static void retry(Context context, String url, long expectedContentLength) {
        String normalizedUrl = normalizeUrl(url);
        if (!isRemoteUrl(normalizedUrl)) {
            return;
        }
        String key = cacheKey(normalizedUrl);
        CacheEntry entry = ENTRIES.computeIfAbsent(key, ignored -> new CacheEntry());
        entry.url = normalizedUrl;
        updateExpectedContentLength(entry, expectedContentLength);
        entry.retryCount = 0;
        entry.state = State.READY;
        entry.running.set(false);
        prefetch(context, normalizedUrl, expectedContentLength);
    }

    public static Snapshot snapshot(Context context, String url) {
        return snapshot(context, url, -1);
    }

    /**
     * A non-remote URL yields an idle snapshot with zero progress and length -1, without creating
     * an entry.
     */
    public static Snapshot snapshot(Context context, String url, long expectedContentLength) {
        String normalizedUrl = normalizeUrl(url);
        if (!isRemoteUrl(normalizedUrl)) {
            return new Snapshot(State.READY, 0, 0, -1);
        }

        getCache(context);
        String key = cacheKey(normalizedUrl);
        CacheEntry entry = ENTRIES.computeIfAbsent(key, ignored -> new CacheEntry());
        entry.url = normalizedUrl;
        updateExpectedContentLength(entry, expectedContentLength);
        refreshSnapshotFromCache(key, entry);
        // The reported length prefers the size the cache or server reported and falls back to the
        // caller's estimate, so it can still be -1.
        return new Snapshot(
            entry.state,
            entry.progress,
            entry.cachedBytes,
            entry.contentLength > 0 ? entry.contentLength : entry.expectedContentLength);
    }

    public static boolean isFullyCached(Context context, String url) {
        return snapshot(context, url).state == State.COMPLETED;
    }

    public static void copyTo(Context context, String url, OutputStream output)
        throws IOException {
        copyTo(context, url, output, null);
    }

    /**
     * Blocks on the calling thread. FLAG_BLOCK_ON_CACHE makes it wait for a concurrent prefetch of
     * the same key, so spans already cached are read from disk. Any remaining bytes come from the
     * network and are written into the cache along the way. The output stream is only flushed, not
     * closed, so the caller keeps ownership of it.
     */
    public static void copyTo(Context context,
                              String url,
                              OutputStream output,
                              CopyProgressListener progressListener)
        throws IOException {
        String normalizedUrl = normalizeUrl(url);
        if (!isRemoteUrl(normalizedUrl)) {
            throw new IOException("Invalid remote video URL");
        }
        String key = cacheKey(normalizedUrl);
        DataSource dataSource = cacheDataSourceFactory(context, true).createDataSource();
        DataSpec dataSpec = new DataSpec.Builder().setUri(normalizedUrl).setKey(key).build();
        try {
            long contentLength = dataSource.open(dataSpec);
            if (contentLength == C.LENGTH_UNSET) {
                // When the source cannot tell the length, the tracked snapshot length is used.
                // That can still be -1, which the listener then receives as the total.
                contentLength = snapshot(context, normalizedUrl).contentLength;
            }
            byte[] buffer = new byte[32 * 1024];
            long completedBytes = 0L;
            while (true) {
                int read = dataSource.read(buffer, 0, buffer.length);
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                output.write(buffer, 0, read);
                completedBytes += read;
                if (progressListener != null) {
                    progressListener.onProgress(completedBytes, contentLength);
                }
            }
            output.flush();
        } finally {
            // Closing in finally releases the cache lock and network connection even when a read
            // or write throws.
            dataSource.close();
        }
    }

    private static void runPrefetch(String key, CacheEntry entry) {
        runPrefetch(key, entry, new MediaDiagnostics(entry.url, "video", "media_download"));
    }

    /**
     * Runs on the prefetch pool. The same diagnostics object is carried through every automatic
     * retry, so one download attempt is recorded as a single outcome.
     */
    private static void runPrefetch(String key,
                                    CacheEntry entry,
                                    MediaDiagnostics diagnostics) {
        // When diagnostics.current() is false, the run only releases the running flag and leaves
        // the state as it was.
        if (!diagnostics.current()) {
            entry.running.set(false);
            return;
        }
        Context context = appContext;
        if (context == null || TextUtils.isEmpty(entry.url)) {
            entry.running.set(false);
            entry.state = State.FAILED;
            return;
        }

        DataSpec dataSpec = new DataSpec.Builder().setUri(entry.url).setKey(key).build();
        CacheWriter writer = new CacheWriter(
            cacheDataSourceFactory(context, true).createDataSource(),
            dataSpec,
            null,
            (requestLength, bytesCached, newBytesCached) -> {
                // The writer reports -1 for an unknown request length; the caller's estimate is
                // used instead so progress can still be a percentage.
                long contentLength = requestLength > 0 ? requestLength : entry.expectedContentLength;
                entry.contentLength = contentLength;
                entry.cachedBytes = bytesCached;
                entry.progress = calculateProgress(contentLength, bytesCached);
                entry.state = contentLength > 0 && bytesCached >= contentLength
                    ? State.COMPLETED : State.CACHING;
            });
        entry.writer = writer;
        try {
            writer.cache();
            diagnostics.success();
            refreshSnapshotFromCache(key, entry);
            // cache() returned without error, so the whole resource is stored. The entry is forced
            // to 100 and COMPLETED even when no length was ever known.
            if (entry.state != State.COMPLETED) {
                entry.progress = 100;
                entry.state = State.COMPLETED;
            }
            entry.running.set(false);
        } catch (Exception error) {
            entry.writer = null;
            // Running is cleared before scheduling so the delayed task can claim it. If the user
            // starts a fill in the meantime, that fill wins and the scheduled compareAndSet simply
            // fails.
            entry.running.set(false);
            if (entry.retryCount < MAX_AUTOMATIC_RETRIES) {
                int retryIndex = entry.retryCount++;
                long delayMs = RETRY_DELAYS_MS[Math.min(retryIndex, RETRY_DELAYS_MS.length - 1)];
                // The entry stays CACHING during the back-off, so the UI keeps polling instead of
                // showing a failure.
                entry.state = State.CACHING;
                L.w(TAG, "prefetch interrupted, retry=" + entry.retryCount + ", delayMs="
                    + delayMs + ", error=" + error.getClass().getSimpleName());
                RETRY_EXECUTOR.schedule(
                    () -> {
                        if (entry.running.compareAndSet(false, true)) {
                            PREFETCH_EXECUTOR.execute(() -> runPrefetch(key, entry, diagnostics));
                        }
                    },
                    delayMs,
                    TimeUnit.MILLISECONDS);
            } else {
                entry.state = State.FAILED;
                diagnostics.failure("unknown");
                L.e(TAG, "prefetch failed: " + error.getClass().getSimpleName(), error);
            }
        } finally {
            entry.writer = null;
        }
    }

    /**
     * Integer percentage clamped to 1..100 once any byte exists. For example, 3145728 of 12582912
     * gives 25. One byte of 1 GiB computes 0 but reports 1, so partial data never looks empty.
     * With an unknown length, it reports 1.
     */
    private static int calculateProgress(long contentLength, long cachedBytes) {
        if (cachedBytes <= 0) {
            return 0;
        }
        if (contentLength <= 0) {
            return 1;
        }
        return (int) Math.max(1L, Math.min(100L, cachedBytes * 100L / contentLength));
    }

    /**
     * Recomputes byte counts from what is actually on disk, which also catches data written by
     * playback rather than by prefetch. Without any known length, no percentage can be computed
     * and the entry is left untouched.
     */
    private static void refreshSnapshotFromCache(String key, CacheEntry entry) {
        SimpleCache current = cache;
        if (current == null) {
            return;
        }
        long contentLength = ContentMetadata.getContentLength(current.getContentMetadata(key));
        if (contentLength <= 0) {
            contentLength = entry.expectedContentLength;
        }
        if (contentLength <= 0) {
            return;
        }
        long cachedBytes = current.getCachedBytes(key, 0, contentLength);
        entry.contentLength = contentLength;
        entry.cachedBytes = cachedBytes;
        entry.progress = calculateProgress(contentLength, cachedBytes);
        // A complete file also clears running, so a later prefetch sees COMPLETED and starts
        // nothing. A partial file becomes CACHING only while a writer runs; otherwise READY or
        // FAILED is kept.
        if (cachedBytes >= contentLength) {
            entry.progress = 100;
            entry.state = State.COMPLETED;
            entry.running.set(false);
        } else if (entry.running.get()) {
            entry.state = State.CACHING;
        }
    }

    /**
     * Only positive lengths overwrite the estimate, so a later call with -1 never erases a known
     * size.
     */
    private static void updateExpectedContentLength(CacheEntry entry, long expectedContentLength) {
        if (expectedContentLength > 0) {
            entry.expectedContentLength = expectedContentLength;
        }
    }

    private static CacheDataSource.Factory cacheDataSourceFactory(Context context,
                                                                  boolean blockOnCache) {
        // A new factory is built per call. Connect and read timeouts are 15 s and 30 s, and
        // redirects between http and https are followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
            .setUserAgent("rallevik-android");
        DefaultDataSource.Factory upstreamFactory =
            new DefaultDataSource.Factory(context, httpFactory);
        // FLAG_IGNORE_CACHE_ON_ERROR lets reads continue from the network if the cache itself
        // fails.
        int flags = CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR;
        if (blockOnCache) {
            flags |= CacheDataSource.FLAG_BLOCK_ON_CACHE;
        }
        return new CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(flags);
    }

    /**
     * Double-checked lazy opening. The volatile field makes the fast path lock-free, and the
     * synchronized block ensures the directory gets a single SimpleCache instance. It also stores
     * the application context used later by runPrefetch.
     */
    private static SimpleCache getCache(Context context) {
        SimpleCache existing = cache;
        if (existing != null) {
            return existing;
        }
        synchronized (VideoStreamCache.class) {
            if (cache == null) {
                appContext = context.getApplicationContext();
                File cacheDir = new File(appContext.getCacheDir(), "video_stream_cache");
                cache = new SimpleCache(
                    cacheDir,
                    new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    new StandaloneDatabaseProvider(appContext));
            }
            return cache;
        }
    }

    public static String cacheKey(String url) {
        String normalizedUrl = normalizeUrl(url);
        try {
            Uri uri = Uri.parse(normalizedUrl);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            String path = uri.getPath();
            if (!TextUtils.isEmpty(scheme)
                && !TextUtils.isEmpty(authority)
                && !TextUtils.isEmpty(path)) {
                return scheme + "://" + authority + path;
            }
        } catch (Exception ignored) {
        }
        return normalizedUrl;
    }

    private static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    private static boolean isRemoteUrl(String url) {
        return !TextUtils.isEmpty(url)
            && (url.startsWith("https://") || url.startsWith("http://"));
    }

    public enum State {
        READY,
        CACHING,
        COMPLETED,
        FAILED
    }

    public interface CopyProgressListener {
        void onProgress(long bytesCopied, long contentLength);
    }

    /**
     * Immutable copy of an entry's fields, so UI code reads one consistent set of values while
     * workers keep changing the entry.
     */
    public static final class Snapshot {
        public final State state;
        public final int progress;
        public final long cachedBytes;
        public final long contentLength;

        Snapshot(State state, int progress, long cachedBytes, long contentLength) {
            this.state = state;
            this.progress = progress;
            this.cachedBytes = cachedBytes;
            this.contentLength = contentLength;
        }
    }

    /**
     * Fields are volatile or atomic because they are written by the prefetch pool, writer
     * callbacks and the retry scheduler while the main thread reads them.
     */
    private static final class CacheEntry {
        final AtomicBoolean running = new AtomicBoolean(false);
        volatile String url = "";
        volatile State state = State.READY;
        volatile int progress;
        volatile int retryCount;
        volatile long contentLength = C.LENGTH_UNSET;
        volatile long expectedContentLength = C.LENGTH_UNSET;
        volatile long cachedBytes;
        volatile CacheWriter writer;
    }
}
