package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.databinding.ViewWaitdilogBinding;

/**
 * Small blocking "please wait" dialog: a spinning ring on a dark rounded square in the middle of
 * the screen, shown while a request runs. It can be shown and dismissed from late callbacks: a
 * dialog whose activity is gone is neither shown nor dismissed.
 */
public class WaitDialog extends BaseDialog {
    private static final float CARD_SIZE_DP = 88f;
    private static final float RING_SIZE_DP = 44f;

    private final ViewWaitdilogBinding view;

    public WaitDialog(Context context) {
        super(context);
        view = ViewWaitdilogBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        float density = context.getResources().getDisplayMetrics().density;

        // The card and the ring are centred at fixed sizes whatever the layout gives them.
        int card = Math.round(CARD_SIZE_DP * density);
        view.loadingShadow.setLayoutParams(new FrameLayout.LayoutParams(card, card, Gravity.CENTER));
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(0xCC1F2329);
        shadow.setCornerRadius(14f * density);
        view.loadingShadow.setBackground(shadow);

        int ring = Math.round(RING_SIZE_DP * density);
        view.indicator.setLayoutParams(new FrameLayout.LayoutParams(ring, ring, Gravity.CENTER));
        view.indicator.setBackgroundProgressBarColor(0x33FFFFFF);
        view.indicator.setProgressBarColor(0xFFFFFFFF);
        view.indicator.setBackgroundProgressBarWidth(3f * density);
        view.indicator.setProgressBarWidth(3f * density);
        view.indicator.setRoundBorder(true);
        view.indicator.setIndeterminateMode(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.2f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * Makes the dialog stay until dismissed in code: neither back nor a tap outside closes it.
     */
    public WaitDialog setNotDismiss() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return this;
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
