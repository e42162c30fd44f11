// Stand-in for Realm Java's io.realm.Realm (io.realm:realm-android-library). The real database
// needs the Realm Gradle bytecode plugin and a native core, neither of which runs on this JVM.
// This one keeps the objects of each Realm file in memory for the life of the process and offers
// the calls the app makes: queries, inserts, deletes and (asynchronous) write transactions.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Realm {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    /** Asynchronous transactions run one at a time, in the order they were submitted. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async-transaction");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile Context applicationContext;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.of(configuration.getRealmFileName());
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** Must run once before any Realm is opened, as with the real library. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return new Realm(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of the object; the argument itself stays unmanaged. */
    public void insert(RealmModel object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        store.insert(object, false);
    }

    /** Like insert, but a row with the same primary key takes the object's values instead. */
    public void insertOrUpdate(RealmModel object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        store.insert(object, true);
    }

    /** Unmanaged copies, which stay readable after the rows change or the Realm closes. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        List<E> copies = new ArrayList<>();
        if (realmObjects == null) return copies;
        for (E object : realmObjects) copies.add(store.copy(object));
        return copies;
    }

    /**
     * Runs the transaction on this thread. If it throws, every change it made is undone and the
     * error is rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkIfValid();
        store.runTransaction(() -> transaction.execute(this));
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction,
                                                 Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on a background thread with its own Realm of the same file. The
     * callbacks come on the looper of the calling thread (directly on the background thread if
     * the caller has none). An error without an OnError callback is thrown there, as in Realm.
     */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction,
                                                 Transaction.OnSuccess onSuccess,
                                                 Transaction.OnError onError) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        checkIfValid();
        Looper looper = Looper.myLooper();
        Handler handler = looper == null ? null : new Handler(looper);
        RealmAsyncTask[] task = new RealmAsyncTask[1];
        Future<?> future = ASYNC.submit(() -> {
            if (task[0] != null && task[0].isCancelled()) return;
            Realm background = new Realm(configuration);
            Throwable failure = null;
            try {
                background.executeTransaction(transaction);
            } catch (Throwable error) {
                failure = error;
            } finally {
                background.close();
            }
            Throwable result = failure;
            Runnable callback = () -> {
                if (result == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(result);
                } else if (result instanceof RuntimeException) {
                    throw (RuntimeException) result;
                } else if (result instanceof Error) {
                    throw (Error) result;
                } else {
                    throw new RuntimeException(result);
                }
            };
            if (handler != null) handler.post(callback);
            else callback.run();
        });
        task[0] = new RealmAsyncTask(future);
        return task[0];
    }

    RealmStore store() {
        return store;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
