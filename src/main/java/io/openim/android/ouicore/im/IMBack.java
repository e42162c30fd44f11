package io.openim.android.ouicore.im;

import android.widget.Toast;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.listener.OnBase;

/**
 * Default callback: success is ignored. An error shows a notice such as "failed(1001)" for error
 * "failed" and code 1001.
 */
public class IMBack<T> implements OnBase<T> {
    /**
     * Called when data acquisition is successful
     */
    @Override
    public void onSuccess(T data) {

    }

    /**
     * Called when a data acquisition fails; shows the error and its code
     */
    @Override
    public void onError(int code, String error) {

        String msg = error + "(" + code + ")";
        AppNotice.makeText(BaseApp.inst(), msg, Toast.LENGTH_LONG).show();
    }
}
