/*
 * Runs one notification reply as prepare, then send, within an 8-second deadline, reporting
 * exactly one Result through Runtime.finish. Every callback first calls current. current ends the
 * attempt as SESSION_CHANGED when the session differs, and ends it after the deadline as
 * UNCONFIRMED if sending began, otherwise as FAILED. complete sets finished, so callbacks that
 * arrive later do nothing.
 */
package io.openim.android.demo.push;

import java.util.function.Consumer;

final class NotificationReplyAttempt {
    enum Result { SENT, FAILED, UNCONFIRMED, SESSION_CHANGED }

    interface Runtime {
        long nowMillis();
        boolean sameSession();
        void after(long delayMillis, Runnable task);
        void prepare(Consumer<Boolean> callback);
        void send(Consumer<Boolean> callback);
        void finish(Result result);
    }

    private final Runtime runtime;
    private final long deadline;
    private boolean sending;
    private boolean finished;

    NotificationReplyAttempt(Runtime runtime) {
        this.runtime = runtime;
        // The deadline is fixed at construction, so time spent before start counts against it.
        deadline = runtime.nowMillis() + 8000L;
    }

    static boolean validText(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 2000;
    }

    void start() {
        if (!current()) return;
        runtime.after(Math.max(0L, deadline - runtime.nowMillis()), () -> {
            // sending separates a message that may have gone out (UNCONFIRMED) from one never
            // handed to send (FAILED).
            if (current()) complete(sending ? Result.UNCONFIRMED : Result.FAILED);
        });
        try {
            runtime.prepare(ready -> {
                // Once send has begun, a repeated ready callback is ignored.
                if (!current() || sending) return;
                if (!ready) {
                    complete(Result.FAILED);
                    return;
                }
                sending = true;
                try {
                    runtime.send(sent -> {
                        if (current()) complete(sent ? Result.SENT : Result.FAILED);
                    });
                } catch (RuntimeException ignored) {
                    // send threw after sending was set, so whether the message left is unknown.
                    complete(Result.UNCONFIRMED);
                }
            });
        } catch (RuntimeException ignored) {
            complete(Result.FAILED);
        }
    }

    private boolean current() {
        if (finished) return false;
        if (!runtime.sameSession()) {
            complete(Result.SESSION_CHANGED);
            return false;
        }
        if (runtime.nowMillis() >= deadline) {
            complete(sending ? Result.UNCONFIRMED : Result.FAILED);
            return false;
        }
        return true;
    }

    private void complete(Result result) {
        if (finished) return;
        finished = true;
        runtime.finish(result);
    }
}
