package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain key-value cache (one preferences file). Reads give "", 0 or false for a missing
 * key unless a default is passed.
 */
public class SharedPreferencesUtil {
    private static final String FILE_NAME = "openim_shared_preferences";

    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil get(Context context) {
        return new SharedPreferencesUtil(context);
    }

    public static void remove(Context context, String key) {
        get(context).preferences.edit().remove(key).apply();
    }

    /**
     * Stores a String, Boolean, Integer, Long or Float under its own type; any other value is
     * stored as its text, and null removes the key.
     */
    public void setCache(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * True when a value is stored under the key.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = preferences.getAll().get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defValue;
    }

    public long getLong(String key) {
        Object value = preferences.getAll().get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public float getFloat(String key) {
        Object value = preferences.getAll().get(key);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }
}
