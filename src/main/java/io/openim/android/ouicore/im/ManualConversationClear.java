/*
 * Runs a user-requested clear-history or delete-conversation through a Runtime that supplies login
 * session, permission, capability lookup and the actual clear. execute validates the request,
 * blocks a second concurrent request for the same session and conversation, asks for the
 * capability, and only then calls clear with the capability result as the by-user flag. Wrapper
 * callbacks make each stage finish at most once, release the in-flight key, and report a session
 * change instead of a result.
 */
package io.openim.android.ouicore.im;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ManualConversationClear {
    public enum Action { CLEAR_HISTORY, DELETE_CONVERSATION }

    public interface Callback<T> {
        void onSuccess(T data);
        void onError(int code, String error);
    }

    /**
     * session() must not return null, because execute calls isEmpty on it; the Android runtime
     * returns an empty string when there is no valid login.
     */
    interface Runtime {
        String session();
        boolean allowed(String conversationID);
        void capability(Callback<Boolean> callback);
        void clear(Action action, String conversationID, boolean byUser, Callback<String> callback);
    }

    /**
     * The holder class is initialised on the first getInstance call, so the Android runtime is
     * created lazily and only once.
     */
    private static final class Holder {
        static final ManualConversationClear INSTANCE =
            new ManualConversationClear(new ManualConversationClearAndroid());
    }

    public static ManualConversationClear getInstance() {
        return Holder.INSTANCE;
    }

    private final Runtime runtime;
    /**
     * Holds session-plus-conversation keys for requests in progress; every access is synchronized
     * on the set.
     */
    private final Set<String> inFlight = new HashSet<>();

    ManualConversationClear(Runtime runtime) {
        this.runtime = runtime;
    }

    public void execute(Action action, String conversationID, Callback<String> callback) {
        String session = runtime.session();
        if (action == null || conversationID == null || conversationID.isEmpty()
            || session.isEmpty() || !runtime.allowed(conversationID)) {
            callback.onError(-1, "当前会话或登录状态已变化，请返回后重新打开");
            return;
        }
        // The newline separator keeps the session and conversation id parts apart within the key.
        String key = session + "\n" + conversationID;
        synchronized (inFlight) {
            if (!inFlight.add(key)) {
                callback.onError(-1, "正在处理，请勿重复提交");
                return;
            }
        }
        AtomicBoolean terminalCalled = new AtomicBoolean();
        Callback<String> terminal = new Callback<String>() {
            private boolean remove() {
                // Only the first terminal call gets past this; later success or error calls are
                // ignored.
                if (!terminalCalled.compareAndSet(false, true)) return false;
                synchronized (inFlight) {
                    // The key is released before the session check, so a request that finishes
                    // after a logout still frees its slot.
                    inFlight.remove(key);
                }
                // If the login session changed during the operation, the caller gets a
                // session-changed error instead of the real result.
                if (!session.equals(runtime.session())) {
                    callback.onError(-1, "登录状态已变化，请在当前账号重新查看会话");
                    return false;
                }
                return true;
            }

            @Override
            public void onSuccess(String data) {
                if (remove()) callback.onSuccess(data);
            }

            @Override
            public void onError(int code, String error) {
                if (remove()) callback.onError(code, error);
            }
        };

        AtomicBoolean capabilityCalled = new AtomicBoolean();
        Callback<Boolean> capability = new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean verified) {
                // Guards against the capability callback firing twice, which would start a second
                // clear.
                if (!capabilityCalled.compareAndSet(false, true)) return;
                // Session and permission are checked again because they may have changed while the
                // capability request was running.
                if (session.equals(runtime.session()) && runtime.allowed(conversationID)) {
                    try {
                        // A verified capability of exactly TRUE runs the by-user clear; false or
                        // null runs the ordinary one.
                        runtime.clear(action, conversationID, Boolean.TRUE.equals(verified), terminal);
                    } catch (RuntimeException e) {
                        // An exception from clear leaves the outcome unknown, so the caller is
                        // told to check the conversation before trying again.
                        terminal.onError(-1, "操作结果暂未确认，请先查看会话状态，避免重复清空");
                    }
                } else {
                    terminal.onError(-1, "当前会话或登录状态已变化，未执行清空");
                }
            }

            @Override
            public void onError(int code, String error) {
                if (capabilityCalled.compareAndSet(false, true)) terminal.onError(code, error);
            }
        };

        try {
            runtime.capability(capability);
        } catch (RuntimeException e) {
            // A synchronous failure while asking for the capability is routed through the same
            // once-only error path.
            capability.onError(-1, "暂时无法确认清空能力，未执行操作");
        }
    }
}
