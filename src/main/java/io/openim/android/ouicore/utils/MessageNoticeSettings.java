/*
 * Reads and writes two notice switches, the in-app banner and the in-app sound, in shared
 * preferences. The banner counts as on until it is saved. Until the sound is first saved, it
 * follows the allowBeep field of the current login certificate, and saving it also writes back to
 * that certificate.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

public final class MessageNoticeSettings {

    private static final String KEY_IN_APP_BANNER = "settings.in_app_banner";
    private static final String KEY_IN_APP_SOUND = "settings.in_app_sound";

    private MessageNoticeSettings() {
    }

    public static boolean isInAppBannerEnabled(Context context) {
        SharedPreferencesUtil cache = SharedPreferencesUtil.get(context);
        if (!cache.contains(KEY_IN_APP_BANNER)) return true;
        return cache.getBoolean(KEY_IN_APP_BANNER, true);
    }

    public static void setInAppBannerEnabled(Context context, boolean enabled) {
        SharedPreferencesUtil.get(context).setCache(KEY_IN_APP_BANNER, enabled);
    }

    public static boolean isInAppSoundEnabled(Context context) {
        SharedPreferencesUtil cache = SharedPreferencesUtil.get(context);
        if (!cache.contains(KEY_IN_APP_SOUND)) {
            LoginCertificate cert = BaseApp.inst().loginCertificate;
            // With no logged-in certificate, the sound counts as enabled.
            return cert == null || cert.allowBeep;
        }
        return cache.getBoolean(KEY_IN_APP_SOUND, true);
    }

    public static void setInAppSoundEnabled(Context context, boolean enabled) {
        SharedPreferencesUtil.get(context).setCache(KEY_IN_APP_SOUND, enabled);
        // The certificate is updated after the preference, so both hold the same value when a user
        // is logged in.
        LoginCertificate cert = BaseApp.inst().loginCertificate;
        if (cert != null) {
            cert.allowBeep = enabled;
            // Persists the changed certificate so the new allowBeep survives a restart.
            cert.cache(BaseApp.inst());
        }
    }
}
