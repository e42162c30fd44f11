// Stand-in for the IM server (not available here): the IM routes the IM SDK stand-in
// (stubs/io/openim/android/sdk) calls, served by the stub server's HttpServer, data in memory.
package io.openim.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.openim.stub.server.im.ImData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths sit at the server root (the IM API base is the server's base URL). Requests are POSTs of
 * JSON with the IM token in the {@code token} header, except {@code GET /object/<id>/<name>}
 * (uploaded files) and {@code POST /object/upload?name=…} (raw bytes). Answers use the envelope
 * {@code {errCode, errMsg, errDlt, data}}; errCode 1501 means the token is not (or no longer)
 * valid.
 */
public final class ImRoutes {
    private interface Route {
        Object handle(String userID, Map<String, Object> body, HttpExchange exchange) throws IOException;
    }

    private static volatile ImData data = new ImData();
    /** Long polls wait only when the server runs handlers on an executor of its own. */
    private static volatile boolean longPoll;
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("auth/check_token", (u, b, x) -> data.loginState(u));
        ROUTES.put("user/get_users_info", (u, b, x) -> data.usersInfo(strings(b, "userIDs")));
        ROUTES.put("user/update_user_info", (u, b, x) -> {
            data.updateSelf(u, map(b.get("userInfo")));
            return null;
        });
        ROUTES.put("user/get_users_online_status", (u, b, x) -> data.statuses(strings(b, "userIDs")));
        ROUTES.put("user/subscribe_users_status", (u, b, x) ->
                data.subscribe(u, strings(b, "userIDs"), num(b, "genre", 1) != 2));
        ROUTES.put("msg/send", (u, b, x) -> data.send(u, map(b.get("msg")), bool(b, "onlineOnly")));
        ROUTES.put("msg/pull", (u, b, x) ->
                data.pull(u, num(b, "sinceSeq", 0), longPoll ? num(b, "waitMs", 0) : 0));
        ROUTES.put("msg/history", (u, b, x) -> data.history(u, str(b, "conversationID"),
                num(b, "startSeq", 0), (int) num(b, "count", 20)));
        ROUTES.put("msg/search", (u, b, x) -> data.search(u, b));
        ROUTES.put("msg/find", (u, b, x) -> data.find(u, list(b.get("params"))));
        ROUTES.put("msg/delete", (u, b, x) -> {
            data.deleteForUser(u, str(b, "conversationID"), str(b, "clientMsgID"), false, false);
            return null;
        });
        ROUTES.put("msg/clear_conversation", (u, b, x) -> {
            data.deleteForUser(u, str(b, "conversationID"), null, true, bool(b, "deleteConversation"));
            return null;
        });
        ROUTES.put("conversation/list", (u, b, x) -> data.conversationList(u));
        ROUTES.put("conversation/get", (u, b, x) -> data.conversationInfo(u, str(b, "conversationID")));
        ROUTES.put("conversation/one", (u, b, x) ->
                data.oneConversation(u, str(b, "sourceID"), (int) num(b, "sessionType", ImData.SINGLE)));
        ROUTES.put("conversation/set", (u, b, x) -> data.setConversation(u, str(b, "conversationID"), b));
        ROUTES.put("conversation/mark_read", (u, b, x) -> data.markRead(u, str(b, "conversationID")));
        ROUTES.put("friend/add", (u, b, x) -> {
            data.addFriend(u, str(b, "toUserID"), str(b, "reqMsg"));
            return null;
        });
        ROUTES.put("friend/accept", (u, b, x) -> {
            data.acceptFriend(u, str(b, "fromUserID"), str(b, "handleMsg"));
            return null;
        });
        ROUTES.put("friend/list", (u, b, x) -> data.friendList(u));
        ROUTES.put("friend/get_info", (u, b, x) -> data.friendsInfo(u, strings(b, "userIDs")));
        ROUTES.put("friend/check", (u, b, x) -> data.checkFriends(u, strings(b, "userIDs")));
        ROUTES.put("friend/applications", (u, b, x) -> data.applicationsTo(u));
        ROUTES.put("group/create", (u, b, x) -> data.createGroup(u, str(b, "groupID"),
                str(b, "groupName"), str(b, "introduction"), strings(b, "memberUserIDs"), str(b, "ex")));
        ROUTES.put("group/info", (u, b, x) -> data.groupsInfo(strings(b, "groupIDs")));
        ROUTES.put("group/joined", (u, b, x) -> data.joinedGroups(u));
        ROUTES.put("group/join", (u, b, x) -> {
            data.join(u, str(b, "groupID"));
            return null;
        });
        ROUTES.put("group/members", (u, b, x) ->
                data.members(str(b, "groupID"), (int) num(b, "offset", 0), (int) num(b, "count", 100)));
        ROUTES.put("group/search_members", (u, b, x) -> data.searchMembers(str(b, "groupID"),
                strings(b, "keywords"), bool(b, "searchUserID"), bool(b, "searchNickname"),
                (int) num(b, "offset", 0), (int) num(b, "count", 100)));
        ROUTES.put("group/search", (u, b, x) -> data.searchGroups(strings(b, "keywords"),
                bool(b, "searchGroupID"), bool(b, "searchGroupName")));
        ROUTES.put("group/set_member_info", (u, b, x) -> {
            data.setMemberInfo(u, map(b.get("info")));
            return null;
        });
        ROUTES.put("group/set_info", (u, b, x) -> {
            data.setIntroduction(u, str(b, "groupID"), str(b, "introduction"));
            return null;
        });
        ROUTES.put("group/transfer_owner", (u, b, x) -> {
            data.transferOwner(u, str(b, "groupID"), str(b, "newOwnerUserID"));
            return null;
        });
        ROUTES.put("third/logs/upload", (u, b, x) -> {
            data.putLogs(u, strings(b, "lines"), str(b, "ex"));
            return null;
        });
    }

    private ImRoutes() {
    }

    /** Registers the IM routes on server (before it starts). */
    public static void install(HttpServer server) {
        longPoll = server.getExecutor() != null;
        HttpHandler handler = ImRoutes::handle;
        for (String prefix : new String[]{"/auth/", "/msg/", "/conversation/", "/friend/", "/group/", "/object/"}) {
            server.createContext(prefix, handler);
        }
        for (String path : ROUTES.keySet()) {
            if (path.startsWith("user/") || path.startsWith("third/")) server.createContext("/" + path, handler);
        }
    }

    // ---- for the business server, tests and seeding ----

    /** A new IM token for userID (made known to the IM server if new). */
    public static String issueToken(String userID) {
        return data.issueToken(userID);
    }

    /** Creates the IM user, or updates its nickname and face (null leaves a value as it is). */
    public static void ensureUser(String userID, String nickname, String faceURL) {
        data.ensureUser(userID, nickname, faceURL);
    }

    /** The chat server changed a user's profile: the IM side takes it and tells the user's devices. */
    public static void updateSelf(String userID, String nickname, String faceURL, String ex) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nickname", nickname);
        info.put("faceURL", faceURL);
        info.put("ex", ex);
        data.updateSelf(userID, info);
    }

    /** The user an IM token was issued to, or null. */
    public static String userIDOfToken(String token) {
        return data.userOfToken(token);
    }

    public static void makeFriends(String userA, String userB) {
        data.makeFriends(userA, userB);
    }

    /** Creates a group owned by ownerUserID (groupID null: a new one); returns its groupID. */
    public static String createGroup(String ownerUserID, String groupID, String groupName,
                                     Collection<String> memberUserIDs) {
        return (String) data.createGroup(ownerUserID, groupID, groupName, null, memberUserIDs, null).get("groupID");
    }

    /** Changes a group's name, introduction, face or ex (null leaves a value as it is). */
    public static void updateGroup(String groupID, String groupName, String introduction, String faceURL,
                                   String ex) {
        data.updateGroup(groupID, groupName, introduction, faceURL, ex);
    }

    /** Sends a text message (to recvID, or into groupID); returns its serverMsgID. */
    public static String sendText(String sendID, String recvID, String groupID, String text) {
        return send(sendID, recvID, groupID, 101, "textElem", ImDataMap.of("content", text));
    }

    /** Sends a custom message whose customElem.data is data; returns its serverMsgID. */
    public static String sendCustom(String sendID, String recvID, String groupID, String data) {
        return send(sendID, recvID, groupID, 110, "customElem",
                ImDataMap.of("data", data, "extension", "", "description", ""));
    }

    /** Sends a custom message to recvID's clients online now, without storing it (business notices). */
    public static void sendCustomOnline(String sendID, String recvID, String data) {
        send(sendID, recvID, null, 110, "customElem",
                ImDataMap.of("data", data, "extension", "", "description", ""), true, false);
    }

    /**
     * Sends a business notification (custom data with contentType 2001) to recvID's clients, or
     * into groupID: it reaches them as a message, but the conversation does not keep it, so it is
     * neither the conversation's latest message nor unread.
     */
    public static void sendBusinessNotification(String sendID, String recvID, String groupID, String data) {
        send(sendID, recvID, groupID, 110, "customElem",
                ImDataMap.of("data", data, "extension", "", "description", ""), false, false);
    }

    private static String send(String sendID, String recvID, String groupID, int contentType,
                               String elemName, Map<String, Object> elem) {
        return send(sendID, recvID, groupID, contentType, elemName, elem, false, true);
    }

    private static String send(String sendID, String recvID, String groupID, int contentType,
                               String elemName, Map<String, Object> elem, boolean onlineOnly,
                               boolean stored) {
        Map<String, Object> msg = ImDataMap.of("recvID", recvID == null ? "" : recvID,
                "groupID", groupID == null ? "" : groupID, "contentType", contentType,
                "msgFrom", 100, "senderPlatformID", 2, elemName, elem);
        return (String) data.send(sendID, msg, onlineOnly, stored).get("serverMsgID");
    }

    /** The stored message with this serverMsgID (edits change it in place), or null. */
    public static Map<String, Object> storedMessage(String serverMsgID) {
        return data.storedMessage(serverMsgID);
    }

    public static boolean takesPart(String userID, String conversationID) {
        return data.takesPart(userID, conversationID);
    }

    /** Stores a file as userID's upload; returns its path under the server, "object/<id>/<name>". */
    public static String putFile(String userID, String name, String contentType, byte[] bytes) {
        return "object/" + data.putFile(userID, name, contentType, bytes) + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The SDK log lines a user uploaded. */
    public static List<String> uploadedLogs(String userID) {
        return data.logs(userID);
    }

    /** The ex (free text) a user's last log upload carried. */
    public static String uploadedLogEx(String userID) {
        return data.logEx(userID);
    }

    /** Forgets everything (tests). */
    public static void reset() {
        data = new ImData();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/object/") && "GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                serveFile(exchange, path);
                return;
            }
            String name = path.replaceAll("^/+", "").replaceAll("/+$", "");
            try {
                if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    throw new ImData.Refusal(1001, "POST only");
                }
                String userID = data.authenticate(exchange.getRequestHeaders().getFirst("token"));
                Object answer;
                if (name.equals("object/upload")) {
                    answer = upload(userID, exchange);
                } else {
                    Route route = ROUTES.get(name);
                    if (route == null) throw new ImData.Refusal(404, "no such path: " + path);
                    byte[] raw = readAll(exchange.getRequestBody());
                    Object body = raw.length == 0 ? null : Json.parse(new String(raw, StandardCharsets.UTF_8));
                    answer = route.handle(userID, map(body), exchange);
                }
                envelope(exchange, 0, "", answer);
            } catch (ImData.Refusal refusal) {
                envelope(exchange, refusal.code, refusal.getMessage(), null);
            } catch (RuntimeException e) {
                envelope(exchange, 500, "IM server error: " + e, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static Object upload(String userID, HttpExchange exchange) throws IOException {
        String name = "file";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        name = name.replaceAll("[/\\\\]", "_");
        if (name.isEmpty()) name = "file";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] bytes = readAll(exchange.getRequestBody());
        String id = data.putFile(userID, name, type == null ? "application/octet-stream" : type, bytes);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + exchange.getLocalAddress().getPort();
        String url = "http://" + host + "/object/" + id + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return ImDataMap.of("url", url, "name", name, "size", (long) bytes.length);
    }

    private static void serveFile(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        Object[] file = parts.length >= 3 ? data.file(parts[2]) : null;
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = (byte[]) file[2];
        exchange.getResponseHeaders().set("Content-Type", (String) file[1]);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void envelope(HttpExchange exchange, int code, String message, Object answer)
            throws IOException {
        Map<String, Object> body = ImDataMap.of("errCode", code, "errMsg", message, "errDlt", message);
        if (answer != null) body.put("data", answer);
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static long num(Map<String, Object> body, String key, long fallback) {
        Object value = body.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private static boolean bool(Map<String, Object> body, String key) {
        return Boolean.TRUE.equals(body.get(key));
    }

    private static List<String> strings(Map<String, Object> body, String key) {
        List<String> out = new ArrayList<>();
        for (Object item : list(body.get(key))) {
            if (item != null && !String.valueOf(item).isEmpty()) out.add(String.valueOf(item));
        }
        return out;
    }

    /** Ordered map literal. */
    private static final class ImDataMap {
        static Map<String, Object> of(Object... pairs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
            return map;
        }
    }
}
