/*
 * Persists trace rows to private SharedPreferences as one JSON array under "rows". record hands
 * each row to a single daemon writer thread, which logs it and then calls append. append reloads
 * the stored array, keeps only rows from the last 24 hours, adds the new row, and trims the oldest
 * entries to fit the row and character limits. All failures are swallowed.
 */
package io.openim.android.ouicore.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.base.BaseApp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Keeps a bounded local rolling window of trace rows. */
final class AuditReadTraceStore {
    private static final String PREFS = "audit_read_trace_v1";
    private static final int MAX_ROWS = 64;
    private static final int MAX_CHARS = 48_000;
    private static final long RETENTION_MS = 24L * 60 * 60 * 1000;
    /**
     * This is one worker with a queue of 64 pending writes. When the queue is full,
     * DiscardOldestPolicy drops the oldest pending row instead of rejecting the new one.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_ROWS),
            r -> { Thread t = new Thread(r, "audit-read-trace"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardOldestPolicy());
    static {
        // Lets the only worker thread exit after 30 idle seconds. A new one is created on the next
        // write.
        WRITER.allowCoreThreadTimeOut(true);
    }

    static void record(JsonObject row) {
        try {
            Context c = BaseApp.inst();
            // With no application context, the row is dropped.
            if (c == null) return;
            WRITER.execute(() -> {
                try {
                    Log.i("AuditRead", row.toString());
                    append(c, row);
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }
    /**
     * The method is synchronized so concurrent callers cannot interleave the read-modify-write of
     * the stored array.
     */
    static synchronized void append(Context c, JsonObject row) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JsonArray rows = new JsonArray();
        long now = System.currentTimeMillis();
        try {
            // Rows stamped in the future or more than 24 hours old are dropped. If any stored
            // element fails to parse, the rows kept before it survive and the rest are discarded.
            JsonArray parsed = JsonParser.parseString(p.getString("rows", "[]")).getAsJsonArray();
            for (JsonElement e : parsed) {
                long at = e.getAsJsonObject().get("at").getAsLong();
                if (at >= now - RETENTION_MS && at <= now) rows.add(e);
            }
        } catch (RuntimeException ignored) {
        }
        rows.add(row);
        while (rows.size() > MAX_ROWS || rows.toString().length() > MAX_CHARS) rows.remove(0);
        // apply writes asynchronously. Reads within this process see the new value at once.
        p.edit().putString("rows", rows.toString()).apply();
    }
    private AuditReadTraceStore() {}
}
