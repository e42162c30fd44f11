package io.openim.android.ouicore.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.RandomAccess;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Which hosts may serve the API and how URLs are moved between them. An endpoint is a host name
 * (official hosts, https on 443) or "host:port".
 *
 * <p>Local stand-in: when the server setting behind Constants (the chat API URL, else the IM API
 * URL) points at a loopback address (127.0.0.0/8, localhost, ::1), that address is the primary
 * endpoint, followed by the further loopback endpoints the setting {@value #ENDPOINTS_PROPERTY}
 * names ("host:port" or URLs, comma-separated, for example "127.0.0.1:10009"): HOSTS and
 * candidates() hold just these, with the scheme the setting names (plain http for the stand-in
 * server), and no official host is ever contacted. Nothing else widens the policy: an entry that
 * is not loopback or speaks another scheme adds nothing, and official hosts stay https-only.
 */
public final class EndpointPolicy {
    /** System property: further endpoints of the local stand-in, tried after the setting's. */
    public static final String ENDPOINTS_PROPERTY = "openim.endpoints";

    /** The official API hosts, in preference order. */
    private static final List<String> OFFICIAL =
            Collections.unmodifiableList(Arrays.asList(
                    "www.relay-one.example",
                    "www.relay-two.example",
                    "www.relay-three.example",
                    "www.relay-four.example",
                    "www.relay-five.example",
                    "www.relay-six.example",
                    "www.relay-seven.example",
                    "www.relay-eight.example",
                    "www.relay-nine.example"));

    /**
     * The configured host list: the local stand-in's address while the setting points there,
     * otherwise the official hosts. A live read-only view, so it follows the setting.
     */
    public static final List<String> HOSTS = new LiveHosts();

    /**
     * TURN hosts pinned to each official endpoint: its own "turn." host first, then the next
     * endpoint's as the backup relay (the last wraps to the first).
     */
    public static final Map<String, List<String>> TURN_PAIRS = turnPairs();

    private static final String PROBE_PATH = "/.well-known/rallevik/";
    private static final int MAX_PROBE_BODY_BYTES = 8192;

    /** Set while Constants is read, so a policy lookup Constants makes in turn is recognised. */
    private static final ThreadLocal<Boolean> READING_SETTING = new ThreadLocal<>();
    /** Whether the local probe transport is installed, so it is installed once. */
    private static boolean probeTransportInstalled;

    /**
     * Clients that build "https://<endpoint>/…" URLs themselves (probes, update downloads) reach
     * a local stand-in that speaks plain http through this: a request for one of its endpoints
     * goes over http; every other request is left as it is.
     */
    public static final Interceptor LOCAL_TRANSPORT = chain -> {
        Request request = chain.request();
        HttpUrl url = request.url();
        Local local = url.isHttps() ? local() : null;
        if (local != null && !local.secure
                && local.endpoints.contains(endpointOf(url.host(), url.port(), false))) {
            request = request.newBuilder()
                    .url(url.newBuilder().scheme("http").port(url.port()).build())
                    .build();
        }
        return chain.proceed(request);
    };

    private EndpointPolicy() {
    }

    /**
     * Endpoints in probe order; the first is the primary. Local stand-in: only it. Otherwise the
     * hosts of an active discovery roster, then the official hosts not already listed.
     */
    public static List<String> candidates() {
        Local local = local();
        if (local != null) {
            installLocalProbeTransport(local);
            return local.endpoints;
        }
        List<String> result = new ArrayList<>(AppDiscovery.hosts());
        for (String host : OFFICIAL) if (!result.contains(host)) result.add(host);
        return Collections.unmodifiableList(result);
    }

    /** Whether the endpoint is one of the current candidates; null and blank are not. */
    public static boolean allowedHost(String endpoint) {
        String normalized = normalize(endpoint);
        return normalized != null && candidates().contains(normalized);
    }

    /**
     * Whether a request to this URL goes through endpoint selection: an absolute http(s) or
     * ws(s) URL on a candidate endpoint, over https/wss for official hosts and over the scheme of
     * the setting for the local stand-in. With resource set, a root-relative path ("/…") also
     * counts, since it names a resource on whichever endpoint is selected. Probe paths never do.
     */
    public static boolean routed(String url, boolean resource) {
        if (url == null) return false;
        Target target = Target.parse(url);
        if (target == null) return resource && rootRelative(url);
        if (target.url.encodedPath().startsWith(PROBE_PATH)) return false;
        Local local = local();
        if (local != null)
            return local.endpoints.contains(target.endpoint) && target.secure == local.secure;
        return target.secure && candidates().contains(target.endpoint);
    }

    /**
     * Moves a routed URL onto the given endpoint, keeping path, query and fragment and whether it
     * is a WebSocket URL. With resource set, a root-relative path is made absolute on it. Any
     * other value, or an endpoint the policy does not allow, leaves the value unchanged.
     */
    public static String rewrite(String value, String endpoint, boolean resource) {
        if (value == null || value.isEmpty()) return value;
        String target = normalize(endpoint);
        if (target == null || !allowedHost(target)) return value;
        Local local = local();
        boolean secure = local == null || local.secure;
        HttpUrl base = HttpUrl.parse((secure ? "https://" : "http://") + target + "/");
        if (base == null) return value;
        Target source = Target.parse(value);
        if (source == null) {
            HttpUrl resolved = resource && rootRelative(value) ? base.resolve(value) : null;
            return resolved == null ? value : resolved.toString();
        }
        if (!routed(value, resource)) return value;
        String moved = source.url.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build()
                .toString();
        if (!source.websocket) return moved;
        return (secure ? "wss" : "ws") + moved.substring(moved.indexOf(':'));
    }

    /**
     * A probe proves the endpoint when it answers 200, names itself in X-Rallevik-Endpoint, and
     * its body, at most 8192 bytes, is a JSON object whose "endpoint" names it too.
     */
    public static boolean validProbe(String endpoint, int code, String header, String body) {
        String expected = normalize(endpoint);
        if (code != 200 || expected == null || body == null) return false;
        if (!expected.equals(normalize(header))) return false;
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_PROBE_BODY_BYTES) return false;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) return false;
            JsonObject object = parsed.getAsJsonObject();
            JsonElement named = object.get("endpoint");
            return named != null && named.isJsonPrimitive()
                    && named.getAsJsonPrimitive().isString()
                    && expected.equals(normalize(named.getAsString()));
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    /** The local stand-in when the setting points at loopback, otherwise null. */
    static Local local() {
        // Without a setting Constants derives its addresses from the policy; that inner lookup
        // gets the official policy, and the outer one then sees an official address.
        if (READING_SETTING.get() != null) return null;
        READING_SETTING.set(Boolean.TRUE);
        try {
            Local local = Local.parse(Constants.getChatTokenUrl());
            if (local == null) local = Local.parse(Constants.getImApiUrl());
            return local == null ? null : local.with(System.getProperty(ENDPOINTS_PROPERTY));
        } catch (RuntimeException unavailable) {
            // No readable setting: the official policy applies.
            return null;
        } finally {
            READING_SETTING.remove();
        }
    }

    /** Lower case, trimmed, without the default https port; null for null or blank. */
    static String normalize(String endpoint) {
        if (endpoint == null) return null;
        String value = endpoint.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(":443")) value = value.substring(0, value.length() - 4);
        return value.isEmpty() ? null : value;
    }

    /** "host" for https on 443, otherwise "host:port"; IPv6 hosts in brackets. */
    private static String endpointOf(String host, int port, boolean secure) {
        String name = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        return secure && port == 443 ? name : name + ":" + port;
    }

    private static boolean rootRelative(String value) {
        return value.startsWith("/") && !value.startsWith("//");
    }

    /**
     * AppEndpoints probes "https://<endpoint>/.well-known/rallevik/probe". For a stand-in that
     * speaks plain http its probes go through LOCAL_TRANSPORT. Installed once
     * (AppEndpoints.resetForTest puts the default transport back).
     */
    private static void installLocalProbeTransport(Local local) {
        if (local.secure) return;
        synchronized (EndpointPolicy.class) {
            if (probeTransportInstalled) return;
            probeTransportInstalled = true;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .callTimeout(6500, TimeUnit.MILLISECONDS)
                .addInterceptor(LOCAL_TRANSPORT)
                .build();
        AppEndpoints.probeTransportForTest(client);
    }

    private static Map<String, List<String>> turnPairs() {
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        for (int i = 0; i < OFFICIAL.size(); i++) {
            String own = OFFICIAL.get(i).replaceFirst("^www\\.", "turn.");
            String next = OFFICIAL.get((i + 1) % OFFICIAL.size()).replaceFirst("^www\\.", "turn.");
            pairs.put(OFFICIAL.get(i), Collections.unmodifiableList(Arrays.asList(own, next)));
        }
        return Collections.unmodifiableMap(pairs);
    }

    /** The loopback server the setting names: its endpoint first, then the further ones. */
    static final class Local {
        final boolean secure;
        final List<String> endpoints;

        private Local(boolean secure, List<String> endpoints) {
            this.secure = secure;
            this.endpoints = endpoints;
        }

        static Local parse(String setting) {
            Target target = loopback(setting);
            return target == null ? null : new Local(target.secure,
                    Collections.singletonList(target.endpoint));
        }

        /** With the further endpoints a comma-separated list names, in its order. */
        Local with(String more) {
            if (more == null || more.trim().isEmpty()) return this;
            List<String> all = new ArrayList<>(endpoints);
            for (String entry : more.split(",")) {
                String value = entry.trim();
                if (value.isEmpty()) continue;
                if (!value.contains("://")) value = (secure ? "https://" : "http://") + value;
                Target target = loopback(value);
                if (target != null && target.secure == secure && !all.contains(target.endpoint))
                    all.add(target.endpoint);
            }
            return new Local(secure, Collections.unmodifiableList(all));
        }

        private static Target loopback(String value) {
            Target target = value == null ? null : Target.parse(value.trim());
            if (target == null) return null;
            String host = target.url.host();
            boolean loopback = host.equals("localhost")
                    || host.equals("::1")
                    || host.matches("127(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
            return loopback ? target : null;
        }
    }

    /** An absolute http(s) or ws(s) URL, read through its http(s) form. */
    private static final class Target {
        final HttpUrl url;
        final boolean websocket;
        final boolean secure;
        final String endpoint;

        private Target(HttpUrl url, boolean websocket) {
            this.url = url;
            this.websocket = websocket;
            secure = url.isHttps();
            endpoint = endpointOf(url.host(), url.port(), secure);
        }

        static Target parse(String value) {
            String lower = value.toLowerCase(Locale.ROOT);
            boolean websocket = lower.startsWith("ws://") || lower.startsWith("wss://");
            String http = value;
            if (lower.startsWith("ws://")) http = "http://" + value.substring(5);
            else if (lower.startsWith("wss://")) http = "https://" + value.substring(6);
            else if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null;
            HttpUrl url = HttpUrl.parse(http);
            return url == null ? null : new Target(url, websocket);
        }
    }

    /** HOSTS: reads the current list on every access; iteration walks one snapshot. */
    private static final class LiveHosts extends AbstractList<String> implements RandomAccess {
        private List<String> current() {
            Local local = local();
            return local != null ? local.endpoints : OFFICIAL;
        }

        @Override
        public String get(int index) {
            return current().get(index);
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public Iterator<String> iterator() {
            return current().iterator();
        }

        @Override
        public Object[] toArray() {
            return current().toArray();
        }
    }
}
