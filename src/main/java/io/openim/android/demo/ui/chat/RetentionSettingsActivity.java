package io.openim.android.demo.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import io.openim.android.demo.R;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.DelegatedTypingApi;
import io.openim.android.ouicore.repository.RetentionExchange;
import io.openim.android.ouicore.repository.RetentionPolicy;
import io.openim.android.ouicore.repository.RetentionPolicyCache;
import io.openim.android.ouicore.repository.RetentionPolicySync;
import okhttp3.ResponseBody;

/**
 * The automatic cleanup of one single chat (extra peerUserID, from the retention notice's
 * 「设置」): the policy with this peer, read through the account's policy cache, and a switch that
 * turns the cleanup on (7 days) or off. The switch saves at once; there is no save step.
 */
public class RetentionSettingsActivity extends BaseActivity<BaseViewModel, ViewDataBinding> {
    /** The signed-in account's policies; binding another account or token clears it. */
    private static final RetentionPolicyCache CACHE = new RetentionPolicyCache(
            System::currentTimeMillis,
            (delay, task) -> new Handler(Looper.getMainLooper()).postDelayed(task, delay));

    private String peer;
    private SwitchCompat toggle;
    private TextView status;
    private boolean loading;
    private boolean saving;
    private boolean rendering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention_settings);
        peer = getIntent().getStringExtra("peerUserID");
        toggle = findViewById(R.id.retentionSwitch);
        status = findViewById(R.id.retentionStatus);
        findViewById(R.id.retentionBack).setOnClickListener(v -> finish());
        // render raises rendering while it sets the switch, so only the user's changes are saved.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!rendering) save(isChecked);
        });
        CACHE.bind(DelegatedTypingApi.actor(), DelegatedTypingApi.token());
        render();
        // Skipped while another refresh runs or its back-off lasts; the cache then shows what it has.
        CACHE.refresh(this::load);
    }

    /** The cache's loader: scans every page of the account's policies. */
    private void load(BooleanSupplier fresh, RetentionPolicySync.Callback done) {
        loading = true;
        render();
        RetentionPolicySync.scan(DelegatedTypingApi.actor(), (request, page) -> {
            // A refresh the cache no longer waits for reads no further page.
            if (!fresh.getAsBoolean()) {
                page.failure("stale");
                return;
            }
            N.API(OneselfService.class)
                    .listRetentionPolicies(Parameter.buildJsonBody(request.toJSONString()))
                    .map(ResponseBody::string)
                    .compose(N.IOMain())
                    .subscribe(body -> {
                        JSONObject data = data(body);
                        if (data == null) page.failure(getString(R.string.retention_settings_failed));
                        else page.success(data);
                    }, e -> page.failure(getString(R.string.retention_settings_failed)));
        }, new RetentionPolicySync.Callback() {
            @Override
            public void success(List<RetentionPolicy> snapshot) {
                done.success(snapshot);
                loading = false;
                render();
            }

            @Override
            public void failure(String message) {
                done.failure(message);
                loading = false;
                render();
                if (!isDestroyed()) toast(message);
            }
        });
    }

    /** Sets the policy with this peer to 7 days (on) or 0 (off); the answer goes into the cache. */
    private void save(boolean on) {
        if (loading || saving) {
            render();
            return;
        }
        saving = true;
        render();
        N.API(OneselfService.class)
                .setRetentionPolicy(new Parameter().add("peerUserID", peer).add("days", on ? 7 : 0)
                        .buildJsonBody())
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(body -> {
                    saving = false;
                    try {
                        RetentionPolicy policy = RetentionPolicy.parse(data(body), peer);
                        RetentionExchange.validateScope(policy, DelegatedTypingApi.actor(), peer);
                        CACHE.remember(policy);
                    } catch (IllegalArgumentException e) {
                        if (!isDestroyed()) toast(getString(R.string.retention_settings_failed));
                    }
                    render();
                }, e -> {
                    saving = false;
                    render();
                    if (!isDestroyed()) toast(getString(R.string.retention_settings_failed));
                });
    }

    /** The data of an answer with errCode 0, else null. */
    private static JSONObject data(String body) {
        JSONObject object = JSON.parseObject(body);
        return object != null && object.get("errCode") instanceof Integer && object.getIntValue("errCode") == 0
                ? object.getJSONObject("data") : null;
    }

    /** A pair without a policy is not cleaned up: the switch shows off. */
    private void render() {
        if (isDestroyed()) return;
        RetentionPolicy policy = CACHE.get(peer);
        rendering = true;
        toggle.setChecked(policy != null && policy.days > 0);
        rendering = false;
        toggle.setEnabled(!loading && !saving && (policy == null || policy.canChange()));
        status.setText(loading ? getString(R.string.retention_settings_loading)
                : policy == null ? getString(R.string.retention_settings_off) : policy.summary());
    }
}
