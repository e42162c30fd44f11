/*
 * Keeps login state on the device and runs automatic password login. It uses three stores: account
 * and password in SecureCredentialStore; the login account, area code, method, has-password flag,
 * profile flag and per-user password-guide flags in SharedPreferencesUtil; and the
 * LoginCertificate, which is both cached and held on BaseApp. saveLoginSuccess writes all three
 * after any login, and onPasswordChanged and markProfileCompletedIfNeeded later patch them.
 * tryAutoLogin reads the cached certificate first, then moves plain-preference credentials into
 * the secure store, then posts account/login and clears credentials only for three known failure
 * messages. clearAllAuthState wipes credentials and login state but keeps the per-user guide
 * flags.
 */
package io.openim.android.demo.auth;

import android.text.TextUtils;

import io.openim.android.demo.repository.OpenIMService;
import io.openim.android.demo.utils.DeviceIdUtil;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;

public final class DeviceAuthManager {
    private static final String TAG = "DeviceAuthManager";
    /**
     * These three keys name both the secure-store entries and the older plain-preference copies
     * that migrateLegacyCredentialsIfNeeded reads and clearLegacyCredentialCache removes.
     */
    private static final String KEY_ACCOUNT = "device_auth.account";
    private static final String KEY_PASSWORD = "device_auth.password";
    private static final String KEY_AREA_CODE = "device_auth.area_code";
    private static final String KEY_LOGIN_ACCOUNT = "device_auth.login_account";
    private static final String KEY_LOGIN_SELECTOR = "device_auth.login_selector";
    private static final String KEY_LOGIN_AREA_CODE = "device_auth.login_area_code";
    private static final String KEY_LOGIN_METHOD = "device_auth.login_method";
    private static final String KEY_HAS_PASSWORD = "device_auth.has_password";
    private static final String KEY_HAS_PASSWORD_SOURCE = "device_auth.has_password_source";
    private static final String KEY_CREDENTIAL_SELECTOR = "device_auth.credential_selector";
    /**
     * Holds whether the profile still needs completing. It reads as true when absent, and
     * clearLoginState writes true back.
     */
    private static final String KEY_DEVICE_PROFILE_STATUS = "device_auth.profile_pending";
    /**
     * Both prefixes get the userID appended, so each user has separate handled and pending flags.
     */
    private static final String KEY_PASSWORD_GUIDE_HANDLED_PREFIX =
        "device_auth.password_guide_handled.";
    private static final String KEY_PASSWORD_GUIDE_PENDING_PREFIX =
        "device_auth.password_guide_pending.";
    public static final String LOGIN_METHOD_PASSWORD = "password";
    public static final String LOGIN_METHOD_SMS = "sms";
    public static final String LOGIN_METHOD_ONE_CLICK = "one_click";
    private static final String MARK_PROFILE_PATH = "device/mark-profile";

    private DeviceAuthManager() {
    }

    /**
     * Does nothing for a null certificate. Otherwise it caches the certificate and then records
     * account, method, profile and password state. For example, an SMS login whose response has
     * hasPassword false clears stored credentials, stores method "sms" and has-password false with
     * source "login_response", and marks that user's guide pending. A password login with a valid
     * account and a password instead saves the credentials and forces has-password to true.
     */
    public static void saveLoginSuccess(LoginCertificate certificate, String account, String areaCode,
                                        String loginMethod, String password) {
        if (certificate == null) {
            return;
        }
        String safeAccount = PasswordLoginRequest.normalizeIdentifier(account);
        if (!PasswordLoginRequest.isValidIdentifier(safeAccount)) {
            safeAccount = null;
        }
        if (!TextUtils.isEmpty(safeAccount)) {
            // firstNonEmpty keeps the certificate's own account, trimmed, when it already has one,
            // and uses the login input only as a fallback.
            certificate.account = firstNonEmpty(certificate.account, safeAccount);
        }
        certificate.cache(BaseApp.inst());
        BaseApp.inst().setLoginCertificate(certificate);
        if (!TextUtils.isEmpty(safeAccount)) {
            saveLoginAccount(safeAccount, areaCode);
        } else {
            // An invalid or empty account removes all three account keys, so no account from an
            // earlier login is left showing.
            SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_ACCOUNT);
            SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_SELECTOR);
            SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_AREA_CODE);
        }
        // Any method other than password, null included, drops stored credentials, so auto-login
        // cannot reuse a password from an earlier login.
        if (!LOGIN_METHOD_PASSWORD.equals(loginMethod)) {
            clearCredentials();
        }
        setLoginMethod(loginMethod);
        setNeedCompleteProfile(certificate.needProfile);
        if (certificate.hasPassword != null) {
            setHasPassword(certificate.hasPassword, "login_response");
        }
        if (Boolean.FALSE.equals(certificate.hasPassword)
            && !LOGIN_METHOD_PASSWORD.equals(loginMethod)) {
            markPasswordGuidePending(certificate.userID);
        }
        // Runs after the response's hasPassword has been written, so a successful password login
        // always ends with has-password true.
        if (LOGIN_METHOD_PASSWORD.equals(loginMethod)
            && !TextUtils.isEmpty(safeAccount)
            && !TextUtils.isEmpty(password)) {
            saveCredentials(safeAccount, password, areaCode);
            setHasPassword(true, "password_login");
        }
    }

    /**
     * Stores only a valid normalized account and a trimmed area code, and removes each key when
     * its value is unusable. The selector key is removed every time.
     */
    public static void saveLoginAccount(String account, String areaCode) {
        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        String safeAccount = PasswordLoginRequest.normalizeIdentifier(account);
        if (PasswordLoginRequest.isValidIdentifier(safeAccount)) {
            util.setCache(KEY_LOGIN_ACCOUNT, safeAccount);
        } else {
            SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_ACCOUNT);
        }
        if (!TextUtils.isEmpty(areaCode)) {
            util.setCache(KEY_LOGIN_AREA_CODE, areaCode.trim());
        } else {
            SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_AREA_CODE);
        }
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_SELECTOR);
    }

    /**
     * Returns silently for an invalid account or an empty password, which leaves any existing
     * credentials untouched. After writing, it drops the selector and the plain-preference copies,
     * so only the secure store holds them.
     */
    private static void saveCredentials(String account, String password, String areaCode) {
        String safeAccount = PasswordLoginRequest.normalizeIdentifier(account);
        if (!PasswordLoginRequest.isValidIdentifier(safeAccount)
            || TextUtils.isEmpty(password)) {
            return;
        }
        SecureCredentialStore.putString(BaseApp.inst(), KEY_ACCOUNT, safeAccount);
        SecureCredentialStore.putString(BaseApp.inst(), KEY_PASSWORD, password);
        SecureCredentialStore.putString(BaseApp.inst(), KEY_AREA_CODE, TextUtils.isEmpty(areaCode) ? null : areaCode.trim());
        SecureCredentialStore.remove(BaseApp.inst(), KEY_CREDENTIAL_SELECTOR);
        clearLegacyCredentialCache();
    }

    /**
     * Takes the account from the login-account preference, falling back to the secure store. If
     * neither is valid, no credentials are saved, but has-password and both certificate copies are
     * still set true. The in-memory certificate is cached last, so when it exists its fields
     * overwrite the copy written just before.
     */
    public static void onPasswordChanged(String password) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        String account = SharedPreferencesUtil.get(BaseApp.inst()).getString(KEY_LOGIN_ACCOUNT);
        if (TextUtils.isEmpty(account)) {
            account = SecureCredentialStore.getString(BaseApp.inst(), KEY_ACCOUNT);
        }
        if (PasswordLoginRequest.isValidIdentifier(account)) {
            saveCredentials(account, password, getSavedAreaCode());
        }
        setHasPassword(true, "password_changed");
        LoginCertificate certificate = LoginCertificate.getCache(BaseApp.inst());
        if (certificate != null) {
            certificate.hasPassword = true;
            certificate.cache(BaseApp.inst());
        }
        if (BaseApp.inst().loginCertificate != null) {
            BaseApp.inst().loginCertificate.hasPassword = true;
            BaseApp.inst().loginCertificate.cache(BaseApp.inst());
        }
        markPasswordSetupGuideHandled();
    }

    /**
     * A cached certificate with both tokens succeeds at once, with no request. Otherwise the
     * stored credentials are sent with an MD5 of the password. A reply passes through
     * saveLoginSuccess before the callback sees it. onSkip fires when there is no valid account or
     * no password.
     */
    public static void tryAutoLogin(AutoLoginCallback callback) {
        LoginCertificate cache = LoginCertificate.getCache(BaseApp.inst());
        if (cache != null && !TextUtils.isEmpty(cache.imToken) && !TextUtils.isEmpty(cache.chatToken)) {
            callback.onSuccess(cache);
            return;
        }

        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        // Migration must run before the reads below, or credentials still held only in plain
        // preferences would be missed.
        migrateLegacyCredentialsIfNeeded(util);
        String account = SecureCredentialStore.getString(BaseApp.inst(), KEY_ACCOUNT);
        String password = SecureCredentialStore.getString(BaseApp.inst(), KEY_PASSWORD);
        // The secure-store area code wins, and the login-area preference is the fallback; either
        // can be null.
        String areaCode = firstNonEmpty(SecureCredentialStore.getString(BaseApp.inst(), KEY_AREA_CODE),
            util.getString(KEY_LOGIN_AREA_CODE));

        if (!PasswordLoginRequest.isValidIdentifier(account) || TextUtils.isEmpty(password)) {
            callback.onSkip();
            return;
        }

        Parameter parameter = PasswordLoginRequest.build(account, areaCode,
            Common.md5(password), 2, DeviceIdUtil.getDeviceID());
        N.API(NiService.class)
            .post(Constants.getChatTokenUrl() + "account/login", parameter.buildJsonBody())
            .compose(N.IOMain())
            .map(OpenIMService.turn(LoginCertificate.class))
            .subscribe(new NetObserver<LoginCertificate>(TAG) {
                @Override
                public void onSuccess(LoginCertificate loginCertificate) {
                    saveLoginSuccess(loginCertificate, account, areaCode, LOGIN_METHOD_PASSWORD, password);
                    callback.onSuccess(loginCertificate);
                }

                @Override
                protected void onFailure(Throwable e) {
                    String message = safeMessage(e);
                    L.e(TAG, "auto login failed: " + message);
                    // Only an exact match with one of three localized messages clears credentials.
                    // Any other error, such as a network error, keeps them for the next launch.
                    if (shouldClearCredentialsOnAutoLoginFailure(message)) {
                        clearCredentials();
                        setHasPassword(false, "auto_login_failed");
                    }
                    callback.onFailure(message);
                }
            });
    }

    /**
     * Needs a cached certificate with needProfile set and the stored flag still true. The flag
     * defaults to true, so a missing flag does not block the call.
     */
    public static void markProfileCompletedIfNeeded() {
        LoginCertificate certificate = LoginCertificate.getCache(BaseApp.inst());
        if (certificate == null || !certificate.needProfile || !needCompleteProfile()) {
            return;
        }
        Parameter parameter = new Parameter()
            .add("userID", certificate.userID)
            .add("deviceID", DeviceIdUtil.getDeviceID());
        // Prefers the certificate's account and falls back to the saved login account; no account
        // field is sent when both are empty.
        String account = firstNonEmpty(certificate.account, getSavedLoginAccount());
        if (!TextUtils.isEmpty(account)) {
            parameter.add("account", account);
        }

        N.API(NiService.class)
            .post(Constants.getDeviceAuthUrl() + MARK_PROFILE_PATH, parameter.buildJsonBody())
            .compose(N.IOMain())
            .map(OpenIMService.turn(Object.class))
            .subscribe(new NetObserver<Object>(TAG) {
                @Override
                public void onSuccess(Object result) {
                    setNeedCompleteProfile(false);
                    updateCachedNeedProfile(false);
                }

                @Override
                protected void onFailure(Throwable e) {
                    String message = safeMessage(e);
                    L.e(TAG, "mark profile completed failed: " + message);
                    // A failure message containing "404" is treated like success and clears both
                    // flags. Other failures leave them set, so a later call tries again.
                    if (message.contains("404")) {
                        setNeedCompleteProfile(false);
                        updateCachedNeedProfile(false);
                    }
                }
            });
    }

    public static void clearAllAuthState() {
        clearCredentials();
        clearLoginState();
    }

    public static void clearCredentials() {
        SecureCredentialStore.remove(BaseApp.inst(), KEY_ACCOUNT);
        SecureCredentialStore.remove(BaseApp.inst(), KEY_PASSWORD);
        SecureCredentialStore.remove(BaseApp.inst(), KEY_AREA_CODE);
        SecureCredentialStore.remove(BaseApp.inst(), KEY_CREDENTIAL_SELECTOR);
        clearLegacyCredentialCache();
    }

    /**
     * The profile flag is written back to true rather than removed, matching its default. The
     * per-user guide flags are not touched here.
     */
    public static void clearLoginState() {
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_ACCOUNT);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_AREA_CODE);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_SELECTOR);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_LOGIN_METHOD);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_HAS_PASSWORD);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_HAS_PASSWORD_SOURCE);
        setNeedCompleteProfile(true);
    }

    public static void setNeedCompleteProfile(boolean needProfile) {
        SharedPreferencesUtil.get(BaseApp.inst()).setCache(KEY_DEVICE_PROFILE_STATUS, needProfile);
    }

    public static boolean needCompleteProfile() {
        return SharedPreferencesUtil.get(BaseApp.inst()).getBoolean(KEY_DEVICE_PROFILE_STATUS, true);
    }

    public static String getSavedLoginAccount() {
        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        return util.getString(KEY_LOGIN_ACCOUNT);
    }

    /**
     * Order is the login-area preference, then the plain KEY_AREA_CODE preference, then "+86".
     * clearLegacyCredentialCache removes that middle key, so after it only the first value or the
     * default remains.
     */
    public static String getSavedAreaCode() {
        return firstNonEmpty(SharedPreferencesUtil.get(BaseApp.inst()).getString(KEY_LOGIN_AREA_CODE),
            SharedPreferencesUtil.get(BaseApp.inst()).getString(KEY_AREA_CODE), "+86");
    }

    public static String getLoginMethod() {
        return SharedPreferencesUtil.get(BaseApp.inst()).getString(KEY_LOGIN_METHOD);
    }

    /**
     * The in-memory certificate is checked before the cached one. A known hasPassword decides the
     * result. When it is unknown, the answer is true unless the last method was password; for
     * example, hasPassword null with method "sms" gives true.
     */
    public static boolean requiresVerificationForPasswordChange() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (certificate == null) {
            certificate = LoginCertificate.getCache(BaseApp.inst());
        }
        if (certificate != null && certificate.hasPassword != null) {
            return !certificate.hasPassword;
        }
        return !LOGIN_METHOD_PASSWORD.equals(getLoginMethod());
    }

    /**
     * Returns false without a user or when a password exists. The first call for a user with
     * neither flag set marks the guide pending, so it keeps showing until
     * markPasswordSetupGuideHandled runs.
     */
    public static boolean shouldShowPasswordSetupGuide() {
        String userID = currentUserID();
        if (TextUtils.isEmpty(userID) || !requiresVerificationForPasswordChange()) {
            return false;
        }

        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        if (!util.getBoolean(KEY_PASSWORD_GUIDE_HANDLED_PREFIX + userID)
            && !util.getBoolean(KEY_PASSWORD_GUIDE_PENDING_PREFIX + userID)) {
            util.setCache(KEY_PASSWORD_GUIDE_PENDING_PREFIX + userID, true);
        }
        return util.getBoolean(KEY_PASSWORD_GUIDE_PENDING_PREFIX + userID)
            && !util.getBoolean(KEY_PASSWORD_GUIDE_HANDLED_PREFIX + userID);
    }

    public static void markPasswordSetupGuideHandled() {
        String userID = currentUserID();
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        util.setCache(KEY_PASSWORD_GUIDE_HANDLED_PREFIX + userID, true);
        util.setCache(KEY_PASSWORD_GUIDE_PENDING_PREFIX + userID, false);
    }

    /**
     * Never reopens a guide that a user has already handled.
     */
    private static void markPasswordGuidePending(String userID) {
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        if (!util.getBoolean(KEY_PASSWORD_GUIDE_HANDLED_PREFIX + userID)) {
            util.setCache(KEY_PASSWORD_GUIDE_PENDING_PREFIX + userID, true);
        }
    }

    private static String currentUserID() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (certificate == null) {
            certificate = LoginCertificate.getCache(BaseApp.inst());
        }
        return certificate == null ? null : certificate.userID;
    }

    /**
     * Ignores an empty method, so the previously stored method stays.
     */
    private static void setLoginMethod(String loginMethod) {
        if (TextUtils.isEmpty(loginMethod)) {
            return;
        }
        SharedPreferencesUtil.get(BaseApp.inst()).setCache(KEY_LOGIN_METHOD, loginMethod);
    }

    /**
     * An empty source leaves the previous source value in place next to the new flag.
     */
    private static void setHasPassword(boolean hasPassword, String source) {
        SharedPreferencesUtil util = SharedPreferencesUtil.get(BaseApp.inst());
        util.setCache(KEY_HAS_PASSWORD, hasPassword);
        if (!TextUtils.isEmpty(source)) {
            util.setCache(KEY_HAS_PASSWORD_SOURCE, source);
        }
    }

    /**
     * Same order as in onPasswordChanged: the in-memory certificate is cached last and overwrites
     * the disk copy when it exists.
     */
    private static void updateCachedNeedProfile(boolean needProfile) {
        LoginCertificate certificate = LoginCertificate.getCache(BaseApp.inst());
        if (certificate != null) {
            certificate.needProfile = needProfile;
            certificate.cache(BaseApp.inst());
        }
        if (BaseApp.inst().loginCertificate != null) {
            BaseApp.inst().loginCertificate.needProfile = needProfile;
            BaseApp.inst().loginCertificate.cache(BaseApp.inst());
        }
    }

    /**
     * Never returns null, so callers can call contains and trim on the result safely.
     */
    private static String safeMessage(Throwable e) {
        return e == null || TextUtils.isEmpty(e.getMessage()) ? "auto_login_failed" : e.getMessage();
    }

    /**
     * TextUtils.isEmpty treats whitespace as text, so a value of " " is chosen first and comes
     * back as "". Returns null only when every value is null or empty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Only the secure password decides: when it is present, the plain copies are dropped. Plain
     * account and password are moved only as a pair, with the account trimmed and the password
     * kept as is. Partial plain data is discarded.
     */
    private static void migrateLegacyCredentialsIfNeeded(SharedPreferencesUtil util) {
        if (!TextUtils.isEmpty(SecureCredentialStore.getString(BaseApp.inst(), KEY_PASSWORD))) {
            clearLegacyCredentialCache();
            return;
        }

        String legacyAccount = util.getString(KEY_ACCOUNT);
        String legacyPassword = util.getString(KEY_PASSWORD);
        String legacyAreaCode = util.getString(KEY_AREA_CODE);
        if (!TextUtils.isEmpty(legacyAccount) && !TextUtils.isEmpty(legacyPassword)) {
            // Move legacy plain-text credentials into the secure store.
            SecureCredentialStore.putString(BaseApp.inst(), KEY_ACCOUNT, legacyAccount.trim());
            SecureCredentialStore.putString(BaseApp.inst(), KEY_PASSWORD, legacyPassword);
            SecureCredentialStore.putString(BaseApp.inst(), KEY_AREA_CODE, TextUtils.isEmpty(legacyAreaCode) ? null : legacyAreaCode.trim());
            clearLegacyCredentialCache();
            return;
        }

        clearLegacyCredentialCache();
    }

    private static void clearLegacyCredentialCache() {
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_ACCOUNT);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_PASSWORD);
        SharedPreferencesUtil.remove(BaseApp.inst(), KEY_AREA_CODE);
    }

    /**
     * The message is compared with the app's current localized text for each string, after
     * trimming both sides.
     */
    private static boolean shouldClearCredentialsOnAutoLoginFailure(String message) {
        return matchesFailureMessage(message, R.string.wrong_password)
            || matchesFailureMessage(message, R.string.account_not_exist)
            || matchesFailureMessage(message, R.string.restrict_login_registration);
    }

    private static boolean matchesFailureMessage(String message, int resId) {
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        String localized = BaseApp.inst().getString(resId);
        // An empty message or an empty resource string never matches.
        return !TextUtils.isEmpty(localized) && TextUtils.equals(message.trim(), localized.trim());
    }

    /**
     * onSuccess gets the cached or new certificate, onFailure always gets a non-null message, and
     * onSkip means no usable stored credentials.
     */
    public interface AutoLoginCallback {
        void onSuccess(LoginCertificate certificate);

        void onFailure(String message);

        void onSkip();
    }
}
