// Stand-in for the Meizu push SDK's MzPushMessageReceiver (no registry serves it): the base class of
// the app's receiver, with the callbacks it overrides. The Meizu push service broadcasts to it:
// with action com.meizu.flyme.push.intent.REGISTER.FEEDBACK a RegisterStatus under "status"; with
// action com.meizu.flyme.push.intent.MESSAGE a pass-through message under "message", or an
// MzPushMessage under "notice" with "method" "arrived" (a notice shown) or "clicked" (tapped).
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Object status = intent.getSerializableExtra("status");
        Object notice = intent.getSerializableExtra("notice");
        String method = intent.getStringExtra("method");
        if (status instanceof RegisterStatus) {
            onRegisterStatus(context, (RegisterStatus) status);
        } else if (intent.hasExtra("message")) {
            onMessage(context, intent.getStringExtra("message"));
        } else if (notice instanceof MzPushMessage && "arrived".equals(method)) {
            onNotificationArrived(context, (MzPushMessage) notice);
        } else if (notice instanceof MzPushMessage && "clicked".equals(method)) {
            onNotificationClicked(context, (MzPushMessage) notice);
        }
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onMessage(Context context, String message) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }
}
