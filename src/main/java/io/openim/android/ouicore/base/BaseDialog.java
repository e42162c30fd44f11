package io.openim.android.ouicore.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog without the platform title, whose content and window the subclass sets up.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
