/*
 * Shows message notification and background delivery switches, each stored through a settings
 * helper. Initial states are loaded before any listener is attached, so filling the screen writes
 * nothing back. Tapping a row flips its switch, and the switch listener then saves the value. The
 * VivoSystemCalls switch also refreshes push registration. The two background switches also notify
 * BackgroundDeliveryCoordinator.
 */
package io.openim.android.demo.ui.user;

import android.os.Bundle;
import android.view.View;

import io.openim.android.demo.databinding.ActivityMessageNotificationBinding;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.demo.services.BackgroundDeliverySettings;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.ouicalling.VivoSystemCalls;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.utils.MessageNoticeSettings;

public class MessageNotificationSettingsActivity extends BaseActivity<BaseViewModel, ActivityMessageNotificationBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityMessageNotificationBinding.inflate(getLayoutInflater()));
        // Must come before listener. setChecked here runs while no change listener is attached, so
        // loading values does not save them again or trigger a refresh.
        bindData();
        listener();
    }

    private void bindData() {
        // The row appears only when VivoSystemCalls.isVivoDevice() returns true. Its switch state
        // is still loaded either way.
        view.vivoCallRow.setVisibility(VivoSystemCalls.isVivoDevice() ? View.VISIBLE : View.GONE);
        view.vivoCallSwitch.setChecked(VivoSystemCalls.enabled(this));
        view.bannerSwitch.setChecked(MessageNoticeSettings.isInAppBannerEnabled(this));
        view.soundSwitch.setChecked(MessageNoticeSettings.isInAppSoundEnabled(this));
        view.keepAliveSwitch.setChecked(BackgroundDeliverySettings.isKeepAliveServiceEnabled(this));
        view.backgroundConnectionSwitch.setChecked(BackgroundDeliverySettings.isBackgroundConnectionEnabled(this));
    }

    private void listener() {
        view.back.back.setOnClickListener(v -> finish());
        // Row taps only flip the switch. Saving is left to the switch's change listener, so row
        // taps and direct switch taps take the same path.
        view.vivoCallRow.setOnClickListener(v ->
            view.vivoCallSwitch.setChecked(!view.vivoCallSwitch.isChecked()));
        view.vivoCallSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            VivoSystemCalls.setEnabled(this, isChecked);
            // Runs after the new value is stored, passing "vivo_call_setting" as the reason tag.
            VendorPushHelper.refreshRegistration(this, "vivo_call_setting");
        });

        view.bannerRow.setOnClickListener(v ->
            view.bannerSwitch.setChecked(!view.bannerSwitch.isChecked()));
        view.soundRow.setOnClickListener(v ->
            view.soundSwitch.setChecked(!view.soundSwitch.isChecked()));
        view.keepAliveRow.setOnClickListener(v ->
            view.keepAliveSwitch.setChecked(!view.keepAliveSwitch.isChecked()));
        view.backgroundConnectionRow.setOnClickListener(v ->
            view.backgroundConnectionSwitch.setChecked(!view.backgroundConnectionSwitch.isChecked()));

        view.bannerSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
            MessageNoticeSettings.setInAppBannerEnabled(this, isChecked));
        view.soundSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
            MessageNoticeSettings.setInAppSoundEnabled(this, isChecked));
        view.keepAliveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BackgroundDeliverySettings.setKeepAliveServiceEnabled(this, isChecked);
            // Called after the value is stored. The background connection switch below follows the
            // same order.
            BackgroundDeliveryCoordinator.onSettingsChanged(this);
        });
        view.backgroundConnectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BackgroundDeliverySettings.setBackgroundConnectionEnabled(this, isChecked);
            BackgroundDeliveryCoordinator.onSettingsChanged(this);
        });
    }
}
