/*
 * Shows a centered confirmation dialog built from one layout that bind fills with title, message
 * and button styling. The cancel button, back or outside cancellation, and the confirm button each
 * lead to one of two callbacks. Width is limited to 420 dp or the screen width minus 32 dp, and
 * the content fades and scales in after the dialog is shown.
 */
package io.openim.android.demo.ui.audit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.openim.android.demo.R;

final class AuditActionDialog {
    private AuditActionDialog() {
    }

    static Dialog show(Context context, String title, String message, String confirmText,
                       boolean dangerous, Runnable onConfirm) {
        // This form passes a cancel callback that does nothing.
        return show(context, title, message, confirmText, dangerous, onConfirm, () -> {
        });
    }

    static Dialog show(Context context, String title, String message, String confirmText,
                       boolean dangerous, Runnable onConfirm, Runnable onCancel) {
        Dialog dialog = new Dialog(context);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_audit_action_confirmation, null);
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2 on a 720 px wide screen, min(840, 656) gives 656 px.
        int width = Math.min((int) (420 * density),
                context.getResources().getDisplayMetrics().widthPixels - (int) (32 * density));
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(0);
        }
        bind(view, title, message, confirmText, dangerous);
        TextView confirm = view.findViewById(R.id.confirm);
        view.findViewById(R.id.cancel).setOnClickListener(button -> {
            dialog.dismiss();
            onCancel.run();
        });
        // Back or an outside touch cancels the dialog and runs onCancel; the cancel button uses
        // dismiss, which does not fire this listener, so onCancel runs once either way.
        dialog.setOnCancelListener(ignored -> onCancel.run());
        // Confirm also uses dismiss, so confirming never runs onCancel as well.
        confirm.setOnClickListener(button -> {
            dialog.dismiss();
            onConfirm.run();
        });
        // Fade and scale the content in once the dialog is shown.
        view.setAlpha(0f);
        view.setScaleX(0.985f);
        view.setScaleY(0.985f);
        dialog.show();
        Window shown = dialog.getWindow();
        if (shown != null) {
            shown.setGravity(Gravity.CENTER);
            // Width and gravity are applied to the window again after show, so the window itself
            // takes the computed width.
            shown.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Animates over 140 ms from the slightly transparent, slightly shrunk values set before
        // show.
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
        return dialog;
    }

    static void bind(View view, String title, String message, String confirmText,
                     boolean dangerous) {
        ((TextView) view.findViewById(R.id.icon)).setText(dangerous ? "!" : "✓");
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.description)).setText(message);
        TextView confirm = view.findViewById(R.id.confirm);
        confirm.setText(confirmText);
        // Dangerous actions get the warning button background and a "!" icon; all others get the
        // primary background and a check mark.
        confirm.setBackgroundResource(dangerous
                ? R.drawable.bg_audit_warning_button : R.drawable.bg_audit_primary_button);
    }
}
