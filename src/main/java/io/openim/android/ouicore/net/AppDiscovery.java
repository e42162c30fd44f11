package io.openim.android.ouicore.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.BuildConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Endpoint discovery: a roster of API hosts, each with its TURN relays, read from the endpoints
 * themselves at https://<endpoint>/.well-known/rallevik/endpoints (…/endpoints-staging when
 * BuildConfig.ENDPOINT_DISCOVERY_STAGING). A roster extends the official host list until it
 * expires; its hosts still have to pass the probe before AppEndpoints selects one. Only public
 * DNS names are accepted, and discovery is off while the setting points at the local stand-in.
 */
public final class AppDiscovery {
    private static final String PATH = BuildConfig.ENDPOINT_DISCOVERY_STAGING
            ? "/.well-known/rallevik/endpoints-staging"
            : "/.well-known/rallevik/endpoints";
    private static final long DELAY_MS = 1_000L;
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final long MAX_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;
    private static final int MAX_BODY_BYTES = 65_536;
    private static final int MAX_ENDPOINTS = 9;
    private static final int MAX_TURN_HOSTS = 5;
    private static final String HOST_NAME =
            "(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}";

    private static final ScheduledExecutorService WORK =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "endpoint-discovery");
                thread.setDaemon(true);
                return thread;
            });
    /** No retries or redirects: a roster must come from exactly the host asked. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(3, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();

    private static volatile Roster roster;
    /** Guarded by AppDiscovery.class. */
    private static boolean scheduled;
    private static boolean ran;
    private static long lastRun;

    private AppDiscovery() {
    }

    /**
     * Schedules one roster refresh: after a second, and at most once a minute; calls while one is
     * pending add nothing. Safe to call while holding AppEndpoints' lock.
     */
    public static void refreshSoon() {
        if (EndpointPolicy.local() != null) return;
        synchronized (AppDiscovery.class) {
            if (scheduled) return;
            scheduled = true;
            long wait = ran ? Math.max(DELAY_MS, lastRun + MIN_INTERVAL_MS - now()) : DELAY_MS;
            WORK.schedule(AppDiscovery::refresh, wait, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Changes whenever the endpoint policy does: "local:<endpoints>" for the local stand-in,
     * "roster:<revision>" for an active roster, "" for the official hosts alone.
     */
    public static String revision() {
        EndpointPolicy.Local local = EndpointPolicy.local();
        if (local != null) return "local:" + String.join(",", local.endpoints);
        Roster current = current();
        return current == null ? "" : "roster:" + current.revision;
    }

    public static boolean active() {
        return EndpointPolicy.local() == null && current() != null;
    }

    /** The roster's TURN hosts for this endpoint, primary first; null when it lists none. */
    public static List<String> turnHosts(String endpoint) {
        Roster current = active() ? current() : null;
        String key = EndpointPolicy.normalize(endpoint);
        return current == null || key == null ? null : current.turn.get(key);
    }

    /** The roster's endpoints in its order; empty when none is active. */
    static List<String> hosts() {
        Roster current = current();
        return current == null ? Collections.emptyList() : current.hosts;
    }

    private static Roster current() {
        Roster current = roster;
        if (current != null && System.currentTimeMillis() >= current.expiresAt) {
            synchronized (AppDiscovery.class) {
                if (roster == current) roster = null;
            }
            return null;
        }
        return current;
    }

    /** Asks the selected endpoint first, then the other candidates, until one gives a roster. */
    private static void refresh() {
        synchronized (AppDiscovery.class) {
            scheduled = false;
            ran = true;
            lastRun = now();
        }
        if (EndpointPolicy.local() != null) return;
        List<String> sources = new ArrayList<>();
        String selected = AppEndpoints.host();
        if (EndpointPolicy.allowedHost(selected)) sources.add(EndpointPolicy.normalize(selected));
        for (String candidate : EndpointPolicy.candidates())
            if (!sources.contains(candidate)) sources.add(candidate);
        for (String source : sources) {
            Roster fetched = fetch(source);
            if (fetched == null) continue;
            Roster previous;
            synchronized (AppDiscovery.class) {
                previous = current();
                roster = fetched;
            }
            // The same revision only extends the lifetime; the policy itself is unchanged.
            if (previous == null || !previous.revision.equals(fetched.revision))
                AppEndpoints.discoveryChanged();
            return;
        }
    }

    private static Roster fetch(String endpoint) {
        Request request = new Request.Builder().url("https://" + endpoint + PATH).get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) return null;
            // The answer must come from the endpoint asked, as for a probe.
            if (!endpoint.equals(EndpointPolicy.normalize(response.header("X-Rallevik-Endpoint"))))
                return null;
            String body = response.peekBody(MAX_BODY_BYTES + 1L).string();
            if (body.length() > MAX_BODY_BYTES) return null;
            return parse(body, System.currentTimeMillis());
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * A roster is {"version":1, "revision":"…", "expiresAt":<epoch ms>,
     * "endpoints":[{"host":"…", "turn":["…", …]}, …]}: 1 to 9 distinct hosts, each with 1 to 5
     * distinct TURN hosts, all public DNS names, valid for at most seven days. Anything else
     * gives null.
     */
    static Roster parse(String body, long nowMillis) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) return null;
            String revision = root.get("revision").getAsString();
            if (!revision.matches("[A-Za-z0-9._:-]{1,64}")) return null;
            long expiresAt = root.get("expiresAt").getAsLong();
            if (expiresAt <= nowMillis || expiresAt > nowMillis + MAX_LIFETIME_MS) return null;
            JsonArray endpoints = root.getAsJsonArray("endpoints");
            if (endpoints == null || endpoints.size() == 0 || endpoints.size() > MAX_ENDPOINTS)
                return null;
            List<String> hosts = new ArrayList<>();
            Map<String, List<String>> turn = new LinkedHashMap<>();
            for (JsonElement element : endpoints) {
                JsonObject entry = element.getAsJsonObject();
                String host = entry.get("host").getAsString();
                if (!publicName(host) || hosts.contains(host)) return null;
                JsonArray relays = entry.getAsJsonArray("turn");
                if (relays == null || relays.size() == 0 || relays.size() > MAX_TURN_HOSTS)
                    return null;
                List<String> names = new ArrayList<>();
                for (JsonElement relay : relays) {
                    String name = relay.getAsString();
                    if (!publicName(name) || names.contains(name)) return null;
                    names.add(name);
                }
                hosts.add(host);
                turn.put(host, Collections.unmodifiableList(names));
            }
            return new Roster(revision, expiresAt, Collections.unmodifiableList(hosts),
                    Collections.unmodifiableMap(turn));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static boolean publicName(String host) {
        return host != null
                && host.equals(host.toLowerCase(Locale.ROOT))
                && host.matches(HOST_NAME)
                && !host.equals("localhost")
                && !host.endsWith(".localhost");
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    static final class Roster {
        final String revision;
        final long expiresAt;
        final List<String> hosts;
        final Map<String, List<String>> turn;

        Roster(String revision, long expiresAt, List<String> hosts,
               Map<String, List<String>> turn) {
            this.revision = revision;
            this.expiresAt = expiresAt;
            this.hosts = hosts;
            this.turn = turn;
        }
    }
}
