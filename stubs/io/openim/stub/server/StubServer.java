// Stand-in for the app's business HTTP server (accounts, profiles, favourites, reports, feedback,
// appeals, customer-service review), which cannot be had here. Keeps its data in memory and serves
// the IM server's routes too, through ImRoutes.
// Start: java io.openim.stub.server.StubServer [port] [account:password[:nickname] …]
package io.openim.stub.server;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Business routes answer POST bodies of JSON (or multipart for uploads) with the app's envelope
 * {@code {errCode, errMsg, errDlt, data}}; the {@code token} header carries the chat token that
 * {@code account/login} handed out. All routes share one lock, so each request sees and leaves a
 * consistent state.
 */
public final class StubServer {
    /** One business route: returns the envelope's data (null for none) or throws ApiError. */
    public interface Route {
        Object handle(Req request) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final HttpClient imClient = HttpClient.newBuilder().executor(executor).build();
    /** Contexts ImRoutes made, for requests that only share a prefix with a business route. */
    private final List<HttpContext> imContexts = new ArrayList<>();

    final Accounts accounts;
    final Profiles profiles;
    final Cases cases;
    final Records records;
    final Audit audit;
    /** Call rooms: tokens, status and the LiveKit stand-in's meeting place (tests act as the peer). */
    public final Rtc rtc;
    /** Conversation folders per user (conversation/folders/*). */
    public final Folders folders = new Folders();
    /** The published app update (manifest and package). */
    public final Updates updates = new Updates();
    /** Retention policies and cleanup notices of single chats. */
    public final Retention retention = new Retention();

    private StubServer(int port) throws IOException {
        http = new Listeners(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        http.setExecutor(executor);
        accounts = new Accounts(this);
        profiles = new Profiles(this);
        cases = new Cases(this);
        records = new Records(this);
        audit = new Audit(this);
        rtc = new Rtc(this);
        accounts.install(routes);
        profiles.install(routes);
        cases.install(routes);
        records.install(routes);
        new Search(this).install(routes);
        audit.install(routes);
        new MessageActions(this).install(routes, http); // message/actions/*, tts/*
        new MessageSync().install(routes); // edit/delete announced (2001), mutations/sync
        rtc.install(routes);
        folders.install(routes);
        new Transcriptions().install(routes);
        new Removals().install(routes); // friend removal announced (2001)
        retention.install(routes); // message/retention/notice/get, retention events (2001)
        new DelegatedReads().install(routes); // delegated reads announced (2001), delegated_reads/sync
        audit.serve(http); // the audit stream (WebSocket) and recording downloads (GET)
        ImRoutes.install(new Recording(http));
        // The app's endpoint probe: the server names the host:port it was reached at.
        http.createContext("/.well-known/rallevik/probe", exchange -> {
            String endpoint = exchange.getRequestHeaders().getFirst("Host");
            byte[] body = ("{\"endpoint\":\"" + endpoint + "\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Rallevik-Endpoint", endpoint);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.serve(http);
        HttpHandler dispatch = this::dispatch;
        for (String path : routes.keySet()) {
            try {
                http.createContext("/" + path, dispatch);
            } catch (IllegalArgumentException taken) {
                System.err.println("stub-server: /" + path + " is already served by ImRoutes");
            }
        }
    }

    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start: " + e.getMessage(), e);
        }
    }

    /**
     * {@code StubServer [port] [account:password[:nickname] …]}: starts on the port (0 = any free
     * one), creates the given accounts, prints the base URL and then one "account userID" line
     * per account.
     */
    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        for (int i = 1; i < args.length; i++) {
            String[] seed = args[i].split(":", 3);
            if (seed.length < 2) throw new IllegalArgumentException("expected account:password[:nickname]: " + args[i]);
            System.out.println(seed[0] + " " + server.addUser(seed[0], seed[1], seed.length > 2 ? seed[2] : seed[0]));
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>/} (the loopback address): the base of every path. */
    public String baseUrl() {
        InetAddress address = http.getAddress().getAddress();
        String host = address instanceof Inet6Address ? "[" + address.getHostAddress() + "]" : address.getHostAddress();
        return "http://" + host + ":" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- Seeding and inspection, for tests and the start command ----

    /** Creates an account with a password; returns its userID. */
    public synchronized String addUser(String account, String password, String nickname) {
        return accounts.create(account, password, nickname).userID;
    }

    /** Gives an account a phone number ("+86", "13912345678"), for SMS and phone login. */
    public synchronized void setPhone(String userID, String areaCode, String phoneNumber) {
        accounts.setPhone(accounts.require(userID), areaCode, phoneNumber);
    }

    public synchronized void setEmail(String userID, String email) {
        accounts.require(userID).email = email == null ? "" : email.trim().toLowerCase();
    }

    /** The last code sent to this phone number (with or without its area code) or email. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastCode(phone);
    }

    /** The userID behind an account name, userID or phone ("+8613912345678"), or null. */
    public synchronized String findUser(String identifier) {
        User user = accounts.find(identifier, null);
        return user == null ? null : user.userID;
    }

    /** Replaces a user's customer-service scopes (see Profiles for the names). Default: none. */
    public synchronized void setScopes(String userID, Collection<String> scopes) {
        User user = accounts.require(userID);
        user.scopes.clear();
        user.scopes.addAll(scopes);
        user.scopeVersion++;
    }

    public synchronized void setScopes(String userID, String... scopes) {
        setScopes(userID, Arrays.asList(scopes));
    }

    public synchronized Set<String> scopes(String userID) {
        return new TreeSet<>(accounts.require(userID).scopes);
    }

    /** Bans an account (its sessions end; login answers with the ban notice). */
    public synchronized void banUser(String userID, String reason) {
        accounts.ban(accounts.require(userID), reason, "");
    }

    public synchronized void unbanUser(String userID) {
        accounts.require(userID).ban = null;
    }

    /** Signs a user in without HTTP, as account/login would; returns the chat token. */
    public synchronized String signIn(String userID, String deviceID) {
        return Maps.str(accounts.signIn(accounts.require(userID), deviceID, 2, "127.0.0.1", "test"),
                "chatToken");
    }

    /** The push token a user registered through third/fcm_update_token, or null. */
    public synchronized String pushToken(String userID) {
        return accounts.pushToken(userID);
    }

    /** The app badge count a user last reported, or -1. */
    public synchronized long appBadge(String userID) {
        return accounts.badge(userID);
    }

    /** Records that an account was replaced by another one; the app syncs these. */
    public synchronized String retireIdentity(String retiredUserID, String replacementUserID,
                                              String oldConversationID, String newConversationID) {
        return accounts.retire(retiredUserID, replacementUserID, oldConversationID, newConversationID);
    }

    /** Whether reviewers barred strangers from contacting this user. */
    public synchronized boolean blocksStrangers(String userID) {
        return accounts.require(userID).blockStrangers;
    }

    /** Stops serving one business route, as a server that lacks it would (e.g. "group/media/list"). */
    public synchronized void withdraw(String path) {
        routes.remove(path);
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.replaceAll("^/+", "").replaceAll("/+$", "");
        Route route = routes.get(name);
        if (route == null) {
            HttpContext im = imContext(path);
            if (im != null) {
                new Filter.Chain(im.getFilters(), im.getHandler()).doFilter(exchange);
                return;
            }
        }
        try {
            if (route == null) throw new ApiError(ApiError.NOT_FOUND, "no such path: " + path);
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                throw new ApiError(ApiError.ARGS, "POST only");
            }
            Object data;
            synchronized (this) {
                data = route.handle(new Req(exchange, name, accounts));
            }
            if (data instanceof Req.Blob) {
                Req.Blob blob = (Req.Blob) data;
                send(exchange, 200, blob.contentType, blob.bytes);
            } else {
                sendEnvelope(exchange, 0, "", data);
            }
        } catch (ApiError e) {
            sendEnvelope(exchange, e.code, e.getMessage(), e.data);
        } catch (Exception e) {
            e.printStackTrace();
            sendEnvelope(exchange, 500, "服务内部错误：" + e, null);
        } finally {
            exchange.close();
        }
    }

    /**
     * Calls one of the IM server's own routes (served by ImRoutes on this server) as the holder of
     * imToken; answers its data as a list (a single object becomes a one-item list).
     */
    List<Object> imCall(String path, String imToken, Map<String, Object> body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
                    .header("Content-Type", "application/json").header("token", imToken)
                    .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build();
            String reply = imClient.send(request, HttpResponse.BodyHandlers.ofString()).body();
            Map<String, Object> envelope = Maps.cast(Json.parse(reply));
            if (Maps.num(envelope, "errCode", -1) != 0) {
                throw new ApiError((int) Maps.num(envelope, "errCode", 500), "IM: " + Maps.str(envelope, "errMsg"));
            }
            Object data = envelope.get("data");
            List<Object> out = new ArrayList<>();
            if (data instanceof List) out.addAll((List<?>) data);
            else if (data != null) out.add(data);
            return out;
        } catch (IOException | InterruptedException | ClassCastException e) {
            throw new ApiError(500, "IM 服务无响应：" + e.getMessage());
        }
    }

    /** The longest ImRoutes context that this path starts with. */
    private HttpContext imContext(String path) {
        HttpContext best = null;
        synchronized (imContexts) {
            for (HttpContext context : imContexts) {
                if (path.startsWith(context.getPath())
                        && (best == null || context.getPath().length() > best.getPath().length())) {
                    best = context;
                }
            }
        }
        return best;
    }

    private static void sendEnvelope(HttpExchange exchange, int code, String message, Object data)
            throws IOException {
        Map<String, Object> envelope = Maps.of("errCode", code, "errMsg", message, "errDlt", message);
        if (data != null) envelope.put("data", data);
        send(exchange, 200, "application/json; charset=utf-8",
                Json.write(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers on one more loopback port too, with the same routes and data; its base URL. */
    public String openEndpoint() throws IOException {
        return ((Listeners) http).open();
    }

    /** Stops answering on the port of this base URL (baseUrl() moves to a listener still open). */
    public void closeEndpoint(String baseUrl) {
        ((Listeners) http).close(baseUrl);
    }

    /**
     * The server as ImRoutes sees it: every call goes to the real server, and the contexts it
     * makes are remembered, so a request that only shares a prefix with a business path (say
     * /user/update_x and /user/update) still reaches ImRoutes.
     */
    private final class Recording extends HttpServer {
        private final HttpServer real;

        Recording(HttpServer real) {
            this.real = real;
        }

        @Override public void bind(InetSocketAddress address, int backlog) throws IOException {
            real.bind(address, backlog);
        }
        @Override public void start() { real.start(); }
        @Override public void setExecutor(java.util.concurrent.Executor executor) { real.setExecutor(executor); }
        @Override public java.util.concurrent.Executor getExecutor() { return real.getExecutor(); }
        @Override public void stop(int delay) { real.stop(delay); }
        @Override public InetSocketAddress getAddress() { return real.getAddress(); }
        @Override public void removeContext(String path) { real.removeContext(path); }
        @Override public void removeContext(HttpContext context) { real.removeContext(context); }

        @Override public HttpContext createContext(String path, HttpHandler handler) {
            return remember(real.createContext(path, handler));
        }

        @Override public HttpContext createContext(String path) {
            return remember(real.createContext(path));
        }

        private HttpContext remember(HttpContext context) {
            synchronized (imContexts) {
                imContexts.add(context);
            }
            return context;
        }
    }
}
