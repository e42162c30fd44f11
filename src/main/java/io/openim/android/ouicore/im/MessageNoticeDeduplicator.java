package io.openim.android.ouicore.im;

import android.os.SystemClock;
import android.text.TextUtils;

import io.openim.android.sdk.models.Message;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One notice per message. The same message can reach the app twice, through the IM connection and
 * through a push, and both paths ask here before they ring, show a banner or post a notification:
 * the first ask for a message is answered true, every later one within ten minutes false. A
 * message is known by its client ID and by its server ID, so either copy matches the other.
 */
public final class MessageNoticeDeduplicator {
    private static final long WINDOW_MS = 10 * 60 * 1000L;
    private static final int MAX_ENTRIES = 512;
    /** Key to the time it was first seen (elapsed realtime), oldest first. */
    private static final LinkedHashMap<String, Long> SEEN = new LinkedHashMap<>();

    private MessageNoticeDeduplicator() {
    }

    /**
     * True the first time the message is offered, false when it (or a copy with the same client or
     * server ID) was offered in the last ten minutes. A message without any ID is always delivered.
     */
    public static boolean shouldDeliver(Message message) {
        if (message == null) return false;
        String client = message.getClientMsgID();
        String server = message.getServerMsgID();
        if (TextUtils.isEmpty(client) && TextUtils.isEmpty(server)) return true;
        long now = SystemClock.elapsedRealtime();
        synchronized (SEEN) {
            prune(now);
            boolean seen = !TextUtils.isEmpty(client) && SEEN.containsKey("c:" + client)
                    || !TextUtils.isEmpty(server) && SEEN.containsKey("s:" + server);
            // Both IDs are recorded even for a repeat, so a copy that carries only the ID the
            // first copy lacked is also caught.
            if (!TextUtils.isEmpty(client)) SEEN.putIfAbsent("c:" + client, now);
            if (!TextUtils.isEmpty(server)) SEEN.putIfAbsent("s:" + server, now);
            while (SEEN.size() > MAX_ENTRIES) {
                Iterator<String> oldest = SEEN.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            return !seen;
        }
    }

    private static void prune(long now) {
        Iterator<Map.Entry<String, Long>> entries = SEEN.entrySet().iterator();
        while (entries.hasNext()) {
            if (now - entries.next().getValue() < WINDOW_MS) break;
            entries.remove();
        }
    }
}
