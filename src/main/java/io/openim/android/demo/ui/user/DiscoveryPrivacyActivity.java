/*
 * Shows three discovery-privacy switches (QR code, ID search, phone search), loads their values
 * from the repository when the screen opens and writes each change back one field at a time. The
 * loading and saving flags allow only one request in flight and disable every control meanwhile. A
 * change is applied to the local settings object first, then replaced by the settings the
 * repository returns, or flipped back on error. Each repository callback returns early once the
 * activity is finishing or destroyed. The rendering flag stops the switch listeners from treating
 * render's own setChecked calls as user edits.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityDiscoveryPrivacyBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.repository.DiscoveryPrivacyRepository;

public final class DiscoveryPrivacyActivity extends BaseActivity<BaseViewModel, ActivityDiscoveryPrivacyBinding> {
    private final DiscoveryPrivacyRepository repository = DiscoveryPrivacyRepository.getInstance();
    /**
     * Null until a load succeeds, and set back to null when a load fails; while null, every row
     * and switch is disabled and the status text offers a retry.
     */
    private DiscoveryPrivacyRepository.Settings settings;
    private boolean loading;
    private boolean saving;
    /**
     * True only while render calls setChecked, so the switch listeners skip those programmatic
     * changes instead of sending them to the repository.
     */
    private boolean rendering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityDiscoveryPrivacyBinding.inflate(getLayoutInflater()));
        sink();
        bindListeners();
        loadSettings();
    }

    private void bindListeners() {
        view.back.back.setOnClickListener(v -> finish());
        // A row click passes the switch's current state and toggle inverts it: a checked QR switch
        // becomes update("allowQRCode", false).
        view.qrCodeRow.setOnClickListener(v -> toggle(
                "allowQRCode",
                view.qrCodeSwitch.isChecked()
        ));
        view.idSearchRow.setOnClickListener(v -> toggle(
                "allowIDSearch",
                view.idSearchSwitch.isChecked()
        ));
        view.phoneSearchRow.setOnClickListener(v -> toggle(
                "allowPhoneSearch",
                view.phoneSearchSwitch.isChecked()
        ));
        // setChecked from render also fires this listener, and that is why the rendering check is
        // needed; without it each render would start a save.
        view.qrCodeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!rendering) update("allowQRCode", isChecked);
        });
        view.idSearchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!rendering) update("allowIDSearch", isChecked);
        });
        view.phoneSearchSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!rendering) update("allowPhoneSearch", isChecked);
        });
        // The status text acts as a retry button only when no load is running and no settings are
        // held, which is the state in which render shows the retry label.
        view.statusText.setOnClickListener(v -> {
            if (!loading && settings == null) loadSettings();
        });
    }

    private void loadSettings() {
        // A load is dropped while a save is pending, and so is a second load.
        if (loading || saving) return;
        loading = true;
        // Rendering before the request shows the progress bar and loading text and disables the
        // controls until a callback arrives.
        render();
        repository.get(new DiscoveryPrivacyRepository.Callback() {
            @Override
            public void onSuccess(DiscoveryPrivacyRepository.Settings result) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                settings = result;
                render();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isFinishing() || isDestroyed()) return;
                loading = false;
                // Clearing settings on failure keeps the controls disabled and makes the status
                // text tappable for another load.
                settings = null;
                render();
                toast(errMsg);
            }
        });
    }

    private void toggle(String field, boolean currentValue) {
        if (settings == null || loading || saving) return;
        update(field, !currentValue);
    }

    private void update(String field, boolean value) {
        // When an edit is refused, render resets the switches to the stored values, which undoes a
        // flip the user already made on the switch itself.
        if (settings == null || loading || saving) {
            render();
            return;
        }
        // saving is set before applyLocal and render, so the render that follows disables the
        // controls. For a row click, that render's setChecked flips the switch while rendering is
        // true, so no second update starts.
        saving = true;
        applyLocal(field, value);
        render();
        repository.set(field, value, new DiscoveryPrivacyRepository.Callback() {
            @Override
            public void onSuccess(DiscoveryPrivacyRepository.Settings result) {
                if (isFinishing() || isDestroyed()) return;
                saving = false;
                // The settings object returned by the repository replaces the local one, so its
                // values win over the local edit.
                settings = result;
                render();
                toast(getString(R.string.discovery_privacy_saved));
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isFinishing() || isDestroyed()) return;
                saving = false;
                // The failed edit is undone by applying the opposite value to the same field.
                applyLocal(field, !value);
                render();
                toast(errMsg);
            }
        });
    }

    /**
     * Does nothing when no settings are loaded; a field name other than the three known ones
     * changes nothing.
     */
    private void applyLocal(String field, boolean value) {
        if (settings == null) return;
        if ("allowQRCode".equals(field)) {
            settings.allowQRCode = value;
        } else if ("allowIDSearch".equals(field)) {
            settings.allowIDSearch = value;
        } else if ("allowPhoneSearch".equals(field)) {
            settings.allowPhoneSearch = value;
        }
    }

    private void render() {
        boolean hasSettings = settings != null;
        // Controls are enabled only when settings are present and neither a load nor a save is
        // running.
        boolean enabled = hasSettings && !loading && !saving;
        rendering = true;
        view.qrCodeSwitch.setChecked(hasSettings && settings.allowQRCode);
        view.idSearchSwitch.setChecked(hasSettings && settings.allowIDSearch);
        view.phoneSearchSwitch.setChecked(hasSettings && settings.allowPhoneSearch);
        rendering = false;

        view.qrCodeRow.setEnabled(enabled);
        view.idSearchRow.setEnabled(enabled);
        view.phoneSearchRow.setEnabled(enabled);
        view.qrCodeSwitch.setEnabled(enabled);
        view.idSearchSwitch.setEnabled(enabled);
        view.phoneSearchSwitch.setEnabled(enabled);
        // The card is dimmed to 0.58 with no settings and to 0.72 while saving; otherwise it is
        // fully opaque.
        view.settingsCard.setAlpha(hasSettings ? (saving ? 0.72f : 1f) : 0.58f);
        view.statusProgress.setVisibility(loading || saving ? android.view.View.VISIBLE : android.view.View.GONE);

        // The status text shows loading first, then saving, then the retry label when settings are
        // missing; it is hidden only when idle with settings present.
        if (loading) {
            view.statusText.setVisibility(android.view.View.VISIBLE);
            view.statusText.setText(R.string.discovery_privacy_loading);
        } else if (saving) {
            view.statusText.setVisibility(android.view.View.VISIBLE);
            view.statusText.setText(R.string.discovery_privacy_saving);
        } else if (!hasSettings) {
            view.statusText.setVisibility(android.view.View.VISIBLE);
            view.statusText.setText(R.string.discovery_privacy_retry);
        } else {
            view.statusText.setVisibility(android.view.View.GONE);
        }
    }
}
