// Stand-in for Realm Java's io.realm.RealmAsyncTask (io.realm:realm-android-library).
package io.realm;

import java.util.concurrent.Future;

/** Handle of an asynchronous transaction; cancelling it before it starts skips it. */
public class RealmAsyncTask {
    private final Future<?> pending;
    private volatile boolean cancelled;

    RealmAsyncTask(Future<?> pending) {
        this.pending = pending;
    }

    public void cancel() {
        cancelled = true;
        pending.cancel(false);
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
