package io.openim.android.demo.services;

import android.content.Context;
import android.os.SystemClock;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * Reconnects the IM session when a push arrives, or when the background delivery settings change,
 * so the messages behind the push are synced. Wakes are throttled to one per 10 seconds.
 */
public final class BackgroundDeliveryCoordinator {
    private static final String TAG = "BackgroundDelivery";
    private static final long MIN_WAKE_INTERVAL_MS = 10_000L;
    private static long lastWakeAt = -MIN_WAKE_INTERVAL_MS;

    private BackgroundDeliveryCoordinator() {
    }

    public static void onPushWake(Context context) {
        if (context == null || !BackgroundDeliverySettings.isBackgroundConnectionEnabled(context)) {
            return;
        }
        synchronized (BackgroundDeliveryCoordinator.class) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastWakeAt < MIN_WAKE_INTERVAL_MS) return;
            lastWakeAt = now;
        }
        wake("push");
    }

    public static void onSettingsChanged(Context context) {
        if (context == null) return;
        L.i(TAG, "settings keepAlive="
                + BackgroundDeliverySettings.isKeepAliveServiceEnabled(context)
                + " backgroundConnection="
                + BackgroundDeliverySettings.isBackgroundConnectionEnabled(context));
        if (BackgroundDeliverySettings.isBackgroundConnectionEnabled(context)) wake("settings");
    }

    private static void wake(String reason) {
        // UserLogic lives on the main thread; retryMessageSync signs the remembered account in
        // when the IM session is down, or checks the sync when it is up.
        Common.UIHandler.post(() -> {
            try {
                if (BaseApp.inst() == null) return;
                UserLogic user = Easy.find(UserLogic.class);
                if (user == null || !user.isCacheUser()) return;
                L.i(TAG, "wake reason=" + reason);
                user.retryMessageSync();
            } catch (RuntimeException error) {
                L.w(TAG, "wake skipped error=" + error.getClass().getSimpleName());
            }
        });
    }
}
