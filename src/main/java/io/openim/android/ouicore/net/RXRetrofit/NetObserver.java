package io.openim.android.ouicore.net.RXRetrofit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.widget.AppNotice;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

/**
 * Observer for one network request. onSuccess gets the value, onFailure the error, and
 * onComplete runs once at the end either way, so clean-up such as dismissing a wait dialog goes
 * there. Built with a Context, a failure the subclass does not handle is shown as a notice;
 * built with a tag, it is only logged.
 */
public abstract class NetObserver<T> implements Observer<T> {
    private final String tag;
    private final WeakReference<Context> context;
    private Disposable disposable;
    /** Set once a failure was delivered, so nothing arrives after it. */
    private boolean failed;

    public NetObserver(String tag) {
        this.tag = TextUtils.isEmpty(tag) ? "NetObserver" : tag;
        this.context = null;
    }

    public NetObserver(Context context) {
        this.tag = context == null ? "NetObserver" : context.getClass().getSimpleName();
        this.context = context == null ? null : new WeakReference<>(context);
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    /**
     * An exception thrown by onSuccess ends the request as a failure instead of escaping into
     * the scheduler.
     */
    @Override
    public void onNext(T value) {
        if (failed) return;
        try {
            onSuccess(value);
        } catch (RuntimeException error) {
            L.e(tag, "onSuccess failed", error);
            if (disposable != null) disposable.dispose();
            deliverFailure(error);
        }
    }

    @Override
    public void onError(Throwable error) {
        deliverFailure(error);
    }

    /** Runs after the value, or after onFailure. */
    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T value);

    /** Default: log, and with a live Context show the readable error. */
    protected void onFailure(Throwable error) {
        Context owner = context == null ? null : context.get();
        if (owner == null) return;
        if (owner instanceof Activity
                && (((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed())) return;
        AppNotice.makeText(owner, UserErrorMessage.fromThrowable(error), Toast.LENGTH_SHORT).show();
    }

    private void deliverFailure(Throwable error) {
        if (failed) return;
        failed = true;
        L.e(tag, "request failed: " + error);
        onFailure(error);
        onComplete();
    }
}
