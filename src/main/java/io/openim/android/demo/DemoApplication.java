package io.openim.android.demo;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.demo.push.AppIconBadgeHelper;
import io.openim.android.demo.push.NotificationReply;
import io.openim.android.demo.push.RichMessageNotifications;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.demo.services.VivoVoipRegistration;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IM;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicalling.VivoSystemCalls;

/**
 * The app's Application. BaseApp sets up the shared layers (activity stack, theme, ARouter, Realm,
 * endpoints); this adds what the app's own code expects to be running from the start: crash
 * breadcrumbs for feedback, the IM SDK, the message notification hooks (rich image/video/voice
 * notifications and the direct reply action), the launcher badge, and the settling of replies an
 * earlier process left in flight.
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
        IM.initSdk(this);
        // The phone's system call panel is offered only while the vivo VoIP push is registered.
        VivoSystemCalls.initialize(VivoVoipRegistration::available);
        // An answer taken on the panel while the app was away resumes when the app comes forward.
        isAppBackground.observeForever(background -> {
            if (Boolean.FALSE.equals(background)) VivoSystemCalls.onForeground();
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

    /** WorkManager starts on first use with the default configuration (update, push-token and
     *  recording-download jobs). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
