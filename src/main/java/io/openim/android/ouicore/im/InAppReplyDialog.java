/*
 * Shows a top-anchored message banner with an inline reply box and sends the typed text to one
 * recipient through the OpenIM message manager. A QuickReplySession, bound to the account logged
 * in when the dialog opens, tracks each send attempt. The Send button and the keyboard send action
 * both go through sendReply, which checks self-chat policy, retired identity and login state
 * before starting an attempt. Send callbacks are moved to the main thread by complete, which drops
 * stale attempts and results that arrive after a logout or account switch. After a successful send
 * the dialog closes itself 900 ms later.
 */
package io.openim.android.ouicore.im;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.SelfChatPolicy;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;

final class InAppReplyDialog extends Dialog {
    /**
     * Every UI update from a send result and the delayed dismiss go through this main-looper
     * handler, so dismiss can cancel all of them in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed at construction to the account logged in then; sendReply and complete compare it with
     * the current account to notice a logout or switch.
     */
    private final QuickReplySession session;
    private final EditText input;
    private final View send;
    private final TextView status;

    /**
     * The last created message and its text are kept so that a retry after a failure resends the
     * same Message, unless the text was edited in between.
     */
    private Message outgoing;
    private String outgoingText;

    InAppReplyDialog(Activity activity, String recipientID, String title, String preview, String avatarUrl) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(true);
        // currentAccount() returns null when there is no login certificate, so the session may
        // start with a null account.
        session = new QuickReplySession(currentAccount(), recipientID);

        View root = LayoutInflater.from(activity).inflate(R.layout.view_in_app_message_banner, null);
        setContentView(root);
        ((AvatarImage) root.findViewById(R.id.inAppMessageAvatar)).load(avatarUrl, false, title);
        ((TextView) root.findViewById(R.id.inAppMessageTitle)).setText(title);
        ((TextView) root.findViewById(R.id.inAppMessagePreview)).setText(preview);
        // The banner layout is reused here: its reply button and timestamp are hidden and its
        // close button is shown in their place.
        root.findViewById(R.id.inAppMessageReply).setVisibility(View.GONE);
        root.findViewById(R.id.inAppMessageTime).setVisibility(View.GONE);
        root.findViewById(R.id.inAppMessageClose).setVisibility(View.VISIBLE);
        root.findViewById(R.id.inAppMessageClose).setOnClickListener(v -> dismiss());

        root.findViewById(R.id.inAppReplyComposer).setVisibility(View.VISIBLE);
        input = root.findViewById(R.id.inAppReplyInput);
        input.setContentDescription(activity.getString(R.string.in_app_reply_to, title));
        send = root.findViewById(R.id.inAppReplySend);
        status = root.findViewById(R.id.inAppReplyStatus);
        send.setOnClickListener(v -> sendReply());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) return false;
            sendReply();
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSend();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs once here so Send starts disabled, because the input is still empty.
        updateSend();

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Dim is cleared so the activity underneath stays fully visible behind the banner.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is the screen width minus a 24dp margin, capped at 600dp; for example, 1080px
            // at density 3 gives min(1080-72, 1800) = 1008px.
            params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(600));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // With TOP gravity, y pushes the banner 8dp down from the top edge.
            params.y = dp(8);
            params.windowAnimations = 0;
            window.setAttributes(params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        input.requestFocus();
        // Posting waits until the input is attached; the isShowing check skips the keyboard
        // request if the dialog was dismissed first.
        input.post(() -> {
            if (!isShowing()) return;
            InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
            if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void sendReply() {
        // The checks run in this order: a self-chat block disables Send for good, a retired
        // recipient just closes the dialog, and an account change or a login status other than 3
        // shows the signed-out status.
        if (SelfChatPolicy.blocks(currentAccount(), session.recipient, null, 101)) {
            status.setVisibility(View.VISIBLE);
            status.setText("不能给自己发送消息");
            send.setEnabled(false);
            return;
        }
        if (IdentityRetirementManager.getInstance().isRetiredUser(session.recipient)) {
            dismiss();
            return;
        }
        if (!TextUtils.equals(session.account, currentAccount())
            || OpenIMClient.getInstance().getLoginStatus() != 3) {
            showStatus(R.string.in_app_reply_signed_out);
            return;
        }
        // The raw text is sent with no trimming; only updateSend looks at the trimmed text.
        String text = input.getText().toString();
        // An attempt id of 0 means the session refused to start a new send, so nothing changes.
        int attempt = session.begin(currentAccount(), text);
        if (attempt == 0) return;
        // Input is locked for the whole attempt so the text cannot change while it is being sent.
        input.setEnabled(false);
        updateSend();
        showStatus(R.string.in_app_reply_sending);
        try {
            // A new message is built only when there is none yet or the text differs from the
            // cached one.
            if (outgoing == null || !TextUtils.equals(outgoingText, text)) {
                outgoing = OpenIMClient.getInstance().messageManager.createTextMessage(text);
                outgoingText = text;
            }
            // This turns a null message from the SDK into a failure, which the catch below
            // reports.
            if (outgoing == null) throw new IllegalStateException("No outgoing message");
            OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
                @Override
                public void onSuccess(Message message) {
                    complete(attempt, true);
                }

                @Override
                public void onError(int code, String error) {
                    complete(attempt, false);
                }

                @Override
                public void onProgress(long progress) {
                }
            }, outgoing, session.recipient, null, new OfflinePushInfo());
        } catch (RuntimeException e) {
            // Any runtime failure while creating or sending ends the attempt as failed, so the
            // session is not left in its sending state.
            complete(attempt, false);
        }
    }

    private void complete(int attempt, boolean succeeded) {
        // Results are posted to the main thread because SDK callbacks may arrive on another thread
        // and touch views here.
        handler.post(() -> {
            // The result is ignored when finish rejects the attempt or the dialog is already
            // closed.
            if (!session.finish(attempt, succeeded) || !isShowing()) return;
            if (!TextUtils.equals(session.account, currentAccount())) return;
            // On success the input stays locked and is cleared; on failure it is unlocked so the
            // user can retry with the cached message.
            input.setEnabled(!succeeded);
            if (succeeded) input.setText("");
            showStatus(succeeded ? R.string.in_app_reply_sent : R.string.in_app_reply_failed);
            updateSend();
            // This delayed dismiss is cancelled if the dialog closes earlier, because dismiss
            // clears the handler.
            if (succeeded) handler.postDelayed(this::dismiss, 900);
        });
    }

    private void updateSend() {
        // Send is enabled only when no attempt is running, nothing has been sent yet and the
        // trimmed text is non-empty; for example, "  " keeps it disabled.
        boolean enabled = !session.isSending() && !session.isSent()
            && !input.getText().toString().trim().isEmpty();
        send.setEnabled(enabled);
        // The button fades with its word (their parent).
        ((View) send.getParent()).setAlpha(enabled ? 1f : 0.4f);
    }

    private void showStatus(int resource) {
        status.setVisibility(View.VISIBLE);
        status.setText(resource);
    }

    @Override
    public void dismiss() {
        // Clears any pending send-result updates and the delayed dismiss so none run on a closed
        // dialog.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 24dp at density 2.75 becomes 66px.
        return Math.round(getContext().getResources().getDisplayMetrics().density * value);
    }

    private static String currentAccount() {
        return BaseApp.inst().loginCertificate == null ? null : BaseApp.inst().loginCertificate.userID;
    }
}
