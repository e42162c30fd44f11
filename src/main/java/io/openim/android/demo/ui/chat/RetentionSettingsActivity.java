package io.openim.android.demo.ui.chat;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;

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
import io.openim.android.ouicore.repository.RetentionNoticeApi;
import io.openim.android.ouicore.repository.RetentionPolicy;
import io.openim.android.ouicore.repository.RetentionPolicyCache;
import io.openim.android.ouicore.repository.RetentionPolicySync;
import io.openim.android.ouicore.widget.CommonDialog;
import okhttp3.ResponseBody;

/**
 * The automatic cleanup of one single chat (extra peerUserID, from the retention notice's
 * 「设置」): the policy with this peer, read through the account's policy cache (which a change
 * made on another device refreshes too), and a switch that turns the cleanup on (7 days) or off.
 * A turn of the switch asks for the policy's confirmation, then saves.
 */
public class RetentionSettingsActivity extends BaseActivity<BaseViewModel, ViewDataBinding> {
    /** The signed-in account's policies, shared with the change events. */
    private static final RetentionPolicyCache CACHE = RetentionNoticeApi.policies;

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
        RetentionNoticeApi.policyChanges.observe(this, changed -> {
            if (peer != null && peer.equals(changed)) render();
        });
        render();
        // Skipped while another refresh runs or its back-off lasts; the cache then shows what it has.
        CACHE.refresh(this::load);
    }

    /** The cache's loader, shown as loading while it reads. */
    private void load(BooleanSupplier fresh, RetentionPolicySync.Callback done) {
        loading = true;
        render();
        RetentionNoticeApi.load(fresh, new RetentionPolicySync.Callback() {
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

    /**
     * Asks for the confirmation the shown policy words for the change (a pair without a policy
     * has none), then saves it; cancelling puts the switch back.
     */
    private void save(boolean on) {
        if (loading || saving) {
            render();
            return;
        }
        int days = on ? 7 : 0;
        RetentionPolicy shown = CACHE.get(peer);
        if (shown == null) {
            send(days, null);
            return;
        }
        CommonDialog dialog = new CommonDialog(this);
        dialog.getMainView().tips.setText(shown.confirmation(days));
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setOnClickListener(v -> {
            dialog.dismiss();
            send(days, shown.version);
        });
        dialog.setOnDismissListener(d -> {
            if (!saving) render();
        });
        dialog.show();
    }

    /**
     * Sets the policy with this peer to days (7 on, 0 off); the answer goes into the cache. A
     * change the peer made since the version the user saw (basis) is shown instead of overwritten.
     */
    private void send(int days, Long basis) {
        RetentionPolicy current = CACHE.get(peer);
        if (current != null && current.wasUpdatedByPeerSince(basis)) {
            render();
            toast(getString(R.string.retention_settings_changed_by_peer));
            return;
        }
        saving = true;
        render();
        N.API(OneselfService.class)
                .setRetentionPolicy(new Parameter().add("peerUserID", peer).add("days", days)
                        .buildJsonBody())
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(body -> {
                    saving = false;
                    try {
                        RetentionPolicy policy = RetentionPolicy.parse(RetentionNoticeApi.data(body), peer);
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
