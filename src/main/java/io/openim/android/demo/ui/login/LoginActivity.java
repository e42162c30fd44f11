/*
 * Runs the login screen, which offers SMS-code login, password login and one-click login through a
 * single account field. Text watchers keep that field in step with vm.account and vm.pwd. In SMS
 * mode they also reformat the digits; in password mode they accept free text. A set of in-flight
 * flags disables the primary button and blocks tab switches so only one request runs at a time.
 * Each submit checks the fields first and then asks for agreement consent, which can re-run the
 * same action once accepted. Results come back through the LoginVM.ViewAction callbacks, which
 * clear the flags, and succ starts the resend countdown.
 */
package io.openim.android.demo.ui.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hbb20.CountryCodePicker;

import io.openim.android.demo.R;
import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.auth.PasswordLoginRequest;
import io.openim.android.demo.databinding.ActivityLoginBinding;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.WaitDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity<LoginVM, ActivityLoginBinding> implements LoginVM.ViewAction {
    /**
     * Boolean extra that jump() sets to true on the intent it uses to open MainActivity.
     */
    public static final String FROM_LOGIN = "form_login";
    /**
     * When this intent extra is true, shouldAutoOpenOneClick returns false, so one-click login
     * starts only when the user taps its tab.
     */
    public static final String EXTRA_SKIP_AUTO_ONE_CLICK = "skip_auto_one_click";

    private Timer timer;
    private WaitDialog waitDialog;
    /**
     * Seconds left before a new code may be requested. MAX_COUNTDOWN means no countdown is
     * running, and the resend click checks for exactly that value.
     */
    private int countdown = MAX_COUNTDOWN;
    private static final int MAX_COUNTDOWN = 60;
    /**
     * Timeout in milliseconds passed to the one-click helper's login call.
     */
    private static final int ONE_CLICK_TIMEOUT_MS = 5000;
    /**
     * These mode values are also written to and read from the saved instance state under
     * "login.form.tab".
     */
    private static final int LOGIN_MODE_SMS = 0;
    private static final int LOGIN_MODE_PASSWORD = 1;

    private int loginMode = LOGIN_MODE_SMS;
    /**
     * Set in onCreate when one-click should open by itself. The attempted flag makes sure
     * tryAutoOpenOneClick acts at most once.
     */
    private boolean autoOneClickPending;
    private boolean autoOneClickAttempted;
    /**
     * The in-flight flags are set just before a request is sent and cleared by the ViewAction
     * callbacks. updatePrimaryState reads the first three to disable the button.
     */
    private boolean smsCodeRequestInFlight;
    private boolean authRequestInFlight;
    private boolean smsAutoSubmitting;
    private AliyunOneClickHelper oneClickHelper;
    private boolean oneClickRequestInFlight;
    /**
     * True while this class calls setText on phoneInput itself, so the phone watcher skips those
     * changes instead of reformatting them again.
     */
    private boolean formattingPhoneInput;
    /**
     * Null until the one-click environment has been checked; after that it holds the last result.
     */
    private Boolean oneClickEnvironmentAvailable;
    /**
     * phoneInput is shared by both tabs, so each mode's text is parked in its own draft while the
     * other mode is showing.
     */
    private String passwordIdentifierDraft = "";
    private String smsAccountDraft = "";
    private LoginAgreementConsent agreementConsent;

    /**
     * Assets shown in AgreementWebActivity. openAgreementUrl picks the page title by comparing the
     * URL with USER_AGREEMENT_URL.
     */
    private static final String USER_AGREEMENT_URL = "file:///android_asset/legal/user_agreement.html";
    private static final String PRIVACY_POLICY_URL = "file:///android_asset/legal/privacy_policy.html";

    /**
     * Clears any cached LoginVM before binding so the screen uses its own instance.
     * restoreLoginFormState runs after initView so saved form state replaces the saved-login
     * prefill. bindInput runs after both, so the text they set does not fire the watchers. While
     * auto one-click is pending, the root stays invisible until showFallbackLogin reveals it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApp app = BaseApp.inst();
        app.removeCacheVM(LoginVM.class);
        bindVM(LoginVM.class, true);
        bindViewDataBinding(ActivityLoginBinding.inflate(getLayoutInflater()));
        setLightStatus();
        configureEdgeToEdge();
        initView();
        restoreLoginFormState(savedInstanceState);
        autoOneClickPending = shouldAutoOpenOneClick();
        if (autoOneClickPending) {
            view.getRoot().setVisibility(View.INVISIBLE);
        }
        bindInput();
        click();
        refreshUi();
    }


    @Override
    public void initDate() {

    }

    /**
     * applySavedLoginInfo must run before vm.areaCode and the length limit are set, because it may
     * change the selected country. The consent helper gets callbacks to read the checkbox, tick it
     * and open the agreement pages.
     */
    private void initView() {
        waitDialog = new WaitDialog(this);
        oneClickHelper = new AliyunOneClickHelper(this);
        getWindow().setBackgroundDrawable(LoginBubbleDrawable.create(this));
        view.loginRoot.setBackground(LoginBubbleDrawable.create(this));
        setupWindowInsets();
        vm.isPhone.setValue(true);
        view.countryCode.changeDefaultLanguage(buildDefaultLanguage());
        applySavedLoginInfo();
        vm.areaCode.setValue(currentAreaCode());
        applyPhoneInputLimit();
        setupAgreementText();
        agreementConsent = new LoginAgreementConsent(this, this::isAgreementAccepted, () -> setAgreementAccepted(true),
                this::openAgreementUrl);
    }

    /**
     * A Chinese current locale maps to simplified Chinese. Any other locale looks up the picker
     * language by its language code. onResume calls this again so the picker follows language
     * changes.
     */
    public static CountryCodePicker.Language buildDefaultLanguage() {
        Locale locale = LanguageUtil.getCurrentLocale(BaseApp.inst());
        if (locale.getLanguage().equals(Locale.CHINA.getLanguage()))
            return CountryCodePicker.Language.CHINESE_SIMPLIFIED;
        else
            return CountryCodePicker.Language.forCountryNameCode(locale.getLanguage());
    }

    /**
     * Each watcher writes to vm.pwd only when its field belongs to the current mode, so the hidden
     * field never overwrites the active one.
     */
    private void bindInput() {
        view.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formattingPhoneInput) {
                    return;
                }
                handlePhoneInputChanged();
            }
        });

        view.codeInput.addTextChangedListener(createWatcher(() -> {
            if (loginMode == LOGIN_MODE_SMS) {
                vm.pwd.setValue(view.codeInput.getText().toString().trim());
            }
            updateClearButtons();
            updatePrimaryState();
        }));

        view.passwordInput.addTextChangedListener(createWatcher(() -> {
            if (loginMode == LOGIN_MODE_PASSWORD) {
                vm.pwd.setValue(view.passwordInput.getText().toString());
            }
            updateClearButtons();
            updatePrimaryState();
        }));

        // A country change recomputes the area code. In SMS mode it also reapplies the length
        // limit and format, so moving away from +86 removes the display spaces and may cut digits
        // beyond the new maximum.
        view.countryCode.setOnCountryChangeListener(() -> {
            vm.areaCode.setValue(currentAreaCode());
            if (loginMode == LOGIN_MODE_SMS) {
                applyPhoneInputLimit();
                syncPhoneInputState();
            }
        });
        view.passwordToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            view.passwordInput.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        });
    }

    /**
     * Wraps a callback so it runs only after each text change; the other two watcher hooks do
     * nothing.
     */
    private TextWatcher createWatcher(Runnable callback) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.run();
            }
        };
    }

    /**
     * The help entry opens the help sheet, and each clear button empties only its own field.
     */
    private void click() {
        view.languageEntry.setOnClickListener(v -> showLoginHelp());

        view.clearPhone.setOnClickListener(v -> view.phoneInput.setText(""));
        view.clearCode.setOnClickListener(v -> view.codeInput.setText(""));
        view.clearPassword.setOnClickListener(v -> view.passwordInput.setText(""));

        view.tabOneClick.setOnClickListener(v -> startOneClickLogin(false));
        view.tabSms.setOnClickListener(v -> switchToSmsMode(false));
        view.tabPassword.setOnClickListener(v -> switchToPasswordMode());

        view.primaryAction.setOnClickListener(v -> handlePrimaryAction());

        // Requests a code only when no countdown is running (countdown equals MAX_COUNTDOWN).
        view.resendCode.setOnClickListener(v -> {
            if (countdown == MAX_COUNTDOWN) {
                requestSmsCode();
            }
        });

        view.forgotPassword.setOnClickListener(v -> {
            vm.isPhone.setValue(true);
            startActivity(new Intent(this, RegisterActivity.class));
        });
    }

    /**
     * Switches Chinese to English and any other language to Chinese, updates the application
     * locale, then hands LoginActivity.class to switchLanguage.
     */
    private void toggleLanguage() {
        Locale current = LanguageUtil.getCurrentLocale(BaseApp.inst());
        Locale next = current.getLanguage().equals(Locale.CHINA.getLanguage()) ? Locale.ENGLISH : Locale.CHINA;
        String targetLang = next.getLanguage();
        LanguageUtil.updateApplicationLocale(BaseApp.inst(), targetLang);
        LanguageUtil.switchLanguage(targetLang, this, LoginActivity.class);
    }

    /**
     * Order matters here. Busy requests are dropped first, then the fields are validated, then
     * consent is checked. This way invalid input shows its own hint instead of a consent prompt.
     * ensureAccepted gets this method back so it can re-run the submit after the user accepts; a
     * false return means stop now.
     */
    private void handlePrimaryAction() {
        if (authRequestInFlight || smsCodeRequestInFlight || smsAutoSubmitting) {
            return;
        }
        if (!ensurePrimaryActionReady()) {
            return;
        }
        if (!agreementConsent.ensureAccepted(this::handlePrimaryAction)) {
            return;
        }
        if (loginMode == LOGIN_MODE_PASSWORD) {
            submitPasswordLogin();
        } else {
            submitCodeLogin();
        }
    }

    /**
     * The flag is set before the call and cleared again in succ or err. The area code is refreshed
     * right before sending in case the picker changed.
     */
    private void requestSmsCode() {
        if (smsCodeRequestInFlight || authRequestInFlight) {
            return;
        }
        if (!ensurePhoneReady()) {
            return;
        }
        if (!agreementConsent.ensureAccepted(this::requestSmsCode)) {
            return;
        }
        smsCodeRequestInFlight = true;
        updatePrimaryState();
        vm.areaCode.setValue(currentAreaCode());
        vm.sendSmsLoginCode();
    }

    /**
     * The password is checked for emptiness after trimming but sent untrimmed, so spaces inside it
     * are kept. authRequestInFlight stays set until jump, err or appealIdentity clears it.
     */
    private void submitPasswordLogin() {
        if (authRequestInFlight) {
            return;
        }
        if (!ensureAccountReady()) {
            return;
        }
        if (TextUtils.isEmpty(view.passwordInput.getText().toString().trim())) {
            toastShort(getString(R.string.login_password_hint));
            updatePrimaryState();
            return;
        }
        vm.isPhone.setValue(false);
        vm.pwd.setValue(view.passwordInput.getText().toString());
        authRequestInFlight = true;
        updatePrimaryState();
        waitDialog.show();
        vm.login(null, 3);
    }

    /**
     * Every early return also clears smsAutoSubmitting, so a failed attempt does not leave the
     * button disabled.
     */
    private void submitCodeLogin() {
        if (authRequestInFlight) {
            return;
        }
        if (!ensurePhoneReady()) {
            smsAutoSubmitting = false;
            updatePrimaryState();
            return;
        }

        String code = view.codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            toastShort(getString(R.string.login_code_hint));
            smsAutoSubmitting = false;
            updatePrimaryState();
            return;
        }
        vm.areaCode.setValue(currentAreaCode());
        vm.pwd.setValue(code);
        authRequestInFlight = true;
        updatePrimaryState();
        waitDialog.show();
        vm.loginBySmsCode(code);
    }

    /**
     * Writes the digits-only number to vm.account even when it fails. For example, "138 0013 8000"
     * is stored as "13800138000". Empty input and bad length each show their own hint and focus
     * the field.
     */
    private boolean ensurePhoneReady() {
        String phoneNumber = sanitizePhone(view.phoneInput.getText().toString());
        vm.account.setValue(phoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            showMissingPhoneHint();
            return false;
        }
        if (!isPhoneReady(phoneNumber)) {
            toastShort(getString(R.string.login_phone_invalid));
            focusPhoneInputIfVisible();
            return false;
        }
        return true;
    }

    private boolean ensurePrimaryActionReady() {
        return loginMode == LOGIN_MODE_PASSWORD ? ensureAccountReady() : ensurePhoneReady();
    }

    /**
     * Normalising and validating the identifier are left to PasswordLoginRequest. The normalised
     * value goes to vm.account whatever the result.
     */
    private boolean ensureAccountReady() {
        String identifier = PasswordLoginRequest.normalizeIdentifier(view.phoneInput.getText().toString());
        vm.account.setValue(identifier);
        if (PasswordLoginRequest.isValidIdentifier(identifier)) {
            return true;
        }
        toastShort(getString(R.string.login_identifier_invalid));
        focusPhoneInputIfVisible();
        return false;
    }

    /**
     * First saves the field into the draft of the mode being left; called while already in SMS
     * mode, this refreshes smsAccountDraft from the field. The input type and text change under
     * the formatting flag so the watcher stays quiet. applyPhoneInputLimit then swaps the
     * 128-character filter from password mode for the phone limit.
     */
    private void switchToSmsMode(boolean clearCode) {
        if (authRequestInFlight || smsCodeRequestInFlight) {
            return;
        }
        if (loginMode == LOGIN_MODE_PASSWORD) {
            passwordIdentifierDraft = view.phoneInput.getText().toString();
        } else {
            smsAccountDraft = view.phoneInput.getText().toString();
        }
        loginMode = LOGIN_MODE_SMS;
        smsAutoSubmitting = false;
        vm.isPhone.setValue(true);
        formattingPhoneInput = true;
        view.phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        view.phoneInput.setText(smsAccountDraft);
        formattingPhoneInput = false;
        applyPhoneInputLimit();
        syncPhoneInputState();
        if (clearCode) {
            view.codeInput.setText("");
            vm.pwd.setValue("");
        }
        vm.pwd.setValue(view.codeInput.getText().toString().trim());
        refreshUi();
    }

    /**
     * On the first switch the identifier draft is seeded with the digits of the SMS number, for
     * example "138 0013 8000" becomes "13800138000". After that the earlier draft is kept.
     */
    private void switchToPasswordMode() {
        if (authRequestInFlight || smsCodeRequestInFlight) {
            return;
        }
        if (loginMode == LOGIN_MODE_PASSWORD) {
            return;
        }
        smsAccountDraft = view.phoneInput.getText().toString();
        loginMode = LOGIN_MODE_PASSWORD;
        smsAutoSubmitting = false;
        if (TextUtils.isEmpty(passwordIdentifierDraft)) {
            passwordIdentifierDraft = sanitizePhone(smsAccountDraft);
        }
        bindPasswordIdentifier(passwordIdentifierDraft);
        vm.pwd.setValue(view.passwordInput.getText().toString());
        refreshUi();
    }

    /**
     * Replaces the phone length filter with a 128-character limit and sets the text without
     * triggering the watcher. It then syncs vm.account by hand, because the watcher was skipped,
     * and moves the cursor to the end.
     */
    private void bindPasswordIdentifier(String identifier) {
        vm.isPhone.setValue(false);
        formattingPhoneInput = true;
        view.phoneInput.setInputType(InputType.TYPE_CLASS_TEXT);
        view.phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        view.phoneInput.setText(identifier);
        formattingPhoneInput = false;
        vm.account.setValue(PasswordLoginRequest.normalizeIdentifier(view.phoneInput.getText().toString()));
        view.phoneInput.setSelection(view.phoneInput.length());
    }

    /**
     * Shows one set of controls per mode. The one-click tab is never marked selected, because that
     * flow runs outside this form.
     */
    private void refreshUi() {
        boolean passwordMode = loginMode == LOGIN_MODE_PASSWORD;
        view.phoneInputGroup.setVisibility(View.VISIBLE);
        view.accountIcon.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
        view.countryCode.setVisibility(passwordMode ? View.GONE : View.VISIBLE);
        view.phoneDivider.setVisibility(passwordMode ? View.GONE : View.VISIBLE);
        view.codeInputGroup.setVisibility(passwordMode ? View.GONE : View.VISIBLE);
        view.passwordInputGroup.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
        view.forgotPassword.setVisibility(passwordMode ? View.VISIBLE : View.GONE);

        view.firstLoginHint.setVisibility(!passwordMode ? View.VISIBLE : View.GONE);
        view.phoneInput.setHint(passwordMode ? R.string.login_account_or_phone_hint : R.string.login_phone_hint);
        if (passwordMode) {
            view.primaryAction.setText(io.openim.android.ouicore.R.string.login);
        } else {
            view.primaryAction.setText(R.string.login_sms_action);
        }

        view.tabOneClick.setSelected(false);
        view.tabSms.setSelected(!passwordMode);
        view.tabPassword.setSelected(passwordMode);

        updateCountdownState();
        updateClearButtons();
        updatePrimaryState();
    }

    /**
     * While counting, for example with countdown at 42, the button shows the formatted seconds at
     * reduced alpha; otherwise it shows the normal get-code text.
     */
    private void updateCountdownState() {
        if (countdown < MAX_COUNTDOWN) {
            view.resendCode.setText(getString(io.openim.android.ouicore.R.string.format_seconds_short, countdown));
            view.resendCode.setAlpha(0.55f);
        } else {
            view.resendCode.setText(io.openim.android.ouicore.R.string.get_vc);
            view.resendCode.setAlpha(1f);
        }
    }

    private void updateClearButtons() {
        view.clearPhone.setVisibility(TextUtils.isEmpty(view.phoneInput.getText()) ? View.GONE : View.VISIBLE);
        view.clearCode.setVisibility(TextUtils.isEmpty(view.codeInput.getText()) ? View.GONE : View.VISIBLE);
        view.clearPassword.setVisibility(TextUtils.isEmpty(view.passwordInput.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the busy flags decide whether the button is enabled. The agreement checkbox calls this
     * but does not disable the button, because consent is enforced in ensureAccepted.
     */
    private void updatePrimaryState() {
        boolean busy = smsCodeRequestInFlight || authRequestInFlight || smsAutoSubmitting;
        view.primaryAction.setEnabled(!busy);
        view.primaryAction.setAlpha(busy ? 0.6f : 1f);
    }

    /**
     * Under +86 a number needs exactly 11 digits. Any other area code accepts 6 to 15 digits, so
     * "12345" is rejected there.
     */
    private boolean isPhoneReady(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        String areaCode = currentAreaCode();
        if ("+86".equals(areaCode)) {
            return phoneNumber.length() == 11;
        }
        return phoneNumber.length() >= 6 && phoneNumber.length() <= 15;
    }

    /**
     * Adds "+" so the result compares with "+86" and matches the area codes stored on vm.
     */
    private String currentAreaCode() {
        return "+" + view.countryCode.getSelectedCountryCode();
    }

    /**
     * Removes every non-digit character, including display spaces, '+', '-' and parentheses.
     */
    private String sanitizePhone(String rawPhone) {
        return rawPhone.replaceAll("[^0-9]", "");
    }

    /**
     * Password mode takes free text with no formatting. In SMS mode, if formatting rewrote the
     * text it has already synced, so the method returns early.
     */
    private void handlePhoneInputChanged() {
        if (loginMode == LOGIN_MODE_PASSWORD) {
            vm.account.setValue(PasswordLoginRequest.normalizeIdentifier(view.phoneInput.getText().toString()));
            updateClearButtons();
            updatePrimaryState();
            return;
        }
        if (formatPhoneInputIfNeeded()) {
            return;
        }
        syncPhoneInputState();
    }

    /**
     * Cuts the digits to the maximum and formats them, then replaces the text only if it differs.
     * The cursor is kept after the same number of digits. For example, typing "13800138" under +86
     * becomes "138 0013 8". Returns true only when the text was replaced.
     */
    private boolean formatPhoneInputIfNeeded() {
        String currentText = view.phoneInput.getText().toString();
        String sanitizedText = sanitizePhone(currentText);
        int maxDigits = getPhoneDigitsMaxLength();
        if (sanitizedText.length() > maxDigits) {
            sanitizedText = sanitizedText.substring(0, maxDigits);
        }
        String formattedText = formatPhoneForDisplay(sanitizedText);
        if (TextUtils.equals(currentText, formattedText)) {
            return false;
        }

        int selectionStart = Math.max(0, view.phoneInput.getSelectionStart());
        String beforeCursor = currentText.substring(0, Math.min(selectionStart, currentText.length()));
        int digitsBeforeCursor = sanitizePhone(beforeCursor).length();

        formattingPhoneInput = true;
        view.phoneInput.setText(formattedText);
        view.phoneInput.setSelection(resolveFormattedSelection(formattedText, digitsBeforeCursor));
        formattingPhoneInput = false;
        syncPhoneInputState();
        return true;
    }

    private void syncPhoneInputState() {
        vm.account.setValue(sanitizePhone(view.phoneInput.getText().toString()));
        updateClearButtons();
        updatePrimaryState();
    }

    /**
     * Under +86 a space is added before the 4th and 8th digits, so "13800138000" becomes "138 0013
     * 8000". Other area codes, or empty input, come back unchanged.
     */
    private String formatPhoneForDisplay(String phoneNumber) {
        if (!"+86".equals(currentAreaCode()) || TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        StringBuilder builder = new StringBuilder(phoneNumber.length() + 2);
        for (int i = 0; i < phoneNumber.length(); i++) {
            if (i == 3 || i == 7) {
                builder.append(' ');
            }
            builder.append(phoneNumber.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Walks the formatted text until it has passed the given number of digits. For "138 0013 8"
     * with 4 digits, the count reaches 4 at index 4, so the cursor goes to 5, right after "138 0".
     * Zero digits gives 0, and more digits than exist gives the end of the text.
     */
    private int resolveFormattedSelection(String formattedText, int digitsBeforeCursor) {
        if (TextUtils.isEmpty(formattedText) || digitsBeforeCursor <= 0) {
            return 0;
        }
        int digitCount = 0;
        for (int i = 0; i < formattedText.length(); i++) {
            if (Character.isDigit(formattedText.charAt(i))) {
                digitCount++;
            }
            if (digitCount >= digitsBeforeCursor) {
                return i + 1;
            }
        }
        return formattedText.length();
    }

    private int getPhoneDigitsMaxLength() {
        return "+86".equals(currentAreaCode()) ? 11 : 15;
    }

    /**
     * Under +86 the field allows 13 characters: 11 digits plus the two display spaces.
     */
    private int getPhoneInputMaxLength() {
        int digitsMaxLength = getPhoneDigitsMaxLength();
        if ("+86".equals(currentAreaCode())) {
            return digitsMaxLength + 2;
        }
        return digitsMaxLength;
    }

    /**
     * Sets the new filter, then trims and reformats any existing text to match. The rewrite runs
     * under the formatting flag with the cursor at the end, and only when the text actually
     * changes.
     */
    private void applyPhoneInputLimit() {
        int maxDigits = getPhoneDigitsMaxLength();
        view.phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPhoneInputMaxLength())});
        String currentText = sanitizePhone(view.phoneInput.getText().toString());
        String formattedText = formatPhoneForDisplay(currentText.length() > maxDigits
                ? currentText.substring(0, maxDigits) : currentText);
        if (!TextUtils.equals(view.phoneInput.getText().toString(), formattedText)) {
            formattingPhoneInput = true;
            view.phoneInput.setText(formattedText);
            view.phoneInput.setSelection(formattedText.length());
            formattingPhoneInput = false;
        }
    }

    /**
     * Auto-open requires a helper that is configured, no active VPN, and no skip extra on the
     * intent.
     */
    private boolean shouldAutoOpenOneClick() {
        return oneClickHelper != null
                && oneClickHelper.isConfigured()
                && !oneClickHelper.isVpnActive()
                && !getIntent().getBooleanExtra(EXTRA_SKIP_AUTO_ONE_CLICK, false);
    }

    /**
     * Both flags flip before any check, so later resumes never retry. If the environment check
     * fails, the hidden form is shown instead of starting login.
     */
    private void tryAutoOpenOneClick() {
        if (!autoOneClickPending || autoOneClickAttempted || isFinishing() || isDestroyed()) {
            return;
        }
        autoOneClickPending = false;
        autoOneClickAttempted = true;
        oneClickEnvironmentAvailable = oneClickHelper != null && oneClickHelper.checkEnvAvailable();
        if (!Boolean.TRUE.equals(oneClickEnvironmentAvailable)) {
            refreshUi();
            showFallbackLogin();
            return;
        }
        startOneClickLogin(true);
    }

    /**
     * fromResume marks the automatic path, which falls back silently; manual taps get a toast for
     * each failure. The environment check is repeated only for manual taps, because
     * tryAutoOpenOneClick has just done it. On success the token and carrier go to
     * vm.loginByOneClick, and the outcome arrives through the ViewAction callbacks.
     */
    private void startOneClickLogin(boolean fromResume) {
        if (oneClickHelper == null || !oneClickHelper.isConfigured()) {
            showFallbackLogin();
            if (!fromResume) {
                toastShort(getString(R.string.one_click_not_configured));
            }
            return;
        }
        if (oneClickRequestInFlight || authRequestInFlight) {
            return;
        }
        if (oneClickHelper.isVpnActive()) {
            showFallbackLogin();
            if (!fromResume) {
                toastShort(getString(R.string.one_click_vpn_unavailable));
            }
            return;
        }
        if (!fromResume && !oneClickHelper.checkEnvAvailable()) {
            oneClickEnvironmentAvailable = false;
            refreshUi();
            toastShort(getString(R.string.one_click_failed_try_password));
            return;
        }
        oneClickEnvironmentAvailable = true;
        oneClickRequestInFlight = true;
        oneClickHelper.login(ONE_CLICK_TIMEOUT_MS, new AliyunOneClickHelper.Callback() {
            @Override
            public void onSuccess(String token, String carrier) {
                oneClickRequestInFlight = false;
                authRequestInFlight = true;
                updatePrimaryState();
                waitDialog.show();
                vm.loginByOneClick(token, carrier);
            }

            @Override
            public void onCancel() {
                oneClickRequestInFlight = false;
                showFallbackLogin();
            }

            @Override
            public void onError(String code, String message) {
                oneClickRequestInFlight = false;
                showFallbackLogin();
                if (!fromResume) {
                    toastShort(message);
                }
            }
        });
    }

    /**
     * Cancels any running animation on the root and forces it fully opaque and visible. This
     * undoes the INVISIBLE state set in onCreate.
     */
    private void showFallbackLogin() {
        View loginContent = view.getRoot();
        loginContent.animate().cancel();
        loginContent.setAlpha(1f);
        loginContent.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the one-click flag so a later startOneClickLogin is not blocked, then switches mode
     * and reveals the form.
     */
    void showSmsModeFromOneClick() {
        oneClickRequestInFlight = false;
        switchToSmsMode(false);
        showFallbackLogin();
    }

    void showPasswordModeFromOneClick() {
        oneClickRequestInFlight = false;
        switchToPasswordMode();
        showFallbackLogin();
    }

    /**
     * Posts the help sheet to the root's queue so it opens after the form becomes visible.
     */
    void showHelpFromOneClick() {
        oneClickRequestInFlight = false;
        showFallbackLogin();
        view.getRoot().post(this::showLoginHelp);
    }

    /**
     * Pads the root by 22dp on each side, plus 8dp below the status bar and 16dp above the
     * navigation bar. The insets are returned unconsumed, and the request at the end applies them
     * immediately.
     */
    private void setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(view.loginRoot, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(dp(22), systemBars.top + dp(8), dp(22), systemBars.bottom + dp(16));
            return insets;
        });
        ViewCompat.requestApplyInsets(view.loginRoot);
    }

    /**
     * Also runs on configuration changes, so the bar icons switch between light and dark with
     * night mode. Contrast enforcement exists only from Android Q on, hence the version check.
     */
    private void configureEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        boolean darkMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(!darkMode);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(!darkMode);
    }

    /**
     * Builds the text as prefix, user agreement link, connector, privacy link. Touches are routed
     * through handleAgreementEntryTouch so that tapping outside a link toggles the checkbox.
     */
    private void setupAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.login_agreement_prefix));
        appendAgreementLink(builder, getString(R.string.user_agreement_label), USER_AGREEMENT_URL);
        builder.append(getAgreementConnector());
        appendAgreementLink(builder, getString(R.string.privacy_policy_label), PRIVACY_POLICY_URL);
        view.agreementEntry.setText(builder);
        view.agreementEntry.setHighlightColor(Color.TRANSPARENT);
        view.agreementEntry.setOnTouchListener(this::handleAgreementEntryTouch);
        view.agreementCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updatePrimaryState());
    }

    /**
     * The ClickableSpan is what handleAgreementEntryTouch finds with getSpans. The matching
     * ForegroundColorSpan gives the same accent colour without an underline.
     */
    private void appendAgreementLink(SpannableStringBuilder builder, String label, String url) {
        int start = builder.length();
        builder.append(label);
        int end = builder.length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAgreementUrl(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.login_accent));
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.login_accent)),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Each action dismisses the sheet before acting. The bottom sheet container is made
     * transparent once shown so the inflated layout's own background shows through.
     */
    private void showLoginHelp() {
        View sheetView = LayoutInflater.from(this).inflate(R.layout.dialog_login_help, null, false);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View languageAction = sheetView.findViewById(R.id.loginHelpLanguage);
        View agreementAction = sheetView.findViewById(R.id.loginHelpAgreement);
        View privacyAction = sheetView.findViewById(R.id.loginHelpPrivacy);
        TextView closeAction = sheetView.findViewById(R.id.loginHelpClose);

        languageAction.setOnClickListener(v -> {
            dialog.dismiss();
            toggleLanguage();
        });
        agreementAction.setOnClickListener(v -> {
            dialog.dismiss();
            openAgreementUrl(USER_AGREEMENT_URL);
        });
        privacyAction.setOnClickListener(v -> {
            dialog.dismiss();
            openAgreementUrl(PRIVACY_POLICY_URL);
        });
        closeAction.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(dialogInterface -> {
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        dialog.show();
    }

    /**
     * Joins the two link labels with a connector chosen from the current locale.
     */
    private String getAgreementConnector() {
        Locale locale = LanguageUtil.getCurrentLocale(BaseApp.inst());
        return locale.getLanguage().equals(Locale.CHINA.getLanguage()) ? " 和 " : " and ";
    }

    /**
     * Consumes only DOWN and UP events, and only UP acts; other actions return false. The touch
     * point is shifted by padding and scroll into layout coordinates. A link under the point
     * opens; anywhere else, or when there is no layout yet, the checkbox toggles.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean handleAgreementEntryTouch(View view, MotionEvent event) {
        if (!(this.view.agreementEntry.getText() instanceof Spanned)) {
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        Layout layout = this.view.agreementEntry.getLayout();
        if (layout == null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                toggleAgreementAccepted();
            }
            return true;
        }
        int x = (int) event.getX() - this.view.agreementEntry.getTotalPaddingLeft() + this.view.agreementEntry.getScrollX();
        int y = (int) event.getY() - this.view.agreementEntry.getTotalPaddingTop() + this.view.agreementEntry.getScrollY();
        if (x < 0 || y < 0 || x > layout.getWidth() || y > layout.getHeight()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                toggleAgreementAccepted();
            }
            return true;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) this.view.agreementEntry.getText())
                .getSpans(offset, offset, ClickableSpan.class);
        if (spans.length > 0) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
                spans[0].onClick(this.view.agreementEntry);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
            toggleAgreementAccepted();
        }
        return true;
    }

    private boolean isAgreementAccepted() {
        return view.agreementCheck.isChecked();
    }

    private void toggleAgreementAccepted() {
        setAgreementAccepted(!isAgreementAccepted());
    }

    /**
     * If the state changes, setChecked fires the checkbox listener, which calls
     * updatePrimaryState. Otherwise it is called here, so both paths refresh the button exactly
     * once.
     */
    private void setAgreementAccepted(boolean accepted) {
        if (view.agreementCheck.isChecked() != accepted) {
            view.agreementCheck.setChecked(accepted);
            return;
        }
        updatePrimaryState();
    }

    private void showMissingPhoneHint() {
        toastShort("请输入手机号");
        focusPhoneInputIfVisible();
    }

    /**
     * Focuses the field only when its group is showing, so hints never pull focus to a hidden
     * view.
     */
    private void focusPhoneInputIfVisible() {
        if (view.phoneInputGroup.getVisibility() == View.VISIBLE) {
            focusInput(view.phoneInput);
        }
    }

    /**
     * The title is the user agreement label only for USER_AGREEMENT_URL; any other non-empty URL
     * gets the privacy policy label.
     */
    private void openAgreementUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            toastShort(getAgreementOpenFailedText());
            return;
        }
        startActivity(AgreementWebActivity.createIntent(this,
                url.equals(USER_AGREEMENT_URL) ? getString(R.string.user_agreement_label) : getString(R.string.privacy_policy_label),
                url));
    }

    private String getAgreementOpenFailedText() {
        Locale locale = LanguageUtil.getCurrentLocale(BaseApp.inst());
        return locale.getLanguage().equals(Locale.CHINA.getLanguage()) ? "无法打开链接" : "Unable to open the link";
    }

    /**
     * Calls setCountryForPhoneCode(int) through reflection, so "+86" becomes 86. The saved account
     * always becomes the trimmed password draft. It fills the SMS field only if it holds nothing
     * but digits, whitespace, parentheses and hyphens and passes isPhoneReady under the country
     * just set. For example, "(138) 0013-8000" under +86 shows as "138 0013 8000".
     */
    private void applySavedLoginInfo() {
        String savedAreaCode = DeviceAuthManager.getSavedAreaCode();
        if (!TextUtils.isEmpty(savedAreaCode)) {
            try {
                java.lang.reflect.Method setCountryMethod = CountryCodePicker.class
                        .getMethod("setCountryForPhoneCode", int.class);
                setCountryMethod.invoke(view.countryCode,
                        Integer.parseInt(savedAreaCode.replace("+", "")));
            } catch (Exception ignored) {
                // Ignore saved area codes that the country picker cannot resolve.
            }
        }

        String savedPhone = DeviceAuthManager.getSavedLoginAccount();
        if (TextUtils.isEmpty(savedPhone)) {
            return;
        }

        passwordIdentifierDraft = savedPhone.trim();
        if (!savedPhone.trim().matches("[0-9\\s()-]+")) {
            return;
        }

        String phoneNumber = sanitizePhone(savedPhone);
        if (!isPhoneReady(phoneNumber)) {
            return;
        }
        String formattedPhone = formatPhoneForDisplay(phoneNumber);
        view.phoneInput.setText(formattedPhone);
        view.phoneInput.setSelection(formattedPhone.length());
        vm.account.setValue(phoneNumber);
        smsAccountDraft = formattedPhone;
    }

    /**
     * Copies the visible field into the current mode's draft first, so the saved drafts include
     * unsaved typing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (loginMode == LOGIN_MODE_PASSWORD) {
            passwordIdentifierDraft = view.phoneInput.getText().toString();
        } else {
            smsAccountDraft = view.phoneInput.getText().toString();
        }
        outState.putInt("login.form.tab", loginMode);
        outState.putString("login.form.sms", smsAccountDraft);
        outState.putString("login.form.identifier", passwordIdentifierDraft);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing unless the tab key was saved. An empty identifier falls back to a key built
     * from "login.form.selector", with "USER_ID" as the default. Password mode rebinds the
     * identifier field; SMS mode restores the text and reformats it.
     */
    private void restoreLoginFormState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("login.form.tab")) {
            return;
        }
        passwordIdentifierDraft = savedInstanceState.getString("login.form.identifier", "");
        if (TextUtils.isEmpty(passwordIdentifierDraft)) {
            passwordIdentifierDraft = savedInstanceState.getString(
                    "login.form.account." + savedInstanceState.getString("login.form.selector", "USER_ID"),
                    passwordIdentifierDraft);
        }
        smsAccountDraft = savedInstanceState.getString("login.form.sms", "");
        int tab = savedInstanceState.getInt("login.form.tab", LOGIN_MODE_SMS);
        if (tab == LOGIN_MODE_PASSWORD) {
            loginMode = LOGIN_MODE_PASSWORD;
            bindPasswordIdentifier(passwordIdentifierDraft);
            return;
        }
        view.phoneInput.setText(smsAccountDraft);
        applyPhoneInputLimit();
    }

    /**
     * Selection and the soft keyboard are posted so they run after the focus change has been
     * processed.
     */
    private void focusInput(EditText input) {
        input.requestFocus();
        input.post(() -> {
            input.setSelection(input.getText().length());
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void toastShort(String message) {
        AppNotice.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Rebuilds the edge-to-edge setup and the root background for the new configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureEdgeToEdge();
        view.loginRoot.setBackground(LoginBubbleDrawable.create(this));
    }

    /**
     * Refreshes the help label and picker language in case the locale changed while away. In SMS
     * mode the phone limit is reapplied too.
     */
    @Override
    public void onResume() {
        super.onResume();
        view.languageEntry.setText(R.string.login_help);
        view.countryCode.changeDefaultLanguage(buildDefaultLanguage());
        if (loginMode == LOGIN_MODE_SMS) {
            applyPhoneInputLimit();
        }
    }

    /**
     * Posted so the automatic attempt runs after resume completes; tryAutoOpenOneClick checks the
     * flags again before acting.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (autoOneClickPending && !autoOneClickAttempted) {
            view.getRoot().post(this::tryAutoOpenOneClick);
        }
    }

    /**
     * Clears all request flags, opens MainActivity marked with FROM_LOGIN, then closes the wait
     * dialog and this screen.
     */
    @Override
    public void jump() {
        smsAutoSubmitting = false;
        smsCodeRequestInFlight = false;
        authRequestInFlight = false;
        startActivity(new Intent(this, MainActivity.class).putExtra(FROM_LOGIN, true));
        waitDialog.dismiss();
        finish();
    }

    /**
     * A null session gives an empty selector; otherwise the selector carries the session's userID.
     */
    @Override
    public void appeal(@Nullable AccountAppeals.Session session) {
        appealIdentity(session == null
                ? new JSONObject()
                : AccountAppeals.object("userID", session.userID));
    }

    /**
     * Ignored when the activity is closing or loginCertificate is already set. Otherwise it clears
     * the flags, reveals the form and opens AccountBanActivity with the selector as a JSON string.
     */
    @Override
    public void appealIdentity(@NonNull JSONObject selector) {
        if (isFinishing() || isDestroyed() || BaseApp.inst().loginCertificate != null) {
            return;
        }
        smsAutoSubmitting = false;
        smsCodeRequestInFlight = false;
        authRequestInFlight = false;
        updatePrimaryState();
        showFallbackLogin();
        waitDialog.dismiss();
        startActivity(new Intent(this, AccountBanActivity.class)
                .putExtra("account_appeal_selector", selector.toJSONString()));
    }

    /**
     * Resets every busy flag and reveals the form before showing the error, so a failed automatic
     * one-click still ends on a usable screen.
     */
    @Override
    public void err(String error) {
        smsAutoSubmitting = false;
        smsCodeRequestInFlight = false;
        authRequestInFlight = false;
        updatePrimaryState();
        showFallbackLogin();
        waitDialog.dismiss();
        toastShort(error);
    }

    /**
     * Treats success as a sent SMS code: only the SMS flags are cleared, and the resend countdown
     * starts.
     */
    @Override
    public void succ(Object obj) {
        smsAutoSubmitting = false;
        smsCodeRequestInFlight = false;
        startCountdown();
        refreshUi();
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(22) is round(60.5), which gives 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Any earlier timer is cancelled first. The first tick fires at once, then every 1000 ms, so
     * the button shows 59 right away. When the count reaches 0, the UI tick resets it to
     * MAX_COUNTDOWN and cancels the timer.
     */
    private void startCountdown() {
        countdown = MAX_COUNTDOWN;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdown--;
                runOnUiThread(() -> {
                    updateCountdownState();
                    if (countdown <= 0) {
                        countdown = MAX_COUNTDOWN;
                        updateCountdownState();
                        timer.cancel();
                        timer = null;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Closes the consent helper, cancels pending vm work, releases the one-click helper, and stops
     * the timer and dialog before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (agreementConsent != null) {
            agreementConsent.close();
        }
        vm.cancelAuthentication();
        vm.cancelSmsAttempt();
        if (oneClickHelper != null) {
            oneClickHelper.release();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        super.onDestroy();
    }
}
