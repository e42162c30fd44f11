/*
 * Keeps one WebSocket open to the customer-service message-audit stream while at least one
 * listener is registered, and turns its frames into debounced change notifications. OkHttp
 * callbacks only post work to mainHandler, so socket, session and batch fields are changed in
 * main-thread tasks, and a generation counter drops callbacks and timers that belong to a socket
 * already replaced. connect builds the stream URL from the chat-token endpoint plus a per-account
 * cursor kept in secure prefs, and handleFrame saves newer cursors and merges ChangeSets into one
 * pending batch. Dropped connections retry with capped backoff, while 401/403, close code 1008 or
 * a permission.revoked frame stop the client and clear the audit scope.
 */
package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.SecurePrefsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

final class MessageAuditRealtimeClient {
    private static final String TAG = "AuditRealtime";
    /**
     * Frames that arrive within 100 ms of the first frame of a batch are merged into one
     * notification.
     */
    private static final long EVENT_DEBOUNCE_MS = 100L;
    /**
     * The account ID is appended to this prefix, so each account resumes from its own cursor.
     */
    private static final String CURSOR_KEY_PREFIX = "audit.realtime.cursor.";
    /**
     * Shared instance; passing true makes endpoint changes force a reconnect.
     */
    private static final MessageAuditRealtimeClient INSTANCE = new MessageAuditRealtimeClient(true);

    /**
     * Copy-on-write iteration lets listeners be added or removed while a notification loop walks a
     * snapshot.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The 20-second ping interval keeps the stream alive and lets OkHttp notice a dead connection
     * through onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .addInterceptor(AppEndpoints.HTTP)
            .connectTimeout(6, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    /**
     * Held as one Runnable instance so removeCallbacks can cancel a pending retry.
     */
    private final Runnable reconnect = this::connect;
    /**
     * Clears the batch fields before dispatch, so a frame arriving during listener callbacks
     * starts a new batch. Visibility changes refresh the repository first, so listeners read
     * updated data. A failing listener is logged and the rest still run.
     */
    private final Runnable notifyChanged = () -> {
        notificationScheduled = false;
        ChangeSet changes = this.pendingChanges;
        pendingChanges = null;
        if (changes != null && changes.visibilityChanged()) {
            CustomerServiceRepository.getInstance().refreshAuditProjection();
            CustomerServiceRepository.getInstance().refreshCapabilities();
            if (changes.hasEventType("audit.scope_changed")) {
                AuditMonitorController.revalidateAuthorization();
                if (BaseApp.inst() != null) AuditRecordingPlayerService.stop(BaseApp.inst());
            }
        }
        if (changes != null) {
            for (Listener listener : listeners) {
                try {
                    listener.onAuditChanged(changes);
                } catch (RuntimeException exception) {
                    L.w(TAG, "audit listener failed", exception);
                }
            }
        }
        // Returns from SYNCING to LIVE only if the socket that produced the batch is still open
        // and ready.
        if (this.socket != null && this.ready)
            setState(State.LIVE);
    };

    private WebSocket socket;
    /**
     * Starts true; connect clears it, and disconnect and revokePermission set it again, which
     * turns scheduleReconnect and pending deadlines into no-ops.
     */
    private boolean stopped = true;
    /**
     * Set by a ready frame and cleared by every socket teardown.
     */
    private boolean ready;
    /**
     * Bumped on every connect and every teardown; callbacks compare their captured value with it
     * and return on mismatch.
     */
    private long connectionGeneration;
    private long connectStartedAt;
    /**
     * Index passed to retryDelay; reset by a ready frame, an endpoint change and disconnect.
     */
    private int reconnectAttempt;
    private ChangeSet pendingChanges;
    private boolean notificationScheduled;
    /**
     * These three record which session the current socket was opened for, and socketMatchesSession
     * compares them with the live login.
     */
    private String connectedAccountID = "";
    private String connectedToken = "";
    private String connectedEndpoint = "";
    private State state = State.STOPPED;
    /**
     * The one pending timeout runnable, so arming a new stage cancels the previous one.
     */
    private Runnable deadline;

    MessageAuditRealtimeClient(boolean registerEndpointListener) {
        if (!registerEndpointListener) return;
        // An endpoint change resets backoff and rebuilds the socket, unless the client is stopped
        // or unused.
        AppEndpoints.addListener(() -> mainHandler.post(() -> {
            if (stopped || listeners.isEmpty()) return;
            reconnectAttempt = 0;
            disconnectSocketOnly();
            connect();
        }));
    }

    /**
     * The current state reaches the new listener through a posted task, not inside this call.
     */
    void addListener(Listener listener) {
        if (listener == null) return;
        boolean firstListener = listeners.isEmpty();
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuditSyncStateChanged(state));
        // Connects for the first listener, or for any listener when no socket is open, for example
        // after a stop.
        if (firstListener || socket == null)
            mainHandler.post(this::connect);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
        // Disconnect is deferred and rechecked, so a listener added before the task runs keeps the
        // socket.
        if (listeners.isEmpty())
            mainHandler.post(() -> {
                if (listeners.isEmpty()) disconnect();
            });
    }

    /**
     * Reconnects only when the login account, token or endpoint no longer match the open socket,
     * cancelling any pending retry first.
     */
    void refreshSession() {
        mainHandler.post(() -> {
            if (listeners.isEmpty() || socketMatchesSession(accountID())) return;
            mainHandler.removeCallbacks(reconnect);
            connect();
        });
    }

    /**
     * True only when an open socket was created for the same account, chat token and endpoint as
     * the current login.
     */
    private boolean socketMatchesSession(String accountID) {
        return socket != null
                && TextUtils.equals(accountID, connectedAccountID)
                && BaseApp.inst().loginCertificate != null
                && TextUtils.equals(BaseApp.inst().loginCertificate.chatToken, connectedToken)
                && TextUtils.equals(Constants.getChatTokenUrl(), connectedEndpoint);
    }

    private void connect() {
        // With no listeners, or no logged-in account holding a token, connecting tears everything
        // down instead.
        if (listeners.isEmpty()) {
            disconnect();
            return;
        }
        String accountID = accountID();
        if (TextUtils.isEmpty(accountID)
                || BaseApp.inst().loginCertificate == null
                || TextUtils.isEmpty(BaseApp.inst().loginCertificate.chatToken)) {
            disconnect();
            return;
        }
        // An unchanged session keeps its current socket.
        if (socketMatchesSession(accountID)) return;
        stopped = false;
        mainHandler.removeCallbacks(reconnect);
        disconnectSocketOnly();
        // A pending batch belongs to the previous account, so it is discarded on account change
        // but survives a reconnect of the same account.
        if (!TextUtils.equals(accountID, connectedAccountID)) {
            mainHandler.removeCallbacks(notifyChanged);
            notificationScheduled = false;
            pendingChanges = null;
        }
        connectedAccountID = accountID;
        connectedToken = BaseApp.inst().loginCertificate.chatToken;
        connectedEndpoint = Constants.getChatTokenUrl();
        connectStartedAt = SystemClock.elapsedRealtime();
        setState(State.CONNECTING);
        String cursor = cursor(accountID);
        String url = connectedEndpoint;
        if (url.startsWith("https://")) url = "wss://" + url.substring(8);
        else if (url.startsWith("http://")) url = "ws://" + url.substring(7);
        url += url.endsWith("/") ? "" : "/";
        url += "customer_service/message_audit/stream";
        // Only a cursor that passed isCursor is appended, so stored values need no escaping.
        if (!TextUtils.isEmpty(cursor)) url += "?cursor=" + cursor;
        Request request = new Request.Builder()
                .url(url)
                .header("token", connectedToken)
                .header("operationID", "android_audit_stream_" + System.currentTimeMillis())
                .build();
        // Callbacks capture this generation so they can detect a socket that has since been
        // replaced.
        long generation = ++connectionGeneration;
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The handshake finished, so a 5-second wait for the ready frame replaces the
                // 15-second connect deadline.
                mainHandler.post(() -> {
                    if (generation != connectionGeneration || webSocket != socket) return;
                    trace("handshake", connectStartedAt, 0);
                    armDeadline(generation, 5_000L, "ready_timeout");
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Parsing runs on the OkHttp thread; only the result is handed to the main thread,
                // and frames from stale sockets are dropped there.
                ParsedFrame frame = parseFrame(text);
                mainHandler.post(() -> {
                    if (generation == connectionGeneration && webSocket == socket)
                        handleFrame(frame);
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // 1008 (policy violation) is treated like a forbidden response
                mainHandler.post(() -> handleSocketLoss(generation, webSocket, code == 1008 ? 403 : 0));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mainHandler.post(() -> handleSocketLoss(generation, webSocket, 0));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                // The HTTP status of a failed upgrade is passed on so 401 and 403 revoke
                // permission instead of retrying.
                int status = response == null ? 0 : response.code();
                L.w(TAG, "audit stream disconnected: " + throwable.getClass().getSimpleName()
                        + " http=" + status + failureDetail(response));
                mainHandler.post(() -> handleSocketLoss(generation, webSocket, status));
            }
        });
        // Covers the whole handshake; onOpen replaces it with the shorter ready deadline.
        armDeadline(generation, 15_000L, "connect_timeout");
    }

    /**
     * Adds only the errCode from the error body to the log line. peekBody reads at most 4096 bytes
     * without consuming the response; 101 is a successful upgrade with nothing to report. A body
     * of {"errCode":1001} yields " business=1001", JSON without errCode yields -1, and unparsable
     * bodies yield "unknown".
     */
    static String failureDetail(Response response) {
        if (response == null || response.code() == 101) return "";
        try {
            String body = response.peekBody(4_096).string();
            int code = new JSONObject(body).optInt("errCode", -1);
            return " business=" + code;
        } catch (Exception ignored) {
            return " business=unknown";
        }
    }

    private void handleFrame(ParsedFrame frame) {
        if (frame == null) return;
        // Revocation wins over everything else in the frame.
        if (frame.permissionRevoked) {
            revokePermission();
            return;
        }
        // A ready frame ends the connect stages and resets the backoff counter.
        if (frame.ready) {
            clearDeadline();
            ready = true;
            reconnectAttempt = 0;
            trace("ready", connectStartedAt, 0);
        }
        // The cursor is saved before changes are handled, so a later reconnect resumes after this
        // frame.
        if (!TextUtils.isEmpty(frame.cursor)) saveCursor(connectedAccountID, frame.cursor);
        // A plain ready frame goes straight to LIVE; a ready frame that asks for a resync stays in
        // SYNCING until the batch is delivered.
        if (frame.ready && frame.changes == null) {
            setState(State.LIVE);
            return;
        }
        if (frame.changes == null) return;
        pendingChanges = pendingChanges == null ? frame.changes : pendingChanges.merge(frame.changes);
        setState(State.SYNCING);
        // Only the first frame of a batch schedules the notification; later frames just merge into
        // pendingChanges.
        if (!notificationScheduled) {
            notificationScheduled = true;
            mainHandler.postDelayed(notifyChanged, EVENT_DEBOUNCE_MS);
        }
    }

    private void handleSocketLoss(long generation, WebSocket webSocket, int status) {
        // Ignores losses reported by sockets that were already replaced or cancelled.
        if (generation != connectionGeneration || webSocket != socket) return;
        disconnectSocketOnly();
        // An auth failure stops the client; any other loss, including status 0, retries.
        if (status == 401 || status == 403) revokePermission();
        else scheduleReconnect();
    }

    /**
     * Setting stopped first keeps any later loss or deadline from scheduling a reconnect.
     */
    private void revokePermission() {
        stopped = true;
        clearPendingChanges();
        disconnectSocketOnly();
        setState(State.STOPPED);
        invalidateAuditScope();
        for (Listener listener : listeners) {
            listener.onPermissionRevoked();
        }
    }

    /**
     * Drops cached audit visibility, stops monitoring and playback, then refreshes capabilities.
     */
    private void invalidateAuditScope() {
        CustomerServiceRepository.getInstance().invalidateAuditVisibility();
        AuditMonitorController.stop();
        if (BaseApp.inst() != null) AuditRecordingPlayerService.stop(BaseApp.inst());
        CustomerServiceRepository.getInstance().refreshCapabilitiesAfterInvalidation();
    }

    /**
     * For example, attempt 0 waits 1000 ms plus up to 200 ms of jitter, and attempts 3 and later
     * wait 8000 ms plus up to 1600 ms.
     */
    private void scheduleReconnect() {
        if (stopped || listeners.isEmpty()) return;
        mainHandler.removeCallbacks(reconnect);
        setState(State.RETRYING);
        long base = retryDelay(reconnectAttempt++);
        // up to 20% random jitter on top of the backoff delay
        long jitter = (long) (base * 0.2d * Math.random());
        long started = SystemClock.elapsedRealtime();
        long delay = base + jitter;
        trace("retry_wait", started, delay);
        mainHandler.postDelayed(reconnect, delay);
    }

    /**
     * Clearing the session identity makes the next connect treat any login as new, so it never
     * reuses the old socket.
     */
    private void disconnect() {
        stopped = true;
        mainHandler.removeCallbacks(reconnect);
        clearPendingChanges();
        reconnectAttempt = 0;
        connectedAccountID = "";
        connectedToken = "";
        connectedEndpoint = "";
        disconnectSocketOnly();
        setState(State.STOPPED);
    }

    /**
     * Leaves stopped, the session identity and any pending batch untouched, so callers decide
     * whether this is a restart or a stop. The generation bump makes callbacks from the cancelled
     * socket return early.
     */
    private void disconnectSocketOnly() {
        connectionGeneration++;
        clearDeadline();
        ready = false;
        WebSocket current = socket;
        socket = null;
        if (current != null) current.cancel();
    }

    /**
     * Doubles from 1000 ms per attempt and caps at 8000 ms: 0 gives 1000, 1 gives 2000, 2 gives
     * 4000, 3 or more gives 8000. Capping the shift keeps large attempt counts from overflowing,
     * and negative values count as 0.
     */
    static long retryDelay(int attempt) {
        attempt = Math.max(0, attempt);
        return Math.min(8_000L, 1_000L << Math.min(attempt, 3));
    }

    private void clearPendingChanges() {
        mainHandler.removeCallbacks(notifyChanged);
        notificationScheduled = false;
        pendingChanges = null;
    }

    private void clearDeadline() {
        if (deadline != null) mainHandler.removeCallbacks(deadline);
        deadline = null;
    }

    /**
     * The timeout fires only if the same socket is still not ready and the client is running, and
     * then counts as an ordinary loss that retries.
     */
    private void armDeadline(long generation, long delayMs, String stage) {
        clearDeadline();
        deadline = () -> {
            if (generation != connectionGeneration || socket == null || ready || stopped) return;
            trace(stage, connectStartedAt, 0);
            handleSocketLoss(generation, socket, 0);
        };
        mainHandler.postDelayed(deadline, delayMs);
    }

    private static void trace(String stage, long startedAt, long retryDelayMs) {
        Log.i(TAG, "stage=" + stage + " elapsed_ms="
                + Math.max(0, SystemClock.elapsedRealtime() - startedAt)
                + " retry_ms=" + retryDelayMs);
    }

    /**
     * Listeners hear only real transitions, called right away on the calling thread.
     */
    private void setState(State next) {
        if (state == next) return;
        state = next;
        for (Listener listener : listeners) listener.onAuditSyncStateChanged(state);
    }

    /**
     * A missing or malformed stored cursor yields "", so the stream starts without one.
     */
    private String cursor(String accountID) {
        String value = SecurePrefsStore.getString(BaseApp.inst(), cursorKey(accountID));
        return isCursor(value) ? value : "";
    }

    /**
     * Writes only for a known account and a valid cursor, so an invalid value never overwrites a
     * good one.
     */
    private void saveCursor(String accountID, String value) {
        if (!TextUtils.isEmpty(accountID) && isCursor(value))
            SecurePrefsStore.putString(BaseApp.inst(), cursorKey(accountID), value);
    }

    private static String cursorKey(String accountID) {
        return CURSOR_KEY_PREFIX + (accountID == null ? "" : accountID);
    }

    /**
     * Returns "" when no one is logged in, which connect treats as a reason to disconnect.
     */
    private static String accountID() {
        if (BaseApp.inst() == null || BaseApp.inst().loginCertificate == null) return "";
        return text(BaseApp.inst().loginCertificate.userID);
    }

    /**
     * A "ready" frame may carry resyncRequired; "resync.required" and an empty events list mean a
     * full resync; other types carry only a cursor. Malformed JSON returns null and is ignored. An
     * event lacking both conversationID and userID marks the set unscoped.
     */
    private static ParsedFrame parseFrame(String raw) {
        try {
            com.alibaba.fastjson2.JSONObject root = JSON.parseObject(raw);
            if (root == null) return null;
            String type = text(root.getString("type"));
            if ("permission.revoked".equals(type))
                return new ParsedFrame(false, true, "", null);
            String cursor = root.getString("cursor");
            if (!isCursor(cursor)) cursor = "";
            if ("ready".equals(type))
                return new ParsedFrame(true, false, cursor,
                        root.getBooleanValue("resyncRequired") ? ChangeSet.fullResync() : null);
            if ("resync.required".equals(type))
                return new ParsedFrame(false, false, cursor, ChangeSet.fullResync());
            if (!"events".equals(type)) return new ParsedFrame(false, false, cursor, null);
            JSONArray events = root.getJSONArray("events");
            if (events == null || events.isEmpty())
                return new ParsedFrame(false, false, cursor, ChangeSet.fullResync());
            LinkedHashSet<String> conversations = new LinkedHashSet<>();
            LinkedHashSet<String> users = new LinkedHashSet<>();
            LinkedHashSet<String> types = new LinkedHashSet<>();
            LinkedHashMap<String, String> hints = new LinkedHashMap<>();
            LinkedHashMap<String, Set<String>> participants = new LinkedHashMap<>();
            LinkedHashSet<String> partialParticipantConversations = new LinkedHashSet<>();
            boolean unscoped = false;
            for (int i = 0; i < events.size(); i++) {
                com.alibaba.fastjson2.JSONObject event = events.getJSONObject(i);
                if (event == null) {
                    unscoped = true;
                    continue;
                }
                String eventType = text(event.getString("type"));
                String conversationID = text(event.getString("conversationID"));
                String userID = text(event.getString("userID"));
                String userA = text(event.getString("userA"));
                String userB = text(event.getString("userB"));
                if (!TextUtils.isEmpty(eventType)) types.add(eventType);
                if (!TextUtils.isEmpty(conversationID)) {
                    conversations.add(conversationID);
                    // userA is preferred as the conversation hint, and a later event for the same
                    // conversation overwrites an earlier hint.
                    String hint = !TextUtils.isEmpty(userA) ? userA : userB;
                    if (!TextUtils.isEmpty(hint)) hints.put(conversationID, hint);
                    if (!TextUtils.isEmpty(userA) && !TextUtils.isEmpty(userB)) {
                        Set<String> participantSet = participants.computeIfAbsent(
                                conversationID, key -> new LinkedHashSet<>());
                        participantSet.add(userA);
                        participantSet.add(userB);
                    } else partialParticipantConversations.add(conversationID);
                } else if (TextUtils.isEmpty(userID)) unscoped = true;
                if (!TextUtils.isEmpty(userID)) users.add(userID);
            }
            // a conversation with any event lacking both participants has no reliable participant set
            for (String conversationID : partialParticipantConversations) {
                participants.remove(conversationID);
            }
            ChangeSet changes = new ChangeSet(false, conversations, users, types, hints, participants, unscoped);
            // isEmpty ignores the unscoped flag, so for example events [{}] carry nothing usable
            // and become a full resync.
            if (changes.isEmpty()) changes = ChangeSet.fullResync();
            return new ParsedFrame(false, false, cursor, changes);
        } catch (RuntimeException exception) {
            L.w(TAG, "invalid audit realtime frame", exception);
            return null;
        }
    }

    /**
     * Accepts exactly 24 hex characters; anything else is treated as no cursor.
     */
    private static boolean isCursor(String value) {
        return value != null && value.matches("[0-9a-fA-F]{24}");
    }

    static MessageAuditRealtimeClient getInstance() {
        return INSTANCE;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * CONNECTING lasts until the ready frame, SYNCING while a batch waits for delivery, RETRYING
     * during backoff.
     */
    enum State {
        STOPPED, CONNECTING, SYNCING, LIVE, RETRYING
    }

    /**
     * Each callback is invoked from a mainHandler task. The ChangeSet overload falls back to the
     * no-argument one, so a listener may implement either.
     */
    interface Listener {
        default void onAuditChanged(ChangeSet changes) {
            onAuditChanged();
        }

        default void onAuditChanged() {
        }

        default void onAuditSyncStateChanged(State state) {
        }

        void onPermissionRevoked();
    }

    /**
     * Unmodifiable summary of one or more event frames; a full resync reports every conversation
     * and user as affected.
     */
    static final class ChangeSet {
        private final boolean fullResync;
        private final Set<String> conversationIDs;
        private final Set<String> userIDs;
        private final Set<String> eventTypes;
        private final Map<String, String> conversationUserHints;
        private final Map<String, Set<String>> conversationParticipants;
        private final boolean unscopedEvent;

        /**
         * Used for full resyncs: no participant data, and marked unscoped so excludesUser never
         * excludes.
         */
        private ChangeSet(
                boolean fullResync,
                Set<String> conversationIDs,
                Set<String> userIDs,
                Set<String> eventTypes,
                Map<String, String> hints) {
            this(fullResync, conversationIDs, userIDs, eventTypes, hints,
                    Collections.emptyMap(), true);
        }

        private ChangeSet(
                boolean fullResync,
                Set<String> conversationIDs,
                Set<String> userIDs,
                Set<String> eventTypes,
                Map<String, String> hints,
                Map<String, Set<String>> participants,
                boolean unscoped) {
            this.fullResync = fullResync;
            this.conversationIDs = Collections.unmodifiableSet(conversationIDs);
            this.userIDs = Collections.unmodifiableSet(userIDs);
            this.eventTypes = Collections.unmodifiableSet(eventTypes);
            this.conversationUserHints = Collections.unmodifiableMap(hints);
            this.conversationParticipants = Collections.unmodifiableMap(participants);
            this.unscopedEvent = unscoped;
        }

        static ChangeSet fullResync() {
            return new ChangeSet(true, new LinkedHashSet<>(), new LinkedHashSet<>(),
                    new LinkedHashSet<>(), new LinkedHashMap<>());
        }

        boolean visibilityChanged() {
            return fullResync || hasEventType("audit.scope_changed");
        }

        boolean isEmpty() {
            return !fullResync && conversationIDs.isEmpty()
                    && userIDs.isEmpty() && eventTypes.isEmpty();
        }

        boolean hasEventType(String eventType) {
            return eventTypes.contains(eventType);
        }

        boolean affectsConversation(String conversationID) {
            return fullResync || conversationIDs.contains(text(conversationID));
        }

        boolean affectsUser(String userID) {
            return fullResync || userIDs.contains(text(userID));
        }

        /**
         * True only when the set is scoped, names conversations or users, the user is not among
         * userIDs, and every listed conversation has a known participant set without the user. For
         * example, with c1 holding {u1, u2}, excludesUser("u3") is true and excludesUser("u1") is
         * false. Visibility changes and "mark.updated" events never exclude.
         */
        boolean excludesUser(String userID) {
            if (TextUtils.isEmpty(userID) || fullResync || unscopedEvent || isEmpty()
                    || visibilityChanged() || hasEventType("mark.updated")
                    || userIDs.contains(userID)) return false;
            for (String conversationID : conversationIDs) {
                Set<String> participants = conversationParticipants.get(conversationID);
                if (participants == null || participants.contains(userID)) return false;
            }
            // Reached with a set that holds only event types, which excludes no one.
            return !conversationIDs.isEmpty() || !userIDs.isEmpty();
        }

        String userHint(String conversationID) {
            return text(conversationUserHints.get(text(conversationID)));
        }

        /**
         * Conversation hints come first in conversation order, then the user IDs, without
         * duplicates.
         */
        List<String> queryUserIDs() {
            LinkedHashSet<String> identifiers = new LinkedHashSet<>();
            for (String conversationID : conversationIDs) {
                String hint = userHint(conversationID);
                if (!TextUtils.isEmpty(hint)) identifiers.add(hint);
            }
            identifiers.addAll(userIDs);
            return new ArrayList<>(identifiers);
        }

        /**
         * Unions IDs and types; hints from other win on conflict. A conversation that either side
         * lists without a participant set stays without one, so excludesUser keeps treating it as
         * possibly including anyone; for example c1 {u1, u2} merged with c1 unknown gives c1
         * unknown. fullResync and unscoped combine with OR.
         */
        ChangeSet merge(ChangeSet other) {
            if (other == null) return this;
            LinkedHashSet<String> conversations = new LinkedHashSet<>(conversationIDs);
            conversations.addAll(other.conversationIDs);
            LinkedHashSet<String> users = new LinkedHashSet<>(userIDs);
            users.addAll(other.userIDs);
            LinkedHashSet<String> types = new LinkedHashSet<>(eventTypes);
            types.addAll(other.eventTypes);
            LinkedHashMap<String, String> hints = new LinkedHashMap<>(conversationUserHints);
            hints.putAll(other.conversationUserHints);
            LinkedHashMap<String, Set<String>> participants = new LinkedHashMap<>();
            for (String conversationID : conversations) {
                Set<String> left = conversationParticipants.get(conversationID);
                Set<String> right = other.conversationParticipants.get(conversationID);
                if ((conversationIDs.contains(conversationID) && left == null)
                        || (other.conversationIDs.contains(conversationID) && right == null))
                    continue;
                LinkedHashSet<String> mergedParticipants = new LinkedHashSet<>();
                if (left != null) mergedParticipants.addAll(left);
                if (right != null) mergedParticipants.addAll(right);
                participants.put(conversationID, Collections.unmodifiableSet(mergedParticipants));
            }
            return new ChangeSet(fullResync || other.fullResync, conversations, users, types,
                    hints, participants, unscopedEvent || other.unscopedEvent);
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }

        Set<String> conversationIDs() {
            return conversationIDs;
        }

        boolean isFullResync() {
            return fullResync;
        }

        Set<String> userIDs() {
            return userIDs;
        }
    }

    /**
     * Result of parsing one text frame, produced on the OkHttp thread and consumed by handleFrame
     * on the main thread.
     */
    private static final class ParsedFrame {
        final boolean ready;
        final boolean permissionRevoked;
        final String cursor;
        final ChangeSet changes;

        ParsedFrame(boolean ready, boolean permissionRevoked, String cursor, ChangeSet changes) {
            this.ready = ready;
            this.permissionRevoked = permissionRevoked;
            this.cursor = cursor;
            this.changes = changes;
        }
    }
}
