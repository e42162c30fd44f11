package io.openim.android.demo.ui.user;

import android.content.Intent;
import android.os.Bundle;

import io.openim.android.demo.databinding.ActivityAccountSecurityBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;

/**
 * Account security, opened from the "me" tab: change the login password, see the login records
 * and deactivate the account.
 */
public class AccountSecurityActivity
        extends BaseActivity<BaseViewModel, ActivityAccountSecurityBinding> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityAccountSecurityBinding.inflate(getLayoutInflater()));
        sink();
        listener();
    }

    private void listener() {
        view.back.back.setOnClickListener(v -> finish());
        view.loginPassword.setOnClickListener(v ->
                startActivity(new Intent(this, ChangePasswordActivity.class)));
        view.loginRecords.setOnClickListener(v ->
                startActivity(new Intent(this, LoginRecordsActivity.class)));
        view.deactivateEntry.setOnClickListener(v ->
                startActivity(new Intent(this, AccountDeactivateActivity.class)));
    }
}
