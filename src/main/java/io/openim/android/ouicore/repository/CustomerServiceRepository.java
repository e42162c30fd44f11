package io.openim.android.ouicore.repository;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.openim.android.ouicore.entity.AuditFriendship;
import io.openim.android.ouicore.entity.AuditNotificationPreference;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The customer-service and message-audit data source of the signed-in account: what the account
 * may do (capabilities), its auto-reply rule, and the reviewer's audit reads and actions.
 *
 * <p>Audit reads are bound to the visibility state at their start: a read started before the
 * reviewer, token, endpoint or audit permission changed (or before invalidateAuditVisibility) is
 * dropped without a callback, and the pages learn of the change through auditScopeChanged.
 * Callbacks run on the main thread. Failure codes are the server's errCode, the HTTP status of a
 * failed reply, 401 when the login changed, 403 when the capability is off, and -1 when the
 * result could not be read or confirmed.
 */
public final class CustomerServiceRepository {
    private static final String TAG = "CustomerServiceRepo";
    private static final String SCOPE_FRIENDSHIP = "message_audit.friendship.read";
    private static final String SCOPE_MARK = "message_audit.mark";
    private static final String SCOPE_PIN = "message_audit.pin";
    private static final String SCOPE_CONVERSATION_MARKS = "message_audit.conversation_marks.list";
    private static final String NOT_CONFIRMED = "结果未确认，请刷新后重试";
    private static final String LOGIN_CHANGED = "登录状态已变化，请重新进入";
    private static final String NO_PERMISSION = "没有该审核权限或权限已变化，请刷新后重试";

    private static volatile CustomerServiceRepository instance;

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(int code, String message);
    }

    /** The current account's capabilities; null until known, or while signed out. */
    public final State<Capabilities> capabilities = new State<>();
    /**
     * A stamp that changes whenever the server asks the audit pages to read their projection again
     * (realtime "visibility changed" events). Starts at 0.
     */
    public final State<Long> auditProjectionChanged = new State<>(0L);
    /**
     * The generation of auditVisibility, published whenever it changes: another reviewer, token or
     * endpoint, a change of audit permission, or an invalidation. Starts at 0.
     */
    public final State<Long> auditScopeChanged = new State<>(0L);
    /** Whether audit reads are allowed for the current session, and their read generation. */
    public final AuditVisibilityState auditVisibility = new AuditVisibilityState();

    private final Object lock = new Object();
    private long projectionStamp;
    /** The identity the current capabilities value belongs to. */
    private String capabilitiesOwner = "";
    private Disposable capabilityRequest;
    private String capabilityRequestOwner = "";
    /** Raised by every forced refresh, so an answer to an older request is ignored. */
    private long capabilityEpoch;

    private CustomerServiceRepository() {
    }

    public static CustomerServiceRepository getInstance() {
        if (instance == null) {
            synchronized (CustomerServiceRepository.class) {
                if (instance == null) instance = new CustomerServiceRepository();
            }
        }
        return instance;
    }

    // ---- response envelope ----

    /** The envelope's errCode; -1 when the body is missing or carries no numeric errCode. */
    public static int responseCode(JSONObject payload) {
        if (payload == null || !(payload.get("errCode") instanceof Number)) return -1;
        return payload.getIntValue("errCode");
    }

    /** The envelope's readable error: errDlt, else errMsg, else a generic retry notice. */
    public static String businessError(JSONObject payload) {
        String message = payload == null ? null : payload.getString("errDlt");
        if (TextUtils.isEmpty(message) && payload != null) message = payload.getString("errMsg");
        return TextUtils.isEmpty(message) ? "操作未完成，请稍后重试" : message;
    }

    // ---- session ----

    /** The reviewer identity now signed in; later compared with isCurrent. */
    public AuditSession captureAuditSession() {
        LoginCertificate certificate = certificate();
        return new AuditSession(certificate == null ? "" : certificate.userID,
                certificate == null ? "" : certificate.chatToken, endpoint());
    }

    /** One signed-in reviewer on one server. Current while the same user and token are signed in there. */
    public static final class AuditSession {
        private final String userID;
        private final String token;
        private final String endpoint;

        AuditSession(String userID, String token, String endpoint) {
            this.userID = text(userID);
            this.token = text(token);
            this.endpoint = text(endpoint);
        }

        public boolean isCurrent() {
            if (userID.isEmpty() || token.isEmpty()) return false;
            LoginCertificate certificate = certificate();
            return certificate != null && userID.equals(certificate.userID)
                    && token.equals(certificate.chatToken) && endpoint.equals(endpoint());
        }

        /** Whether the given user is the reviewer of this session. */
        public boolean isSelf(String otherUserID) {
            return !userID.isEmpty() && userID.equals(otherUserID);
        }

        public String userID() {
            return userID;
        }

        String token() {
            return token;
        }

        String key() {
            return userID + "\n" + token + "\n" + endpoint;
        }
    }

    // ---- capabilities ----

    /** Reads the capabilities again; a read already running for the same session is shared. */
    public void refreshCapabilities() {
        requestCapabilities(false);
    }

    /**
     * Reads the capabilities again after invalidateAuditVisibility: a read started before is
     * discarded and a fresh one sent.
     */
    public void refreshCapabilitiesAfterInvalidation() {
        requestCapabilities(true);
    }

    /** Discards every audit read in flight and tells the pages the audit scope changed. */
    public void invalidateAuditVisibility() {
        auditVisibility.invalidate();
        publishScope();
    }

    /** Asks the audit pages to read their projection again. */
    public void refreshAuditProjection() {
        long stamp;
        synchronized (lock) {
            stamp = ++projectionStamp;
        }
        auditProjectionChanged.setValue(stamp);
    }

    private void requestCapabilities(boolean force) {
        AuditSession session = captureAuditSession();
        String owner = session.key();
        boolean signedIn = session.isCurrent();
        boolean stale;
        synchronized (lock) {
            if (!signedIn) {
                // Signed out: nothing may be shown from an earlier account.
                if (capabilityRequest != null) capabilityRequest.dispose();
                capabilityRequest = null;
                capabilityRequestOwner = "";
                capabilitiesOwner = "";
                capabilityEpoch++;
                stale = true;
            } else {
                if (!force && capabilityRequest != null && !capabilityRequest.isDisposed()
                        && owner.equals(capabilityRequestOwner)) {
                    return;
                }
                if (capabilityRequest != null) capabilityRequest.dispose();
                // Another account must never see the previous account's capabilities meanwhile.
                if (!owner.equals(capabilitiesOwner)) capabilitiesOwner = "";
                stale = capabilitiesOwner.isEmpty();
                capabilityRequestOwner = owner;
                long epoch = ++capabilityEpoch;
                capabilityRequest = sendCapabilityRequest(session, epoch);
            }
        }
        // Observers run outside the lock: they may ask for another refresh.
        if (stale) {
            if (capabilities.val() != null) capabilities.setValue(null);
            updateVisibility(session, null);
        }
    }

    private Disposable sendCapabilityRequest(AuditSession session, long epoch) {
        return Observable.defer(() -> N.API(OneselfService.class)
                        .getCustomerServiceCapabilities(session.token(), new Parameter().buildJsonBody()))
                .map(CustomerServiceRepository::envelope)
                .compose(N.IOMain())
                .subscribe(payload -> {
                    if (!acceptCapabilityAnswer(session, epoch)) return;
                    int code = responseCode(payload);
                    if (code != 0) {
                        capabilityFailure(session, code);
                        return;
                    }
                    JSONObject data = payload.getJSONObject("data");
                    String answeredFor = data == null ? null : data.getString("userID");
                    if (data == null || !TextUtils.isEmpty(answeredFor)
                            && !answeredFor.equals(session.userID())) {
                        capabilityFailure(session, -1);
                        return;
                    }
                    Capabilities value = Capabilities.parse(data);
                    synchronized (lock) {
                        capabilitiesOwner = session.key();
                    }
                    // The call camera setting of a customer-service account applies from here.
                    CallCameraPreference.updateCustomerServiceStatus(session.userID(), value.customerService);
                    capabilities.setValue(value);
                    updateVisibility(session, value);
                }, error -> {
                    if (!acceptCapabilityAnswer(session, epoch)) return;
                    capabilityFailure(session, errorCode(error));
                });
    }

    /** True when this answer is the latest request's and its session is still signed in. */
    private boolean acceptCapabilityAnswer(AuditSession session, long epoch) {
        synchronized (lock) {
            if (epoch != capabilityEpoch) return false;
            capabilityRequest = null;
            capabilityRequestOwner = "";
        }
        if (session.isCurrent()) return true;
        // The login changed while the read ran: read for the new session instead.
        refreshCapabilities();
        return false;
    }

    /**
     * A refusal (no permission, token ended) takes every right away; a transport failure keeps
     * the last value of the same session.
     */
    private void capabilityFailure(AuditSession session, int code) {
        L.w(TAG, "capabilities not read: " + code);
        boolean refused = code == 401 || code == 403 || code == 1002 || code == 1004
                || code == 1501 || code == 1503;
        if (refused) {
            synchronized (lock) {
                capabilitiesOwner = session.key();
            }
            Capabilities none = Capabilities.none();
            capabilities.setValue(none);
            updateVisibility(session, none);
        }
    }

    private void updateVisibility(AuditSession session, Capabilities value) {
        boolean allowed = value != null && value.canAuditMessages();
        boolean superAdmin = value != null && value.isAuditSuperAdmin();
        if (auditVisibility.update(session.userID, session.token, session.endpoint, allowed,
                superAdmin)) {
            publishScope();
        }
    }

    private void publishScope() {
        auditScopeChanged.setValue(auditVisibility.generation());
    }

    /** What the account may do, as the server reports it. Every right not reported as true is off. */
    public static final class Capabilities {
        /** The account is a customer-service account. */
        public boolean customerService;
        /** The server's capabilities contract; behaviour differs from version 16 on. */
        public int contractVersion;
        /** The audit conversation list accepts a keyword search. */
        public boolean messageAuditConversationSearch;
        public List<String> scopes = new ArrayList<>();
        public long scopeVersion;
        private boolean canAuditMessages;
        private boolean auditSuperAdmin;
        private boolean fixedAuditOwner;
        private boolean canBatchAuditFriendship;
        private boolean canBlockAuditUser;
        private boolean canUnblockAuditUser;
        private boolean canClearAuditOwnerHistory;
        private boolean canDownloadAuditRecordings;
        private boolean canListOngoingCalls;
        private boolean canManageAuditContactPolicy;
        private boolean canManageAuditNotifications;
        private boolean canReadAuditRealPresence;
        private boolean canReadSharedAuditMarks;
        private boolean canReviewAccountAppeals;
        private boolean canReviewUserFeedback;
        private boolean canProxySendAuditCard;
        private boolean canProxySendAuditVoice;
        private boolean canProxySendAuditVideo;

        /** No rights at all. */
        public static Capabilities none() {
            return new Capabilities();
        }

        /** Only a literal true grants a right, so a missing or malformed flag stays off. */
        public static Capabilities parse(JSONObject data) {
            Capabilities value = new Capabilities();
            if (data == null) return value;
            value.customerService = flag(data, "customerService");
            value.contractVersion = data.get("contractVersion") instanceof Number
                    ? data.getIntValue("contractVersion") : 0;
            value.messageAuditConversationSearch = flag(data, "messageAuditConversationSearch");
            value.scopeVersion = data.get("scopeVersion") instanceof Number
                    ? data.getLongValue("scopeVersion") : 0L;
            Object scopes = data.get("scopes");
            if (scopes instanceof JSONArray) {
                for (Object scope : (JSONArray) scopes) {
                    if (scope instanceof String && !((String) scope).isEmpty()) {
                        value.scopes.add((String) scope);
                    }
                }
            }
            value.canAuditMessages = flag(data, "canAuditMessages");
            value.auditSuperAdmin = flag(data, "isAuditSuperAdmin");
            value.fixedAuditOwner = flag(data, "supportsFixedAuditOwner");
            value.canBatchAuditFriendship = flag(data, "canBatchAuditFriendship");
            value.canBlockAuditUser = flag(data, "canBlockAuditUser");
            value.canUnblockAuditUser = flag(data, "canUnblockAuditUser");
            value.canClearAuditOwnerHistory = flag(data, "canClearAuditOwnerHistory");
            value.canDownloadAuditRecordings = flag(data, "canDownloadAuditRecordings");
            value.canListOngoingCalls = flag(data, "canListOngoingCalls");
            value.canManageAuditContactPolicy = flag(data, "canManageAuditContactPolicy");
            value.canManageAuditNotifications = flag(data, "canManageAuditNotifications");
            value.canReadAuditRealPresence = flag(data, "canReadAuditRealPresence");
            value.canReadSharedAuditMarks = flag(data, "canReadSharedAuditMarks");
            value.canReviewAccountAppeals = flag(data, "canReviewAccountAppeals");
            value.canReviewUserFeedback = flag(data, "canReviewUserFeedback");
            value.canProxySendAuditCard = flag(data, "canProxySendAuditCard");
            value.canProxySendAuditVoice = flag(data, "canProxySendAuditVoice");
            value.canProxySendAuditVideo = flag(data, "canProxySendAuditVideo");
            return value;
        }

        private static boolean flag(JSONObject data, String key) {
            return Boolean.TRUE.equals(data.get(key));
        }

        public boolean hasScope(String scope) {
            return scope != null && scopes != null && scopes.contains(scope);
        }

        public boolean canAuditMessages() {
            return canAuditMessages;
        }

        public boolean isAuditSuperAdmin() {
            return canAuditMessages && auditSuperAdmin;
        }

        /** Interception rules name a fixed owner (ownerUserID) instead of whoever enabled them. */
        public boolean supportsFixedAuditOwner() {
            return fixedAuditOwner;
        }

        public boolean canBatchAuditFriendship() {
            return canAuditMessages && canBatchAuditFriendship;
        }

        public boolean canBlockAuditUser() {
            return canAuditMessages && canBlockAuditUser;
        }

        public boolean canUnblockAuditUser() {
            return canAuditMessages && canUnblockAuditUser;
        }

        public boolean canClearAuditOwnerHistory() {
            return canAuditMessages && canClearAuditOwnerHistory;
        }

        public boolean canDownloadAuditRecordings() {
            return canAuditMessages && canDownloadAuditRecordings;
        }

        public boolean canListOngoingCalls() {
            return canAuditMessages && canListOngoingCalls;
        }

        public boolean canManageAuditContactPolicy() {
            return canAuditMessages && canManageAuditContactPolicy;
        }

        public boolean canManageAuditNotifications() {
            return canAuditMessages && canManageAuditNotifications;
        }

        public boolean canReadAuditRealPresence() {
            return canAuditMessages && canReadAuditRealPresence;
        }

        public boolean canReadSharedAuditMarks() {
            return canAuditMessages && canReadSharedAuditMarks;
        }

        public boolean canReviewAccountAppeals() {
            return canReviewAccountAppeals;
        }

        public boolean canReviewUserFeedback() {
            return canReviewUserFeedback;
        }

        public boolean canProxySendAuditCard() {
            return canAuditMessages && canProxySendAuditCard;
        }

        public boolean canProxySendAuditVoice() {
            return canAuditMessages && canProxySendAuditVoice;
        }

        public boolean canProxySendAuditVideo() {
            return canAuditMessages && canProxySendAuditVideo;
        }
    }

    // ---- auto reply ----

    /** One reply text and whether it is sent. */
    public static class ReplyTemplate {
        public boolean enabled;
        public String text = "";
    }

    /**
     * The customer-service auto reply: a text for a first contact, one while offline and one
     * outside working hours, sent at most once per cooldown to the same user.
     */
    public static class AutoReplyRule {
        public boolean enabled;
        public ReplyTemplate firstContact = new ReplyTemplate();
        public ReplyTemplate offline = new ReplyTemplate();
        public ReplyTemplate outsideWorkingHours = new ReplyTemplate();
        /** Working days, 1 (Monday) to 7 (Sunday). */
        public List<Integer> workDays = new ArrayList<>();
        /** Minutes after midnight. */
        public int workStartMinutes;
        public int workEndMinutes;
        public int cooldownSeconds;
        public String timezone = "";
        public long updatedAt;
    }

    public Disposable getAutoReply(Callback<AutoReplyRule> callback) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        return request(session, () -> N.API(OneselfService.class)
                        .getCustomerAutoReply(new Parameter().buildJsonBody()),
                CustomerServiceRepository::parseAutoReply, callback);
    }

    public Disposable setAutoReply(AutoReplyRule rule, Callback<AutoReplyRule> callback) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        return request(session, () -> N.APIWithoutReplay(OneselfService.class)
                        .setCustomerAutoReply(Parameter.buildJsonBody(JSON.toJSONString(rule))),
                CustomerServiceRepository::parseAutoReply, callback);
    }

    private static AutoReplyRule parseAutoReply(JSONObject data) {
        JSONObject value = data.getJSONObject("rule") != null ? data.getJSONObject("rule") : data;
        AutoReplyRule rule = value.to(AutoReplyRule.class);
        if (rule == null) throw new IllegalArgumentException("Invalid auto reply");
        if (rule.firstContact == null) rule.firstContact = new ReplyTemplate();
        if (rule.offline == null) rule.offline = new ReplyTemplate();
        if (rule.outsideWorkingHours == null) rule.outsideWorkingHours = new ReplyTemplate();
        if (rule.workDays == null) rule.workDays = new ArrayList<>();
        if (rule.timezone == null) rule.timezone = "";
        return rule;
    }

    // ---- audit data ----

    /** Where a page of a list ends; only the fields of the list read are set. */
    public static class AuditCursor {
        /** Conversation lists: the last row's message time and ID. */
        public long cursorTime;
        public String cursorConversationID = "";
        /** Ongoing calls: the last call's connect time (with cursorConversationID). */
        public long cursorConnectedAt;
        /** Mark lists: the last mark's creation time and ID. */
        public String cursorMarkID = "";
        public long cursorCreatedAt;

        void writeTo(JSONObject body) {
            if (cursorTime > 0) body.put("cursorTime", cursorTime);
            if (!TextUtils.isEmpty(cursorConversationID)) {
                body.put("cursorConversationID", cursorConversationID);
            }
            if (cursorConnectedAt > 0) body.put("cursorConnectedAt", cursorConnectedAt);
            if (!TextUtils.isEmpty(cursorMarkID)) body.put("cursorMarkID", cursorMarkID);
            if (cursorCreatedAt > 0) body.put("cursorCreatedAt", cursorCreatedAt);
        }

        /** Null unless raw is an object naming at least one position. */
        static AuditCursor parse(Object raw) {
            if (!(raw instanceof JSONObject)) return null;
            JSONObject value = (JSONObject) raw;
            AuditCursor cursor = new AuditCursor();
            cursor.cursorTime = value.getLongValue("cursorTime");
            cursor.cursorConversationID = text(value.getString("cursorConversationID"));
            cursor.cursorConnectedAt = value.getLongValue("cursorConnectedAt");
            cursor.cursorMarkID = text(value.getString("cursorMarkID"));
            cursor.cursorCreatedAt = value.getLongValue("cursorCreatedAt");
            boolean empty = cursor.cursorTime <= 0 && cursor.cursorConversationID.isEmpty()
                    && cursor.cursorConnectedAt <= 0 && cursor.cursorMarkID.isEmpty()
                    && cursor.cursorCreatedAt <= 0;
            return empty ? null : cursor;
        }
    }

    /** A reviewer who marked a user or a conversation. */
    public static class AuditMarker {
        public String userID = "";
        public String nickname = "";
        public long markedAt;
    }

    /** A user as the audit console shows them. */
    public static class AuditProfile {
        public String userID = "";
        public String account = "";
        public String nickname = "";
        public String faceURL = "";
        public String platform = "";
        public String deviceModel = "";
        /** The registration region. */
        public String region = "";
        /** 1 male, 2 female, anything else not given. */
        public int gender;
        /** Birthday, epoch milliseconds; 0 when not given. */
        public long birth;
        public String phoneNumber = "";
        public String lastIP = "";
        /** The region of lastIP as one label, or its parts. */
        public String lastIPRegion = "";
        public String lastIPCountry = "";
        public String lastIPProvince = "";
        public String lastIPCity = "";
        public boolean online;
        public long lastSeenAt;
        public boolean official;
        /** Marked by this reviewer, or by anyone where shared marks are readable. */
        public boolean marked;
        public List<AuditMarker> markers = new ArrayList<>();
        /** The account block card ({blocked, reason, operatorUserID, blockedAt}), if sent. */
        public JSONObject accountBlock;

        /** "Country Province City" without repeats, or lastIPRegion when the server sent one label. */
        public String loginIPRegionLabel() {
            if (!TextUtils.isEmpty(lastIPRegion)) return lastIPRegion.trim();
            List<String> parts = new ArrayList<>();
            for (String part : new String[]{lastIPCountry, lastIPProvince, lastIPCity}) {
                String value = text(part).trim();
                if (!value.isEmpty() && !parts.contains(value)) parts.add(value);
            }
            return TextUtils.join(" ", parts);
        }
    }

    /** One picture or video of a message. */
    public static class AuditMedia {
        /** "image" or "video"; blank inherits the content's kind. */
        public String type = "";
        public String url = "";
        public String thumbnailURL = "";
        public int width;
        public int height;
        public long duration;
    }

    /** A live-location share card. */
    public static class AuditLiveLocation {
        public String cardID = "";
        /** sharing, paused, expired, ended or stale. */
        public String state = "";
        public Double latitude;
        public Double longitude;
        public String title = "";
        public long updatedAt;
        public long expiresAt;
    }

    /** What a message holds, reduced to what the console draws. */
    public static class AuditContent {
        /** text, image, video, voice, file, card, location, live_location, call, … */
        public String kind = "";
        public String text = "";
        public String url = "";
        public String thumbnailURL = "";
        public int width;
        public int height;
        public long duration;
        public String fileName = "";
        public long fileSize;
        public String title = "";
        public Double latitude;
        public Double longitude;
        public String locationTitle = "";
        public List<AuditMedia> media = new ArrayList<>();
        public AuditLiveLocation liveLocation;
        /** A call record's outcome: connected, cancelled or missed. */
        public String callState = "";
    }

    public static class AuditMessage {
        public String messageID = "";
        public String conversationID = "";
        public String senderUserID = "";
        public String recvUserID = "";
        public int contentType;
        public long sendTime;
        public long seq;
        public AuditContent content;
        public boolean edited;
        public boolean deleted;
        /** The receiver has read it. */
        public boolean read;
    }

    /** A reviewer's interception of a conversation. */
    public static class AuditInterceptRule {
        public String conversationID = "";
        public boolean enabled;
        /** The reviewer the rule belongs to (contract ≥ 16 names it). */
        public String ownerUserID = "";
        /** The reviewer who switched it on. */
        public String enabledBy = "";
        public long updatedAt;
    }

    /** A call running in a conversation. */
    public static class AuditActiveCall {
        public String roomID = "";
        /** "audio" or "video". */
        public String mediaType = "";
        /** "connected", "reconnecting", … */
        public String status = "";
        public long connectedAt;
        public String recordingStatus = "";
    }

    /** One conversation between two users, as a row of the console. */
    public static class AuditConversation {
        public String conversationID = "";
        public String userA = "";
        public String userB = "";
        public long lastMessageAt;
        public long messageCount;
        public AuditMessage latestMessage;
        /** Marked by this reviewer. */
        public boolean marked;
        public boolean markedByOthers;
        public List<AuditMarker> markers = new ArrayList<>();
        /** The users for whom this reviewer pinned the conversation. */
        public List<String> pinnedForUserIDs = new ArrayList<>();
        public boolean interceptEnabled;
        public AuditInterceptRule interceptRule;
        public AuditActiveCall activeCall;
        /** The raw contact-activity snapshot (see AuditContactActivity). */
        public Object contactActivity;
    }

    public static class AuditConversationPage {
        public List<AuditConversation> conversations = new ArrayList<>();
        public Map<String, AuditProfile> profiles = new LinkedHashMap<>();
        public boolean hasMore;
        public AuditCursor nextCursor;
        public long serverTime;
    }

    /** A user's mark state as this reviewer sees it. */
    public static class AuditMark {
        public String userID = "";
        /** Marked by this reviewer (or, without shared marks, at all). */
        public boolean marked;
        public boolean markedByMe;
        /** Marked by any reviewer whose marks are visible. */
        public boolean sharedMarked;
        public List<AuditMarker> markers = new ArrayList<>();
        public List<String> pinnedConversationIDs = new ArrayList<>();
        public long updatedAt;
    }

    public static class AuditMarkPage {
        public List<AuditMark> marks = new ArrayList<>();
        public Map<String, AuditProfile> profiles = new LinkedHashMap<>();
        public boolean hasMore;
        public AuditCursor nextCursor;
        public long serverTime;
    }

    /** The answer to a conversation mark; markers only when the server sent the marker snapshot. */
    public static class AuditConversationMarkResult {
        public String conversationID = "";
        public boolean marked;
        public boolean markerSnapshotProvided;
        public List<AuditMarker> markers = new ArrayList<>();
        public boolean markedByOthers;
    }

    // ---- audit reads ----

    /** The reviewer's audit conversations, of one user when userID is set. */
    public Disposable listAuditConversations(String userID, AuditCursor cursor, int limit,
            Callback<AuditConversationPage> callback) {
        JSONObject body = pageBody(cursor, limit);
        if (!TextUtils.isEmpty(userID)) body.put("userID", userID);
        return listConversations(AuditReadTrace.Operation.CONVERSATIONS, body, callback);
    }

    /** Conversations whose users match the keyword (ID, account or nickname). */
    public Disposable searchAuditConversations(String keyword, AuditCursor cursor, int limit,
            Callback<AuditConversationPage> callback) {
        JSONObject body = pageBody(cursor, limit);
        if (!TextUtils.isEmpty(keyword)) body.put("keyword", keyword);
        return listConversations(AuditReadTrace.Operation.SEARCH, body, callback);
    }

    /**
     * The conversations of one server-side group (all, marked_users, others_marked_users),
     * narrowed by a user ID, or by a keyword when keyword is true.
     */
    public Disposable listGroupedAuditConversations(String group, String user, boolean keyword,
            AuditCursor cursor, int limit, Callback<AuditConversationPage> callback) {
        JSONObject body = pageBody(cursor, limit);
        if (!TextUtils.isEmpty(group)) body.put("group", group);
        if (!TextUtils.isEmpty(user)) body.put(keyword ? "keyword" : "userID", user);
        return listConversations(keyword && !TextUtils.isEmpty(user)
                ? AuditReadTrace.Operation.SEARCH : AuditReadTrace.Operation.CONVERSATIONS,
                body, callback);
    }

    /**
     * The conversations this reviewer marked ("mine"), or that other reviewers marked ("others").
     */
    public Disposable listMarkedAuditConversations(AuditCursor cursor, int limit, String scope,
            Callback<AuditConversationPage> callback) {
        Capabilities value = capabilities.val();
        if (value == null || !value.hasScope(SCOPE_CONVERSATION_MARKS)) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = pageBody(cursor, limit);
        if (!TextUtils.isEmpty(scope)) body.put("scope", scope);
        return auditRead(AuditReadTrace.Operation.PERSONAL_CONVERSATIONS, callback,
                trace -> N.API(OneselfService.class).listPersonalAuditConversations(
                        json(body), trace.operationID(), trace),
                CustomerServiceRepository::parseConversationPage);
    }

    /**
     * Conversations with a call running now. With keyword true the user is a search text (the
     * console's search box); otherwise it is the exact user the page belongs to.
     */
    public Disposable listOngoingAuditConversations(String user, boolean keyword, AuditCursor cursor,
            int limit, Callback<AuditConversationPage> callback) {
        Capabilities value = capabilities.val();
        if (value == null || !value.canListOngoingCalls()) return refuse(callback, 403, NO_PERMISSION);
        JSONObject body = pageBody(cursor, limit);
        if (!TextUtils.isEmpty(user)) body.put(keyword ? "keyword" : "userID", user);
        return auditRead(AuditReadTrace.Operation.ONGOING_CALLS, callback,
                trace -> N.API(OneselfService.class).listOngoingAuditConversations(
                        json(body), trace.operationID(), trace),
                CustomerServiceRepository::parseConversationPage);
    }

    /** The marked users visible to this reviewer, with their profiles when includeProfiles. */
    public Disposable listAuditMarks(AuditCursor cursor, int limit, boolean includeProfiles,
            Callback<AuditMarkPage> callback) {
        JSONObject body = pageBody(cursor, limit);
        body.put("includeProfiles", includeProfiles);
        return auditRead(AuditReadTrace.Operation.MARKS, callback,
                trace -> N.API(OneselfService.class).listCustomerAuditMarks(
                        json(body), trace.operationID(), trace),
                CustomerServiceRepository::parseMarkPage);
    }

    private Disposable listConversations(AuditReadTrace.Operation operation, JSONObject body,
            Callback<AuditConversationPage> callback) {
        return auditRead(operation, callback,
                trace -> N.API(OneselfService.class).listCustomerAuditConversations(
                        json(body), trace.operationID(), trace),
                CustomerServiceRepository::parseConversationPage);
    }

    private interface TracedCall {
        Observable<ResponseBody> open(AuditReadTrace trace);
    }

    /**
     * One traced audit read. Refused at once without audit visibility; dropped without a callback
     * when the visibility generation or the session changed before it answered.
     */
    private <T> Disposable auditRead(AuditReadTrace.Operation operation, Callback<T> callback,
            TracedCall call, io.reactivex.functions.Function<JSONObject, T> mapper) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canAuditMessages() || !auditVisibility.isAuditEnabled()) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        long generation = auditVisibility.generation();
        AuditReadTrace trace = new AuditReadTrace(operation);
        Observable<ResponseBody> source = Observable.defer(() -> call.open(trace));
        return AuditReadPipeline.decode(source, mapper, trace, Schedulers.io(),
                        AndroidSchedulers.mainThread())
                .doOnDispose(() -> trace.finish(-1, "canceled"))
                .subscribe(result -> {
                    trace.dispatch();
                    if (!session.isCurrent() || !auditVisibility.accepts(generation)) {
                        trace.finish(result.code, "canceled");
                        return;
                    }
                    if (result.code == 0) {
                        callback.onSuccess(result.value);
                        trace.finish(0, "success");
                    } else {
                        callback.onError(result.code, result.parseFailed
                                ? NOT_CONFIRMED : text(result.error));
                        trace.finish(result.code, result.parseFailed ? "failure" : "business");
                    }
                }, error -> {
                    trace.dispatch();
                    if (!session.isCurrent() || !auditVisibility.accepts(generation)) {
                        trace.finish(-1, "canceled");
                        return;
                    }
                    int code = errorCode(error);
                    callback.onError(code, UserErrorMessage.fromThrowable(error));
                    trace.finish(code, UserErrorMessage.isCancellation(error) ? "canceled" : "failure");
                });
    }

    private static JSONObject pageBody(AuditCursor cursor, int limit) {
        JSONObject body = new JSONObject();
        body.put("limit", limit);
        if (cursor != null) cursor.writeTo(body);
        return body;
    }

    private static AuditConversationPage parseConversationPage(JSONObject data) {
        AuditConversationPage page = new AuditConversationPage();
        JSONArray rows = data.getJSONArray("conversations");
        if (rows != null) {
            for (Object row : rows) {
                if (!(row instanceof JSONObject)) continue;
                AuditConversation conversation = normalize(((JSONObject) row).to(AuditConversation.class));
                if (conversation != null && !conversation.conversationID.isEmpty()) {
                    page.conversations.add(conversation);
                }
            }
        }
        page.profiles.putAll(parseProfiles(data.get("profiles")));
        page.hasMore = data.getBooleanValue("hasMore");
        page.nextCursor = AuditCursor.parse(data.get("nextCursor"));
        page.serverTime = data.getLongValue("serverTime");
        return page;
    }

    private static AuditMarkPage parseMarkPage(JSONObject data) {
        AuditMarkPage page = new AuditMarkPage();
        JSONArray rows = data.getJSONArray("marks");
        if (rows != null) {
            for (Object row : rows) {
                if (row instanceof JSONObject) page.marks.add(parseMark((JSONObject) row));
            }
        }
        page.profiles.putAll(parseProfiles(data.get("profiles")));
        // A mark row may carry its user's profile fields itself.
        if (rows != null) {
            for (Object row : rows) {
                if (!(row instanceof JSONObject)) continue;
                JSONObject value = (JSONObject) row;
                String userID = value.getString("userID");
                if (!TextUtils.isEmpty(userID) && !page.profiles.containsKey(userID)
                        && value.get("profile") instanceof JSONObject) {
                    AuditProfile profile = normalize(value.getJSONObject("profile").to(AuditProfile.class));
                    if (profile != null) {
                        if (profile.userID.isEmpty()) profile.userID = userID;
                        page.profiles.put(userID, profile);
                    }
                }
            }
        }
        page.hasMore = data.getBooleanValue("hasMore");
        page.nextCursor = AuditCursor.parse(data.get("nextCursor"));
        page.serverTime = data.getLongValue("serverTime");
        return page;
    }

    private static AuditMark parseMark(JSONObject value) {
        AuditMark mark = value.to(AuditMark.class);
        if (mark == null) mark = new AuditMark();
        mark.userID = text(mark.userID);
        if (mark.markers == null) mark.markers = new ArrayList<>();
        mark.markers.removeIf(Objects::isNull);
        if (mark.pinnedConversationIDs == null) mark.pinnedConversationIDs = new ArrayList<>();
        return mark;
    }

    /** Profiles come as {userID: profile} or as a list of profiles. */
    private static Map<String, AuditProfile> parseProfiles(Object raw) {
        Map<String, AuditProfile> result = new LinkedHashMap<>();
        if (raw instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) raw).entrySet()) {
                if (!(entry.getValue() instanceof JSONObject)) continue;
                AuditProfile profile = normalize(((JSONObject) entry.getValue()).to(AuditProfile.class));
                if (profile == null) continue;
                if (profile.userID.isEmpty()) profile.userID = entry.getKey();
                result.put(profile.userID, profile);
            }
        } else if (raw instanceof JSONArray) {
            for (Object item : (JSONArray) raw) {
                if (!(item instanceof JSONObject)) continue;
                AuditProfile profile = normalize(((JSONObject) item).to(AuditProfile.class));
                if (profile != null && !profile.userID.isEmpty()) result.put(profile.userID, profile);
            }
        }
        return result;
    }

    private static AuditProfile normalize(AuditProfile profile) {
        if (profile == null) return null;
        profile.userID = text(profile.userID);
        profile.nickname = text(profile.nickname);
        profile.faceURL = text(profile.faceURL);
        if (profile.markers == null) profile.markers = new ArrayList<>();
        profile.markers.removeIf(Objects::isNull);
        return profile;
    }

    private static AuditConversation normalize(AuditConversation conversation) {
        if (conversation == null) return null;
        conversation.conversationID = text(conversation.conversationID);
        conversation.userA = text(conversation.userA);
        conversation.userB = text(conversation.userB);
        if (conversation.markers == null) conversation.markers = new ArrayList<>();
        conversation.markers.removeIf(Objects::isNull);
        if (conversation.pinnedForUserIDs == null) conversation.pinnedForUserIDs = new ArrayList<>();
        if (conversation.latestMessage != null && conversation.latestMessage.content != null
                && conversation.latestMessage.content.media == null) {
            conversation.latestMessage.content.media = new ArrayList<>();
        }
        return conversation;
    }

    // ---- audit actions ----

    /** Marks or unmarks a conversation for this reviewer. */
    public Disposable setAuditConversationMark(String conversationID, String userA, String userB,
            boolean marked, Callback<AuditConversationMarkResult> callback) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canAuditMessages() || !value.hasScope(SCOPE_MARK)) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        body.put("marked", marked);
        return request(session, () -> N.APIWithoutReplay(OneselfService.class)
                .setCustomerAuditConversationMark(json(body)), data -> {
            String answered = data.getString("conversationID");
            if (!TextUtils.isEmpty(answered) && !answered.equals(conversationID)) {
                throw new IllegalArgumentException("Mark answered for another conversation");
            }
            AuditConversationMarkResult result = new AuditConversationMarkResult();
            result.conversationID = conversationID;
            result.marked = data.get("marked") instanceof Boolean ? data.getBooleanValue("marked") : marked;
            result.markerSnapshotProvided = data.get("markers") instanceof JSONArray;
            if (result.markerSnapshotProvided) {
                result.markers = markers(data.getJSONArray("markers"));
                result.markedByOthers = data.get("markedByOthers") instanceof Boolean
                        ? data.getBooleanValue("markedByOthers")
                        : othersIn(result.markers, session.userID());
            }
            return result;
        }, callback);
    }

    /** Marks or unmarks a user for this reviewer; answers the user's mark state afterwards. */
    public Disposable setAuditMark(String userID, boolean marked, Callback<AuditMark> callback) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canAuditMessages() || !value.hasScope(SCOPE_MARK)) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("targetUserID", userID);
        body.put("userID", userID);
        body.put("marked", marked);
        return request(session, () -> N.APIWithoutReplay(OneselfService.class)
                .upsertMessageAuditMark(json(body)), data -> {
            JSONObject row = data.get("mark") instanceof JSONObject ? data.getJSONObject("mark") : data;
            AuditMark mark = parseMark(row);
            if (!mark.userID.isEmpty() && !mark.userID.equals(userID)) {
                throw new IllegalArgumentException("Mark answered for another user");
            }
            mark.userID = userID;
            if (!(row.get("markedByMe") instanceof Boolean)) mark.markedByMe = mark.marked;
            if (!(row.get("sharedMarked") instanceof Boolean)) mark.sharedMarked = mark.marked;
            return mark;
        }, callback);
    }

    /** Pins or unpins a conversation for one marked user of this reviewer. */
    public Disposable setAuditPin(String userID, String conversationID, boolean pinned,
            Callback<Boolean> callback) {
        AuditSession session = captureAuditSession();
        if (!session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canAuditMessages() || !value.hasScope(SCOPE_PIN)) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("userID", userID);
        body.put("conversationID", conversationID);
        body.put("pinned", pinned);
        return request(session, () -> N.APIWithoutReplay(OneselfService.class)
                .setCustomerAuditPin(json(body)), data -> {
            if (data.get("pinned") instanceof Boolean && data.getBooleanValue("pinned") != pinned) {
                throw new IllegalArgumentException("Pin not applied");
            }
            return pinned;
        }, callback);
    }

    /** This reviewer's offline reminder setting for a marked conversation. */
    public Disposable getAuditNotificationPreference(AuditSession session, String conversationID,
            String userA, String userB, Callback<AuditNotificationPreference> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canManageAuditNotifications()) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        return request(session, () -> N.API(OneselfService.class).getAuditNotificationPreference(
                        session.token(), operationID(), json(body)),
                data -> AuditNotificationPreference.parse(data, conversationID), callback);
    }

    /** Sets the offline reminder; succeeds only when the server confirms the requested value. */
    public Disposable setAuditNotificationPreference(AuditSession session, String conversationID,
            String userA, String userB, boolean offlineMuted,
            Callback<AuditNotificationPreference> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canManageAuditNotifications()) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        body.put("offlineMuted", offlineMuted);
        return request(session, () -> N.APIWithoutReplay(OneselfService.class)
                .setAuditNotificationPreference(session.token(), operationID(), json(body)), data -> {
            AuditNotificationPreference preference =
                    AuditNotificationPreference.parse(data, conversationID);
            if (preference.offlineMuted != offlineMuted) {
                throw new IllegalArgumentException("Reminder setting not applied");
            }
            return preference;
        }, callback);
    }

    /** The account block state of a user, with its reason, operator and time. */
    public Disposable getAuditAccountBlock(AuditSession session, String userID,
            Callback<AuditAccountBlock> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !value.canAuditMessages()) return refuse(callback, 403, NO_PERMISSION);
        JSONObject body = new JSONObject();
        body.put("targetUserID", userID);
        return request(session, () -> N.API(OneselfService.class).getAuditAccountBlock(session.token(),
                json(body)), data -> AuditAccountBlock.parse(data, userID, true), callback);
    }

    /** Blocks (bans) or unblocks a user's account; the caller reads the state again afterwards. */
    public Disposable changeAuditAccountBlock(AuditSession session, String userID, boolean blocked,
            Callback<AuditAccountBlock> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        Capabilities value = capabilities.val();
        if (value == null || !(blocked ? value.canBlockAuditUser() : value.canUnblockAuditUser())) {
            return refuse(callback, 403, NO_PERMISSION);
        }
        JSONObject body = new JSONObject();
        body.put("targetUserID", userID);
        return request(session, () -> blocked
                        ? N.APIWithoutReplay(OneselfService.class).blockAuditAccount(session.token(), json(body))
                        : N.APIWithoutReplay(OneselfService.class).unblockAuditAccount(session.token(), json(body)),
                data -> AuditAccountBlock.parse(data, userID, false), callback);
    }

    /** Friendship, blacklist and do-not-disturb between two users, both directions. */
    public Disposable getAuditFriendship(AuditSession session, String userA, String userB,
            Callback<AuditFriendship> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        if (!friendshipReadable(false)) return refuse(callback, 403, NO_PERMISSION);
        JSONObject body = new JSONObject();
        body.put("userA", userA);
        body.put("userB", userB);
        return request(session, () -> N.API(OneselfService.class).getAuditFriendship(session.token(),
                operationID(), json(body)), data -> AuditFriendship.parse(data, userA, userB), callback);
    }

    /** The relations of up to 100 pairs at once; pairs the server does not answer are left out. */
    public Disposable getAuditFriendshipBatch(AuditSession session, List<AuditFriendship.Pair> pairs,
            Callback<List<AuditFriendship>> callback) {
        if (session == null || !session.isCurrent()) return refuse(callback, 401, LOGIN_CHANGED);
        if (!friendshipReadable(true)) return refuse(callback, 403, NO_PERMISSION);
        if (pairs == null || pairs.isEmpty()) {
            callback.onSuccess(Collections.emptyList());
            return Disposables.disposed();
        }
        if (pairs.size() > 100) return refuse(callback, 400, "一次最多查询 100 对用户");
        JSONArray rows = new JSONArray();
        for (AuditFriendship.Pair pair : pairs) {
            JSONObject row = new JSONObject();
            row.put("userA", pair.userA);
            row.put("userB", pair.userB);
            rows.add(row);
        }
        JSONObject body = new JSONObject();
        body.put("pairs", rows);
        List<AuditFriendship.Pair> requested = new ArrayList<>(pairs);
        return request(session, () -> N.API(OneselfService.class).getAuditFriendshipBatch(session.token(),
                operationID(), json(body)), data -> AuditFriendship.parseBatch(data, requested), callback);
    }

    private boolean friendshipReadable(boolean batch) {
        Capabilities value = capabilities.val();
        return value != null && value.canAuditMessages() && auditVisibility.isAuditEnabled()
                && value.hasScope(SCOPE_FRIENDSHIP) && (!batch || value.canBatchAuditFriendship());
    }

    // ---- plumbing ----

    /** Opens the call when subscribed, so a missing server address fails as an answer. */
    private interface Source {
        Observable<ResponseBody> open();
    }

    private interface Parser<T> {
        T parse(JSONObject data) throws Exception;
    }

    /**
     * Reads the envelope off the main thread and answers on it. An answer arriving after the
     * session ended is reported as 401; one that cannot be read or confirmed as -1.
     */
    private <T> Disposable request(AuditSession session, Source source,
            Parser<T> parser, Callback<T> callback) {
        return Observable.defer(source::open).map(CustomerServiceRepository::envelope)
                .compose(N.IOMain())
                .subscribe(payload -> {
                    if (!session.isCurrent()) {
                        callback.onError(401, LOGIN_CHANGED);
                        return;
                    }
                    int code = responseCode(payload);
                    if (code != 0) {
                        callback.onError(code, businessError(payload));
                        return;
                    }
                    T value;
                    try {
                        JSONObject data = payload.getJSONObject("data");
                        value = parser.parse(data == null ? new JSONObject() : data);
                    } catch (Exception e) {
                        L.w(TAG, "unreadable answer: " + e.getMessage());
                        callback.onError(-1, NOT_CONFIRMED);
                        return;
                    }
                    callback.onSuccess(value);
                }, error -> {
                    if (!session.isCurrent()) {
                        callback.onError(401, LOGIN_CHANGED);
                        return;
                    }
                    callback.onError(errorCode(error), UserErrorMessage.fromThrowable(error));
                });
    }

    /** The parsed body; an empty object when it is not JSON, which responseCode reports as -1. */
    private static JSONObject envelope(ResponseBody body) throws java.io.IOException {
        String raw;
        try (ResponseBody owned = body) {
            raw = owned.string();
        }
        try {
            JSONObject payload = JSON.parseObject(raw);
            return payload == null ? new JSONObject() : payload;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    /** Answers a refused call on the main thread, so callers see the same order as for replies. */
    private static <T> Disposable refuse(Callback<T> callback, int code, String message) {
        return Observable.just(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> callback.onError(code, message));
    }

    private static int errorCode(Throwable error) {
        if (error instanceof HttpException) return ((HttpException) error).code();
        return -1;
    }

    private static List<AuditMarker> markers(JSONArray rows) {
        List<AuditMarker> result = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof JSONObject)) continue;
            AuditMarker marker = ((JSONObject) row).to(AuditMarker.class);
            if (marker != null && !TextUtils.isEmpty(marker.userID)) result.add(marker);
        }
        return result;
    }

    private static boolean othersIn(List<AuditMarker> markers, String reviewerID) {
        for (AuditMarker marker : markers) {
            if (!TextUtils.equals(marker.userID, reviewerID)) return true;
        }
        return false;
    }

    private static okhttp3.RequestBody json(JSONObject body) {
        return Parameter.buildJsonBody(body.toJSONString());
    }

    private static String operationID() {
        return UUID.randomUUID().toString();
    }

    private static LoginCertificate certificate() {
        BaseApp app = BaseApp.inst();
        return app == null ? null : app.loginCertificate;
    }

    private static String endpoint() {
        try {
            return text(Constants.getChatTokenUrl());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
