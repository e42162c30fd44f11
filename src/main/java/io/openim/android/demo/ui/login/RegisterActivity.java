package io.openim.android.demo.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityRegisterBinding;
import io.openim.android.demo.databinding.ActivityResetPasswordBinding;
import io.openim.android.demo.databinding.ActivityVerificationCodeBinding;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.RegexValid;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.widget.AppNotice;

/**
 * "Forgot password" from the login screen, in three steps on one screen: the account (phone with
 * area code, or email) gets a code (account/code/send), the code is proved (account/code/verify),
 * and a new password is set (account/password/reset). Then the user returns to the login screen
 * and signs in with it. The three steps are the layouts activity_register,
 * activity_verification_code and activity_reset_password.
 */
public class RegisterActivity extends AppCompatActivity implements LoginVM.ViewAction {
    /** usedFor of the code requests: 2 = reset a password. */
    private static final int USED_FOR_RESET = 2;
    private static final int STEP_ACCOUNT = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_PASSWORD = 2;

    private LoginVM vm;
    private int step = STEP_ACCOUNT;
    private ActivityRegisterBinding accountView;
    private ActivityVerificationCodeBinding codeView;
    private ActivityResetPasswordBinding passwordView;
    /** True while the resend countdown runs. */
    private boolean counting;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtil.getNewLocalContext(
                DisplayScaleManager.wrap(ThemeManager.wrap(newBase))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An own view model, so the login screen's shared one keeps its view; the account the
        // login screen holds is taken over as a start.
        vm = new ViewModelProvider(this).get(LoginVM.class);
        vm.setContext(this);
        vm.setIView(this);
        LoginVM login = BaseApp.inst().getVMByCache(LoginVM.class);
        if (login != null) {
            vm.areaCode.setValue(login.areaCode.val());
            vm.account.setValue(login.account.val());
        }
        vm.countdown.observe(this, this::renderCountdown);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });
        showAccountStep();
    }

    private void showAccountStep() {
        step = STEP_ACCOUNT;
        accountView = ActivityRegisterBinding.inflate(getLayoutInflater());
        setContentView(accountView.getRoot());
        if (!TextUtils.isEmpty(vm.areaCode.val())) accountView.countryCode.setText(vm.areaCode.val());
        if (!TextUtils.isEmpty(vm.account.val())) accountView.phoneInput.setText(vm.account.val());
        accountView.back.setOnClickListener(v -> back());
        accountView.submit.setOnClickListener(v -> sendCode());
    }

    private void showCodeStep() {
        step = STEP_CODE;
        codeView = ActivityVerificationCodeBinding.inflate(getLayoutInflater());
        setContentView(codeView.getRoot());
        codeView.description.setText(getString(R.string.password_recovery_code_desc, target()));
        codeView.back.setOnClickListener(v -> back());
        codeView.resendCode.setOnClickListener(v -> {
            if (!counting) vm.getVerificationCode(USED_FOR_RESET);
        });
        codeView.submit.setOnClickListener(v -> {
            String code = codeView.codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                toast(getString(io.openim.android.ouicore.R.string.input_verification_code));
                return;
            }
            vm.checkVerificationCode(code, USED_FOR_RESET);
        });
        renderCountdown(vm.countdown.val());
    }

    private void showPasswordStep() {
        step = STEP_PASSWORD;
        passwordView = ActivityResetPasswordBinding.inflate(getLayoutInflater());
        setContentView(passwordView.getRoot());
        passwordView.back.setOnClickListener(v -> back());
        passwordView.resetAction.setOnClickListener(v -> resetPassword());
    }

    /** Validates the account, puts it into the view model and asks for a code. */
    private void sendCode() {
        String account = accountView.phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            toast(getString(io.openim.android.ouicore.R.string.please_input_account));
            return;
        }
        boolean email = account.contains("@");
        if (email) {
            if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
                toast(getString(io.openim.android.ouicore.R.string.valid_email));
                return;
            }
        } else {
            account = account.replaceAll("[\\s-]", "");
            String areaCode = accountView.countryCode.getText().toString().trim();
            if (!areaCode.startsWith("+")) areaCode = "+" + areaCode;
            if (!account.matches("[0-9]{4,14}") || !areaCode.matches("\\+[1-9][0-9]{0,2}")) {
                toast(getString(io.openim.android.ouicore.R.string.valid_phone_num));
                return;
            }
            vm.areaCode.setValue(areaCode);
        }
        vm.isPhone.setValue(!email);
        vm.account.setValue(account);
        vm.getVerificationCode(USED_FOR_RESET);
    }

    private void resetPassword() {
        String password = passwordView.newPassword.getText().toString().trim();
        String confirm = passwordView.confirmPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm)) {
            toast(getString(io.openim.android.ouicore.R.string.please_input_complete));
            return;
        }
        if (!RegexValid.isValidPassword(password)) {
            toast(getString(io.openim.android.ouicore.R.string.password_valid_tips));
            return;
        }
        if (!TextUtils.equals(password, confirm)) {
            toast(getString(io.openim.android.ouicore.R.string.password_valid_tips2));
            return;
        }
        vm.resetPassword(password);
    }

    /** The account as the user knows it: "+86 13900000000" or the email. */
    private String target() {
        return Boolean.TRUE.equals(vm.isPhone.val())
                ? vm.areaCode.val() + " " + vm.account.val() : vm.account.val();
    }

    /** Restarts the resend countdown; a running timer just starts over from the full time. */
    private void startCountdown() {
        boolean running = counting;
        counting = true;
        vm.countdown.setValue(LoginVM.MAX_COUNTDOWN);
        if (!running) vm.countdown();
    }

    private void renderCountdown(Integer seconds) {
        if (seconds != null && seconds <= 0) counting = false;
        if (codeView == null || step != STEP_CODE) return;
        if (counting && seconds != null) {
            codeView.resendCode.setText(getString(R.string.resend_countdown, seconds));
            codeView.resendCode.setEnabled(false);
        } else {
            codeView.resendCode.setText(io.openim.android.ouicore.R.string.resend_verification_code);
            codeView.resendCode.setEnabled(true);
        }
    }

    private void back() {
        if (step == STEP_PASSWORD) {
            showCodeStep();
        } else if (step == STEP_CODE) {
            showAccountStep();
        } else {
            finish();
        }
    }

    @Override
    public void toast(String tips) {
        AppNotice.makeText(this, tips, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void initDate() {
    }

    @Override
    public void jump() {
    }

    /** Success of the step's request: code sent, code accepted, or password reset. */
    @Override
    public void succ(Object object) {
        if ("checkVerificationCode".equals(object)) {
            showPasswordStep();
        } else if (step == STEP_PASSWORD) {
            toast(getString(io.openim.android.ouicore.R.string.reset_success_tips));
            finish();
        } else {
            startCountdown();
            if (step == STEP_ACCOUNT) showCodeStep();
        }
    }

    @Override
    public void err(String error) {
        if (!TextUtils.isEmpty(error)) toast(error);
    }
}
