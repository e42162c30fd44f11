package io.openim.android.ouicore.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.databinding.LayoutCommonDialogBinding;

/**
 * Centred confirmation dialog: a message with a cancel and a confirm action. The caller sets the
 * texts and click listeners through getMainView(); cancel and confirm do nothing until then.
 * <pre>
 * CommonDialog dialog = new CommonDialog(context).atShow();
 * dialog.getMainView().tips.setText(message);
 * dialog.getMainView().cancel.setOnClickListener(v -&gt; dialog.dismiss());
 * </pre>
 */
public class CommonDialog extends BaseDialog {
    private static final float MAX_WIDTH_DP = 340f;

    private final LayoutCommonDialogBinding mainView;

    public CommonDialog(Context context) {
        super(context);
        mainView = LayoutCommonDialogBinding.inflate(getLayoutInflater());
        setContentView(mainView.getRoot());
        Window window = getWindow();
        if (window != null) {
            // The card draws its own rounded background, so the window itself stays clear.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Math.min(Math.round(metrics.widthPixels * 0.82f),
                Math.round(MAX_WIDTH_DP * metrics.density));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    /**
     * Shows the dialog and returns it, so it can be created and shown in one expression.
     */
    public CommonDialog atShow() {
        show();
        return this;
    }

    public LayoutCommonDialogBinding getMainView() {
        return mainView;
    }
}
