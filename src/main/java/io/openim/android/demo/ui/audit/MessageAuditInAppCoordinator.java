package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unread audit messages per conversation while the console is not looking at them. Listeners get
 * the number of conversations with unread messages, always on the main thread.
 */
public final class MessageAuditInAppCoordinator {
    public interface Listener {
        void onAuditUnreadChanged(int unreadConversations);
    }

    private static final MessageAuditInAppCoordinator INSTANCE = new MessageAuditInAppCoordinator();

    private final Map<String, Integer> unread = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static MessageAuditInAppCoordinator getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized int unreadFor(String conversationID) {
        Integer value = conversationID == null ? null : unread.get(conversationID);
        return value == null ? 0 : value;
    }

    /** Conversations with at least one unread message. */
    public synchronized int totalUnread() {
        return unread.size();
    }

    /** Counts one new audited message in the conversation. */
    public void messageArrived(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return;
        synchronized (this) {
            unread.put(conversationID, unreadFor(conversationID) + 1);
        }
        dispatch();
    }

    public void markRead(String conversationID) {
        boolean changed;
        synchronized (this) {
            changed = conversationID != null && unread.remove(conversationID) != null;
        }
        if (changed) dispatch();
    }

    /** Forgets everything, e.g. when the reviewer signs out or loses the audit scope. */
    public void clear() {
        synchronized (this) {
            unread.clear();
        }
        dispatch();
    }

    private void dispatch() {
        Runnable notify = () -> {
            int total = totalUnread();
            for (Listener listener : listeners) listener.onAuditUnreadChanged(total);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) notify.run();
        else main.post(notify);
    }
}
