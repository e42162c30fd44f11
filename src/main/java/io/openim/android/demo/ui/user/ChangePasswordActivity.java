/*
 * Lets the user set a first login password or change an existing one, with LoginVM doing the
 * change and reporting back through err and succ. The EXTRA_FIRST_SETUP extra picks the mode:
 * first setup hides the old-password field and sends an empty old password. Input is checked
 * locally first, and the new password is held in pendingNewPassword until the outcome arrives. In
 * change mode, success toasts and finishes; in first setup, a non-cancelable dialog shows the user
 * id and new password for copying, and confirming it logs out to the login screen. An error that
 * reads as a current-password mismatch either switches first setup to change mode or flags the
 * old-password field.
 */
package io.openim.android.demo.ui.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityChangePasswordBinding;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.RegexValid;

import java.util.Locale;

public class ChangePasswordActivity extends BaseActivity<LoginVM, ActivityChangePasswordBinding> implements LoginVM.ViewAction {
    /**
     * Intent extra key; true opens first-setup mode, and a missing extra means change mode.
     */
    public static final String EXTRA_FIRST_SETUP = "first_password_setup";

    private boolean firstSetup;
    /**
     * Holds the submitted new password until the result; cleared on a mismatch error, on change
     * success, in finishFirstSetup and in onDestroy, and shown in the credential dialog.
     */
    private String pendingNewPassword;
    /**
     * Kept so onDestroy can dismiss a dialog that is still open.
     */
    private Dialog credentialDialog;

    @Override
    public void initDate() {
    }

    @Override
    public void jump() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(LoginVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityChangePasswordBinding.inflate(getLayoutInflater()));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        sink();

        // Read after the views are bound, because renderMode writes to them.
        firstSetup = getIntent().getBooleanExtra(EXTRA_FIRST_SETUP, false);
        renderMode();

        listener();
    }

    private void renderMode() {
        if (firstSetup) {
            view.passwordTitle.setText(R.string.set_login_password_title);
            view.passwordIntroTitle.setText(R.string.password_setup_intro_title);
            view.passwordIntroDescription.setText(R.string.password_setup_intro_desc);
            view.oldPasswordContainer.setVisibility(View.GONE);
            view.submit.setText(R.string.set_login_password_title);
        } else {
            renderChangeMode();
        }
    }

    private void renderChangeMode() {
        view.passwordTitle.setText(io.openim.android.ouicore.R.string.change_password);
        view.passwordIntroTitle.setText(R.string.password_change_intro_title);
        view.passwordIntroDescription.setText(R.string.password_change_intro_desc);
        view.oldPasswordContainer.setVisibility(View.VISIBLE);
        view.submit.setText(io.openim.android.ouicore.R.string.change_password);
    }

    private void listener() {
        view.submit.setOnClickListener(v -> doChallengePassword());
        view.oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit of the old password removes the mismatch error set in err.
                view.oldPasswordContainer.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Checks run in order and the first failure toasts and stops: all fields filled (old only in
     * change mode), RegexValid pattern, match with the confirmation, and in change mode a
     * difference from the old one. Inputs are trimmed, so " abc " is compared as "abc".
     */
    private void doChallengePassword() {
        view.oldPasswordContainer.setError(null);
        String oldPassword = view.oldPassword.getText() == null ? "" : view.oldPassword.getText().toString().trim();
        String newPassword = view.newPassword.getText() == null ? "" : view.newPassword.getText().toString().trim();
        String confirmPassword = view.confirmPassword.getText() == null ? "" : view.confirmPassword.getText().toString().trim();
        if (((!firstSetup && TextUtils.isEmpty(oldPassword)) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword))) {
            toast(getString(io.openim.android.ouicore.R.string.please_input_complete));
            return;
        }
        if (!RegexValid.isValidPassword(newPassword)) {
            toast(getString(io.openim.android.ouicore.R.string.password_valid_tips));
            return;
        }
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            toast(getString(io.openim.android.ouicore.R.string.password_valid_tips2));
            return;
        }
        if (!firstSetup && TextUtils.equals(oldPassword, newPassword)) {
            toast(getString(io.openim.android.ouicore.R.string.password_valid_tips3));
            return;
        }

        pendingNewPassword = newPassword;
        vm.changePassword(firstSetup ? "" : oldPassword, newPassword);
    }

    @Override
    public void err(String message) {
        // A mismatch during first setup means a password already exists, so the screen switches to
        // change mode with a hint; in change mode the old field is flagged, focused and selected.
        // Other errors show the raw message.
        if (isCurrentPasswordError(message)) {
            pendingNewPassword = null;
            if (firstSetup) {
                firstSetup = false;
                renderChangeMode();
                toast(getString(R.string.password_already_set_hint));
                return;
            }

            view.oldPasswordContainer.setError(getString(R.string.password_current_incorrect));
            view.oldPassword.requestFocus();
            view.oldPassword.selectAll();
            return;
        }

        toast(message);
    }

    @Override
    public void succ(Object result) {
        // First setup keeps pendingNewPassword so the dialog can show it; change mode clears it
        // and closes.
        if (firstSetup) {
            showCredentialPanel();
            return;
        }

        pendingNewPassword = null;
        toast(getString(R.string.password_changed_success));
        finish();
    }

    private void showCredentialPanel() {
        // With no pending password, the dialog is skipped and logout follows at once.
        if (TextUtils.isEmpty(pendingNewPassword)) {
            finishFirstSetup();
            return;
        }

        // The user id comes from the login certificate; with none the dialog shows "-", and the
        // copy buttons do nothing for empty values.
        String id = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        Dialog dialog = new Dialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_setup_success, null, false);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        TextView idText = dialogView.findViewById(R.id.passwordSuccessId);
        TextView passwordText = dialogView.findViewById(R.id.passwordSuccessPassword);
        idText.setText(TextUtils.isEmpty(id) ? "-" : id);
        passwordText.setText(pendingNewPassword);

        dialogView.findViewById(R.id.passwordSuccessCopyId).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(id)) {
                Common.copy(id);
                toast(getString(R.string.password_setup_id_copied));
            }
        });
        dialogView.findViewById(R.id.passwordSuccessCopyPassword).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(pendingNewPassword)) {
                Common.copy(pendingNewPassword);
                toast(getString(R.string.password_setup_password_copied));
            }
        });
        dialogView.findViewById(R.id.passwordSuccessConfirm).setOnClickListener(v -> {
            dialog.dismiss();
            credentialDialog = null;
            finishFirstSetup();
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.2f;
            window.setAttributes(params);
        }

        // After showing, the width becomes the smaller of 360dp and screen width minus 40dp, e.g.
        // a 360dp-wide screen gives 320dp.
        credentialDialog = dialog;
        dialog.show();

        if (window != null) {
            int width = Math.min(Common.dp2px(360), getResources().getDisplayMetrics().widthPixels - Common.dp2px(40));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void finishFirstSetup() {
        pendingNewPassword = null;
        // Logs out and opens the login screen with skip_auto_one_click set to true.
        IMUtil.logout(this, new Intent(this, LoginActivity.class)
                .putExtra("skip_auto_one_click", true));
    }

    /**
     * True when the trimmed message equals the localized wrong-password text or, in lower case,
     * contains one of five fixed phrases; e.g. "Wrong Password!" lowers to contain "wrong
     * password". Null or empty gives false.
     */
    private boolean isCurrentPasswordError(String message) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        String normalized = message.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        return TextUtils.equals(normalized, getString(io.openim.android.ouicore.R.string.wrong_password))
                || lower.contains("wrong password")
                || lower.contains("incorrect password")
                || lower.contains("password error")
                || lower.contains("原密码")
                || lower.contains("当前密码");
    }

    @Override
    protected void onDestroy() {
        // The credential dialog is dismissed so it does not outlive the activity, and the held
        // password is dropped.
        if (credentialDialog != null) {
            credentialDialog.dismiss();
            credentialDialog = null;
        }
        pendingNewPassword = null;
        super.onDestroy();
    }
}
