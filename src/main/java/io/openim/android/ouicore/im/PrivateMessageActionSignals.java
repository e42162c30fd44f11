package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Tells open private chats that the server-side action state of a conversation changed (pinned
 * message, edits, scheduled sends), so they re-read it at once instead of at the next periodic
 * refresh. Listeners get the conversation ID, on whatever thread the signal arrives.
 */
public final class PrivateMessageActionSignals {
    /** Business notification (content type 2001) the server sends when the state changed. */
    public static final String EVENT_KEY = "aiyu.message.actions.changed.v1";

    public static final Set<Consumer<String>> listeners = new CopyOnWriteArraySet<>();

    private PrivateMessageActionSignals() {
    }

    /** Signals the conversation to every listener; an empty ID signals nothing. */
    public static void signal(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return;
        for (Consumer<String> listener : listeners) {
            try {
                listener.accept(conversationID);
            } catch (RuntimeException ignored) {
                // One listener failing must not keep the others from refreshing.
            }
        }
    }

    /**
     * Signals the conversation a business notification names, when it is an action-state change.
     * Returns whether the payload was one.
     */
    public static boolean handleBusinessNotification(String payload) {
        JSONObject event = findEvent(payload);
        if (event == null) return false;
        JSONObject data = object(event.get("data"));
        String conversationID = data == null ? null : data.getString("conversationID");
        if (TextUtils.isEmpty(conversationID)) conversationID = event.getString("conversationID");
        signal(conversationID);
        return true;
    }

    private static JSONObject findEvent(String payload) {
        if (TextUtils.isEmpty(payload)) return null;
        try {
            JSONObject current = JSON.parseObject(payload);
            for (int depth = 0; depth < 6 && current != null; depth++) {
                if (EVENT_KEY.equals(current.getString("key"))) return current;
                if (current.containsKey("contentType")
                        && current.getIntValue("contentType") != IMUtil.BUSINESS_CONTENT_TYPE) {
                    return null;
                }
                JSONObject next = null;
                for (String field : new String[]{"detail", "content", "businessMessage", "customElem"}) {
                    next = object(current.get(field));
                    if (next != null) break;
                }
                current = next;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return JSON.parseObject((String) value);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
