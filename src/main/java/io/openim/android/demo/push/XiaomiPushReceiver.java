package io.openim.android.demo.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.openim.android.demo.services.VendorPushHelper;

import java.util.List;

/**
 * The Xiaomi push service's receiver: the register ID MiPushClient.registerPush asked for,
 * pass-through messages, and the notices it shows (content carries the payload).
 */
public class XiaomiPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        List<String> arguments = message.getCommandArguments();
        if (message.getResultCode() == 0 && arguments != null && !arguments.isEmpty()) {
            VendorPushHelper.onVendorToken(context, "xiaomi", arguments.get(0), "xiaomi_receiver");
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AndroidPushMessageRouter.handleRawPayload(context, message.getContent());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        VendorNotices.arrived(context, message.getMessageId(), message.getTitle(),
                message.getDescription(), message.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        VendorNotices.opened(context, message.getMessageId(), message.getTitle(),
                message.getDescription(), message.getContent());
    }
}
