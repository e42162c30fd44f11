package io.openim.android.demo.ui.user;

import android.content.Intent;
import android.os.Bundle;

import io.openim.android.demo.databinding.ActivityAccountSettingBinding;
import io.openim.android.ouicore.base.BasicActivity;

/**
 * Account settings, opened from the "me" tab: discovery privacy (who may find this account by QR
 * code, ID or phone) and the reports this account filed.
 */
public class AccountSettingActivity extends BasicActivity<ActivityAccountSettingBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewBinding(ActivityAccountSettingBinding.inflate(getLayoutInflater()));
        listener();
    }

    private void listener() {
        view.back.setOnClickListener(this::toBack);
        view.discoveryPrivacy.setOnClickListener(v ->
                startActivity(new Intent(this, DiscoveryPrivacyActivity.class)));
        view.myReports.setOnClickListener(v ->
                startActivity(new Intent(this, ReportListActivity.class)));
    }
}
