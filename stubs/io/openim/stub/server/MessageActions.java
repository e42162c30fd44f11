// Part of the stand-in for the app's business HTTP server (not available here): actions on
// private-chat messages (public edits, the shared pinned message, scheduled sends) and text to
// speech (a spoken-text stand-in: a short tone per text, no real speech engine here).
package io.openim.stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import io.openim.stub.server.im.ImData;

final class MessageActions {
    static final long EDIT_WINDOW_MS = 3 * 60_000L;
    static final long MIN_SCHEDULE_MS = 30_000L;
    static final long MAX_SCHEDULE_MS = 30L * 24 * 3600_000L;

    private final StubServer server;
    /** conversationID → {revision, serverMsgID or absent}. */
    private final Map<String, Map<String, Object>> pins = new HashMap<>();
    /** serverMsgID → {text, updatedAt}. */
    private final Map<String, Map<String, Object>> edits = new HashMap<>();
    /** scheduled id → item; in the order created. */
    private final Map<String, Map<String, Object>> scheduled = new LinkedHashMap<>();
    private final Map<String, String> scheduledByRequest = new HashMap<>();

    MessageActions(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes, HttpServer http) {
        routes.put("message/actions/state", this::state);
        routes.put("message/actions/edit", this::edit);
        routes.put("message/actions/pin", this::pin);
        routes.put("message/actions/schedule/create", this::scheduleCreate);
        routes.put("message/actions/schedule/list", r -> {
            String conversationID = conversation(r.user(), r.need("targetUserID"));
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> item : scheduled.values()) {
                if (conversationID.equals(item.get("conversationID"))) items.add(publicItem(item));
            }
            return Maps.of("items", items);
        });
        routes.put("message/actions/schedule/cancel", r -> {
            Map<String, Object> item = scheduled.get(r.need("id"));
            if (item == null || !r.user().equals(item.get("ownerID"))) {
                throw new ApiError(ApiError.NOT_FOUND, "定时消息不存在");
            }
            if (!"queued".equals(item.get("state"))) throw new ApiError(ApiError.ARGS, "该消息已无法取消");
            item.put("state", "cancelled");
            return Maps.of("item", publicItem(item));
        });
        routes.put("tts/generate", this::speak);
        // Voices are read with GET, which the business dispatcher does not take.
        http.createContext("/tts/voices", exchange -> {
            byte[] body = Json.write(Maps.of("errCode", 0, "errMsg", "", "data", Maps.of(
                    "defaultVoiceID", "voice-a", "defaultStylePreset", "calm",
                    "voices", List.of(Maps.of("voiceID", "voice-a", "name", "Ava"),
                            Maps.of("voiceID", "voice-b", "name", "Ben")),
                    "styles", List.of(Maps.of("stylePreset", "calm", "label", "Calm"),
                            Maps.of("stylePreset", "bright", "label", "Bright")))))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Timer timer = new Timer("stub-scheduled-sends", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (server) {
                    sendDue(System.currentTimeMillis());
                }
            }
        }, 1000, 1000);
    }

    private static String conversation(String userID, String peerID) {
        return ImData.singleConversationID(userID, peerID);
    }

    /** The message, when it belongs to the chat between userID and a peer. */
    private static Map<String, Object> messageOf(String userID, String serverMsgID) {
        Map<String, Object> msg = ImRoutes.storedMessage(serverMsgID);
        if (msg == null || ((Number) msg.get("sessionType")).intValue() != ImData.SINGLE
                || !userID.equals(Maps.str(msg, "sendID")) && !userID.equals(Maps.str(msg, "recvID"))) {
            throw new ApiError(ApiError.NOT_FOUND, "消息不存在");
        }
        return msg;
    }

    private Object state(Req r) {
        String conversationID = conversation(r.user(), r.need("targetUserID"));
        List<Object> messages = new ArrayList<>();
        for (Object id : r.list("serverMsgIDs")) {
            Map<String, Object> edit = edits.get(String.valueOf(id));
            if (edit != null) {
                messages.add(Maps.of("serverMsgID", String.valueOf(id), "publicEdited", true,
                        "updatedAt", edit.get("updatedAt")));
            }
        }
        Map<String, Object> pin = pins.getOrDefault(conversationID, Maps.of("revision", 0L));
        Map<String, Object> out = Maps.of("version", 1, "serverTime", System.currentTimeMillis(),
                "messages", messages, "pinRevision", pin.get("revision"));
        String pinned = Maps.str(pin, "serverMsgID");
        Map<String, Object> msg = pinned.isEmpty() ? null : ImRoutes.storedMessage(pinned);
        if (msg != null) {
            out.put("pin", Maps.of("serverMsgID", pinned, "clientMsgID", Maps.str(msg, "clientMsgID"),
                    "seq", msg.get("seq"), "preview", preview(msg)));
        }
        return out;
    }

    private static String preview(Map<String, Object> msg) {
        Map<String, Object> text = Maps.map(msg, "textElem");
        return text == null ? "[消息]" : Maps.str(text, "content");
    }

    /** The sender changes the text of their own text message within the edit window. */
    private Object edit(Req r) {
        Map<String, Object> msg = messageOf(r.user(), r.need("serverMsgID"));
        String text = r.need("text").trim();
        if (!r.user().equals(Maps.str(msg, "sendID")) || Maps.num(msg, "contentType", 0) != 101) {
            throw new ApiError(ApiError.ARGS, "只能编辑自己发送的文字消息");
        }
        if (System.currentTimeMillis() - Maps.num(msg, "sendTime", 0) > EDIT_WINDOW_MS) {
            throw new ApiError(ApiError.ARGS, "已超过3分钟编辑时限");
        }
        if (text.isEmpty() || text.codePointCount(0, text.length()) > 5000) {
            throw new ApiError(ApiError.ARGS, "请输入1至5000字");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> elem = Maps.map(msg, "textElem");
        if (elem != null) elem.put("content", text);
        edits.put(Maps.str(msg, "serverMsgID"), Maps.of("text", text, "updatedAt", now));
        return Maps.of("publicEdited", true, "updatedAt", now);
    }

    /** Pins one message for both sides (empty serverMsgID: unpins) at the expected revision. */
    private Object pin(Req r) {
        String conversationID = conversation(r.user(), r.need("targetUserID"));
        Map<String, Object> pin = pins.computeIfAbsent(conversationID, k -> Maps.of("revision", 0L));
        long revision = Maps.num(pin, "revision", 0);
        if (r.num("expectedRevision", revision) != revision) {
            throw new ApiError(ApiError.ARGS, "置顶已被对方更改，请刷新后重试");
        }
        String serverMsgID = r.str("serverMsgID");
        if (serverMsgID.isEmpty()) {
            pin.remove("serverMsgID");
        } else {
            Map<String, Object> msg = messageOf(r.user(), serverMsgID);
            if (!conversationID.equals(conversation(Maps.str(msg, "sendID"), Maps.str(msg, "recvID")))) {
                throw new ApiError(ApiError.ARGS, "消息不属于此会话");
            }
            pin.put("serverMsgID", serverMsgID);
        }
        pin.put("revision", revision + 1);
        return Maps.of("pinRevision", revision + 1);
    }

    private Object scheduleCreate(Req r) {
        String owner = r.user();
        String peer = r.need("targetUserID");
        String text = r.need("text").trim();
        long sendAt = r.num("sendAt", 0);
        String requestID = r.str("clientRequestID");
        String known = scheduledByRequest.get(owner + "/" + requestID);
        if (!requestID.isEmpty() && known != null) return Maps.of("item", publicItem(scheduled.get(known)));
        long now = System.currentTimeMillis();
        if (sendAt < now + MIN_SCHEDULE_MS - 5_000 || sendAt > now + MAX_SCHEDULE_MS) {
            throw new ApiError(ApiError.ARGS, "请选择30秒后至30天内的时间");
        }
        if (text.isEmpty()) throw new ApiError(ApiError.ARGS, "请输入文字");
        String id = Maps.hex(8);
        Map<String, Object> item = Maps.of("id", id, "ownerID", owner, "peerID", peer,
                "conversationID", conversation(owner, peer), "text", text, "sendAt", sendAt,
                "state", "queued", "failure", "");
        scheduled.put(id, item);
        if (!requestID.isEmpty()) scheduledByRequest.put(owner + "/" + requestID, id);
        return Maps.of("item", publicItem(item));
    }

    /** Sends every queued item whose time has come, as its owner. */
    private void sendDue(long now) {
        for (Map<String, Object> item : scheduled.values()) {
            if (!"queued".equals(item.get("state")) || Maps.num(item, "sendAt", 0) > now) continue;
            try {
                ImRoutes.sendText(Maps.str(item, "ownerID"), Maps.str(item, "peerID"), null, Maps.str(item, "text"));
                item.put("state", "sent");
            } catch (RuntimeException e) {
                item.put("state", "failed");
                item.put("failure", String.valueOf(e.getMessage()));
            }
        }
    }

    private static Map<String, Object> publicItem(Map<String, Object> item) {
        return Maps.of("id", item.get("id"), "text", item.get("text"), "sendAt", item.get("sendAt"),
                "state", item.get("state"), "failure", item.get("failure"));
    }

    /** Speaks text: stores a WAV (a tone as long as the text takes to read) and names its URL. */
    private Object speak(Req r) {
        String text = r.need("text").trim();
        if (text.isEmpty() || text.length() > 500) throw new ApiError(ApiError.ARGS, "请输入1至500字");
        String voice = r.str("voiceID").isEmpty() ? "voice-a" : r.str("voiceID");
        byte[] wav = tone(Math.min(10_000, 300 + text.length() * 120));
        String name = "tts_" + Maps.hex(6) + ".wav";
        String path = ImRoutes.putFile(r.user(), name, "audio/wav", wav);
        return Maps.of("provider", "stub", "url", server.baseUrl() + path, "fileName", name,
                "contentType", "audio/wav", "text", text, "voiceID", voice,
                "stylePreset", r.str("stylePreset"), "modelID", "stub-tone", "outputFormat", "wav",
                "size", (long) wav.length, "durationMs", (long) Math.min(10_000, 300 + text.length() * 120));
    }

    private static byte[] tone(int millis) {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataSize = samples * 2;
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize, 4);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        writeAscii(out, "data");
        writeInt(out, dataSize, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (Math.sin(2 * Math.PI * 440 * i / rate) * 6000), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }
}
