/*
 * Runs logins to the IM SDK so that at most one request holds the in-flight slot at a time.
 * Through the production SDK, login first runs endpoint preparation on a background thread. It
 * then moves to the main thread, checks that neither the account generation nor the preparation
 * counter changed, and hands off to loginSelected. loginSelected claims a request id under
 * LOGIN_LOCK, arms a timeout, then reports success, logs out and back in, or logs in directly. The
 * timeout, the SDK callbacks and invalidate all end a request through release, where only the
 * current id wins.
 */
package io.openim.android.ouicore.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serializes IM SDK login requests so only one runs at a time.
 */
public final class IMLoginCoordinator {
    private static final String TAG = "IMLoginCoordinator";
    /**
     * After 20 seconds an unfinished request fails with code -2 and im_login_timeout.
     */
    private static final long LOGIN_TIMEOUT_MS = 20_000L;
    private static final Object LOGIN_LOCK = new Object();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Default binding that forwards to the OpenIMClient singleton; login compares sdk against this
     * instance to decide whether endpoint preparation runs.
     */
    private static final SdkAccess PRODUCTION_SDK = new SdkAccess() {
        @Override
        public long loginStatus() {
            return OpenIMClient.getInstance().getLoginStatus();
        }

        @Override
        public String loginUserId() {
            return OpenIMClient.getInstance().getLoginUserID();
        }

        @Override
        public void logout(OnBase<String> listener) {
            OpenIMClient.getInstance().logout(listener);
        }

        @Override
        public void login(String userId, String token, OnBase<String> listener) {
            OpenIMClient.getInstance().login(listener, userId, token);
        }
    };
    /**
     * A single thread, so endpoint preparations run one after another and off the main thread.
     */
    private static final ExecutorService ENDPOINT_WORK = Executors.newSingleThreadExecutor();

    private static SdkAccess sdk = PRODUCTION_SDK;
    /**
     * Incremented for each claimed request, so ids start at 1 and an activeRequestId of 0 means no
     * request is active.
     */
    private static long nextRequestId;
    private static long activeRequestId;
    /**
     * Bumped by invalidate; login snapshots it so a preparation started before an invalidate is
     * cancelled when its main-thread step runs.
     */
    private static long preparingId;
    private static boolean loginInFlight;
    /**
     * Timeout of the active request, kept so release, invalidate or replaceSdkForTest can remove
     * it from MAIN_HANDLER.
     */
    private static Runnable timeoutRunnable;
    /**
     * Identity of the last successful login; loginSelected skips the SDK only when the SDK's
     * current user and this pair both match the request.
     */
    private static String confirmedUserId;
    private static String confirmedToken;

    private IMLoginCoordinator() {
    }

    /**
     * Cancels pending login preparation, drops the active request and clears
     * the confirmed login identity.
     */
    public static void invalidate() {
        // Resetting activeRequestId makes a late SDK callback or timeout of the old request fail
        // isActive and release, so it does nothing.
        synchronized (LOGIN_LOCK) {
            preparingId++;
            if (timeoutRunnable != null) MAIN_HANDLER.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            loginInFlight = false;
            activeRequestId = 0L;
            confirmedUserId = null;
            confirmedToken = null;
        }
    }

    /**
     * Ensures the endpoints on a worker thread, then logs in through the
     * selected endpoint on the main thread unless invalidated in between.
     */
    public static void login(String userId, String token, OnBase<String> listener) {
        // A substituted SdkAccess skips endpoint preparation and enters the SDK flow directly.
        if (sdk != PRODUCTION_SDK) {
            loginSelected(userId, token, listener);
            return;
        }
        // Both counters are captured before the worker runs, so a change made during ensure() is
        // seen afterwards.
        final long generationAtStart = AppEndpoints.accountGeneration();
        final long preparingIdAtStart;
        synchronized (LOGIN_LOCK) {
            preparingIdAtStart = preparingId;
        }
        ENDPOINT_WORK.execute(() -> {
            try {
                AppEndpoints.ensure();
                MAIN_HANDLER.post(() -> {
                    // Example: started with preparingId 4, an invalidate meanwhile made it 5, so
                    // the listener gets -1 im_login_cancelled and no SDK call happens.
                    if (generationAtStart != AppEndpoints.accountGeneration()
                            || preparingIdAtStart != preparingId) {
                        notifyError(listener, -1, "im_login_cancelled");
                        return;
                    }
                    // Early rejection while another request holds the slot; loginSelected checks
                    // again because it is also reached directly.
                    synchronized (LOGIN_LOCK) {
                        if (loginInFlight) {
                            notifyError(listener, -1, "im_login_in_progress");
                            return;
                        }
                    }
                    try {
                        IM.prepareSelectedEndpoint();
                        loginSelected(userId, token, listener);
                    } catch (RuntimeException e) {
                        // Fails with -2 before any slot is claimed, so nothing needs releasing.
                        notifyError(listener, -2, "暂时无法连接聊天服务，请重试");
                    }
                });
            } catch (Exception e) {
                // Posted so this error also reaches the listener on the main thread.
                MAIN_HANDLER.post(() -> notifyError(listener, -2, "暂时无法连接服务，请稍后重试"));
            }
        });
    }

    /**
     * Performs or skips the actual SDK connect according to SDK state.
     * When the SDK is already logged in with the confirmed user and token, it
     * reports success; when logged in otherwise, it logs out before logging in.
     */
    private static void loginSelected(String userId, String token, OnBase<String> listener) {
        // Reposts itself, so every SDK call below is made on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> loginSelected(userId, token, listener));
            return;
        }
        // Rejected before claiming the slot, so bad parameters never block other requests.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            notifyError(listener, -1, "invalid_im_login_params");
            return;
        }
        final long requestId;
        synchronized (LOGIN_LOCK) {
            if (loginInFlight) {
                notifyError(listener, -1, "im_login_in_progress");
                return;
            }
            // Claiming the slot and taking an id share one lock; a second caller sees
            // loginInFlight and gets im_login_in_progress.
            loginInFlight = true;
            requestId = ++nextRequestId;
            activeRequestId = requestId;
        }
        // Armed before any SDK call, so a call that never reports back still frees the slot after
        // the timeout.
        scheduleTimeout(requestId, listener);

        long loginStatus;
        try {
            loginStatus = sdk.loginStatus();
        } catch (Throwable throwable) {
            finishError(requestId, listener, -1, safeMessage(throwable, "get_login_status_failed"));
            return;
        }

        // Status 2 ends the request with im_login_in_progress and releases the slot just claimed.
        if (loginStatus == 2L) {
            finishError(requestId, listener, -1, "im_login_in_progress");
            return;
        }
        // For status 3, success is reported without another SDK login only when the SDK's user,
        // the confirmed user and the confirmed token all equal the request; otherwise logout runs
        // first.
        if (loginStatus == 3L) {
            String currentUserId = null;
            try {
                // A failing lookup leaves currentUserId null, which cannot equal the non-empty
                // userId, so the flow falls to logout then login.
                currentUserId = sdk.loginUserId();
            } catch (Throwable ignored) {
            }
            boolean sameAccount;
            synchronized (LOGIN_LOCK) {
                sameAccount = TextUtils.equals(userId, currentUserId)
                        && TextUtils.equals(userId, confirmedUserId)
                        && TextUtils.equals(token, confirmedToken);
            }
            if (sameAccount) {
                finishSuccess(requestId, listener, currentUserId, userId, token);
            } else {
                logoutThenLogin(requestId, userId, token, listener);
            }
            return;
        }
        doLogin(requestId, userId, token, listener);
    }

    /**
     * Logs out, then chains doLogin from the logout success callback under the same request id, so
     * the whole sequence holds one slot; a logout error or exception ends the request.
     */
    private static void logoutThenLogin(long requestId, String userId, String token, OnBase<String> listener) {
        try {
            // Skips the logout when a timeout or invalidate already released this request.
            if (!isActive(requestId)) return;
            sdk.logout(new OnBase<String>() {
                @Override public void onError(int code, String error) {
                    L.e(TAG, "logout before relogin failed code=" + code + " error=" + error);
                    finishError(requestId, listener, code, error);
                }

                @Override public void onSuccess(String data) {
                    doLogin(requestId, userId, token, listener);
                }
            });
        } catch (Throwable throwable) {
            L.e(TAG, "logout before relogin exception=" + safeMessage(throwable, "logout_failed"));
            finishError(requestId, listener, -1, safeMessage(throwable, "logout_failed"));
        }
    }

    /**
     * Runs the SDK login on the main thread whatever thread calls it.
     */
    private static void doLogin(long requestId, String userId, String token, OnBase<String> listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> doLogin(requestId, userId, token, listener));
            return;
        }
        try {
            // Checked again because the request may have been released while this was posted.
            if (!isActive(requestId)) return;
            sdk.login(userId, token, new OnBase<String>() {
                @Override public void onError(int code, String error) {
                    finishError(requestId, listener, code, error);
                }

                @Override public void onSuccess(String data) {
                    finishSuccess(requestId, listener, data, userId, token);
                }
            });
        } catch (Throwable throwable) {
            finishError(requestId, listener, -1, safeMessage(throwable, "im_login_failed"));
        }
    }

    /**
     * The identity is recorded only while this request still owns the slot, so a success arriving
     * after a timeout neither records it nor calls the listener.
     */
    private static void finishSuccess(long requestId, OnBase<String> listener, String data,
                                      String userId, String token) {
        synchronized (LOGIN_LOCK) {
            if (!release(requestId)) return;
            confirmedUserId = userId;
            confirmedToken = token;
        }
        if (listener != null) listener.onSuccess(data);
    }

    private static void finishError(long requestId, OnBase<String> listener, int errCode, String errMsg) {
        if (!release(requestId)) return;
        notifyError(listener, errCode, errMsg);
    }

    private static boolean isActive(long requestId) {
        synchronized (LOGIN_LOCK) {
            return loginInFlight && activeRequestId == requestId;
        }
    }

    private static void notifyError(OnBase<String> listener, int errCode, String errMsg) {
        if (listener != null) listener.onError(errCode, errMsg);
    }

    private static void scheduleTimeout(long requestId, OnBase<String> listener) {
        Runnable runnable = () -> finishError(requestId, listener, -2, "im_login_timeout");
        synchronized (LOGIN_LOCK) {
            timeoutRunnable = runnable;
        }
        MAIN_HANDLER.postDelayed(runnable, LOGIN_TIMEOUT_MS);
    }

    /**
     * Gives up the slot only for the matching id and returns false when it was already released or
     * superseded, which drops duplicate completions; the timeout is removed after the lock is
     * left.
     */
    private static boolean release(long requestId) {
        Runnable pendingTimeout;
        synchronized (LOGIN_LOCK) {
            if (!loginInFlight || activeRequestId != requestId) return false;
            loginInFlight = false;
            activeRequestId = 0L;
            pendingTimeout = timeoutRunnable;
            timeoutRunnable = null;
        }
        if (pendingTimeout != null) {
            MAIN_HANDLER.removeCallbacks(pendingTimeout);
        }
        return true;
    }

    /**
     * Uses the fallback when the throwable is null or its message is empty.
     */
    private static String safeMessage(Throwable throwable, String fallback) {
        return throwable == null || TextUtils.isEmpty(throwable.getMessage())
                ? fallback : throwable.getMessage();
    }

    /**
     * The four SDK operations the coordinator uses, so tests can swap in their own binding.
     */
    interface SdkAccess {
        long loginStatus();
        String loginUserId();
        void logout(OnBase<String> listener);
        void login(String userId, String token, OnBase<String> listener);
    }

    /**
     * Clears the same state as invalidate, leaving preparingId alone, then swaps the binding and
     * returns the previous one so it can be restored.
     */
    static SdkAccess replaceSdkForTest(SdkAccess nextSdk) {
        synchronized (LOGIN_LOCK) {
            if (timeoutRunnable != null) MAIN_HANDLER.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            loginInFlight = false;
            activeRequestId = 0L;
            confirmedUserId = null;
            confirmedToken = null;
            SdkAccess previous = sdk;
            sdk = nextSdk;
            return previous;
        }
    }

}
