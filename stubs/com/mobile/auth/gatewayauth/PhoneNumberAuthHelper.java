// Stand-in for the carrier number-authentication SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth),
// which no public registry serves. The carrier sign-in service cannot be reached here, so the stand-in
// reports the environment as unavailable and never issues a token: every token request is answered
// on the listener with a failure, and the app falls back to SMS or password sign-in.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class PhoneNumberAuthHelper {
    /** Result code for "the terminal's environment does not support one-click sign-in". */
    public static final String CODE_ENV_UNAVAILABLE = "600024";
    public static final String MESSAGE_ENV_UNAVAILABLE = "one-click sign-in is not available in this environment";

    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private TokenResultListener listener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig uiConfig;
    private String sdkInfo;
    private final Map<String, AuthRegisterViewConfig> registerViews = new LinkedHashMap<>();

    private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context, listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String info) {
        this.sdkInfo = info;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        this.uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.uiConfig = config;
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
        registerViews.put(name, config);
    }

    public void removeAuthRegisterViewConfig() {
        registerViews.clear();
    }

    /** No carrier gateway is reachable, so the environment is never available. */
    public boolean checkEnvAvailable() {
        return false;
    }

    public void accelerateLoginPage(int timeoutMs, PreLoginResultListener listener) {
        if (listener != null) {
            post(() -> listener.onTokenFailed("", failure()));
        }
    }

    public void getLoginToken(Context context, int timeoutMs) {
        TokenResultListener target = listener;
        if (target != null) {
            post(() -> target.onTokenFailed(failure()));
        }
    }

    /** No page is ever shown, so there is nothing to close. */
    public void quitLoginPage() {
    }

    private static String failure() {
        return "{\"code\":\"" + CODE_ENV_UNAVAILABLE + "\",\"msg\":\"" + MESSAGE_ENV_UNAVAILABLE + "\"}";
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
