package io.openim.android.demo.push;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

import io.openim.android.demo.services.VendorPushHelper;

/**
 * The Meizu push service's receiver: the push ID PushManager.register asked for, pass-through
 * messages, and the notices it shows (their own content carries the payload).
 */
public class MeizuPushReceiver extends MzPushMessageReceiver {
    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        VendorPushHelper.onVendorToken(context, "meizu", status.getPushId(), "meizu_receiver");
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage message) {
        VendorNotices.arrived(context, String.valueOf(message.getNotifyId()), message.getTitle(),
                message.getContent(), message.getSelfDefineContentString());
    }

    @Override
    public void onMessage(Context context, String message) {
        AndroidPushMessageRouter.handleRawPayload(context, message);
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage message) {
        VendorNotices.opened(context, String.valueOf(message.getNotifyId()), message.getTitle(),
                message.getContent(), message.getSelfDefineContentString());
    }
}
