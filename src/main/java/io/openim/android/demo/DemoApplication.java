package io.openim.android.demo;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.demo.feedback.UserFeedback;
import io.openim.android.demo.push.AppIconBadgeHelper;
import io.openim.android.demo.push.NotificationReply;
import io.openim.android.demo.push.NotificationRouteStore;
import io.openim.android.demo.push.PushNotificationHelper;
import io.openim.android.demo.push.RichMessageNotifications;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.demo.services.VivoVoipRegistration;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IM;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.InAppMessageBannerManager;
import io.openim.android.ouicore.im.MessageNoticeDeduplicator;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicalling.VivoSystemCalls;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.models.Message;

/**
 * The app's Application. BaseApp sets up the shared layers (activity stack, theme, ARouter, Realm,
 * endpoints); this adds what the app's own code expects to be running from the start: crash
 * breadcrumbs and the outbox for feedback, the IM SDK, the message notification hooks (rich
 * image/video/voice notifications, the direct reply action, and the banner or notice of a message
 * that comes over the IM connection), the launcher badge, and the settling of replies an earlier
 * process left in flight.
 */
public class DemoApplication extends BaseApp implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        AppRoutes.register();
        // The message rows and the input bar use vanniktech's emoji views, which need a provider.
        EmojiManager.install(new GoogleEmojiProvider());
        // Chains the default handler that is in place now, so it must run before anything can
        // crash on the app's behalf.
        FeedbackEvidence.install(this);
        // From the first screen on, the outbox records the signed-in account's evidence window and
        // retries queued feedback while the app is in front.
        UserFeedback.Outbox.get(this);
        IM.initSdk(this);
        // The phone's system call panel is offered only while the vivo VoIP push is registered.
        VivoSystemCalls.initialize(VivoVoipRegistration::available);
        // When the app comes forward, an answer taken on the panel while it was away resumes, and
        // the notices still shown are matched to their chats again (those read meanwhile go); the
        // notices are matched again after each sync too.
        isAppBackground.observeForever(background -> {
            if (Boolean.FALSE.equals(background)) {
                VivoSystemCalls.onForeground();
                NotificationRouteStore.reconcileActiveMessageNotifications(this);
            }
        });
        IMEvent.getInstance().addConversationListener(new OnConversationListener() {
            @Override
            public void onSyncServerFinish() {
                NotificationRouteStore.reconcileActiveMessageNotifications(DemoApplication.this);
            }
        });
        IMEvent.getInstance().addAdvanceMsgListener(new OnAdvanceMsgListener() {
            @Override
            public void onRecvNewMessage(Message msg) {
                presentIncomingMessage(msg);
            }
        });
        NotificationUtil.setMessageAppearance(new RichMessageNotifications(this));
        NotificationUtil.setMessageReplyAction((builder, message, notificationId) ->
                NotificationReply.attach(this, builder, message, notificationId));
        AppIconBadgeHelper.initialize(this);
        // A signed-out account's device gets no more pushes: its token is unbound on the server.
        IMUtil.setSignOutTask(VendorPushHelper::unbindCurrentUser);
        // A reply still marked "sending" belongs to a process that died before the outcome was
        // known; its notification is told so.
        NotificationReply.reconcileInterruptedReplies(this);
    }

    /**
     * A message over the IM connection: matched to a vendor notice it may already have, then, if
     * another account sent it, a banner while the app is in front or a notice while it is not,
     * once per message even when its push arrives too.
     */
    private void presentIncomingMessage(Message msg) {
        NotificationRouteStore.recordIncomingMessage(this, msg);
        if (loginCertificate == null
                || TextUtils.equals(loginCertificate.userID, msg.getSendID())) return;
        if (messagePresentation.isForeground()) {
            InAppMessageBannerManager.getInstance().show(msg, null);
        } else if (MessageNoticeDeduplicator.shouldDeliver(msg)) {
            PushNotificationHelper.notifyMessage(this, msg);
        }
    }

    /** WorkManager starts on first use with the default configuration (update, push-token and
     *  recording-download jobs). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
