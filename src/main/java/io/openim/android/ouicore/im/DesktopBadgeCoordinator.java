package io.openim.android.ouicore.im;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Coordinates two delivery paths for the same visual state.
 *
 * <p>The local badge is restored and applied immediately. The remote desktop
 * badge is synchronized separately and receives the account credential as
 * an argument.
 */
public final class DesktopBadgeCoordinator {
    private final Runtime runtime;
    /**
     * The freshness check of the last committed result. drain consults it, so remote syncing stops
     * once that result goes stale. Its initial value of false keeps anything from syncing before
     * the first commit.
     */
    private BooleanSupplier current = () -> false;
    /**
     * One shared Runnable, so cancel removes exactly the drain that was scheduled.
     */
    private final Runnable drain = this::drain;
    private Session session;
    private Integer localWanted;
    private Integer localApplied;
    private Integer desired;
    private Integer remoteApplied;
    private long generation;
    private boolean inFlight;

    public DesktopBadgeCoordinator(Runtime runtime) {
        this.runtime = runtime;
    }

    /**
     * Selects the active account and synchronously recovers that owner's
     * last persisted value. A missing owner or an owner change resets the
     * local badge to zero; restoring requires both owner and credential.
     */
    public Session account(String userID, String token) {
        String safeUser = userID == null ? "" : userID;
        String safeToken = token == null ? "" : token;
        if (session != null && session.owner.equals(safeUser) && session.token.equals(safeToken)) {
            return session;
        }
        // An empty user or a different user forces the local badge to zero. A token change for the
        // same owner leaves localWanted null unless a value is restored, so the local badge keeps
        // its value.
        boolean ownerReplacement = safeUser.isEmpty()
                || (session != null && !session.owner.equals(safeUser));
        // Results for the old session are rejected by the identity checks against session.
        session = new Session(safeUser, safeToken, ++generation);
        runtime.cancel(drain);
        remoteApplied = null;
        localApplied = null;
        localWanted = null;
        desired = null;
        if (ownerReplacement) localWanted = 0;
        if (!safeUser.isEmpty() && !safeToken.isEmpty()) {
            try {
                // Restore the owner's last persisted value when one exists.
                Integer restored = runtime.restore(safeUser);
                // Negative restored values are ignored.
                if (restored != null && restored >= 0) localWanted = restored;
            } catch (RuntimeException ignored) {
            }
        }
        applyLocal();
        return session;
    }

    /** Commits a local value only if its session is still the active one. */
    public void complete(Session requestedSession, Integer total) {
        complete(requestedSession, total, () -> true);
    }

    /**
     * Commits a local value and its remote desired state as one coherent event.
     * The fresh check is evaluated once more right before committing.
     */
    public void complete(Session requestedSession, Integer total, BooleanSupplier fresh) {
        // Compared by reference, so a result from an earlier Session is dropped even when it has
        // the same owner and token.
        if (requestedSession != session || requestedSession == null
                || requestedSession.owner.isEmpty()
                || requestedSession.token.isEmpty()
                || total == null || total < 0) return;
        // Checking immediately before mutation rejects results that became stale.
        if (!fresh.getAsBoolean()) return;
        current = fresh;
        localWanted = total;
        desired = total;
        try {
            // A failed save is ignored; the local badge and remote sync still proceed.
            runtime.save(requestedSession.owner, total);
        } catch (RuntimeException ignored) {
        }
        applyLocal();
        // Cancelling before scheduling keeps at most one drain queued.
        runtime.cancel(drain);
        runtime.schedule(drain);
    }

    /** Reapplies the in-memory value after a local desktop core was recreated. */
    public void reapplyLocal() {
        localApplied = null;
        applyLocal();
    }

    private void applyLocal() {
        // When apply returns false, localApplied is left unchanged, so the next call retries.
        if (localWanted == null || Objects.equals(localApplied, localWanted)) return;
        try {
            if (runtime.apply(localWanted)) localApplied = localWanted;
        } catch (RuntimeException ignored) {
        }
    }

    private void drain() {
        // Only one request runs at a time. Nothing is sent when the remote side already holds the
        // desired value.
        if (inFlight || desired == null || !current.getAsBoolean()
                || Objects.equals(desired, remoteApplied)) return;
        // Late responses from an older session are ignored; the running
        // request itself is not cancelled.
        Session requestedSession = session;
        final int wanted = desired;
        inFlight = true;
        try {
            runtime.sync(requestedSession.owner, requestedSession.token, wanted, success -> {
                inFlight = false;
                if (requestedSession == session && Boolean.TRUE.equals(success)) {
                    remoteApplied = wanted;
                }
                Integer newest = desired;
                // Another drain runs if the session changed or the desired value moved during the
                // request. A failure with an unchanged value is not rescheduled here.
                if (newest != null && (requestedSession != session || !Objects.equals(newest, wanted))) {
                    runtime.schedule(drain);
                }
            });
        } catch (RuntimeException ignored) {
            // When sync throws, the flag is cleared and nothing is rescheduled.
            inFlight = false;
        }
    }

    /** Returns the currently selected account generation. */
    public Session currentSession() {
        return session;
    }

    public static final class Session {
        public final String owner;
        public final String token;
        private final long generation;

        private Session(String owner, String token, long generation) {
            this.owner = owner;
            this.token = token;
            this.generation = generation;
        }
    }

    public interface Runtime {
        void save(String userID, int total);

        Integer restore(String userID);

        boolean apply(int total);

        void schedule(Runnable task);

        void cancel(Runnable task);

        void sync(String userID, String token, int total, Consumer<Boolean> finished);
    }
}
