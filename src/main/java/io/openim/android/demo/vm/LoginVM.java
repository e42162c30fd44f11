/*
 * Drives the login screen's network flows: password, one-click and SMS-code sign-in, sending and
 * checking verification codes, resetting and changing the password, and a resend countdown. Each
 * sign-in first posts to the chat account server. The reply becomes a LoginCertificate or an
 * appeal/failure error through loginResult or the SMS mapper, and completeIMLogin then logs into
 * IM and saves the credentials. A shared authGeneration counter and the authRequests container let
 * a newer sign-in or cancelAuthentication silence and dispose older in-flight requests. SMS logins
 * are tracked separately through smsAttempt, smsRequest and a cached smsCertificate, and results
 * reach the screen only through the ViewAction callbacks.
 */
package io.openim.android.demo.vm;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.auth.PasswordLoginRequest;
import io.openim.android.demo.auth.SmsLoginAttempt;
import io.openim.android.demo.repository.OpenIMService;
import io.openim.android.demo.repository.PasswordLoginDiagnostics;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.demo.utils.DeviceIdUtil;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.diagnostics.ClientDiagnostics;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.Base;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.widget.WaitDialog;
import io.openim.android.sdk.listener.OnBase;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * View model bound to a ViewAction; its State fields hold the form inputs, which each request
 * reads at the moment it is built.
 */
public class LoginVM extends BaseViewModel<LoginVM.ViewAction> {
    /**
     * Chooses between phone fields (phoneNumber plus areaCode) and an email field, but only in
     * getParameter; the password and SMS sign-ins do not read it.
     */
    public final State<Boolean> isPhone = new State<>(true);
    public final State<String> account = new State<>("");
    public final State<String> pwd = new State<>("");
    /**
     * Set only after checkVerificationCode succeeds and later sent by resetPassword as the
     * verifyCode; it stays null until then.
     */
    public String verificationCode;

    /**
     * Created lazily by countdown and cancelled either when the countdown reaches zero or in
     * releaseRes.
     */
    private Timer timer;
    /**
     * Starts at MAX_COUNTDOWN (60) and is decremented once per second by the timer task through
     * postValue.
     */
    public final State<Integer> countdown = new State<>(MAX_COUNTDOWN);
    /* 最大倒计时秒数 */
    public static final int MAX_COUNTDOWN = 60;

    /**
     * Defaults to +86 and is sent with phone-based requests; sendSmsLoginCode and the SMS attempt
     * match compare it, so a reply for a different area code is ignored.
     */
    public final State<String> areaCode = new State<>("+86");
    /* 记录当前登录方式 */
    private String currentLoginMethod = "sms"; // "password"、"sms" 或 "one_click"
    /**
     * Holds the subscriptions of password, one-click and SMS-send requests; clear disposes every
     * request added so far while leaving the container usable for the next one.
     */
    private final CompositeDisposable authRequests = new CompositeDisposable();
    /**
     * Incremented by each cancelAuthentication; a request captures the value when it starts and
     * drops its result if the value has moved on. Example: login bumps it to 3 and captures 3,
     * then one-click login makes it 4, so the late password reply is filtered out.
     */
    private long authGeneration;
    /**
     * The SMS sign-in in progress, reused while phone, area, code and device still match, so its
     * attemptID and retry state carry across taps.
     */
    private SmsLoginAttempt smsAttempt;
    /**
     * Subscription of the running SMS login; while it is not disposed, loginBySmsCode returns
     * early, which blocks a second concurrent submit.
     */
    private Disposable smsRequest;
    /**
     * Certificate already obtained for smsAttempt; if the IM step fails, a new tap with the same
     * inputs reuses it instead of posting the code again.
     */
    private LoginCertificate smsCertificate;
    /**
     * Plain password kept only so completeIMLogin can pass it to DeviceAuthManager after a
     * password login; it is cleared on cancel, on appeal errors and when another method starts.
     */
    private String currentPlainPassword;
    /**
     * Normalized identifier saved with a successful password login; the area code beside it is
     * always set to null by login.
     */
    private String currentPasswordAccount;
    private String currentPasswordAreaCode;

    /**
     * Invalidates pending password, one-click and SMS-send replies. Bumping the generation makes
     * their filters and callbacks drop late results, and clearing authRequests disposes them. The
     * SMS login itself is left alone; cancelSmsAttempt handles it.
     */
    public void cancelAuthentication() {
        authGeneration++;
        authRequests.clear();
        currentPlainPassword = null;
    }

    /**
     * Turns a raw login reply into a certificate or an error signal. errCode 20012 yields
     * AccountAppeals.Required, with the selector chosen in order: userID from a parsed appeal
     * session, a non-empty string userID in data, the caller's appealIdentifier, or an empty
     * object. Otherwise the body goes through AccountAppeals.decode; a non-2xx status gives
     * Failure(-1), and so does a certificate missing userID, chatToken or imToken.
     */
    private Observable<LoginCertificate> loginResult(
            ResponseBody responseBody, JSONObject appealIdentifier, boolean success) throws Exception {
        // try-with-resources closes the body on every path, including the early returns and any
        // parse exception.
        try (ResponseBody body = responseBody) {
            JSONObject response = body == null ? null : JSON.parseObject(body.string());
            // The 20012 check comes before the success flag is looked at, so an appeal is reported
            // even when the server answers with an error status.
            if (response != null && response.getIntValue("errCode") == 20012) {
                AccountAppeals.Session session = AccountAppeals.Session.parse(response.getJSONObject("data"));
                if (session != null) {
                    return Observable.error(new AccountAppeals.Required(
                            AccountAppeals.object("userID", session.userID)));
                }

                Object userID = null;
                JSONObject data = response.getJSONObject("data");
                if (data != null) {
                    userID = data.get("userID");
                }
                // Example: data {userID: "u1"} gives {userID: "u1"}. A numeric or empty userID
                // falls back to appealIdentifier, which is null for one-click login, so the empty
                // object is used.
                JSONObject selector = userID instanceof String && !((String) userID).isEmpty()
                        ? AccountAppeals.object("userID", userID)
                        : appealIdentifier;
                return Observable.error(new AccountAppeals.Required(
                        selector == null ? AccountAppeals.object() : selector));
            }

            // The decoded result is not used here; any exception from decode propagates out of
            // flatMap as the stream error before the success flag is considered.
            AccountAppeals.decode(response == null ? "" : response.toJSONString());
            if (!success) {
                return Observable.error(new AccountAppeals.Failure(
                        -1, "登录结果未确认，请重试"));
            }
            LoginCertificate loginCertificate =
                    response.getObject("data", LoginCertificate.class);
            // A 2xx reply counts only when all three identifiers are present; a partial
            // certificate is treated like an unconfirmed result rather than passed to IM login.
            if (loginCertificate == null || TextUtils.isEmpty(loginCertificate.userID)
                    || TextUtils.isEmpty(loginCertificate.chatToken)
                    || TextUtils.isEmpty(loginCertificate.imToken)) {
                return Observable.error(new AccountAppeals.Failure(
                        -1, "登录结果未确认，请重试"));
            }
            return Observable.just(loginCertificate);
        }
    }

    /**
     * Routes a sign-in error to the view. Appeal cases come first and also drop the stored plain
     * password. A business code 20012 carried by a Failure builds a phone/area selector. Anything
     * else becomes a message, using the server text for AccountAppeals.Failure and
     * UserErrorMessage for other throwables.
     */
    private void loginFailure(Throwable error) {
        if (error instanceof AccountAppeals.Required) {
            currentPlainPassword = null;
            getIView().appealIdentity(((AccountAppeals.Required) error).selector);
        } else if (error instanceof AccountAppeals.Session) {
            currentPlainPassword = null;
            getIView().appeal((AccountAppeals.Session) error);
        } else if ((error instanceof AccountAppeals.Failure
                && ((AccountAppeals.Failure) error).code == 20012)
                || (error instanceof SmsLoginAttempt.Failure
                && ((SmsLoginAttempt.Failure) error).businessCode == 20012)) {
            // The selector uses the live form values, so it reflects what the fields hold when the
            // error arrives.
            getIView().appealIdentity(AccountAppeals.object(
                    "phoneNumber", account.val(), "areaCode", areaCode.val()));
        } else {
            getIView().err(error instanceof AccountAppeals.Failure
                    ? error.getMessage()
                    : UserErrorMessage.fromThrowable(error));
        }
    }

    /**
     * Stops the SMS login by cancelling the attempt and disposing its subscription, then forgets
     * both the attempt and the cached certificate so the next loginBySmsCode starts fresh.
     * smsRequest is left set, but a disposed value no longer blocks loginBySmsCode.
     */
    public void cancelSmsAttempt() {
        if (smsAttempt != null) smsAttempt.cancel();
        if (smsRequest != null) smsRequest.dispose();
        smsAttempt = null;
        smsCertificate = null;
    }

    /**
     * Password sign-in. Any SMS or earlier auth request is cancelled first, so only this request's
     * generation is live. The password is sent as its Common.md5 hash, while the plain value is
     * held for DeviceAuthManager.
     */
    public void login(String account, int passType) {
        cancelSmsAttempt();
        cancelAuthentication();
        long generation = authGeneration;
        /* 把当前登录页设为默认页面 */
        SharedPreferencesUtil.get(BaseApp.inst()).setCache("k_login_type", 0);
        // 记录登录方式
        currentLoginMethod = "password";
        // Captured for completeIMLogin; if the field is edited before the reply, the filter drops
        // the reply, so the stored value always matches what was sent.
        currentPlainPassword = pwd.val();
        currentPasswordAccount = PasswordLoginRequest.normalizeIdentifier(this.account.val());
        currentPasswordAreaCode = null;

        Parameter parameter = PasswordLoginRequest.build(
                currentPasswordAccount,
                null,
                Common.md5(currentPlainPassword),
                2,
                DeviceIdUtil.getDeviceID());

        // Snapshots of the raw fields; the filter and onFailure compare against them, so a reply
        // is ignored once the user has changed the account or password text.
        String account_ = this.account.val();
        String pwd_ = pwd.val();
        JSONObject appealIdentifier = AccountAppeals.object("identifier", currentPasswordAccount);
        // The error body of a non-2xx response is still parsed, so appeal codes and server
        // messages are recovered from failed responses.
        N.APIAuthentication(NiService.class)
                .postResponse(Constants.getChatTokenUrl() + "account/login", parameter.buildJsonBody())
                .flatMap(response -> loginResult(
                        response.isSuccessful() ? response.body() : response.errorBody(),
                        appealIdentifier, response.isSuccessful()))
                .compose(N.IOMain())
                .filter(loginCertificate -> generation == authGeneration
                        && TextUtils.equals(account_, this.account.val())
                        && TextUtils.equals(pwd_, pwd.val()))
                .subscribe(new NetObserver<LoginCertificate>(getContext()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // Registering the subscription lets cancelAuthentication dispose this
                        // request.
                        authRequests.add(d);
                    }

                    @Override
                    public void onSuccess(LoginCertificate loginCertificate) {
                        completeIMLogin(loginCertificate);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (generation != authGeneration
                                || !TextUtils.equals(account_, LoginVM.this.account.val())
                                || !TextUtils.equals(pwd_, pwd.val())) return;
                        // -1 is an unconfirmed result, not a business failure.
                        if (e instanceof AccountAppeals.Failure && ((AccountAppeals.Failure) e).code > 0) {
                            // Only positive business codes are logged through
                            // PasswordLoginDiagnostics before the error goes to loginFailure.
                            L.w(TAG, PasswordLoginDiagnostics.businessFailure(((AccountAppeals.Failure) e).code));
                        }
                        loginFailure(e);
                    }
                });
    }

    /**
     * One-click sign-in with a loginToken against the app auth server. It shares the generation
     * guard with password login but has no form inputs to compare, so it checks only the
     * generation. It passes a null appeal identifier, so an appeal without a userID falls back to
     * the empty selector.
     */
    public void loginByOneClick(String loginToken, String carrier) {
        cancelSmsAttempt();
        cancelAuthentication();
        long generation = authGeneration;
        SharedPreferencesUtil.get(BaseApp.inst()).setCache("k_login_type", 0);
        currentLoginMethod = "one_click";
        currentPlainPassword = null;

        Parameter parameter = new Parameter()
                .add("platform", 2)
                .add("loginToken", loginToken)
                .add("deviceID", DeviceIdUtil.getDeviceID());
        // carrier is optional and left out of the body when null or empty.
        if (!TextUtils.isEmpty(carrier)) {
            parameter.add("carrier", carrier);
        }

        N.APIAuthentication(NiService.class)
                .postResponse(Constants.getAppAuthUrl() + "account/login/oneclick",
                        parameter.buildJsonBody())
                .flatMap(response -> loginResult(
                        response.isSuccessful() ? response.body() : response.errorBody(),
                        null, response.isSuccessful()))
                .compose(N.IOMain())
                .filter(loginCertificate -> generation == authGeneration)
                .subscribe(new NetObserver<LoginCertificate>(getContext()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        authRequests.add(d);
                    }

                    @Override
                    public void onSuccess(LoginCertificate loginCertificate) {
                        completeIMLogin(loginCertificate);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (generation != authGeneration) return;
                        loginFailure(e);
                    }
                });
    }

    /**
     * Requests an SMS code for the current phone and area. On success the reply envelope is passed
     * to the view. Replies are dropped when a newer auth action ran or the phone or area field
     * changed since sending. Cancelling the SMS attempt here means the next code submit always
     * starts a new attempt.
     */
    public void sendSmsLoginCode() {
        cancelSmsAttempt();
        cancelAuthentication();
        long generation = authGeneration;
        String phone = this.account.val();
        String area = this.areaCode.val();
        SharedPreferencesUtil.get(BaseApp.inst()).setCache("k_login_type", 0);
        // The dialog is shown before the request and dismissed in onComplete.
        WaitDialog waitDialog = showWait();
        N.API(NiService.class)
                .postResponse(Constants.getChatTokenUrl() + "account/sms/send",
                        buildSmsLoginParameter(null).buildJsonBody())
                .map(response -> {
                    try (ResponseBody body = response.isSuccessful()
                            ? response.body() : response.errorBody()) {
                        // Decoding happens before the status check, so any exception decode raises
                        // for a failed response takes precedence over the generic Failure(-1).
                        JSONObject envelope = AccountAppeals.decode(body == null ? "" : body.string());
                        if (!response.isSuccessful()) {
                            throw new AccountAppeals.Failure(-1, "短信发送结果未确认，请稍后重试");
                        }
                        return envelope;
                    }
                })
                .compose(N.IOMain())
                .subscribe(new NetObserver<JSONObject>(getContext()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        authRequests.add(d);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != authGeneration
                                || !TextUtils.equals(phone, account.val())
                                || !TextUtils.equals(area, areaCode.val())) return;
                        getIView().succ(response);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        waitDialog.dismiss();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (generation != authGeneration
                                || !TextUtils.equals(phone, account.val())
                                || !TextUtils.equals(area, areaCode.val())) return;
                        loginFailure(e);
                    }
                });
    }

    /**
     * SMS-code sign-in with retries. An attempt keyed by phone, area, code and device is reused
     * while those match, so resubmitting the same code keeps its attemptID; any change cancels it
     * and makes a new one. If a certificate is already cached for the attempt, only the IM login
     * is repeated.
     */
    public void loginBySmsCode(String code) {
        // A live request blocks re-entry, so taps during a send, retry or back-off are ignored.
        if (smsRequest != null && !smsRequest.isDisposed()) return;
        SharedPreferencesUtil.get(BaseApp.inst()).setCache("k_login_type", 0);
        currentLoginMethod = "sms";
        currentPlainPassword = null;
        String device = DeviceIdUtil.getDeviceID();
        SmsLoginAttempt attempt = smsAttempt;
        if (attempt == null || !attempt.matches(account.val(), areaCode.val(), code, device)) {
            cancelSmsAttempt();
            attempt = smsAttempt = new SmsLoginAttempt(account.val(), areaCode.val(), code, device);
        }

        SmsLoginAttempt current = attempt;
        LoginCertificate savedCertificate = smsCertificate;
        if (savedCertificate != null) {
            completeIMLogin(savedCertificate, current);
            return;
        }

        Parameter parameter = new Parameter()
                .add("platform", 2)
                .add("phoneNumber", current.phone)
                .add("areaCode", current.area)
                .add("verifyCode", current.code)
                .add("deviceID", current.device)
                .add("attemptID", current.id);
        // defer rebuilds the request on each retry, so beginSend is consulted before every send;
        // when it refuses, the Failure with business code 1002 reaches retryWhen like any other
        // error.
        Observable.defer(() -> {
            if (!current.beginSend()) {
                return Observable.error(new SmsLoginAttempt.Failure(0, 1002, null,
                        "登录未完成，请重新获取验证码"));
            }
            return N.APIAuthentication(NiService.class)
                    .postResponse(Constants.getChatTokenUrl() + "account/login/sms", parameter.buildJsonBody())
                    .map(response -> {
                        try (ResponseBody body = response.isSuccessful()
                                ? response.body() : response.errorBody()) {
                            Base<LoginCertificate> envelope = null;
                            if (body != null) {
                                try {
                                    envelope = GsonHel.dataObject(body.string(), LoginCertificate.class);
                                } catch (RuntimeException ignored) {
                                }
                            }
                            // Success requires a 2xx status, errCode 0 and a certificate with
                            // userID, imToken and chatToken; a body whose parsing throws a
                            // RuntimeException leaves envelope null and falls to the failure path.
                            if (response.isSuccessful() && envelope != null && envelope.errCode == 0
                                    && envelope.data != null && !TextUtils.isEmpty(envelope.data.userID)
                                    && !TextUtils.isEmpty(envelope.data.imToken)
                                    && !TextUtils.isEmpty(envelope.data.chatToken)) {
                                return envelope.data;
                            }

                            // Business code -1 marks an unreadable body; for the text, errMsg is
                            // preferred over errDlt.
                            int businessCode = envelope == null ? -1 : envelope.errCode;
                            String message = envelope == null
                                    ? "登录服务暂时不可用，请稍后重试"
                                    : UserErrorMessage.fromError(businessCode,
                                    !TextUtils.isEmpty(envelope.errMsg) ? envelope.errMsg : envelope.errDlt);
                            // Example: HTTP 200 with errCode 0 but no imToken reports status 502
                            // and business code 0; HTTP 401 with errCode 5 reports 401 and 5.
                            int status = response.isSuccessful() && businessCode == 0 ? 502 : response.code();
                            // The X-Request-ID header is carried on the failure and may be null.
                            throw new SmsLoginAttempt.Failure(status, businessCode,
                                    response.headers().get("X-Request-ID"), message);
                        }
                    })
                    .timeout(Math.min(25000L, current.remainingMillis()), TimeUnit.MILLISECONDS);
        }).retryWhen(errors -> errors.flatMap(error -> {
            // retryDelaySeconds decides per error: a negative delay ends the stream with that
            // error; otherwise the timer's emission resubscribes the deferred request after that
            // many seconds.
            int delay = current.retryDelaySeconds(error);
            return delay < 0 ? Observable.error(error) : Observable.timer(delay, TimeUnit.SECONDS);
        })).compose(N.IOMain())
                .subscribe(new NetObserver<LoginCertificate>(getContext()) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // Stored here instead of in authRequests, so cancelAuthentication leaves
                        // the SMS login running; only cancelSmsAttempt disposes it.
                        smsRequest = d;
                    }

                    @Override
                    public void onComplete() {
                        // The guard is cleared only while this attempt is current, so a late
                        // completion from a replaced attempt cannot release a newer request's
                        // guard.
                        if (smsAttempt == current) smsRequest = null;
                        super.onComplete();
                    }

                    @Override
                    public void onSuccess(LoginCertificate loginCertificate) {
                        if (smsAttempt != current) return;
                        // A certificate that arrives after the attempt stopped being active is
                        // discarded and not cached.
                        if (!current.active()) {
                            getIView().err("验证码已过期，请重新获取");
                            return;
                        }
                        // Cached before the IM step so a failed IM login can be retried without
                        // sending the code again.
                        smsCertificate = loginCertificate;
                        completeIMLogin(loginCertificate, current);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        if (smsAttempt != current) return;
                        loginFailure(e);
                    }
                });
    }

    /**
     * Builds the body for code send, code verify and password reset. The password hash is set only
     * when no verification code is given, and operationID is the current epoch milliseconds as a
     * string. Example: getParameter(null, 1) with isPhone true carries md5 of pwd, phoneNumber and
     * areaCode; with code "1234" the password field is null.
     */
    private Parameter getParameter(String verificationCode, int usedFor) {
        Parameter parameter = new Parameter()
                .add("password", TextUtils.isEmpty(verificationCode) ? Common.md5(pwd.val()) : null)
                .add("platform", 2)
                .add("usedFor", usedFor)
                .add("operationID", System.currentTimeMillis() + "")
                .add("verifyCode", verificationCode);

        if (isPhone.val()) {
            parameter.add("phoneNumber", account.getValue());
            parameter.add("areaCode", areaCode.val());
        } else {
            parameter.add("email", account.getValue());
        }
        return parameter;
    }

    /**
     * Body for the SMS send request; verifyCode is left out when null or empty, which is the case
     * for the only caller here.
     */
    private Parameter buildSmsLoginParameter(String verificationCode) {
        Parameter parameter = new Parameter()
                .add("platform", 2)
                .add("phoneNumber", account.getValue())
                .add("areaCode", areaCode.val())
                .add("deviceID", DeviceIdUtil.getDeviceID());
        if (!TextUtils.isEmpty(verificationCode)) {
            parameter.add("verifyCode", verificationCode);
        }
        return parameter;
    }

    private void completeIMLogin(LoginCertificate loginCertificate) {
        completeIMLogin(loginCertificate, null);
    }

    /**
     * Logs into IM with the certificate's userID and imToken. On success it records a diagnostic,
     * saves the login through DeviceAuthManager, refreshes push registration and asks the view to
     * jump. For SMS logins both callbacks ignore results once smsAttempt has changed; password and
     * one-click callers pass null, so that check does not apply. A synchronous exception from the
     * coordinator is shown as an error.
     */
    private void completeIMLogin(LoginCertificate loginCertificate, SmsLoginAttempt attempt) {
        try {
            IMLoginCoordinator.login(
                    loginCertificate.userID, loginCertificate.imToken, new OnBase<String>() {
                        @Override
                        public void onError(int code, String error) {
                            if (attempt != null && smsAttempt != attempt) return;
                            ClientDiagnostics.record("connection_failed",
                                    false, "im_login", null, null,
                                    Collections.singletonMap("errorCode", code), true);
                            getIView().err(UserErrorMessage.fromError(code, error));
                        }

                        @Override
                        public void onSuccess(String data) {
                            if (attempt != null && smsAttempt != attempt) return;
                            ClientDiagnostics.record("connection_failed",
                                    true, "im_login", null, null,
                                    Collections.singletonMap("stage", "login"), true);
                            L.d(TAG, "OpenIM login success");
                            // currentLoginMethod is read when the callback fires, not when IM
                            // login started, so it reflects the most recent sign-in method.
                            if ("password".equals(currentLoginMethod)) {
                                DeviceAuthManager.saveLoginSuccess(
                                        loginCertificate,
                                        currentPasswordAccount,
                                        currentPasswordAreaCode,
                                        currentLoginMethod,
                                        currentPlainPassword);
                            } else {
                                // Only SMS logins save an account, taken from the attempt when one
                                // exists, and one-click saves none; the area code is saved for
                                // both, from the attempt or the form.
                                String loginAccount = "sms".equals(currentLoginMethod)
                                        ? (attempt == null ? account.getValue() : attempt.phone)
                                        : null;
                                DeviceAuthManager.saveLoginSuccess(
                                        loginCertificate,
                                        loginAccount,
                                        attempt == null ? areaCode.val() : attempt.area,
                                        currentLoginMethod,
                                        null);
                            }
                            // Push registration is refreshed after the credentials are saved and
                            // before the view navigates.
                            VendorPushHelper.refreshRegistration(
                                    BaseApp.inst(),
                                    "login_complete_im_login");
                            getIView().jump();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            getIView().err(UserErrorMessage.fromThrowable(e));
        }
    }

    /**
     * Sends a verification code for the purpose given by usedFor; getParameter is called without a
     * code, so the password hash is included, and the mapped reply goes to the view as-is.
     */
    public void getVerificationCode(int usedFor) {
        Parameter parameter = getParameter(null, usedFor);
        WaitDialog waitDialog = showWait();
        N.API(NiService.class).post(Constants.getChatTokenUrl() + "account/code/send",
                        parameter.buildJsonBody())
                .map(OpenIMService.turn(Object.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(getContext()) {
                    @Override
                    public void onSuccess(Object o) {
                        getIView().succ(o);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        waitDialog.dismiss();
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        getIView().err(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    public WaitDialog showWait() {
        WaitDialog waitDialog = new WaitDialog(getContext());
        waitDialog.setNotDismiss();
        waitDialog.show();
        return waitDialog;
    }

    /**
     * Schedules a tick every second, starting after one second, that decrements countdown until it
     * reads 0, then cancels and drops the timer. Example: starting from 60, the first tick posts
     * 59.
     */
    public void countdown() {
        if (timer == null) timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                /* 倒计时结束 */
                if (countdown.getValue() == 0) {
                    // A cancelled java.util.Timer cannot be scheduled again, so nulling the field
                    // lets the next countdown call create a fresh one.
                    timer.cancel();
                    timer = null;
                    return;
                }
                countdown.postValue(countdown.getValue() - 1);
            }
        }, 1000, 1000);
    }


    /**
     * Cancels both the SMS login and the other auth requests before base cleanup, so their
     * callbacks drop results, then stops the countdown timer.
     */
    @Override
    protected void releaseRes() {
        cancelSmsAttempt();
        cancelAuthentication();
        super.releaseRes();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Verifies a code. Only on success is the code stored in verificationCode for a later
     * resetPassword, and the view receives the marker string "checkVerificationCode" instead of
     * the reply.
     */
    public void checkVerificationCode(String verificationCode, int usedFor) {
        Parameter parameter = getParameter(verificationCode, usedFor);
        WaitDialog waitDialog = showWait();
        N.API(NiService.class).post(Constants.getChatTokenUrl() + "account/code/verify",
                        parameter.buildJsonBody())
                .map(OpenIMService.turn(HashMap.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<HashMap>(getContext()) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        waitDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(HashMap hashMap) {
                        LoginVM.this.verificationCode = verificationCode;
                        getIView().succ("checkVerificationCode");
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        getIView().err(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * Resets the password with usedFor 2 and the code kept by checkVerificationCode. When that
     * code is set, getParameter adds no password, so the new password's hash added here is the one
     * sent. On success the account and area are saved, and DeviceAuthManager receives the new
     * plain password.
     */
    public void resetPassword(String password) {
        Parameter parameter = getParameter(verificationCode, 2);
        parameter.add("password", Common.md5(password));
        WaitDialog waitDialog = showWait();
        N.API(NiService.class).post(Constants.getChatTokenUrl() + "account/password/reset",
                        parameter.buildJsonBody())
                .map(OpenIMService.turn(HashMap.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<HashMap>(getContext()) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        waitDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(HashMap hashMap) {
                        DeviceAuthManager.saveLoginAccount(account.getValue(),
                                areaCode.val());
                        DeviceAuthManager.onPasswordChanged(password);
                        getIView().succ(null);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        getIView().err(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * Changes the password of the user in BaseApp's current certificate; an empty old password is
     * sent as an empty string rather than hashed.
     */
    public void changePassword(String oldPwd,String newPwd) {
        Parameter parameter = new Parameter();
        parameter.add("userID",BaseApp.inst().loginCertificate.userID)
                .add("currentPassword", TextUtils.isEmpty(oldPwd) ? "" : Common.md5(oldPwd))
                .add("newPassword", Common.md5(newPwd));
        WaitDialog waitDialog = showWait();
        N.API(NiService.class).post(Constants.getChatTokenUrl() + "account/password/change",
                        parameter.buildJsonBody())
                .map(OpenIMService.turn(String.class))
                .compose(N.IOMain())
                .subscribe(new NetObserver<String>(context.get() ) {
                    @Override
                    public void onComplete() {
                        // The try/finally makes the base onComplete run even if dismissing the
                        // dialog throws.
                        try {
                            waitDialog.dismiss();
                        } finally {
                            super.onComplete();
                        }
                    }

                    @Override
                    public void onSuccess(String o) {
                        DeviceAuthManager.onPasswordChanged(newPwd);
                        getIView().succ(o);
                    }

                    @Override
                    protected void onFailure(Throwable e) {
                        // The failure text is trimmed and lower-cased, so the two server phrases
                        // match regardless of case and become the localized wrong-password
                        // message; a null error or message matches neither.
                        String message = e == null || e.getMessage() == null
                                ? "" : e.getMessage().trim().toLowerCase(Locale.ROOT);
                        if (message.contains("nopermissionerror")
                                || message.contains("current password is wrong")) {
                            getIView().err(BaseApp.inst().getString(R.string.wrong_password));
                            return;
                        }
                        getIView().err(UserErrorMessage.fromThrowable(e));
                    }
                });
    }

    /**
     * Log tag for the password-failure and IM-login messages.
     */
    private static final String TAG = "LoginVM";

    /**
     * Callbacks the login screen implements; succ carries a reply or a marker, and err carries a
     * message ready for display.
     */
    public interface ViewAction extends IView {
        void initDate();

        /**
         * 跳转首页渲染
         */
        void jump();

        void succ(Object object);

        void err(String error);

        /**
         * Both defaults do nothing, so a view that does not override them silently ignores appeal
         * outcomes.
         */
        default void appealIdentity(JSONObject selector) {
        }

        default void appeal(AccountAppeals.Session session) {
        }

    }
}
