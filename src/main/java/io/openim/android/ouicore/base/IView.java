package io.openim.android.ouicore.base;

import android.widget.Toast;

import io.openim.android.ouicore.widget.AppNotice;

/**
 * What a view model may ask of the screen bound to it. The screens (BaseActivity, BaseFragment)
 * show a notice in their own window; these defaults serve any other implementation.
 */
public interface IView {
    default void toast(String tips) {
        if (BaseApp.inst() != null) AppNotice.makeText(BaseApp.inst(), tips, Toast.LENGTH_SHORT).show();
    }

    /** An operation of the view model finished; body is its result, if any. */
    default void onSuccess(Object body) {
    }

    /** An operation of the view model failed with the given message. */
    default void onErr(String msg) {
    }
}
