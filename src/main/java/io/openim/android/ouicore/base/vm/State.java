package io.openim.android.ouicore.base.vm;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData state of a view model. setValue may be called from any thread: off the main thread the
 * value is posted to it.
 */
public class State<T> extends MutableLiveData<T> {

    public State() {
        super();
    }

    public State(T value) {
        super(value);
    }

    /** The current value. */
    public T val() {
        return getValue();
    }

    @Override
    public void setValue(T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.setValue(value);
        else postValue(value);
    }

    /** Notifies the observers again with the current value, after it was changed in place. */
    public void update() {
        setValue(getValue());
    }
}
