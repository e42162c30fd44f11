// Stand-in for the IM SDK's generic result callback (delivered on the main thread).
package io.openim.android.sdk.listener;

public interface OnBase<T> {
    default void onError(int code, String error) {
    }

    default void onSuccess(T data) {
    }
}
