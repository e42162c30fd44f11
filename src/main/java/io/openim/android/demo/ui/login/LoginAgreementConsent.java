package io.openim.android.demo.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.openim.android.demo.R;

/**
 * Guards login actions behind the user-agreement consent. When the box is not ticked, a prompt
 * with links to both documents is shown; accepting ticks the box and then runs the action.
 */
public class LoginAgreementConsent {
    private static final String USER_AGREEMENT_URL = "file:///android_asset/legal/user_agreement.html";
    private static final String PRIVACY_POLICY_URL = "file:///android_asset/legal/privacy_policy.html";

    private final Activity activity;
    private final BooleanSupplier accepted;
    private final Runnable accept;
    private final Consumer<String> openUrl;
    private Dialog dialog;

    public LoginAgreementConsent(Activity activity, BooleanSupplier accepted, Runnable accept,
                                 Consumer<String> openUrl) {
        this.activity = activity;
        this.accepted = accepted;
        this.accept = accept;
        this.openUrl = openUrl;
    }

    /**
     * True when consent is already given and the caller may go on. Otherwise shows the prompt and
     * returns false; the action runs later only if the user accepts.
     */
    public boolean ensureAccepted(Runnable action) {
        if (accepted.getAsBoolean()) return true;
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        if (dialog != null && dialog.isShowing()) return false;
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_login_agreement, null, false);
        TextView links = content.findViewById(R.id.agreementPromptLinks);
        SpannableStringBuilder text = new SpannableStringBuilder(activity.getString(R.string.login_agreement_read));
        appendLink(text, activity.getString(R.string.user_agreement_label), USER_AGREEMENT_URL);
        text.append(activity.getString(R.string.login_agreement_and));
        appendLink(text, activity.getString(R.string.privacy_policy_label), PRIVACY_POLICY_URL);
        links.setText(text);
        links.setMovementMethod(LinkMovementMethod.getInstance());
        Dialog prompt = new AlertDialog.Builder(activity).setView(content).create();
        content.findViewById(R.id.agreementPromptCancel).setOnClickListener(v -> prompt.dismiss());
        content.findViewById(R.id.agreementPromptAccept).setOnClickListener(v -> {
            prompt.dismiss();
            accept.run();
            if (action != null) action.run();
        });
        prompt.setOnDismissListener(d -> {
            if (dialog == prompt) dialog = null;
        });
        dialog = prompt;
        prompt.show();
        return false;
    }

    private void appendLink(SpannableStringBuilder text, String label, String url) {
        int start = text.length();
        text.append("《").append(label).append("》");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openUrl.accept(url);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Dismisses a prompt still on screen; called when the host is destroyed. */
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
