/*
 * Sends extended capability requests for the session captured at construction, and keeps a
 * pending-operation store in private preferences. Each public call first passes gate, which checks
 * that the captured user ID and token still match the live login certificate and that the
 * capability flag allows the call. It then builds a JSON body and passes the service Observable to
 * request. request unwraps the errCode/data envelope, runs a per-call parser or validator, and
 * reports through Callback. Results that arrive after close or after a session change are dropped
 * with no callback.
 */
package io.openim.android.ouicore.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.AuditExtendedService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import okhttp3.ResponseBody;

/** Current-session client for extended audit backend capabilities. */
public final class AuditExtendedRepository {
    /**
     * Callers get success or failure per call, but none at all when the session is no longer
     * current at response time. Failure codes used here are 401 for a changed session, 403 for a
     * missing capability, 400 for a bad voice body, the server errCode, or -1 when the result
     * cannot be confirmed.
     */
    public interface Callback<T> {
        void success(T data);
        void failure(int code, String error);
    }
    /**
     * Turns the data object into the callback's result; any exception it throws becomes a -1
     * failure in request.
     */
    private interface Parser<T> { T parse(JSONObject data); }

    /**
     * Captured once; both values become empty when there is no certificate, which keeps current
     * false for the life of this instance.
     */
    private final String reviewer;
    private final String token;
    /**
     * Public so callers can prepare a record before sending and mark it completed after a
     * confirmed result; records are keyed through key().
     */
    public final AuditPendingOperationStore pending;
    private final CompositeDisposable requests = new CompositeDisposable();
    private boolean closed;

    public AuditExtendedRepository(Context context) {
        LoginCertificate cert = BaseApp.inst().loginCertificate;
        reviewer = cert == null ? "" : cert.userID;
        token = cert == null ? "" : cert.chatToken;
        // One preferences file holds records for every account; the reviewer is part of each key,
        // so records of different accounts stay apart.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
            "audit_pending_operations_v1", Context.MODE_PRIVATE);
        pending = new AuditPendingOperationStore(new AuditPendingOperationStore.Storage() {
            @Override public String read(String key) { return prefs.getString(key, ""); }
            @Override public boolean write(String key, String value) {
                // commit, not apply, so write and remove return the real synchronous outcome,
                // which the store turns into an exception when false.
                return prefs.edit().putString(key, value).commit();
            }
            @Override public boolean remove(String key) {
                return prefs.edit().remove(key).commit();
            }
        });
    }

    /**
     * False after close, after logout (null certificate), or when the live certificate carries
     * another user ID or token than the one captured here.
     */
    public boolean current() {
        LoginCertificate cert = BaseApp.inst().loginCertificate;
        return !closed && cert != null && reviewer != null && !reviewer.isEmpty()
            && token != null && !token.isEmpty() && reviewer.equals(cert.userID)
            && token.equals(cert.chatToken);
    }

    /**
     * Scopes the key to the reviewer captured at construction, not to the live certificate.
     */
    public String key(String kind, String root, String owner) {
        return AuditPendingOperationStore.key(reviewer, kind, root, owner);
    }

    /**
     * Afterwards gate fails with 401 and in-flight results are ignored, because current stays
     * false.
     */
    public void close() { closed = true; requests.dispose(); }

    /**
     * May be null before capabilities are loaded, so every caller checks for null before reading a
     * flag.
     */
    private CustomerServiceRepository.Capabilities caps() {
        return CustomerServiceRepository.getInstance().capabilities.val();
    }

    /**
     * The session check comes first, so a stale session reports 401 even when the capability is
     * also missing. A false result means failure was already reported, and the caller must return.
     */
    private boolean gate(boolean allowed, Callback<?> callback) {
        if (!current()) {
            callback.failure(401, "登录状态已变化，请重新进入");
            return false;
        }
        if (!allowed) {
            callback.failure(403, "服务端尚未启用此能力或权限已变化，请刷新后重试");
            return false;
        }
        return true;
    }

    private AuditExtendedService api() {
        return N.APIWithoutReplay(AuditExtendedService.class);
    }

    public void clearOwner(JSONObject body, Callback<JSONObject> callback) {
        // The validator also gets the original request body, so the result is checked against what
        // was asked; a throw from it becomes a -1 failure.
        if (!gate(caps() != null && caps().canClearAuditOwnerHistory(), callback)) return;
        request(
            api().clearOwner(token, Parameter.buildJsonBody(body.toJSONString())),
            data -> { AuditExtendedPolicy.validateClearResult(body, data); return data; },
            callback);
    }

    public void sendCard(JSONObject body, Callback<JSONObject> callback) {
        // Card sending also requires OwnerVisibleUnreadService to be negotiated, unlike
        // findCardUser below.
        if (!gate(caps() != null && caps().canProxySendAuditCard()
            && OwnerVisibleUnreadService.getInstance().isNegotiated(), callback)) return;
        request(
            api().sendCard(token, Parameter.buildJsonBody(body.toJSONString())),
            data -> { AuditExtendedPolicy.validateCardResult(data); return data; },
            callback);
    }

    public void findCardUser(String query, Callback<JSONObject> callback) {
        if (!gate(caps() != null && caps().canProxySendAuditCard(), callback)) return;
        JSONObject body = new JSONObject();
        body.put("keyword", query);
        request(api().findCardUser(token, Parameter.buildJsonBody(body.toJSONString())),
            AuditExtendedPolicy::parseCardUser, callback);
    }

    public void sendVoice(JSONObject body, Callback<JSONObject> callback) {
        if (!gate(caps() != null && caps().canProxySendAuditVoice()
            && OwnerVisibleUnreadService.getInstance().isNegotiated(), callback)) return;
        // Runs after gate, so session and capability failures take precedence. Otherwise the body
        // is rejected locally with 400 unless contentType is 103 and a voice object is present.
        if (body.getIntValue("contentType") != 103 || body.getJSONObject("voice") == null) {
            callback.failure(400, "语音请求无效");
            return;
        }
        request(
            api().sendVoice(token, Parameter.buildJsonBody(body.toJSONString())),
            data -> { AuditExtendedPolicy.validateProxyResult(data); return data; },
            callback);
    }

    public void sendVideo(JSONObject body, Callback<JSONObject> callback) {
        // Unlike voice and card, video needs no negotiation check.
        if (!gate(caps() != null && caps().canProxySendAuditVideo(), callback)) return;
        request(
            api().sendVideo(token, Parameter.buildJsonBody(body.toJSONString())),
            data -> { AuditExtendedPolicy.validateProxyResult(data); return data; },
            callback);
    }

    /**
     * owner is both sent as targetUserID and passed to parseContact for the returned policy.
     */
    public void getContact(String owner, Callback<AuditExtendedPolicy.ContactPolicy> callback) {
        if (!gate(caps() != null && caps().canManageAuditContactPolicy(), callback)) return;
        request(
            api().getContactPolicy(token, new Parameter()
                .add("targetUserID", owner).buildJsonBody()),
            data -> AuditExtendedPolicy.parseContact(data, owner), callback);
    }

    public void setContact(AuditExtendedPolicy.ContactPolicy current,
                           boolean strangerPolicy,
                           Callback<AuditExtendedPolicy.ContactPolicy> callback) {
        if (!gate(caps() != null && caps().canManageAuditContactPolicy(), callback)) return;
        request(
            api().setContactPolicy(token, Parameter.buildJsonBody(
                AuditExtendedPolicy.contactBody(current, strangerPolicy).toJSONString())),
            data -> {
                AuditExtendedPolicy.ContactPolicy confirmed = AuditExtendedPolicy
                    .parseContact(data, current.userID);
                // Accepted only when the server echoes the requested stranger flag with a strictly
                // higher revision. For example, a current revision of 4 and a reply revision of 4
                // throws, and the caller gets -1.
                if (confirmed.blockStrangers != strangerPolicy
                    || confirmed.revision <= current.revision) {
                    throw new IllegalArgumentException("联系设置结果未确认，请刷新");
                }
                return confirmed;
            },
            callback);
    }

    private <T> void request(
        Observable<ResponseBody> source,
        Parser<T> parser,
        Callback<T> callback
    ) {
        // Each subscription is held in requests so close can cancel it.
        requests.add(source.map(ResponseBody::string)
            .compose(N.IOMain())
            .subscribe(raw -> {
                // Stale-session responses are dropped without any callback.
                if (!current()) return;
                try {
                    JSONObject body = JSON.parseObject(raw);
                    // A reply without errCode counts as unconfirmed, not as success.
                    if (body == null || !body.containsKey("errCode")) {
                        throw new IllegalArgumentException("服务响应未确认");
                    }
                    int code = body.getIntValue("errCode");
                    if (code != 0) {
                        // errDlt is preferred, then errMsg, then a generic message.
                        String message = body.getString("errDlt");
                        if (message == null || message.isEmpty()) message = body.getString("errMsg");
                        callback.failure(code, message == null ? "操作未完成，请刷新后重试" : message);
                        return;
                    }
                    JSONObject data = body.getJSONObject("data");
                    // Success requires a data object; a null data object becomes a -1 failure.
                    if (data == null) throw new IllegalArgumentException("服务响应未确认");
                    callback.success(parser.parse(data));
                } catch (Exception e) {
                    callback.failure(-1, "结果未确认，请刷新或沿用原请求重试");
                }
            }, e -> {
                // Transport errors are reported only while the session is still current.
                if (current()) callback.failure(-1, "网络请求结果未确认，请刷新或沿用原请求重试");
            }));
    }
}
