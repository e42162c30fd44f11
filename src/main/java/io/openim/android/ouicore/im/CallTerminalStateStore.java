package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.SignalingInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rooms whose call has ended (accepted elsewhere, rejected, cancelled, hung up, found inactive by
 * the server). Every path that could ring checks here first, so a replayed push or a late signal
 * for a finished call never rings again. The set survives a restart (the push that starts the
 * process may be a replay) and forgets a room after a day.
 */
public final class CallTerminalStateStore {
    private static final String TAG = "CallTerminalState";
    private static final String PREFERENCES = "call_terminal_rooms_v1";
    private static final String KEY_ROOMS = "rooms";
    private static final long RETENTION_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_ROOMS = 256;

    /** Told once per room, when it first becomes terminal, on the thread that marked it. */
    public interface Listener {
        void onTerminal(String roomID, String reason);
    }

    /** Room ID to the wall-clock time it was marked, oldest first. */
    private static final LinkedHashMap<String, Long> ROOMS = new LinkedHashMap<>();
    private static boolean loaded;
    private static volatile Listener listener;

    private CallTerminalStateStore() {
    }

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    /** Marks the invitation's room terminal; true when it was not terminal before. */
    public static boolean markTerminal(SignalingInfo info, String reason) {
        String room = info == null || info.getInvitation() == null
                ? null : info.getInvitation().getRoomID();
        return markTerminal(room, reason);
    }

    /** Marks the room terminal; true when it was not terminal before. An empty room is ignored. */
    public static boolean markTerminal(String roomID, String reason) {
        if (TextUtils.isEmpty(roomID)) return false;
        long now = System.currentTimeMillis();
        synchronized (ROOMS) {
            load();
            prune(now);
            if (ROOMS.containsKey(roomID)) return false;
            ROOMS.put(roomID, now);
            while (ROOMS.size() > MAX_ROOMS) {
                ROOMS.remove(ROOMS.keySet().iterator().next());
            }
            save();
        }
        L.i(TAG, "room terminal roomID=" + roomID + ", reason=" + reason);
        Listener current = listener;
        if (current != null) {
            try {
                current.onTerminal(roomID, reason == null ? "" : reason);
            } catch (RuntimeException e) {
                L.w(TAG, "terminal listener failed: " + e.getMessage());
            }
        }
        return true;
    }

    /** True when the room was marked terminal within the last day; false for an empty room. */
    public static boolean isTerminated(String roomID) {
        if (TextUtils.isEmpty(roomID)) return false;
        synchronized (ROOMS) {
            load();
            prune(System.currentTimeMillis());
            return ROOMS.containsKey(roomID);
        }
    }

    private static void prune(long now) {
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, Long> entry : ROOMS.entrySet()) {
            // A clock set back makes an entry look to be from the future; it is kept until it ages.
            if (now - entry.getValue() > RETENTION_MS) expired.add(entry.getKey());
        }
        for (String room : expired) ROOMS.remove(room);
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        SharedPreferences preferences = preferences();
        if (preferences == null) return;
        try {
            JSONObject stored = JSON.parseObject(preferences.getString(KEY_ROOMS, "{}"));
            if (stored == null) return;
            List<Map.Entry<String, Object>> entries = new ArrayList<>(stored.entrySet());
            entries.sort((a, b) -> Long.compare(number(a.getValue()), number(b.getValue())));
            for (Map.Entry<String, Object> entry : entries) {
                long at = number(entry.getValue());
                if (!TextUtils.isEmpty(entry.getKey()) && at > 0) ROOMS.put(entry.getKey(), at);
            }
        } catch (RuntimeException e) {
            L.w(TAG, "discard unreadable terminal rooms: " + e.getMessage());
        }
    }

    private static void save() {
        SharedPreferences preferences = preferences();
        if (preferences == null) return;
        preferences.edit().putString(KEY_ROOMS, JSON.toJSONString(ROOMS)).apply();
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static SharedPreferences preferences() {
        BaseApp app = BaseApp.inst();
        return app == null ? null : app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
