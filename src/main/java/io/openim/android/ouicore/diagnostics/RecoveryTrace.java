/*
 * Keeps a short rolling log of connection, sync and notice events in private shared preferences,
 * stored as one JSON array string. record accepts only a fixed set of event names and a detail
 * matching a restricted token pattern. It stamps each row with wall-clock and monotonic times plus
 * foreground and power state, then rewrites the whole array. Reads go through recent, which drops
 * rows older than 24 hours or stamped in the future. record and snapshot are both synchronized on
 * the class, so one read-modify-write cannot interleave with another. notice and noticeSource turn
 * a shown message and its caller into a numeric code and a token detail.
 */
package io.openim.android.ouicore.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Bounded recovery trace kept in preferences; details are restricted tokens. */
public final class RecoveryTrace {
    private static final String PREFS = "recovery_trace_v1";
    /**
     * LIMIT caps the row count; record also trims by serialized size.
     */
    private static final int LIMIT = 64;
    private static final long RETENTION_MS = 24L * 60 * 60 * 1000;
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
            "foreground_recovery", "manual_recovery", "connection_failed", "connection_recovered",
            "connection_start", "transport_recovery", "connection_error_visible", "cached_login_failed",
            "sync_failed", "sync_complete", "endpoint_probe_started", "endpoint_probe_cancelled",
            "endpoint_switch", "notice", "app_foreground", "app_background"));

    public static void record(String event, String detail, int code) {
        BaseApp app = BaseApp.inst();
        // Does nothing until the application instance exists.
        if (app != null) record(app, event, detail, code);
    }

    static synchronized void record(Context context, String event, String detail, int code) {
        // The detail must be 1 to 200 characters from the allowed set, so null or free text
        // containing spaces is dropped rather than stored.
        if (!EVENTS.contains(event) || detail == null
                || !detail.matches("[A-Za-z0-9_.$:#<>-]{1,200}")) return;
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JsonArray rows = recent(preferences, System.currentTimeMillis());
            JsonObject row = new JsonObject();
            row.addProperty("at", System.currentTimeMillis());
            row.addProperty("elapsedMs", SystemClock.elapsedRealtime());
            row.addProperty("uptimeMs", SystemClock.uptimeMillis());
            row.addProperty("foreground", ClientDiagnostics.isForeground());
            addPowerState(context, row);
            row.addProperty("event", event);
            row.addProperty("detail", detail);
            row.addProperty("code", code);
            // After appending, the oldest rows are removed first: with 65 rows the first one goes,
            // and removal continues while the JSON text is longer than 16,000 characters.
            rows.add(row);
            while (rows.size() > LIMIT || rows.toString().length() > 16_000) rows.remove(0);
            // apply writes asynchronously; any RuntimeException during the cycle drops this row
            // without affecting the caller.
            preferences.edit().putString("rows", rows.toString()).apply();
        } catch (RuntimeException ignored) {
        }
    }

    private static void addPowerState(Context context, JsonObject row) {
        try {
            // Power fields are optional; a missing service or a failing query simply leaves them
            // out of the row.
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (manager == null) return;
            row.addProperty("interactive", manager.isInteractive());
            row.addProperty("powerSave", manager.isPowerSaveMode());
            row.addProperty("deviceIdle", manager.isDeviceIdleMode());
        } catch (RuntimeException ignored) {
        }
    }

    private static JsonArray recent(SharedPreferences preferences, long now) {
        JsonArray active = new JsonArray();
        try {
            JsonArray rows = JsonParser.parseString(preferences.getString("rows", "[]")).getAsJsonArray();
            for (JsonElement item : rows) {
                long at = item.getAsJsonObject().get("at").getAsLong();
                // A row recorded at now minus 25 hours is dropped, as is a row that lies after now
                // because the clock was set back. A malformed row ends parsing, and only the rows
                // collected before it are kept.
                if (at >= now - RETENTION_MS && at <= now) active.add(item);
            }
        } catch (RuntimeException ignored) {
        }
        return active;
    }

    public static synchronized String snapshot(Context context) {
        try {
            return recent(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                    System.currentTimeMillis()).toString();
        } catch (RuntimeException ignored) {
            return "[]";
        }
    }

    public static String noticeSource(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            String name = frame.getClassName();
            // Skips frames outside the app package and the listed base and notice helper classes,
            // so the first remaining frame names the code that raised the notice, formatted as
            // class#method:line; if no frame remains, the result is unknown.
            if (!name.startsWith("io.openim.android.")
                    || name.equals(RecoveryTrace.class.getName())
                    || name.equals("io.openim.android.ouicore.widget.AppNotice")
                    || name.equals("io.openim.android.ouicore.base.BaseActivity")
                    || name.equals("io.openim.android.ouicore.base.BasicActivity")
                    || name.equals("io.openim.android.ouicore.base.BaseFragment")
                    || name.equals("io.openim.android.ouicore.base.BaseViewModel")
                    || name.equals("io.openim.android.ouicore.base.vm.injection.BaseVM")) continue;
            return name + "#" + frame.getMethodName() + ":" + frame.getLineNumber();
        }
        return "unknown";
    }

    public static void notice(Context context, CharSequence value, String detail) {
        try {
            int code = 0;
            int[] resources = {
                    R.string.friendly_error_network_unavailable,
                    R.string.friendly_error_server_unavailable,
                    R.string.friendly_error_operation_failed,
                    R.string.conn_failed, R.string.sync_err,
                    R.string.friendly_error_permission_denied
            };
            for (int index = 0; index < resources.length; index++) {
                // The code is the 1-based index of the first resource text equal to the shown
                // message, so a match on the third string gives 3 and no match gives 0; the detail
                // must still pass record's token check.
                if (context.getText(resources[index]).toString().contentEquals(value)) {
                    code = index + 1;
                    break;
                }
            }
            record(context, "notice", detail, code);
        } catch (RuntimeException ignored) {
        }
    }

    private RecoveryTrace() {
    }
}
