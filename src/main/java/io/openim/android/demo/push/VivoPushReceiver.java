package io.openim.android.demo.push;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.ouicore.base.BaseApp;

/**
 * The vivo push service's receiver: a register ID, pass-through messages (VoIP call pushes first),
 * and its notices (the "payload" parameter carries the payload) arriving in front or tapped.
 */
public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String regId) {
        VendorPushHelper.onVendorToken(context, "vivo", regId, "vivo_receiver");
    }

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        if (!VivoVoipPushHandler.handle(context, message.getContent(),
                String.valueOf(message.getMsgId()))) {
            AndroidPushMessageRouter.handleRawPayload(context, message.getContent());
        }
    }

    @Override
    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        VendorNotices.arrived(BaseApp.inst(), String.valueOf(message.getMsgId()),
                message.getTitle(), message.getContent(), message.getParams().get("payload"));
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        VendorNotices.opened(context, String.valueOf(message.getMsgId()), message.getTitle(),
                message.getContent(), message.getParams().get("payload"));
    }
}
