/*
 * Keeps string values in an encrypted shared-preferences file protected by an AES-256-GCM master
 * key, and can move a value out of a legacy preference store the first time it is read. Every
 * public method reopens the encrypted file through getPrefs. When that setup fails, the method
 * does nothing or returns null, so callers must cope with missing values.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public final class SecurePrefsStore {
    private static final String TAG = "SecurePrefsStore";
    private static final String FILE_NAME = "secure_shared_preference";

    private SecurePrefsStore() {
    }

    /**
     * Builds the master key and encrypted preferences anew on each call. Any Throwable, not only a
     * crypto error, is logged and turned into null.
     */
    private static SharedPreferences getPrefs(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
            return EncryptedSharedPreferences.create(
                context,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Throwable e) {
            L.w(TAG, "init secure prefs failed: " + e.getMessage());
            return null;
        }
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return;
        }
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    public static String getStringWithMigration(Context context, String key, SharedPreferencesUtil legacyPrefs) {
        String secureValue = getString(context, key);
        // An empty encrypted value counts as absent, so the legacy store is checked next.
        if (!TextUtils.isEmpty(secureValue)) {
            return secureValue;
        }

        String legacyValue = legacyPrefs.getString(key);
        // Unlike getString, a key missing from both stores yields an empty string, not null.
        if (TextUtils.isEmpty(legacyValue)) {
            return "";
        }

        SharedPreferences prefs = getPrefs(context);
        // Uses commit rather than apply, so SharedPreferencesUtil.remove runs only once the
        // encrypted copy is known to be written. If the write fails, the legacy value is still
        // returned.
        if (prefs == null || !prefs.edit().putString(key, legacyValue).commit()) {
            return legacyValue;
        }
        SharedPreferencesUtil.remove(context, key);
        return legacyValue;
    }

    public static void remove(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }
}
