// Part of the stand-in for the IM SDK (the maker's package may not be used): the session with
// the IM server over plain HTTP (okhttp), the receive loop and listener dispatch.
package io.openim.android.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.listener.OnFriendshipListener;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * One instance per process. Requests are JSON POSTs to the IM server with the IM token in the
 * {@code token} header; answers carry {@code {errCode, errMsg, data}}. Every callback reaches the
 * app on the main thread. After login a loop pulls the user's new deliveries (long poll) and
 * hands messages, events, conversation changes and presence to the registered listeners.
 */
public final class ImCore {
    public static final int LOGGED_OUT = 1;
    public static final int LOGGING = 2;
    public static final int LOGGED = 3;
    /** errCode for a transport failure (no answer from the server). */
    public static final int NETWORK_ERROR = 10_000;
    public static final int TOKEN_INVALID = 1501;

    private static final ImCore INSTANCE = new ImCore();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String TAG = "ImSdk";

    public final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "im-sdk");
        thread.setDaemon(true);
        return thread;
    });
    /** Sends run one after another, so that they reach the server in the order they were made. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-sdk-send");
        thread.setDaemon(true);
        return thread;
    });
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private final Object pollLock = new Object();
    /** The last conversation list handed to listeners, by conversation ID. */
    private final Map<String, ConversationInfo> conversations = new LinkedHashMap<>();
    /** Messages put into local storage only (call records, notices), by conversation ID. */
    private final Map<String, List<Message>> localMessages = new HashMap<>();

    private volatile String base;
    private volatile String token;
    private volatile String userID = "";
    private volatile int status = LOGGED_OUT;
    private volatile long session;
    private volatile long inboxSeq;
    private volatile boolean wake;
    private volatile PublicUserInfo self;
    private volatile File logFile;
    private int totalUnread = -1;

    private volatile OnConnListener connListener;
    private volatile OnAdvanceMsgListener msgListener;
    private volatile OnConversationListener conversationListener;
    private volatile OnUserListener userListener;
    private volatile OnGroupListener groupListener;
    private volatile OnFriendshipListener friendshipListener;

    /** A refusal from the IM server, or a transport failure (NETWORK_ERROR). */
    public static final class ImException extends Exception {
        public final int code;

        public ImException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Work run off the main thread whose result goes to a callback. */
    public interface Work<T> {
        T run() throws Exception;
    }

    private ImCore() {
    }

    public static ImCore get() {
        return INSTANCE;
    }

    // ---- setup and state ----

    public boolean init(Context context, InitConfig config, OnConnListener listener) {
        String api = config == null ? null : config.apiAddr;
        if (api == null || api.trim().isEmpty()) {
            // Without an API address the HTTP base is the WebSocket address's origin.
            String ws = config == null || config.wsAddr == null ? "" : config.wsAddr.trim();
            HttpUrl url = HttpUrl.parse(ws.replaceFirst("^ws", "http"));
            api = url == null ? "" : url.scheme() + "://" + url.host() + ":" + url.port();
        }
        base = api.trim().replaceAll("/+$", "");
        connListener = listener;
        String dir = config == null ? null : config.logFilePath;
        if (dir == null || dir.isEmpty()) dir = context == null ? null : context.getFilesDir().getAbsolutePath();
        logFile = dir == null ? null : new File(dir, "sdk.log");
        log(4, "init api=" + base);
        return HttpUrl.parse(base + "/") != null;
    }

    /** Moves the HTTP base to endpoint ("host" or "host:port"), keeping scheme and path. */
    public boolean selectEndpoint(String endpoint) {
        HttpUrl current = base == null ? null : HttpUrl.parse(base + "/");
        if (current == null || endpoint == null || endpoint.trim().isEmpty()) return false;
        HttpUrl target = HttpUrl.parse(current.scheme() + "://" + endpoint.trim() + "/");
        if (target == null) return false;
        HttpUrl.Builder moved = current.newBuilder().host(target.host());
        if (endpoint.contains(":")) moved.port(target.port());
        base = moved.build().toString().replaceAll("/+$", "");
        log(4, "endpoint " + base);
        networkChanged();
        return true;
    }

    public int status() {
        return status;
    }

    public String userID() {
        return userID == null ? "" : userID;
    }

    public PublicUserInfo self() {
        return self;
    }

    public void setMsgListener(OnAdvanceMsgListener listener) {
        msgListener = listener;
    }

    public void setConversationListener(OnConversationListener listener) {
        conversationListener = listener;
    }

    public void setUserListener(OnUserListener listener) {
        userListener = listener;
    }

    public void setGroupListener(OnGroupListener listener) {
        groupListener = listener;
    }

    public void setFriendshipListener(OnFriendshipListener listener) {
        friendshipListener = listener;
    }

    // ---- login ----

    public void login(OnBase<String> callback, String uid, String imToken) {
        long mySession;
        synchronized (this) {
            mySession = ++session;
            status = LOGGING;
            token = imToken;
        }
        onMain(() -> {
            if (connListener != null) connListener.onConnecting();
        });
        worker.execute(() -> {
            try {
                JsonObject state = post("auth/check_token", map()).getAsJsonObject();
                String owner = state.get("userID").getAsString();
                if (!Objects.equals(owner, uid)) throw new ImException(TOKEN_INVALID, "token does not belong to " + uid);
                synchronized (this) {
                    if (mySession != session) return;
                    userID = uid;
                    inboxSeq = state.get("maxSeq").getAsLong();
                    self = gson.fromJson(state.get("userInfo"), PublicUserInfo.class);
                    status = LOGGED;
                    conversations.clear();
                    localMessages.clear();
                    totalUnread = -1;
                }
                log(4, "login " + uid);
                onMain(() -> {
                    if (connListener != null) connListener.onConnectSuccess();
                    if (callback != null) callback.onSuccess("");
                });
                syncConversations(true);
                startPolling(mySession);
            } catch (ImException e) {
                synchronized (this) {
                    if (mySession == session) {
                        status = LOGGED_OUT;
                        token = null;
                    }
                }
                log(6, "login failed " + e.code + " " + e.getMessage());
                onMain(() -> {
                    if (connListener != null) connListener.onConnectFailed(e.code, e.getMessage());
                    if (callback != null) callback.onError(e.code, e.getMessage());
                });
            }
        });
    }

    public void logout(OnBase<String> callback) {
        synchronized (this) {
            session++;
            status = LOGGED_OUT;
            token = null;
            userID = "";
            self = null;
            conversations.clear();
            localMessages.clear();
        }
        networkChanged();
        log(4, "logout");
        onMain(() -> {
            if (callback != null) callback.onSuccess("");
        });
    }

    /** Ends the wait between polls, so the loop asks the server again at once. */
    public void networkChanged() {
        synchronized (pollLock) {
            wake = true;
            pollLock.notifyAll();
        }
    }

    private void startPolling(long mySession) {
        Thread thread = new Thread(() -> pollLoop(mySession), "im-sdk-receive");
        thread.setDaemon(true);
        thread.start();
    }

    private void pollLoop(long mySession) {
        boolean failing = false;
        long backoff = 1_000L;
        while (mySession == session && status == LOGGED) {
            long started = System.currentTimeMillis();
            boolean empty = true;
            try {
                JsonObject answer = post("msg/pull", map("sinceSeq", inboxSeq, "waitMs", 20_000L))
                        .getAsJsonObject();
                if (mySession != session) return;
                if (failing) {
                    failing = false;
                    backoff = 1_000L;
                    onMain(() -> {
                        if (connListener != null) connListener.onConnectSuccess();
                    });
                }
                empty = handleDeliveries(answer);
            } catch (ImException e) {
                if (mySession != session) return;
                if (e.code == TOKEN_INVALID) {
                    tokenInvalid(mySession, e.getMessage());
                    return;
                }
                if (!failing) {
                    failing = true;
                    log(5, "receive failed " + e.code + " " + e.getMessage());
                    onMain(() -> {
                        if (connListener != null) connListener.onConnectFailed(e.code, e.getMessage());
                    });
                }
                pause(backoff);
                backoff = Math.min(backoff * 2, 15_000L);
                if (mySession == session && status == LOGGED) {
                    onMain(() -> {
                        if (connListener != null) connListener.onConnecting();
                    });
                }
                continue;
            }
            // A server that answers at once (no long poll) is asked again after a second.
            if (empty && System.currentTimeMillis() - started < 500) pause(1_000L);
        }
    }

    private void pause(long ms) {
        synchronized (pollLock) {
            long until = System.currentTimeMillis() + ms;
            while (!wake) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    pollLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            wake = false;
        }
    }

    private void tokenInvalid(long mySession, String message) {
        synchronized (this) {
            if (mySession != session) return;
            session++;
            status = LOGGED_OUT;
            token = null;
        }
        log(6, "token invalid: " + message);
        onMain(() -> {
            if (connListener != null) connListener.onUserTokenInvalid(message);
        });
    }

    /** Hands a pull answer to the listeners; returns whether it held nothing. */
    private boolean handleDeliveries(JsonObject answer) {
        boolean changed = false;
        boolean empty = true;
        for (JsonElement element : answer.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            inboxSeq = Math.max(inboxSeq, item.get("seq").getAsLong());
            empty = false;
            if ("msg".equals(item.get("kind").getAsString())) {
                Message message = gson.fromJson(item.get("msg"), Message.class);
                if (message.getSeq() > 0) changed = true;
                onMain(() -> {
                    if (msgListener != null) msgListener.onRecvNewMessage(message);
                });
            } else {
                changed |= handleEvent(item.get("type").getAsString(), item.get("data"));
            }
        }
        JsonElement statuses = answer.get("statuses");
        if (statuses != null && statuses.isJsonArray()) {
            for (JsonElement element : statuses.getAsJsonArray()) {
                UsersOnlineStatus status = gson.fromJson(element, UsersOnlineStatus.class);
                empty = false;
                onMain(() -> {
                    if (userListener != null) userListener.onUserStatusChanged(status);
                });
            }
        }
        inboxSeq = Math.max(inboxSeq, answer.get("maxSeq").getAsLong());
        if (changed) syncConversations(false);
        return empty;
    }

    /** Dispatches one server event; returns whether conversations may have changed. */
    private boolean handleEvent(String type, JsonElement data) {
        switch (type) {
            case "readReceipt": {
                JsonObject receipt = data.getAsJsonObject();
                onMain(() -> {
                    if (msgListener != null) {
                        msgListener.onRecvC2CReadReceipt(receipt.get("conversationID").getAsString(),
                                receipt.get("userID").getAsString(), receipt.get("hasReadSeq").getAsLong());
                    }
                });
                return false;
            }
            case "selfInfoUpdated": {
                self = gson.fromJson(data, PublicUserInfo.class);
                UserInfo info = gson.fromJson(data, UserInfo.class);
                onMain(() -> {
                    if (userListener != null) userListener.onSelfInfoUpdated(info);
                });
                return true;
            }
            case "friendApplicationAdded":
            case "friendApplicationAccepted": {
                FriendApplicationInfo info = gson.fromJson(data, FriendApplicationInfo.class);
                boolean added = type.equals("friendApplicationAdded");
                onMain(() -> {
                    if (friendshipListener == null) return;
                    if (added) friendshipListener.onFriendApplicationAdded(info);
                    else friendshipListener.onFriendApplicationAccepted(info);
                });
                return false;
            }
            case "friendAdded": {
                UserInfo info = gson.fromJson(data, UserInfo.class);
                onMain(() -> {
                    if (friendshipListener != null) friendshipListener.onFriendAdded(info);
                });
                return false;
            }
            case "joinedGroupAdded":
            case "groupInfoChanged": {
                GroupInfo info = gson.fromJson(data, GroupInfo.class);
                boolean joined = type.equals("joinedGroupAdded");
                onMain(() -> {
                    if (groupListener == null) return;
                    if (joined) groupListener.onJoinedGroupAdded(info);
                    else groupListener.onGroupInfoChanged(info);
                });
                return true;
            }
            case "groupMemberAdded":
            case "groupMemberInfoChanged": {
                GroupMembersInfo info = gson.fromJson(data, GroupMembersInfo.class);
                boolean added = type.equals("groupMemberAdded");
                onMain(() -> {
                    if (groupListener == null) return;
                    if (added) groupListener.onGroupMemberAdded(info);
                    else groupListener.onGroupMemberInfoChanged(info);
                });
                return false;
            }
            case "conversationChanged":
                // A read on another session: the conversation list is read again.
                return true;
            default:
                return false;
        }
    }

    // ---- conversations ----

    /**
     * Fetches the conversation list and tells the conversation listener what is new, what
     * changed and the new unread total. Runs on the calling (worker) thread.
     */
    public List<ConversationInfo> syncConversations(boolean initial) {
        if (initial) {
            onMain(() -> {
                if (conversationListener != null) conversationListener.onSyncServerStart();
            });
        }
        List<ConversationInfo> list;
        try {
            list = withLocal(fetchConversations());
        } catch (ImException e) {
            if (initial) {
                onMain(() -> {
                    if (conversationListener != null) conversationListener.onSyncServerFailed();
                });
            }
            return new ArrayList<>();
        }
        List<ConversationInfo> added = new ArrayList<>();
        List<ConversationInfo> changed = new ArrayList<>();
        int total = 0;
        boolean totalChanged;
        synchronized (this) {
            Map<String, ConversationInfo> before = new HashMap<>(conversations);
            conversations.clear();
            for (ConversationInfo info : list) {
                conversations.put(info.getConversationID(), info);
                if (info.getRecvMsgOpt() == 0) total += info.getUnreadCount();
                ConversationInfo old = before.get(info.getConversationID());
                if (old == null) {
                    if (!initial) added.add(info);
                } else if (!gson.toJson(old).equals(gson.toJson(info))) {
                    changed.add(info);
                }
            }
            totalChanged = total != totalUnread;
            totalUnread = total;
        }
        int unread = total;
        onMain(() -> {
            OnConversationListener listener = conversationListener;
            if (listener == null) return;
            if (initial) listener.onSyncServerFinish();
            if (!added.isEmpty()) listener.onNewConversation(added);
            if (!changed.isEmpty()) listener.onConversationChanged(changed);
            if (totalChanged) listener.onTotalUnreadMessageCountChanged(unread);
        });
        return list;
    }

    /**
     * The server's list with this device's local-only messages taken in, as the SDK's own store
     * keeps them: a conversation's newest one becomes its latest message when it is the newer, and
     * a chat the server lists no conversation for is made (if the server knows its peer). Unread
     * counts stay the server's; the list stays in the server's order (pinned, then newest).
     */
    private List<ConversationInfo> withLocal(List<ConversationInfo> list) {
        Map<String, ConversationInfo> byID = new HashMap<>();
        for (ConversationInfo info : list) byID.put(info.getConversationID(), info);
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(localMessages.keySet());
        }
        for (String id : ids) {
            Message newest = null;
            for (Message message : local(id)) {
                if (newest == null || message.getSendTime() >= newest.getSendTime()) newest = message;
            }
            if (newest == null) continue;
            ConversationInfo info = byID.get(id);
            if (info == null) {
                boolean group = newest.getSessionType() == 3;
                String peer = userID.equals(newest.getSendID()) ? newest.getRecvID() : newest.getSendID();
                try {
                    info = parse(post("conversation/one", map("sourceID", group ? newest.getGroupID() : peer,
                            "sessionType", newest.getSessionType())), ConversationInfo.class);
                } catch (ImException e) {
                    continue;
                }
                list.add(info);
            }
            if (newest.getSendTime() > info.getLatestMsgSendTime()) {
                info.setLatestMsg(gson.toJson(newest));
                info.setLatestMsgSendTime(newest.getSendTime());
            }
        }
        list.sort(Comparator.comparing((ConversationInfo info) -> !info.isPinned())
                .thenComparing(ConversationInfo::getLatestMsgSendTime, Comparator.reverseOrder()));
        return list;
    }

    public List<ConversationInfo> fetchConversations() throws ImException {
        return parse(post("conversation/list", map()), new TypeToken<List<ConversationInfo>>() { }.getType());
    }

    public synchronized int totalUnread() {
        return Math.max(0, totalUnread);
    }

    // ---- local-only messages ----

    public synchronized void putLocal(String conversationID, Message message) {
        localMessages.computeIfAbsent(conversationID, k -> new ArrayList<>()).add(message);
    }

    public synchronized boolean removeLocal(String conversationID, String clientMsgID) {
        List<Message> list = localMessages.get(conversationID);
        return list != null && list.removeIf(m -> Objects.equals(m.getClientMsgID(), clientMsgID));
    }

    public synchronized void clearLocal(String conversationID) {
        localMessages.remove(conversationID);
    }

    public synchronized List<Message> local(String conversationID) {
        return new ArrayList<>(localMessages.getOrDefault(conversationID, new ArrayList<>()));
    }

    // ---- HTTP ----

    /** POSTs body as JSON to path (relative to the IM API base); returns the answer's data. */
    public JsonElement post(String path, Object body) throws ImException {
        String currentBase = base;
        if (currentBase == null || currentBase.isEmpty()) throw new ImException(10_006, "SDK not initialised");
        RequestBody content = RequestBody.create(gson.toJson(body), JSON);
        return send(new Request.Builder().url(currentBase + "/" + path).post(content), path);
    }

    /** Uploads a file's bytes; returns {"url": …} as JSON text. progress gets percents. */
    public String upload(File file, String name, Progress progress) throws ImException {
        if (file == null || !file.isFile()) throw new ImException(10_001, "file not found: " + file);
        String currentBase = base;
        if (currentBase == null || currentBase.isEmpty()) throw new ImException(10_006, "SDK not initialised");
        String fileName = name == null || name.isEmpty() ? file.getName() : name;
        RequestBody content = new RequestBody() {
            @Override public MediaType contentType() {
                return MediaType.parse(guessType(fileName));
            }

            @Override public long contentLength() {
                return file.length();
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                long total = Math.max(1, file.length());
                long sent = 0;
                int lastPercent = -1;
                byte[] buffer = new byte[16 * 1024];
                try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        int percent = (int) (sent * 100 / total);
                        if (percent != lastPercent && progress != null) {
                            lastPercent = percent;
                            progress.onProgress(percent);
                        }
                    }
                }
            }
        };
        String url = currentBase + "/object/upload?name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        JsonElement data = send(new Request.Builder().url(url).post(content), "object/upload");
        return gson.toJson(data);
    }

    /** Upload progress in percent. */
    public interface Progress {
        void onProgress(long percent);
    }

    private JsonElement send(Request.Builder builder, String path) throws ImException {
        String currentToken = token;
        if (currentToken != null) builder.header("token", currentToken);
        builder.header("operationID", UUID.randomUUID().toString());
        try (Response response = http.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new ImException(NETWORK_ERROR, "HTTP " + response.code() + " for " + path);
            JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
            int code = envelope.has("errCode") ? envelope.get("errCode").getAsInt() : 0;
            if (code != 0) {
                String message = envelope.has("errMsg") ? envelope.get("errMsg").getAsString() : "";
                throw new ImException(code, message);
            }
            return envelope.has("data") ? envelope.get("data") : new JsonObject();
        } catch (InterruptedIOException e) {
            throw new ImException(NETWORK_ERROR, "network timeout: " + e.getMessage());
        } catch (IOException e) {
            throw new ImException(NETWORK_ERROR, "network error: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new ImException(NETWORK_ERROR, "bad answer from the IM server: " + e.getMessage());
        }
    }

    public <T> T parse(JsonElement element, Type type) {
        return gson.fromJson(element, type);
    }

    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    public static String guessType(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".m4a") || lower.endsWith(".aac")) return "audio/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".txt") || lower.endsWith(".log")) return "text/plain";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    // ---- callbacks ----

    /** Runs work on a worker thread and reports its result or failure to callback on main. */
    public <T> void call(OnBase<T> callback, Work<T> work) {
        worker.execute(() -> {
            try {
                T result = work.run();
                onMain(() -> {
                    if (callback != null) callback.onSuccess(result);
                });
            } catch (ImException e) {
                fail(callback, e.code, e.getMessage());
            } catch (Exception e) {
                fail(callback, 10_005, String.valueOf(e.getMessage()));
            }
        });
    }

    /** Runs a send on the send thread, after the sends made before it. */
    public void execute(Runnable runnable) {
        sender.execute(runnable);
    }

    public <T> void fail(OnBase<T> callback, int code, String message) {
        if (code == TOKEN_INVALID) tokenInvalid(session, message);
        onMain(() -> {
            if (callback != null) callback.onError(code, message);
        });
    }

    /** Throws unless a user is signed in. */
    public String requireLogin() throws ImException {
        if (status != LOGGED) throw new ImException(10_102, "not logged in");
        return userID();
    }

    public void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }

    // ---- log ----

    /** Writes a line to logcat and to the SDK log file (levels as android.util.Log). */
    public void log(int level, String line) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), TAG, line);
        File file = logFile;
        if (file == null) return;
        synchronized (this) {
            try (Writer out = new FileWriter(file, true)) {
                out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + level + " " + line + "\n");
            } catch (IOException ignored) {
                // The log is best-effort.
            }
        }
    }

    /** The last lines of the SDK log file. */
    public List<String> logTail(int lines) {
        File file = logFile;
        List<String> all = new ArrayList<>();
        if (file == null || !file.isFile()) return all;
        synchronized (this) {
            try {
                all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                return new ArrayList<>();
            }
        }
        int from = Math.max(0, all.size() - Math.max(0, lines));
        return new ArrayList<>(all.subList(from, all.size()));
    }
}
