/*
 * Keeps login strings in an EncryptedSharedPreferences file: AES256-SIV for keys and AES256-GCM
 * for values, under an AES256-GCM master key. Each accessor opens the store through
 * getPreferences. When opening fails, the error is logged; writes and removals then do nothing and
 * reads return null. Saving a null or empty value deletes the key instead of storing it.
 */
package io.openim.android.demo.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import io.openim.android.ouicore.utils.L;

final class SecureCredentialStore {
    private static final String TAG = "SecureCredentialStore";
    private static final String PREF_NAME = "secure.credentials";

    private SecureCredentialStore() {
    }

    /**
     * Builds the master key and the store again on every call; nothing is cached between calls.
     * Catching Throwable turns any failure, not just exceptions, into a null result.
     */
    private static SharedPreferences getPreferences(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    context,
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Throwable t) {
            L.e(TAG, "init encrypted store failed: " + t.getMessage());
            return null;
        }
    }

    static void putString(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return;
        }
        // Removing instead of storing "" means a later getString returns null, not an empty
        // string.
        if (TextUtils.isEmpty(value)) {
            prefs.edit().remove(key).apply();
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }

    static String getString(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return null;
        }
        // Returns null both for a missing key and for a store that could not be opened.
        return prefs.getString(key, null);
    }

    static void remove(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }
}
