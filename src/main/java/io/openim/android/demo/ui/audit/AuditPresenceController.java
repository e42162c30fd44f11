package io.openim.android.demo.ui.audit;

import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.ResponseBody;

/**
 * Real presence of audited users, read once per user every 30 seconds at most and bound to views.
 * A recycled view gets only the answer for the user it shows now. Without the presence capability
 * the callback gets null ("unavailable"). Reads stop when the owner is destroyed.
 */
final class AuditPresenceController implements DefaultLifecycleObserver {
    interface Callback {
        void onPresence(AuditPresenceSnapshot snapshot);
    }

    private static final long FRESH_MS = 30000L;

    private final Map<String, AuditPresenceSnapshot> cache = new HashMap<>();
    private final Map<String, Long> readAt = new HashMap<>();
    private final CompositeDisposable reads = new CompositeDisposable();
    private boolean destroyed;

    AuditPresenceController(LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }

    void bind(View view, String userID, Callback callback) {
        if (view == null || callback == null) return;
        view.setTag(io.openim.android.demo.R.id.auditPresenceUser, userID);
        CustomerServiceRepository.Capabilities capabilities =
                CustomerServiceRepository.getInstance().capabilities.val();
        if (TextUtils.isEmpty(userID) || capabilities == null
                || !capabilities.canReadAuditRealPresence()) {
            callback.onPresence(null);
            return;
        }
        callback.onPresence(cache.get(userID));
        Long last = readAt.get(userID);
        long now = System.currentTimeMillis();
        if (destroyed || last != null && now - last < FRESH_MS) return;
        readAt.put(userID, now);
        String token = BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : BaseApp.inst().loginCertificate.chatToken;
        JSONObject body = new JSONObject();
        body.put("userIDs", Collections.singletonList(userID));
        reads.add(N.API(OneselfService.class)
                .getAuditRealPresence(token, UUID.randomUUID().toString(),
                        Parameter.buildJsonBody(body.toJSONString()))
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(raw -> {
                    JSONObject payload = JSON.parseObject(raw);
                    AuditPresenceSnapshot snapshot = null;
                    if (payload != null && CustomerServiceRepository.responseCode(payload) == 0) {
                        snapshot = AuditPresenceSnapshot.parse(payload.getJSONObject("data"),
                                new ArrayList<>(Collections.singletonList(userID))).get(userID);
                    }
                    if (snapshot == null) readAt.remove(userID);
                    else cache.put(userID, snapshot);
                    deliver(view, userID, callback, snapshot);
                }, error -> {
                    readAt.remove(userID);
                    deliver(view, userID, callback, cache.get(userID));
                }));
    }

    private void deliver(View view, String userID, Callback callback,
                         AuditPresenceSnapshot snapshot) {
        if (destroyed || !TextUtils.equals(userID,
                (String) view.getTag(io.openim.android.demo.R.id.auditPresenceUser))) return;
        callback.onPresence(snapshot);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        destroyed = true;
        reads.dispose();
        owner.getLifecycle().removeObserver(this);
    }
}
