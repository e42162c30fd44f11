package io.openim.android.ouicore.entity;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.SecurePrefsStore;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;

/**
 * The signed-in account as the login answer gives it: who (userID, account, profile) and the two
 * tokens, for the IM server (imToken) and the business server (chatToken). It is cached in the
 * encrypted preferences, or in the plain app preferences where the encrypted store cannot open.
 */
public class LoginCertificate {
    private static final String TAG = "LoginCertificate";
    private static final String CACHE_KEY = "user.LoginCertificate";

    public String userID;
    public String imToken;
    public String chatToken;
    public String nickname;
    public String faceURL;
    /** The account name the user signs in with. */
    public String account;
    /** The server asks the user to complete the profile after this login. */
    public boolean needProfile;
    /** Whether the account has a password; null when the server did not say. */
    public Boolean hasPassword;
    /** How the account receives messages: 0 normally, 1 not at all, 2 without notifying. */
    public int globalRecvMsgOpt;
    /** Play a sound for messages that arrive while the app is in front. */
    public boolean allowBeep = true;

    /** Writes this certificate to the cache, replacing the one there. */
    public void cache(Context context) {
        String json = JSON.toJSONString(this);
        if (writeSecure(context, json)) {
            SharedPreferencesUtil.remove(context, CACHE_KEY);
        } else {
            SharedPreferencesUtil.get(context).setCache(CACHE_KEY, json);
        }
    }

    /**
     * The cached certificate, or null when there is none or it cannot be read. A certificate still
     * in the plain preferences moves to the encrypted store once that store works.
     */
    public static LoginCertificate getCache(Context context) {
        String json = SecurePrefsStore.getString(context, CACHE_KEY);
        if (TextUtils.isEmpty(json)) {
            json = SharedPreferencesUtil.get(context).getString(CACHE_KEY);
            if (TextUtils.isEmpty(json)) return null;
            if (writeSecure(context, json)) SharedPreferencesUtil.remove(context, CACHE_KEY);
        }
        try {
            return JSON.parseObject(json, LoginCertificate.class);
        } catch (RuntimeException e) {
            L.w(TAG, "cached certificate unreadable: " + e.getMessage());
            return null;
        }
    }

    /** Removes the cached certificate from both stores. */
    public static void clear(Context context) {
        SecurePrefsStore.remove(context, CACHE_KEY);
        SharedPreferencesUtil.remove(context, CACHE_KEY);
    }

    /** Stores into the encrypted preferences and reads back, so a store that drops writes fails. */
    private static boolean writeSecure(Context context, String json) {
        SecurePrefsStore.putString(context, CACHE_KEY, json);
        return json.equals(SecurePrefsStore.getString(context, CACHE_KEY));
    }
}
