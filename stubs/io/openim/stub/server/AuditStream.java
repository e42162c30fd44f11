// Part of the stand-in for the app's business HTTP server (not available here): the reviewers'
// realtime stream customer_service/message_audit/stream, a minimal WebSocket (RFC 6455: upgrade,
// unfragmented text frames, ping/pong, close) on the JDK HttpServer. Frames: ready, events,
// resync.required, permission.revoked; each carries a 24-hex cursor (the event sequence).
package io.openim.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AuditStream {
    private static final int KEEP_EVENTS = 500;
    private static final long WATCH_MS = 300L;

    private static final class Client {
        final String userID, token;
        final OutputStream out;

        Client(String userID, String token, OutputStream out) {
            this.userID = userID;
            this.token = token;
            this.out = out;
        }
    }

    private final StubServer server;
    private final AuditConsole console;
    private final List<Client> clients = new ArrayList<>();
    /** Recent events, oldest first, each with its "seq". */
    private final List<Map<String, Object>> recent = new ArrayList<>();
    private long seq;
    private Thread watcher;
    /** conversationID → message count and latest seq seen by the watcher. */
    private Map<String, String> lastSeen = new HashMap<>();

    AuditStream(StubServer server, AuditConsole console) {
        this.server = server;
        this.console = console;
    }

    void install(HttpServer http) {
        http.createContext("/customer_service/message_audit/stream", this::handle);
    }

    private static String cursor(long value) {
        return String.format("%024x", value);
    }

    /** Sends an event to every connected reviewer (the event names a conversation or a user). */
    synchronized void publish(Map<String, Object> event) {
        seq++;
        Map<String, Object> kept = Maps.of("seq", seq, "event", event);
        recent.add(kept);
        if (recent.size() > KEEP_EVENTS) recent.remove(0);
        List<Object> events = new ArrayList<>();
        events.add(event);
        String frame = Json.write(Maps.of("type", "events", "cursor", cursor(seq), "events", events));
        for (Client client : new ArrayList<>(clients)) send(client, frame);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String key = exchange.getRequestHeaders().getFirst("Sec-WebSocket-Key");
        int refusal = 0;
        String userID = null;
        synchronized (server) {
            try {
                User user = server.accounts.require(server.accounts.userOfToken(token));
                if (!Profiles.has(user, Profiles.AUDIT_READ)) refusal = 403;
                userID = user.userID;
            } catch (ApiError e) {
                refusal = 401;
            }
        }
        if (key == null || !"GET".equalsIgnoreCase(exchange.getRequestMethod())) refusal = 400;
        if (refusal != 0) {
            byte[] body = ("{\"errCode\":" + (refusal == 403 ? ApiError.NO_PERMISSION : refusal == 401
                    ? ApiError.TOKEN_UNKNOWN : ApiError.ARGS) + ",\"errMsg\":\"stream refused\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(refusal, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        InputStream in = RawStreams.in(exchange);
        OutputStream out = RawStreams.out(exchange);
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (key.trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Client client = new Client(userID, token, out);
        String asked = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        long from = -1;
        for (String part : asked.split("&")) {
            if (part.startsWith("cursor=") && part.substring(7).matches("[0-9a-fA-F]{24}")) {
                from = Long.parseUnsignedLong(part.substring(7 + 8), 16);
            }
        }
        Map<String, String> snap;
        synchronized (server) {
            snap = snapshot();
        }
        synchronized (this) {
            if (watcher == null || !watcher.isAlive()) lastSeen = snap;
            boolean resync = from >= 0 && (from > seq || from < seq - recent.size());
            send(client, Json.write(Maps.of("type", "ready", "cursor", cursor(seq), "resyncRequired", resync)));
            if (!resync && from >= 0 && from < seq) {
                List<Object> events = new ArrayList<>();
                for (Map<String, Object> kept : recent) {
                    if (Maps.num(kept, "seq", 0) > from) events.add(kept.get("event"));
                }
                send(client, Json.write(Maps.of("type", "events", "cursor", cursor(seq), "events", events)));
            }
            clients.add(client);
            startWatcher();
        }
        try {
            read(new DataInputStream(in), client);
        } catch (IOException gone) {
            // the reviewer left
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            try {
                exchange.close();
            } catch (RuntimeException ignored) {
                // already closed
            }
        }
    }

    /** Reads the client's frames: answers ping with pong and close with close; ignores text. */
    private void read(DataInputStream in, Client client) throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) Math.min(length, 1 << 20)];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = first & 0x0f;
            if (opcode == 0x8) {
                synchronized (this) {
                    frame(client, 0x8, payload);
                }
                return;
            }
            if (opcode == 0x9) {
                synchronized (this) {
                    frame(client, 0xA, payload);
                }
            }
        }
    }

    private void send(Client client, String text) {
        frame(client, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one unmasked, final frame; a client that cannot take it is dropped. */
    private void frame(Client client, int opcode, byte[] payload) {
        try {
            OutputStream out = client.out;
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) payload.length >>> shift) & 0xff);
            }
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    /** Closes the reviewer's stream with permission.revoked and close code 1008. */
    private void revoke(Client client) {
        send(client, "{\"type\":\"permission.revoked\"}");
        frame(client, 0x8, new byte[]{0x03, (byte) 0xf0});
        clients.remove(client);
    }

    /**
     * While anyone listens: publishes conversation.updated for pairs whose messages changed (the
     * IM side knows nothing of this stream), and revokes streams whose reviewer lost the scope or
     * the session.
     */
    private void startWatcher() {
        if (watcher != null && watcher.isAlive()) return;
        watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(WATCH_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (clients.isEmpty()) {
                        watcher = null;
                        return;
                    }
                }
                Map<String, String> now;
                List<Client> lost = new ArrayList<>();
                synchronized (server) {
                    now = snapshot();
                    synchronized (this) {
                        for (Client client : clients) {
                            try {
                                User user = server.accounts.require(server.accounts.userOfToken(client.token));
                                if (!Profiles.has(user, Profiles.AUDIT_READ)) lost.add(client);
                            } catch (ApiError e) {
                                lost.add(client);
                            }
                        }
                    }
                }
                synchronized (this) {
                    for (Client client : lost) revoke(client);
                    for (Map.Entry<String, String> e : now.entrySet()) {
                        if (e.getValue().equals(lastSeen.get(e.getKey()))) continue;
                        String[] users = e.getValue().split("\n");
                        publish(Maps.of("type", "conversation.updated", "conversationID", e.getKey(),
                                "userA", users[0], "userB", users[1]));
                    }
                    lastSeen = now;
                }
            }
        }, "audit-stream-watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    private Map<String, String> snapshot() {
        Map<String, String> out = new HashMap<>();
        for (AuditConsole.Pair pair : console.pairs().values()) {
            out.put(pair.conversationID, pair.userA + "\n" + pair.userB + "\n" + pair.messages.size() + "\n"
                    + Maps.num(pair.latest(), "seq", 0));
        }
        return out;
    }

    /**
     * The connection's own streams under an HttpExchange, which the JDK server does not hand out
     * (it has no upgrade): read through sun.misc.Unsafe, as its package is not open to reflection.
     */
    private static final class RawStreams {
        static InputStream in(HttpExchange exchange) throws IOException {
            return (InputStream) field(impl(exchange), "ris");
        }

        static OutputStream out(HttpExchange exchange) throws IOException {
            return (OutputStream) field(impl(exchange), "ros");
        }

        private static Object impl(HttpExchange exchange) throws IOException {
            return field(exchange, "impl");
        }

        private static Object field(Object owner, String name) throws IOException {
            try {
                java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
                Class<?> type = owner.getClass();
                while (type != null) {
                    try {
                        return unsafe.getObject(owner, unsafe.objectFieldOffset(type.getDeclaredField(name)));
                    } catch (NoSuchFieldException next) {
                        type = type.getSuperclass();
                    }
                }
                throw new NoSuchFieldException(name);
            } catch (ReflectiveOperationException e) {
                throw new IOException("no raw connection for the stream: " + e, e);
            }
        }
    }
}
