// Stand-in for the carrier number-authentication SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth),
// which no public registry serves. The SIM it would read is named by the setting openim.oneclick_phone (a
// mainland phone number). Without it the environment is unavailable and every token request fails, so the
// app falls back to SMS or password sign-in. With it the page is skipped as if its sign-in button were
// tapped at once: the token for that number comes from the stand-in server (openim.chat_url, route
// carrier/oneclick/token), which turns it back into the number on account/login/oneclick.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PhoneNumberAuthHelper {
    /** The setting that names this device's SIM number. */
    public static final String PHONE_SETTING = "openim.oneclick_phone";
    public static final String CODE_SUCCESS = "600000";
    /** The page is up; the token comes in a later result. */
    public static final String CODE_PAGE_SHOWN = "600001";
    public static final String CODE_TOKEN_FAILED = "600011";
    /** Result code for "the terminal's environment does not support one-click sign-in". */
    public static final String CODE_ENV_UNAVAILABLE = "600024";
    public static final String MESSAGE_ENV_UNAVAILABLE = "one-click sign-in is not available in this environment";

    private static PhoneNumberAuthHelper instance;

    private TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    /** The secret is not checked: there is no carrier service to check it against. */
    public void setAuthSDKInfo(String info) {
    }

    /** The page is never shown, so none of its controls is ever clicked. */
    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    /** The page's look is not used: the page is skipped. */
    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
    }

    public void removeAuthRegisterViewConfig() {
    }

    /** Available while the setting names a SIM number. */
    public boolean checkEnvAvailable() {
        return !phone().isEmpty();
    }

    public void accelerateLoginPage(int timeoutMs, PreLoginResultListener listener) {
        if (listener == null) {
            return;
        }
        boolean available = checkEnvAvailable();
        post(() -> {
            if (available) {
                listener.onTokenSuccess("");
            } else {
                listener.onTokenFailed("", result(CODE_ENV_UNAVAILABLE, MESSAGE_ENV_UNAVAILABLE, null));
            }
        });
    }

    /**
     * Reports the page shown, then asks the stand-in server for a token for the SIM's number off the
     * main thread and hands it to the listener on the main thread.
     */
    public void getLoginToken(Context context, int timeoutMs) {
        TokenResultListener target = listener;
        if (target == null) {
            return;
        }
        String phone = phone();
        if (phone.isEmpty()) {
            post(() -> target.onTokenFailed(result(CODE_ENV_UNAVAILABLE, MESSAGE_ENV_UNAVAILABLE, null)));
            return;
        }
        post(() -> target.onTokenSuccess(result(CODE_PAGE_SHOWN, "page shown", null)));
        Thread request = new Thread(() -> {
            try {
                String answer = result(CODE_SUCCESS, "success", requestToken(phone, timeoutMs));
                post(() -> target.onTokenSuccess(answer));
            } catch (Exception e) {
                String answer = result(CODE_TOKEN_FAILED, "token request failed: " + e.getMessage(), null);
                post(() -> target.onTokenFailed(answer));
            }
        }, "gatewayauth-token");
        request.setDaemon(true);
        request.start();
    }

    /** No page is ever shown, so there is nothing to close. */
    public void quitLoginPage() {
    }

    private static String phone() {
        String phone = System.getProperty(PHONE_SETTING);
        return phone == null ? "" : phone.trim();
    }

    /** POST {phoneNumber} to carrier/oneclick/token; answers the envelope's data.token. */
    private static String requestToken(String phone, int timeoutMs) throws Exception {
        String base = System.getProperty("openim.chat_url", "");
        if (base.isEmpty()) {
            throw new IllegalStateException("openim.chat_url is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                (base.endsWith("/") ? base : base + "/") + "carrier/oneclick/token").openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("phoneNumber", phone).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject envelope = new JSONObject(body.toString("UTF-8"));
            if (envelope.optInt("errCode") != 0) {
                throw new IllegalStateException(envelope.optString("errMsg"));
            }
            return envelope.getJSONObject("data").getString("token");
        } finally {
            connection.disconnect();
        }
    }

    private static String result(String code, String message, String token) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", message);
            if (token != null) {
                json.put("token", token);
            }
            return json.toString();
        } catch (Exception e) {
            return "{\"code\":\"" + code + "\"}";
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
