package io.openim.android.demo.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityAccountSecurityBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.utils.Common;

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
        initView();
        listener();
    }

    private void initView() {
        setTitle(R.string.account_security_title);
        entry(view.loginPassword, R.string.login_password_modify);
        entry(view.loginRecords, R.string.login_records_title);
        entry(view.deactivateEntry, R.string.deactivate_account);
    }

    /** Gives an entry row its label and a tap area of a list row. */
    static void entry(TextView row, int text) {
        int horizontal = Common.dp2px(16);
        int vertical = Common.dp2px(16);
        row.setText(text);
        row.setTextSize(16);
        row.setPadding(horizontal, vertical, horizontal, vertical);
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
