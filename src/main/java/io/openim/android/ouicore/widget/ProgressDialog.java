package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.databinding.DialogProgressBinding;

/**
 * Dialog for a longer task: a spinner with a line of text that the caller updates as the task
 * goes on (for example "Saving 40%"). Like WaitDialog it ignores show and dismiss calls that come
 * after its activity is gone.
 */
public class ProgressDialog extends BaseDialog {
    private final DialogProgressBinding view;

    public ProgressDialog(Context context) {
        super(context);
        view = DialogProgressBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.2f;
            window.setAttributes(params);
        }
    }

    /**
     * Makes the dialog stay until dismissed in code: neither back nor a tap outside closes it.
     */
    public ProgressDialog setNotDismiss() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return this;
    }

    /**
     * Text under the spinner; empty hides the line.
     */
    public void setInfo(String info) {
        view.tips.setText(info);
        view.tips.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
    }

    public DialogProgressBinding getMainView() {
        return view;
    }

    @Override
    public void show() {
        if (!hostAlive() || isShowing()) return;
        super.show();
    }

    @Override
    public void dismiss() {
        if (!isShowing()) return;
        try {
            super.dismiss();
        } catch (IllegalArgumentException ignored) {
            // The window was already removed together with its activity.
        }
    }

    private boolean hostAlive() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return true;
    }
}
