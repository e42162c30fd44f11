package io.openim.android.demo.ui.audit;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import io.openim.android.ouicore.base.BaseApp;

/** Bridges the app's background state to an audit UI action. */
public final class AuditAppBackgroundObserver {
    private AuditAppBackgroundObserver() {
    }

    /**
     * Runs the action each time the app goes to the background; the observer is removed when the
     * owner is destroyed.
     */
    public static void observe(LifecycleOwner owner, Runnable onBackground) {
        BaseApp app = BaseApp.inst();
        // An already destroyed owner never gets onDestroy, so the forever observer would never be
        // removed.
        if (app == null || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        Observer<Boolean> observer = value -> {
            if (Boolean.TRUE.equals(value)) onBackground.run();
        };
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner ownerRef) {
                app.isAppBackground.removeObserver(observer);
                ownerRef.getLifecycle().removeObserver(this);
            }
        });
        // observeForever delivers the current value at once, so the action runs right away if the
        // app is already in the background.
        app.isAppBackground.observeForever(observer);
    }
}
