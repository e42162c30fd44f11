package io.openim.android.ouicore.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import okhttp3.ResponseBody;

public final class RetentionNoticeApi {
    public static final MutableLiveData<String[]> hints = new MutableLiveData<>();
    /** The signed-in account's policies; binding another account or token clears it. */
    public static final RetentionPolicyCache policies = new RetentionPolicyCache(
        System::currentTimeMillis,
        (delay, task) -> new Handler(Looper.getMainLooper()).postDelayed(task, delay));
    /** The peer whose policy a change event has refreshed in policies. */
    public static final MutableLiveData<String> policyChanges = new MutableLiveData<>();

    public static void consume(String payload) {
        String[] hint = RetentionNotice.hint(payload, DelegatedTypingApi.actor());
        if (
            hint != null
        ) {
            // LiveData.setValue must run on the main thread, so the hint is posted there from
            // whatever thread called consume.
            new Handler(Looper.getMainLooper()).post(() -> hints.setValue(hint));
        }
        RetentionPolicyHint change = RetentionPolicyHint.parse(payload, DelegatedTypingApi.actor());
        if (
            change != null
        ) new Handler(Looper.getMainLooper()).post(() -> refresh(change));
    }

    /** A policy changed (on this or another device): the cache reads it when it holds an older one. */
    private static void refresh(RetentionPolicyHint change) {
        policies.bind(DelegatedTypingApi.actor(), DelegatedTypingApi.token());
        if (
            !policies.stale(change.peer, change.version)
        ) return;
        policies.refresh((fresh, done) -> load(fresh, new RetentionPolicySync.Callback() {
            @Override
            public void success(List<RetentionPolicy> snapshot) {
                done.success(snapshot);
                policyChanges.setValue(change.peer);
            }

            @Override
            public void failure(String message) {
                done.failure(message);
            }
        }));
    }

    /** The cache's loader: scans every page of the account's policies. */
    public static void load(BooleanSupplier fresh, RetentionPolicySync.Callback done) {
        RetentionPolicySync.scan(DelegatedTypingApi.actor(), (request, page) -> {
            // A refresh the cache no longer waits for reads no further page.
            if (
                !fresh.getAsBoolean()
            ) {
                page.failure("stale");
                return;
            }
            String failed = BaseApp.inst().getString(R.string.retention_settings_failed);
            N.API(OneselfService.class)
                .listRetentionPolicies(Parameter.buildJsonBody(request.toJSONString()))
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(body -> {
                    JSONObject data = data(body);
                    if (data == null) page.failure(failed);
                    else page.success(data);
                }, e -> page.failure(failed));
        }, done);
    }

    /** The data of an answer with errCode 0, else null. */
    public static JSONObject data(String body) {
        JSONObject object = JSON.parseObject(body);
        return object != null && object.get("errCode") instanceof Integer && object.getIntValue("errCode") == 0
            ? object.getJSONObject("data") : null;
    }
}
