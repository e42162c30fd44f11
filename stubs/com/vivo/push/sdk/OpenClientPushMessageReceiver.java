// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver (no registry serves it): the base
// class of the app's receiver, with the callbacks it overrides. The vivo push service broadcasts to
// it with action com.vivo.pushclient.action.RECEIVE: the register ID under "regId", a pass-through
// UnvarnishedMessage under "message", or a UPSNotificationMessage under "message" with "method"
// "foreground" (a notice that arrived while the app is in front, which the service leaves to the
// app) or "clicked" (a tapped notice).
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra("message");
        if (intent.hasExtra("regId")) {
            onReceiveRegId(context, intent.getStringExtra("regId"));
        } else if (message instanceof UnvarnishedMessage) {
            onTransmissionMessage(context, (UnvarnishedMessage) message);
        } else if (!(message instanceof UPSNotificationMessage)) {
            return;
        } else if ("foreground".equals(intent.getStringExtra("method"))) {
            onForegroundMessageArrived((UPSNotificationMessage) message);
        } else if ("clicked".equals(intent.getStringExtra("method"))) {
            onNotificationMessageClicked(context, (UPSNotificationMessage) message);
        }
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onForegroundMessageArrived(UPSNotificationMessage message) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }
}
