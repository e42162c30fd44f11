package io.openim.android.ouiconversation.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads link previews (page title, description and icon candidates) for link cards in chat
 * rows. The generic {@link Loader} is shared with {@link LinkIconLoader}: it caches results per
 * URL, joins concurrent requests for the same URL, runs fetches on a small pool and delivers
 * results on the main thread.
 */
public final class LinkPreviewLoader {
    private static final int MAX_BYTES = 524_288;
    private static final Map<String, Preview> CACHE =
            new LinkedHashMap<String, Preview>(64, .75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Preview> entry) {
                    return size() > 64;
                }
            };
    private static final Loader<Preview> LOADER = new Loader<>(CACHE, 2, 32, 8_000L,
            LinkPreviewLoader::isPublicWebUri, LinkPreviewLoader::fetch,
            Preview::empty, preview -> preview.expiresAt > SystemClock.elapsedRealtime());
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK = Pattern.compile("<link\\s[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile(
            "([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private LinkPreviewLoader() {
    }

    /**
     * Loads the preview of url and calls back once on the main thread (an empty preview when the
     * page cannot be read). Cancel suppresses the callback.
     */
    public static Subscription<Preview> load(String url, Callback callback) {
        if (callback == null) {
            return new Subscription<>(null, null);
        }
        return LOADER.load(url, callback::onLoaded,
                System.nanoTime() + TimeUnit.SECONDS.toNanos(10));
    }

    /**
     * Only http(s) URLs whose host is a public name or address are fetched: loopback,
     * link-local, site-local and wildcard addresses are refused.
     */
    public static boolean isPublicWebUri(URI uri) {
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")
                || host.endsWith(".internal")) {
            return false;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress() || address.isAnyLocalAddress()
                        || address.isMulticastAddress()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static Preview fetch(Pending<Preview> pending) {
        String address = pending.url;
        for (int i = 0; i <= 3; i++) {
            try {
                URI uri = URI.create(address);
                if (!pending.owner.allowedUrl.test(uri)) return Preview.empty(pending.url);
                Call call = pending.owner.http.newCall(new Request.Builder()
                        .url(address)
                        .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.1")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android)")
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
                        if (location == null) return Preview.empty(pending.url);
                        address = uri.resolve(location).toString();
                        continue;
                    }
                    if (code < 200 || code >= 300 || response.body() == null) {
                        return Preview.empty(pending.url);
                    }
                    MediaType type = response.body().contentType();
                    if (type != null && !"text".equals(type.type())
                            && !type.subtype().contains("html")) {
                        return Preview.empty(pending.url);
                    }
                    Charset charset = type == null ? StandardCharsets.UTF_8
                            : type.charset(StandardCharsets.UTF_8);
                    try (InputStream stream = response.body().byteStream();
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4_096];
                        int count;
                        // Only the head matters; reading stops at the cap instead of failing.
                        while (bytes.size() < MAX_BYTES && (count = stream.read(buffer)) != -1) {
                            pending.remainingMillis();
                            bytes.write(buffer, 0, count);
                        }
                        return parse(uri, new String(bytes.toByteArray(), charset));
                    }
                }
            } catch (Exception ignored) {
                return Preview.empty(pending.url);
            } finally {
                pending.call = null;
            }
        }
        return Preview.empty(pending.url);
    }

    static Preview parse(URI base, String html) {
        int headEnd = html.toLowerCase(Locale.ROOT).indexOf("</head>");
        String head = headEnd > 0 ? html.substring(0, headEnd) : html;
        Map<String, String> meta = new HashMap<>();
        Matcher metaMatcher = META.matcher(head);
        while (metaMatcher.find()) {
            Map<String, String> attrs = attributes(metaMatcher.group());
            String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            String content = attrs.get("content");
            if (key != null && content != null && !meta.containsKey(key.toLowerCase(Locale.ROOT))) {
                meta.put(key.toLowerCase(Locale.ROOT), content);
            }
        }
        String title = meta.get("og:title");
        if (TextUtils.isEmpty(title)) {
            Matcher titleMatcher = TITLE.matcher(head);
            if (titleMatcher.find()) title = titleMatcher.group(1);
        }
        String description = meta.get("og:description");
        if (TextUtils.isEmpty(description)) description = meta.get("description");
        List<String> icons = new ArrayList<>();
        Matcher linkMatcher = LINK.matcher(head);
        while (linkMatcher.find()) {
            Map<String, String> attrs = attributes(linkMatcher.group());
            String rel = attrs.get("rel");
            String href = attrs.get("href");
            if (rel == null || href == null) continue;
            rel = rel.toLowerCase(Locale.ROOT);
            if (rel.contains("icon")) {
                addIcon(icons, base, href, rel.contains("apple-touch-icon"));
            }
        }
        addIcon(icons, base, "/favicon.ico", false);
        return new Preview(clean(title), clean(description), icons);
    }

    private static void addIcon(List<String> icons, URI base, String href, boolean preferred) {
        try {
            String resolved = base.resolve(href.trim()).toString();
            if (icons.contains(resolved)) return;
            if (preferred) icons.add(0, resolved);
            else icons.add(resolved);
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attrs = new HashMap<>();
        Matcher matcher = ATTR.matcher(tag);
        while (matcher.find()) {
            String value = matcher.group(3) != null ? matcher.group(3)
                    : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
            attrs.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
        }
        return attrs;
    }

    private static String clean(String text) {
        if (text == null) return "";
        String plain = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        return plain.replaceAll("\\s+", " ").trim();
    }

    public interface Callback {
        void onLoaded(Preview preview);
    }

    public static final class Preview {
        private final String title;
        private final String description;
        private final List<String> iconUrls;
        final long expiresAt;

        Preview(String title, String description, List<String> iconUrls) {
            this.title = title;
            this.description = description;
            this.iconUrls = Collections.unmodifiableList(new ArrayList<>(iconUrls));
            boolean empty = TextUtils.isEmpty(title) && TextUtils.isEmpty(description);
            this.expiresAt = SystemClock.elapsedRealtime() + (empty ? 60_000 : 3_600_000);
        }

        static Preview empty(String url) {
            List<String> icons = new ArrayList<>();
            try {
                addIcon(icons, URI.create(url), "/favicon.ico", false);
            } catch (Exception ignored) {
            }
            return new Preview("", "", icons);
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getIconUrls() {
            return iconUrls;
        }
    }

    /**
     * One in-flight fetch of one URL; every subscriber of that URL waits on it.
     */
    public static final class Pending<T> {
        public final String url;
        public final Loader<T> owner;
        final long deadlineNanos;
        final List<Subscription<T>> subscribers = new ArrayList<>();
        volatile Call call;

        Pending(Loader<T> owner, String url, long deadlineNanos) {
            this.owner = owner;
            this.url = url;
            this.deadlineNanos = deadlineNanos;
        }

        /**
         * Milliseconds left for this fetch; throws once the time is up or every subscriber has
         * cancelled, which ends the fetch.
         */
        public long remainingMillis() {
            long left = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
            if (left <= 0) throw new IllegalStateException("link fetch timed out");
            synchronized (owner.cache) {
                if (subscribers.isEmpty()) throw new IllegalStateException("link fetch cancelled");
            }
            return left;
        }
    }

    public static final class Subscription<T> {
        private final Pending<T> pending;
        private Consumer<T> callback;

        Subscription(Pending<T> pending, Consumer<T> callback) {
            this.pending = pending;
            this.callback = callback;
        }

        public void cancel() {
            if (pending == null) {
                callback = null;
                return;
            }
            synchronized (pending.owner.cache) {
                callback = null;
                pending.subscribers.remove(this);
                if (pending.subscribers.isEmpty()) {
                    pending.owner.inFlight.remove(pending.url);
                    Call call = pending.call;
                    if (call != null) call.cancel();
                }
            }
        }
    }

    /**
     * Cached, de-duplicated loader of one kind of result per URL.
     */
    public static final class Loader<T> {
        final Map<String, T> cache;
        final Predicate<URI> allowedUrl;
        final OkHttpClient http;
        private final Function<Pending<T>, T> fetcher;
        private final Function<String, T> failure;
        private final Predicate<T> fresh;
        private final long fetchTimeoutMillis;
        private final ThreadPoolExecutor executor;
        private final Map<String, Pending<T>> inFlight = new HashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        public Loader(Map<String, T> cache, int threads, int maxQueued, long fetchTimeoutMillis,
                      Predicate<URI> allowedUrl, Function<Pending<T>, T> fetcher,
                      Function<String, T> failure, Predicate<T> fresh) {
            this.cache = cache;
            this.allowedUrl = allowedUrl;
            this.fetcher = fetcher;
            this.failure = failure;
            this.fresh = fresh;
            this.fetchTimeoutMillis = fetchTimeoutMillis;
            this.http = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .callTimeout(fetchTimeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
            this.executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(maxQueued), runnable -> {
                Thread thread = new Thread(runnable, "link-preview");
                thread.setDaemon(true);
                return thread;
            });
            executor.allowCoreThreadTimeOut(true);
        }

        /**
         * Delivers the cached or fetched result for url on the main thread; a URL that is not
         * allowed, or a full queue, delivers the failure result.
         */
        public Subscription<T> load(String url, Consumer<T> callback, long deadlineNanos) {
            synchronized (cache) {
                T cached = url == null ? null : cache.get(url);
                if (cached != null && fresh.test(cached)) {
                    Subscription<T> done = new Subscription<>(null, callback);
                    deliver(done, cached);
                    return done;
                }
                Pending<T> pending = url == null ? null : inFlight.get(url);
                if (pending == null) {
                    long deadline = Math.min(deadlineNanos,
                            System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(fetchTimeoutMillis));
                    pending = new Pending<>(this, url, deadline);
                    Subscription<T> subscription = new Subscription<>(pending, callback);
                    pending.subscribers.add(subscription);
                    if (url == null) {
                        deliver(subscription, failure.apply(null));
                        return subscription;
                    }
                    inFlight.put(url, pending);
                    Pending<T> job = pending;
                    try {
                        executor.execute(() -> run(job));
                    } catch (Exception rejected) {
                        inFlight.remove(url);
                        deliver(subscription, failure.apply(url));
                    }
                    return subscription;
                }
                Subscription<T> subscription = new Subscription<>(pending, callback);
                pending.subscribers.add(subscription);
                return subscription;
            }
        }

        private void run(Pending<T> pending) {
            T result;
            try {
                URI uri = URI.create(pending.url);
                result = allowedUrl.test(uri) ? fetcher.apply(pending) : null;
            } catch (Exception e) {
                result = null;
            }
            if (result == null) result = failure.apply(pending.url);
            List<Subscription<T>> subscribers;
            synchronized (cache) {
                if (!pending.subscribers.isEmpty()) cache.put(pending.url, result);
                if (inFlight.get(pending.url) == pending) inFlight.remove(pending.url);
                subscribers = new ArrayList<>(pending.subscribers);
                pending.subscribers.clear();
            }
            for (Subscription<T> subscription : subscribers) {
                deliver(subscription, result);
            }
        }

        private void deliver(Subscription<T> subscription, T result) {
            main.post(() -> {
                Consumer<T> callback = subscription.callback;
                subscription.callback = null;
                if (callback != null) callback.accept(result);
            });
        }
    }
}
