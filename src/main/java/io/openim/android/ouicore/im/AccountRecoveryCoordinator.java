package io.openim.android.ouicore.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds back history screens of a freshly signed-in account until its server-side state is known.
 * After a sign-in the account's retired identities and history-clear floors come from the server;
 * a screen that showed the local history before that could show conversations that were retired
 * or messages that were cleared. beforeDisplay runs the screen's work at once when the account is
 * recovered, or queues it (one task per owner, the latest wins) until the recovery round ends.
 * A round ends when both syncs report back, or after eight seconds, so a screen is never held for
 * good. Reconnects start a new round without holding screens; listeners hear of every round that
 * ends for the signed-in account. Everything runs on the main thread.
 */
public final class AccountRecoveryCoordinator {
    private static final String TAG = "AccountRecovery";
    private static final long ROUND_TIMEOUT_MS = 8_000L;
    private static final AccountRecoveryCoordinator INSTANCE = new AccountRecoveryCoordinator();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Object, Runnable> pending = new LinkedHashMap<>();
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /** The account whose state is known, "" when none. */
    private String recoveredAccount = "";
    /** The account a round is running for, "" when none runs. */
    private String roundAccount = "";
    private long round;
    private int roundParts;

    private AccountRecoveryCoordinator() {
    }

    public static AccountRecoveryCoordinator getInstance() {
        return INSTANCE;
    }

    /** Runs action (on the main thread) once the signed-in account is recovered. */
    public void beforeDisplay(Object owner, Runnable action) {
        if (owner == null || action == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> beforeDisplay(owner, action));
            return;
        }
        String account = currentAccount();
        // Signed out there is nothing to wait for; the screen's own checks decide.
        if (account.isEmpty() || account.equals(recoveredAccount)) {
            pending.remove(owner);
            action.run();
            return;
        }
        pending.remove(owner);
        pending.put(owner, action);
        start(account);
    }

    /** Drops the owner's queued task, if any. */
    public void cancelDisplay(Object owner) {
        if (owner == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> cancelDisplay(owner));
            return;
        }
        pending.remove(owner);
    }

    /** Told on the main thread each time a recovery round ends for the signed-in account. */
    public void addListener(Runnable listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** A new sign-in: screens wait for the account's first round. */
    public void onLogin() {
        main.post(() -> {
            recoveredAccount = "";
            roundAccount = "";
            round++;
            String account = currentAccount();
            if (!account.isEmpty()) start(account);
        });
    }

    /** The connection came back: the state is re-read, screens are not held meanwhile. */
    public void onReconnect() {
        main.post(() -> {
            String account = currentAccount();
            if (!account.isEmpty()) start(account);
        });
    }

    /** Sign-out: forgets the account and drops queued tasks. */
    public void reset() {
        main.post(() -> {
            recoveredAccount = "";
            roundAccount = "";
            round++;
            pending.clear();
        });
    }

    private void start(String account) {
        if (account.equals(roundAccount)) return;
        roundAccount = account;
        final long current = ++round;
        roundParts = 2;
        L.i(TAG, "recovery round " + current + " started");
        Runnable partDone = () -> main.post(() -> partFinished(current));
        IdentityRetirementManager.getInstance().syncFromServer(partDone);
        HistoryClearManager history = HistoryClearManager.getInstance();
        history.syncFromServer(partDone);
        main.postDelayed(() -> finish(current, "timeout"), ROUND_TIMEOUT_MS);
    }

    private void partFinished(long finishedRound) {
        if (finishedRound != round || TextUtils.isEmpty(roundAccount)) return;
        if (--roundParts <= 0) finish(finishedRound, "synced");
    }

    private void finish(long finishedRound, String how) {
        if (finishedRound != round || TextUtils.isEmpty(roundAccount)) return;
        String account = roundAccount;
        roundAccount = "";
        round++;
        String current = currentAccount();
        if (!account.equals(current)) {
            // The account changed during the round: the new one needs its own.
            if (!current.isEmpty() && !pending.isEmpty()) start(current);
            return;
        }
        L.i(TAG, "recovery round ended (" + how + ")");
        recoveredAccount = account;
        List<Runnable> tasks = new ArrayList<>(pending.values());
        pending.clear();
        for (Runnable task : tasks) {
            try {
                task.run();
            } catch (RuntimeException e) {
                L.e(TAG, "display task failed", e);
            }
        }
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                L.e(TAG, "recovery listener failed", e);
            }
        }
    }

    private static String currentAccount() {
        BaseApp app = BaseApp.inst();
        String user = app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
        return user == null ? "" : user;
    }
}
