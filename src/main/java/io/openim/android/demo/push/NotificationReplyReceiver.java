/*
 * Handles an inline reply typed into a message notification: it reads the text from the
 * RemoteInput results, redeems a reply ticket, checks the session and the text, and then gives the
 * send to a NotificationReplyAttempt driven by a SendRuntime. goAsync keeps the broadcast alive
 * after onReceive returns, and SendRuntime owns that PendingResult until finish releases it. SDK
 * and polling callbacks are posted onto one main-looper handler. A finished flag drops any
 * callback that arrives after a result has been reported.
 */
package io.openim.android.demo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.RemoteInput;

import io.openim.android.demo.R;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;

import java.util.function.Consumer;

public final class NotificationReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle remoteInput = intent == null ? null : RemoteInput.getResultsFromIntent(intent);
        CharSequence output = remoteInput == null ? null : remoteInput.getCharSequence("reply_text");
        // No reply text under the "reply_text" key means this broadcast is not a reply, so it is
        // ignored without touching the notification.
        if (output == null) return;
        NotificationReply.Ticket ticket = NotificationReply.consume(context, intent);
        // Without a ticket there is no account, recipient or session to send under, so only the
        // unavailable notice is shown.
        if (ticket == null) {
            NotificationReply.unavailable(context, intent);
            return;
        }
        String text = output.toString();
        if (!NotificationReply.sameSession(context, ticket)) {
            NotificationReply.update(context, ticket, R.string.notification_reply_session_changed, null, false);
            return;
        }
        if (!NotificationReplyAttempt.validText(text)) {
            NotificationReply.update(context, ticket, R.string.notification_reply_invalid, null, false);
            return;
        }
        // From here the PendingResult must be finished exactly once, and SendRuntime.finish is the
        // only place that does it.
        PendingResult pending = goAsync();
        // The application context is used because the receiver's own context should not be held by
        // work that outlives onReceive.
        Context appContext = context.getApplicationContext();
        NotificationReplyAttempt attempt = new NotificationReplyAttempt(
                new SendRuntime(appContext, ticket, text, pending));
        // The notification switches to a sending state showing the text before the attempt starts,
        // so the user sees progress at once.
        NotificationReply.update(appContext, ticket, R.string.notification_reply_sending, text, true);
        attempt.start();
    }

    private static final class SendRuntime implements NotificationReplyAttempt.Runtime {
        private final Context context;
        private final NotificationReply.Ticket ticket;
        private final String text;
        private final PendingResult pending;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Set only in finish; awaitLogin, deliver and the recovery callback check it, so late work
         * never reports a second result.
         */
        private boolean finished;

        SendRuntime(Context context, NotificationReply.Ticket ticket, String text, PendingResult pending) {
            this.context = context;
            this.ticket = ticket;
            this.text = text;
            this.pending = pending;
        }

        @Override
        public long nowMillis() {
            // elapsedRealtime is monotonic, so delays measured by the attempt are not skewed by
            // wall-clock changes.
            return SystemClock.elapsedRealtime();
        }

        @Override
        public boolean sameSession() {
            // Stricter than the receiver's check: when a login certificate exists, its fingerprint
            // must also equal the ticket's session, while a null certificate passes.
            return NotificationReply.sameSession(context, ticket)
                    && (BaseApp.inst().loginCertificate == null
                    || ticket.session.equals(
                    NotificationReply.fingerprint(BaseApp.inst().loginCertificate)));
        }

        @Override
        public void prepare(Consumer<Boolean> ready) {
            BackgroundDeliveryCoordinator.onPushWake(context);
            awaitLogin(ready);
        }

        /**
         * Polls every 100 ms until the login status equals 3. A different logged-in account fails
         * at once. Otherwise readiness waits for the recovery coordinator and is false if the
         * recipient is a retired user.
         */
        private void awaitLogin(Consumer<Boolean> ready) {
            if (finished) return;
            if (OpenIMClient.getInstance().getLoginStatus() == 3) {
                if (!ticket.account.equals(OpenIMClient.getInstance().getLoginUserID())) {
                    ready.accept(false);
                    return;
                }
                AccountRecoveryCoordinator.getInstance().beforeDisplay(this, () -> {
                    if (!finished) ready.accept(!IdentityRetirementManager.getInstance().isRetiredUser(ticket.recipient));
                });
                return;
            }
            // Poll until the SDK reports a logged-in state
            handler.postDelayed(() -> awaitLogin(ready), 100L);
        }

        @Override
        public void send(Consumer<Boolean> accepted) {
            // Every condition is checked again here because login, session or retirement state may
            // have changed while prepare was waiting.
            if (!sameSession() || OpenIMClient.getInstance().getLoginStatus() != 3
                    || !ticket.account.equals(OpenIMClient.getInstance().getLoginUserID())
                    || IdentityRetirementManager.getInstance().isRetiredUser(ticket.recipient)) {
                accepted.accept(false);
                return;
            }
            Message message = OpenIMClient.getInstance().messageManager.createTextMessage(text);
            if (message == null) {
                accepted.accept(false);
                return;
            }
            OnMsgSendCallback callback = new OnMsgSendCallback() {
                @Override
                public void onSuccess(Message ignored) {
                    deliver(accepted, true);
                }
                @Override
                public void onError(int code, String error) {
                    deliver(accepted, false);
                }
                @Override
                public void onProgress(long progress) { }
            };
            OpenIMClient.getInstance().messageManager.sendMessage(
                    callback, message, ticket.recipient, null, new OfflinePushInfo());
        }

        /**
         * SDK callbacks are moved onto the main handler, and the result is dropped if finish
         * already ran.
         */
        private void deliver(Consumer<Boolean> accepted, boolean value) {
            handler.post(() -> {
                if (!finished) accepted.accept(value);
            });
        }

        @Override
        public void after(long delayMillis, Runnable task) {
            // Tasks scheduled here are discarded by finish, which clears every callback on the
            // handler.
            handler.postDelayed(task, delayMillis);
        }

        @Override
        public void finish(NotificationReplyAttempt.Result result) {
            if (finished) return;
            finished = true;
            // A null token removes all pending callbacks, which stops the login polling and any
            // delayed tasks.
            handler.removeCallbacksAndMessages(null);
            AccountRecoveryCoordinator.getInstance().cancelDisplay(this);
            // Any result other than SENT, UNCONFIRMED or SESSION_CHANGED shows the failed text.
            int text = switch (result) {
                case SENT -> R.string.notification_reply_sent;
                case UNCONFIRMED -> R.string.notification_reply_unconfirmed;
                case SESSION_CHANGED -> R.string.notification_reply_session_changed;
                default -> R.string.notification_reply_failed;
            };
            // The finally block makes sure the broadcast is released even if updating the
            // notification throws.
            try {
                NotificationReply.update(context, ticket, text, this.text, false);
            } finally {
                pending.finish();
            }
        }
    }
}
