package io.openim.android.ouicore.base;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

/**
 * View model bound to a screen (its IView) and that screen's context, both held weakly. viewCreate
 * runs once, when the first view is attached; releaseRes once, when the model is cleared or
 * removed.
 */
public class BaseViewModel<T extends IView> extends ViewModel {
    protected WeakReference<Context> context = new WeakReference<>(null);
    /** Set once the model has ended; late callbacks check it and drop their results. */
    protected boolean isDestroy;
    private WeakReference<T> iView = new WeakReference<>(null);
    private boolean viewCreated;
    private boolean released;

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    public Context getContext() {
        return context.get();
    }

    public void setIView(T iView) {
        this.iView = new WeakReference<>(iView);
        if (iView != null && !viewCreated) {
            viewCreated = true;
            viewCreate();
        }
    }

    /** The bound screen, or null once it is gone. */
    public T getIView() {
        return iView.get();
    }

    /** Called once, when the first view is attached. */
    protected void viewCreate() {
    }

    /** Frees listeners, timers and requests; called once when the model ends. */
    protected void releaseRes() {
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        releaseOnce();
    }

    /** Ends the model: runs releaseRes the first time only. */
    protected final void releaseOnce() {
        if (released) return;
        released = true;
        isDestroy = true;
        releaseRes();
    }
}
