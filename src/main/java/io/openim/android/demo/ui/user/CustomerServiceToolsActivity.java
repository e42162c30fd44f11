/*
 * Lets a user edit customer-service auto-reply settings and a per-user call camera preference.
 * onCreate captures an audit session, wires the listeners, sets the camera switch and then reads
 * the rule from the shared repository. The result fills two switch/text template pairs and a
 * cooldown. Each repository callback, and the camera listener, first checks canUsePage, so nothing
 * touches the views after the page closes or the captured session stops being current. Saving
 * builds a rule from the form, validates it, sends it and then rebinds whatever rule the
 * repository returns.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityCustomerServiceToolsBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.CustomerServiceRepository.AutoReplyRule;
import io.openim.android.ouicore.repository.CustomerServiceRepository.ReplyTemplate;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;

public class CustomerServiceToolsActivity
        extends BaseActivity<BaseViewModel, ActivityCustomerServiceToolsBinding> {
    /**
     * Cooldown choices in seconds offered by the picker; normalizeCooldown keeps a listed value
     * unchanged and clamps any other value into the 30 to 86400 range.
     */
    private static final int[] COOLDOWN_VALUES = {30, 60, 300, 600, 1800, 3600, 21600, 86400};
    private final CustomerServiceRepository repository =
            CustomerServiceRepository.getInstance();
    /**
     * Holds the pending rule read; setting it disposes any earlier read, and onDestroy disposes
     * the current one.
     */
    private final SerialDisposable ruleRead = new SerialDisposable();
    /**
     * Captured once in onCreate; canUsePage rejects all work once this session no longer reports
     * itself current.
     */
    private CustomerServiceRepository.AuditSession pageSession;
    private int cooldownSeconds = 300;
    /**
     * True only while bindCameraPreference sets the switch, so the listener neither writes the
     * preference back nor shows a toast for that change.
     */
    private boolean bindingCameraPreference;
    private boolean saving;
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageSession = repository.captureAuditSession();
        bindViewDataBinding(ActivityCustomerServiceToolsBinding.inflate(getLayoutInflater()));
        bindActions();
        bindCameraPreference();
        loadRule();
    }

    private void bindActions() {
        view.back.back.setOnClickListener(v -> finish());
        view.firstContactSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                renderTemplate(view.firstContactText, isChecked));
        view.offlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                renderTemplate(view.offlineText, isChecked));
        view.cameraAccessSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignores the programmatic change made by bindCameraPreference and any change once the
            // page is unusable.
            if (bindingCameraPreference || !canUsePage()) return;
            CallCameraPreference.setCameraAllowedForCurrentUser(isChecked);
            toast(getString(isChecked
                    ? R.string.customer_call_camera_enabled
                    : R.string.customer_call_camera_disabled));
        });
        view.cooldownRow.setOnClickListener(v -> chooseCooldown());
        view.saveAction.setOnClickListener(v -> saveRule());
    }

    private void bindCameraPreference() {
        bindingCameraPreference = true;
        view.cameraAccessSwitch.setChecked(CallCameraPreference.isCameraAllowedForCurrentUser());
        bindingCameraPreference = false;
    }

    /**
     * On success the loader is hidden and the rule bound; on error the loader is hidden and the
     * message shown; both are skipped once the page is unusable.
     */
    private void loadRule() {
        if (!canUsePage()) return;
        setLoading(true);
        ruleRead.set(repository.getAutoReply(new CustomerServiceRepository.Callback<AutoReplyRule>() {
            @Override
            public void onSuccess(AutoReplyRule result) {
                if (!canUsePage()) return;
                setLoading(false);
                bindRule(result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!canUsePage()) return;
                setLoading(false);
                toast(errorMsg);
            }
        }));
    }

    /**
     * Gate for callbacks and listeners: false once onDestroy has begun, while finishing or
     * destroyed, without a binding, or when the captured session is no longer current.
     */
    private boolean canUsePage() {
        return !closing && !isFinishing() && !isDestroyed() && view != null
                && pageSession != null && pageSession.isCurrent();
    }

    @Override
    protected void onDestroy() {
        // Set before disposing, so a callback that arrives during teardown already sees the page
        // as closed.
        closing = true;
        ruleRead.dispose();
        super.onDestroy();
    }

    private void bindRule(AutoReplyRule rule) {
        // The master flag gates both templates: when it is false, both switches end unchecked
        // whatever each template says.
        boolean masterEnabled = rule.enabled;
        bindTemplate(rule.firstContact, view.firstContactSwitch, view.firstContactText,
                masterEnabled);
        bindTemplate(rule.offline, view.offlineSwitch, view.offlineText, masterEnabled);
        cooldownSeconds = normalizeCooldown(rule.cooldownSeconds);
        renderCooldown();
    }

    private void bindTemplate(ReplyTemplate template, SwitchMaterial switchButton, EditText editText,
                              boolean masterEnabled) {
        // A missing template is treated as a fresh ReplyTemplate, and null text becomes an empty
        // field.
        if (template == null) template = new ReplyTemplate();
        switchButton.setChecked(masterEnabled && template.enabled);
        editText.setText(template.text == null ? "" : template.text);
        // Called explicitly because setChecked fires the change listener only when the state
        // changes, so an unchanged switch would leave the field unrendered.
        renderTemplate(editText, switchButton.isChecked());
    }

    private void renderTemplate(EditText editText, boolean enabled) {
        // A field is editable only when its switch is on and no save is running; the dimming
        // depends on the switch alone.
        editText.setEnabled(enabled && !saving);
        editText.setAlpha(enabled ? 1f : 0.55f);
    }

    private void chooseCooldown() {
        String[] items = new String[COOLDOWN_VALUES.length];
        // A cooldown that is not in COOLDOWN_VALUES, such as 45, leaves the first entry, 30,
        // preselected.
        int checked = 0;
        for (int i = 0; i < COOLDOWN_VALUES.length; i++) {
            items[i] = formatDuration(COOLDOWN_VALUES[i]);
            if (COOLDOWN_VALUES[i] == cooldownSeconds) checked = i;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.customer_reply_cooldown)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    cooldownSeconds = COOLDOWN_VALUES[which];
                    renderCooldown();
                    dialog.dismiss();
                })
                .setNegativeButton(io.openim.android.ouicore.R.string.cancel, null)
                .show();
    }

    private void renderCooldown() {
        view.cooldownValue.setText(formatDuration(cooldownSeconds));
    }

    private void saveRule() {
        if (saving || !canUsePage()) return;
        AutoReplyRule rule = buildRule();
        // The offline template is checked only if the first-contact one passes, so at most one
        // field shows an error.
        if (!validateTemplate(rule.firstContact, view.firstContactText)
                || !validateTemplate(rule.offline, view.offlineText)) {
            return;
        }
        setSaving(true);
        repository.setAutoReply(rule, new CustomerServiceRepository.Callback<AutoReplyRule>() {
            @Override
            public void onSuccess(AutoReplyRule result) {
                if (!canUsePage()) return;
                setSaving(false);
                // Rebinds from the returned rule so the form shows what was stored, including a
                // normalized cooldown.
                bindRule(result);
                toast(getString(R.string.customer_settings_saved));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!canUsePage()) return;
                setSaving(false);
                toast(errorMsg);
            }
        });
    }

    private AutoReplyRule buildRule() {
        AutoReplyRule rule = new AutoReplyRule();
        rule.firstContact = template(view.firstContactSwitch.isChecked(), view.firstContactText);
        rule.offline = template(view.offlineSwitch.isChecked(), view.offlineText);
        // The master flag is derived: it is true when either template is switched on, which lets
        // bindRule restore both switches from it.
        rule.enabled = rule.firstContact.enabled || rule.offline.enabled;
        // Fields not editable on this page are sent with fixed defaults.
        rule.outsideWorkingHours = new ReplyTemplate();
        rule.workDays = new ArrayList<>();
        rule.workStartMinutes = 9 * 60;
        rule.workEndMinutes = 18 * 60;
        rule.cooldownSeconds = cooldownSeconds;
        rule.timezone = "Asia/Shanghai";
        return rule;
    }

    private ReplyTemplate template(boolean enabled, EditText editText) {
        ReplyTemplate template = new ReplyTemplate();
        template.enabled = enabled;
        // Text is trimmed, so a field holding only spaces counts as empty in validateTemplate.
        template.text = editText.getText() == null ? "" : editText.getText().toString().trim();
        return template;
    }

    private boolean validateTemplate(ReplyTemplate template, EditText editText) {
        // A disabled template passes whatever its text; an enabled one needs non-empty text, or
        // the field gets an error and focus.
        if (!template.enabled || !TextUtils.isEmpty(template.text)) return true;
        editText.setError(getString(R.string.customer_reply_hint));
        editText.requestFocus();
        return false;
    }

    private void setLoading(boolean loading) {
        view.loadingState.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the content's space in the layout while loading.
        view.contentScroll.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        view.saveAction.setEnabled(!loading && !saving);
        view.saveAction.setAlpha(loading ? 0.55f : 1f);
    }

    private void setSaving(boolean value) {
        saving = value;
        view.saveAction.setEnabled(!value);
        view.saveAction.setAlpha(value ? 0.55f : 1f);
        view.saveAction.setText(value
                ? R.string.customer_settings_saving : R.string.customer_save_settings);
        // Re-renders both fields so they lock during a save and afterwards follow their switches
        // again.
        renderTemplate(view.firstContactText, view.firstContactSwitch.isChecked());
        renderTemplate(view.offlineText, view.offlineSwitch.isChecked());
    }

    private int normalizeCooldown(int seconds) {
        for (int value : COOLDOWN_VALUES) {
            if (value == seconds) return seconds;
        }
        // Unlisted values are kept but clamped: 0 or a negative value becomes 300, 10 becomes 30,
        // 45 stays 45, and 100000 becomes 86400.
        return Math.max(30, Math.min(86400, seconds <= 0 ? 300 : seconds));
    }

    private String formatDuration(int seconds) {
        // Integer division truncates, so 90 shows as 1 minute and 5400 as 1 hour.
        if (seconds < 60) return seconds + "秒";
        if (seconds < 3600) return seconds / 60 + "分钟";
        return seconds / 3600 + "小时";
    }
}
