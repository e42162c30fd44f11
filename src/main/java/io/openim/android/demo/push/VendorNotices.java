package io.openim.android.demo.push;

import android.content.Context;
import android.text.TextUtils;

/**
 * What the vendor receivers do with the notices a vendor's push service shows: one arriving while
 * the app is in front shows as the in-app banner, a call rings, any other is kept so that a tap can
 * be matched to its chat; a tapped notice opens its payload's route, or the chat its text matches.
 */
final class VendorNotices {
    private VendorNotices() {
    }

    static void arrived(Context context, String id, String title, String content, String payload) {
        if (AndroidPushMessageRouter.handleForegroundVendorMessage(context, payload)
                || AndroidPushMessageRouter.handleVendorNotificationArrival(context, payload)) {
            return;
        }
        NotificationRouteStore.recordVendorNotification(context, id, title, content);
    }

    static void opened(Context context, String id, String title, String content, String payload) {
        if (TextUtils.isEmpty(payload)) {
            NotificationRouteStore.openVendorNotification(context, id, title, content);
        } else {
            AndroidPushMessageRouter.openRoute(context, payload);
        }
    }
}
