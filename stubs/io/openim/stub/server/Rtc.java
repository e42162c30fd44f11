// Part of the stand-in for the app's business HTTP server (not available here): the call rooms.
// It hands out room tokens (user/rtc/get_token), answers the call-status check
// (user/rtc/call/status), and is the place where the LiveKit stand-in's rooms meet (rtc/join,
// rtc/poll, rtc/leave, rtc/data, rtc/camera, rtc/quality): who is in a room, the data packets sent
// to it, each participant's camera publication and muting (no frames) and the connection quality
// it reports (excellent, good, poor, lost). A reviewer's
// call monitor joins as a listener (listen): it sees the parties, and they do not see it.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Rtc {
    /** How long a room's status snapshot may be relied on. */
    static final long STATUS_VALID_MS = 10_000;
    /** The setup window of a call, from its first token. */
    static final long SETUP_WINDOW_MS = 20_000;

    private final StubServer server;
    /** room token → {room, identity} ({room, identity, "listen"} for a listener). */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();

    private static final class Room {
        final long createdAt = System.currentTimeMillis();
        /** identity → participant sid, in join order. */
        final Map<String, String> participants = new LinkedHashMap<>();
        /** identity → packets waiting for it: {from, topic, payload (base64)}. */
        final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
        /** Listening reviewers: identity → room token. */
        final Map<String, String> listeners = new LinkedHashMap<>();
        /** Published cameras: identity → {sid, muted}. */
        final Map<String, Map<String, Object>> cameras = new HashMap<>();
        /** Reported connection qualities: identity → excellent, good, poor or lost. */
        final Map<String, String> qualities = new HashMap<>();
        long connectedAt;
        int generation;
        boolean connected;
        boolean ended;
    }

    Rtc(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("user/rtc/get_token", r -> {
            r.user();
            String room = r.need("roomID");
            String identity = r.str("identity").isEmpty() ? r.user() : r.str("identity");
            String token = issue(room, identity);
            String url = server.baseUrl().replaceFirst("^http", "ws") + "rtc";
            return Maps.of("token", token, "serverUrl", url);
        });
        routes.put("user/rtc/call/status", r -> {
            r.user();
            return status(r.need("roomID"), r.str("queryID"));
        });
        // The room transport of the LiveKit stand-in: the room token stands for the participant.
        routes.put("rtc/join", r -> join(r.need("token")));
        routes.put("rtc/poll", r -> poll(r.need("token")));
        routes.put("rtc/leave", r -> {
            leave(r.need("token"));
            return null;
        });
        routes.put("rtc/data", r -> {
            send(r.need("token"), r.str("topic"), r.str("payload"));
            return null;
        });
        // A participant's camera: published (with its track sid, made up when none is given) and
        // muted, or not published.
        routes.put("rtc/camera", r -> {
            camera(r.need("token"), r.bool("published", true), r.str("sid"), r.bool("muted", false));
            return null;
        });
        // A participant's connection quality as it sees it, which the others see with it.
        routes.put("rtc/quality", r -> {
            quality(r.need("token"), r.need("quality"));
            return null;
        });
    }

    /** A room token for identity in room. */
    public synchronized String issue(String room, String identity) {
        String token = "rtc_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{room, identity});
        rooms.computeIfAbsent(room, k -> new Room());
        return token;
    }

    /** Puts identity into room (as another device would, with a token of its own). */
    public synchronized String joinAs(String room, String identity) {
        String token = issue(room, identity);
        join(token);
        return token;
    }

    /** A listener's room token for identity in room (the reviewers' call monitor). */
    synchronized String listen(String room, String identity) {
        String token = "rtc_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{room, identity, "listen"});
        return token;
    }

    /** Takes a listener's token back and the listener out of its room. */
    synchronized void revoke(String token) {
        String[] grant = tokens.remove(token);
        Room room = grant == null ? null : rooms.get(grant[0]);
        if (room != null && token.equals(room.listeners.get(grant[1]))) room.listeners.remove(grant[1]);
    }

    /** The identities listening in room now. */
    public synchronized List<String> listeners(String room) {
        Room state = rooms.get(room);
        return state == null ? new ArrayList<>() : new ArrayList<>(state.listeners.keySet());
    }

    /** The calls running now: both sides in a room that has not ended, {roomID, participants, connectedAt}. */
    synchronized List<Map<String, Object>> live() {
        List<Map<String, Object>> live = new ArrayList<>();
        for (Map.Entry<String, Room> entry : rooms.entrySet()) {
            Room room = entry.getValue();
            if (!room.connected || room.ended || room.participants.size() < 2) continue;
            live.add(Maps.of("roomID", entry.getKey(), "participants", new ArrayList<>(room.participants.keySet()),
                    "connectedAt", room.connectedAt));
        }
        return live;
    }

    /** The identities in room now. */
    public synchronized List<String> participants(String room) {
        Room state = rooms.get(room);
        return state == null ? new ArrayList<>() : new ArrayList<>(state.participants.keySet());
    }

    synchronized Map<String, Object> join(String token) {
        String[] grant = grant(token);
        Room room = rooms.computeIfAbsent(grant[0], k -> new Room());
        if (room.ended) throw new ApiError(ApiError.ARGS, "room has ended");
        if (listener(grant)) {
            room.listeners.put(grant[1], token);
            return poll(token);
        }
        room.participants.remove(grant[1]);
        room.participants.put(grant[1], "PA_" + UUID.randomUUID().toString().substring(0, 8));
        room.inbox.put(grant[1], new ArrayList<>());
        room.cameras.remove(grant[1]);
        room.qualities.remove(grant[1]);
        room.generation++;
        if (room.participants.size() >= 2 && !room.connected) {
            room.connected = true;
            room.connectedAt = System.currentTimeMillis();
        }
        return poll(token);
    }

    synchronized Map<String, Object> poll(String token) {
        String[] grant = grant(token);
        Room room = rooms.get(grant[0]);
        List<Object> others = new ArrayList<>();
        List<Map<String, Object>> packets = new ArrayList<>();
        if (room != null && listener(grant) && token.equals(room.listeners.get(grant[1]))) {
            for (Map.Entry<String, String> entry : room.participants.entrySet()) {
                others.add(participant(room, entry));
            }
        } else if (room != null && !listener(grant) && room.participants.containsKey(grant[1])) {
            for (Map.Entry<String, String> entry : room.participants.entrySet()) {
                if (entry.getKey().equals(grant[1])) continue;
                others.add(participant(room, entry));
            }
            List<Map<String, Object>> inbox = room.inbox.get(grant[1]);
            if (inbox != null) {
                packets.addAll(inbox);
                inbox.clear();
            }
        }
        return Maps.of("room", grant[0], "identity", grant[1], "participants", others, "data", packets);
    }

    synchronized void leave(String token) {
        String[] grant = grant(token);
        Room room = rooms.get(grant[0]);
        if (room != null && listener(grant)) {
            if (token.equals(room.listeners.get(grant[1]))) room.listeners.remove(grant[1]);
            return;
        }
        if (room == null || room.participants.remove(grant[1]) == null) return;
        room.inbox.remove(grant[1]);
        room.cameras.remove(grant[1]);
        room.qualities.remove(grant[1]);
        room.generation++;
        if (room.connected && room.participants.isEmpty()) room.ended = true;
    }

    synchronized void send(String token, String topic, String payload) {
        String[] grant = grant(token);
        Room room = rooms.get(grant[0]);
        if (room == null || listener(grant) || !room.participants.containsKey(grant[1])) {
            throw new ApiError(ApiError.ARGS, "not in the room");
        }
        for (Map.Entry<String, List<Map<String, Object>>> inbox : room.inbox.entrySet()) {
            if (inbox.getKey().equals(grant[1])) continue;
            inbox.getValue().add(Maps.of("from", grant[1], "topic", topic, "payload", payload));
        }
    }

    /** A participant as the others see it: identity, sid, its camera when published, its quality when reported. */
    private static Map<String, Object> participant(Room room, Map.Entry<String, String> entry) {
        Map<String, Object> seen = Maps.of("identity", entry.getKey(), "sid", entry.getValue());
        Map<String, Object> camera = room.cameras.get(entry.getKey());
        if (camera != null) seen.put("camera", camera);
        String quality = room.qualities.get(entry.getKey());
        if (quality != null) seen.put("quality", quality);
        return seen;
    }

    synchronized void quality(String token, String quality) {
        String[] grant = grant(token);
        Room room = rooms.get(grant[0]);
        if (room == null || listener(grant) || !room.participants.containsKey(grant[1])) {
            throw new ApiError(ApiError.ARGS, "not in the room");
        }
        if (!List.of("excellent", "good", "poor", "lost").contains(quality)) {
            throw new ApiError(ApiError.ARGS, "quality is excellent, good, poor or lost");
        }
        room.qualities.put(grant[1], quality);
    }

    synchronized void camera(String token, boolean published, String sid, boolean muted) {
        String[] grant = grant(token);
        Room room = rooms.get(grant[0]);
        if (room == null || listener(grant) || !room.participants.containsKey(grant[1])) {
            throw new ApiError(ApiError.ARGS, "not in the room");
        }
        if (!published) {
            room.cameras.remove(grant[1]);
            return;
        }
        Map<String, Object> before = room.cameras.get(grant[1]);
        if (sid.isEmpty()) {
            sid = before != null ? (String) before.get("sid") : "TR_" + UUID.randomUUID().toString().substring(0, 12);
        }
        room.cameras.put(grant[1], Maps.of("sid", sid, "muted", muted));
    }

    /** The call's status snapshot: terminal once both sides were in the room and it emptied. */
    synchronized Map<String, Object> status(String roomID, String queryID) {
        Room room = rooms.get(roomID);
        long now = System.currentTimeMillis();
        String state = room == null ? "unknown" : room.ended ? "ended"
                : room.connected ? "connected" : "ringing";
        boolean terminal = room != null && room.ended;
        long deadline = room == null ? now : room.createdAt + SETUP_WINDOW_MS;
        return Maps.of("version", 1, "roomID", roomID, "queryID", queryID, "checkedAt", now,
                "validUntil", now + STATUS_VALID_MS, "state", state,
                "generation", room == null ? 0 : room.generation, "terminal", terminal,
                "initialRetryAllowed", room != null && !terminal && now < deadline,
                "setupDeadline", deadline);
    }

    private static boolean listener(String[] grant) {
        return grant.length > 2;
    }

    private String[] grant(String token) {
        String[] grant = tokens.get(token);
        if (grant == null) throw new ApiError(ApiError.NO_PERMISSION, "invalid room token");
        return grant;
    }
}
