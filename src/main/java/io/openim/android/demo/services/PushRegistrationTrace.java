package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Locale;

/**
 * Bounded trace of vendor push registration steps, kept in preferences for 24 hours and read by the
 * feedback evidence. Rows hold only enum names, a numeric code and an exception class name, never a
 * token.
 */
public final class PushRegistrationTrace {
    private static final String PREFS = "push_registration_trace_v1";
    private static final String KEY_ROWS = "rows";
    private static final int LIMIT = 48;
    private static final long RETENTION_MS = 24L * 60 * 60 * 1000;

    public enum Provider { NONE, HONOR, HUAWEI, XIAOMI, OPPO, VIVO, MEIZU }

    public enum Stage {
        SDK_REQUEST, SDK_FAILURE, UNSUPPORTED, CONFIG_MISSING, TOKEN_EMPTY, TOKEN_READY,
        ENROLL_REQUEST, ENROLL_REJECTED, ENROLL_ACCEPTED, ENROLL_FAILURE
    }

    private PushRegistrationTrace() {
    }

    public static void record(Context context, Provider provider, Stage stage, Long code) {
        write(context, provider, stage, code, null);
    }

    /** Records a failed step; only the exception's class name is kept. */
    public static void failure(Context context, Provider provider, Stage stage, Throwable error) {
        write(context, provider, stage, null,
                error == null ? null : error.getClass().getSimpleName());
    }

    /** Maps a provider name such as "huawei" or " OPPO" to its enum; anything else is NONE. */
    public static Provider provider(String name) {
        if (TextUtils.isEmpty(name)) return Provider.NONE;
        try {
            return Provider.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Provider.NONE;
        }
    }

    /** The server's errCode from a response body, or null when the body carries none. */
    public static Long responseCode(String response) {
        if (TextUtils.isEmpty(response)) return null;
        try {
            JSONObject body = JSON.parseObject(response);
            Object code = body == null ? null : body.get("errCode");
            return code instanceof Number ? ((Number) code).longValue() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** JSON array of the rows of the last 24 hours, oldest first. */
    public static synchronized String snapshot(Context context) {
        if (context == null) return "[]";
        try {
            return recent(prefs(context), System.currentTimeMillis()).toJSONString();
        } catch (RuntimeException ignored) {
            return "[]";
        }
    }

    private static synchronized void write(Context context, Provider provider, Stage stage,
            Long code, String failure) {
        if (context == null || stage == null) return;
        try {
            SharedPreferences preferences = prefs(context);
            long now = System.currentTimeMillis();
            JSONArray rows = recent(preferences, now);
            JSONObject row = new JSONObject();
            row.put("at", now);
            row.put("elapsedMs", SystemClock.elapsedRealtime());
            row.put("uptimeMs", SystemClock.uptimeMillis());
            row.put("provider", (provider == null ? Provider.NONE : provider).name());
            row.put("stage", stage.name());
            row.put("failure", TextUtils.isEmpty(failure) ? "none" : failure);
            if (code != null) row.put("code", code);
            rows.add(row);
            while (rows.size() > LIMIT || rows.toJSONString().length() > 16_000) rows.remove(0);
            preferences.edit().putString(KEY_ROWS, rows.toJSONString()).apply();
        } catch (RuntimeException ignored) {
        }
    }

    private static JSONArray recent(SharedPreferences preferences, long now) {
        JSONArray active = new JSONArray();
        try {
            JSONArray rows = JSON.parseArray(preferences.getString(KEY_ROWS, "[]"));
            if (rows == null) return active;
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                long at = row == null ? 0L : row.getLongValue("at");
                if (at >= now - RETENTION_MS && at <= now) active.add(row);
            }
        } catch (RuntimeException ignored) {
        }
        return active;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
