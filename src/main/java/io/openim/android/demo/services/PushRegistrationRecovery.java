package io.openim.android.demo.services;

import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * In-process retry of the token sync beside WorkManager, which may be deferred for a long time. A
 * binding gets at most one queued run, and the same binding is run again only after a pause.
 */
final class PushRegistrationRecovery {
    private static final long MIN_INTERVAL_MS = 15_000L;

    private final Executor executor;
    private String queuedBinding = "";
    private String lastBinding = "";
    private long lastRequestAt;
    private long generation;

    PushRegistrationRecovery(Executor executor) {
        this.executor = executor;
    }

    /** Queues task for binding unless it is already queued or ran less than 15 s ago. */
    void request(String binding, long elapsedRealtime, Runnable task) {
        if (TextUtils.isEmpty(binding) || task == null) return;
        long ticket;
        synchronized (this) {
            if (binding.equals(queuedBinding)) return;
            if (binding.equals(lastBinding) && elapsedRealtime >= lastRequestAt
                    && elapsedRealtime - lastRequestAt < MIN_INTERVAL_MS) return;
            queuedBinding = binding;
            lastBinding = binding;
            lastRequestAt = elapsedRealtime;
            ticket = generation;
        }
        try {
            executor.execute(() -> {
                synchronized (PushRegistrationRecovery.this) {
                    if (ticket != generation) return;
                    if (binding.equals(queuedBinding)) queuedBinding = "";
                }
                task.run();
            });
        } catch (RejectedExecutionException ignored) {
            synchronized (this) {
                if (binding.equals(queuedBinding)) queuedBinding = "";
            }
        }
    }

    /** Drops queued runs and forgets the throttle, e.g. on logout. */
    synchronized void clear() {
        generation++;
        queuedBinding = "";
        lastBinding = "";
        lastRequestAt = 0L;
    }
}
