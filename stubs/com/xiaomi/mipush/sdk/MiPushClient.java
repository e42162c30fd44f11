// Stand-in for the Xiaomi push SDK's MiPushClient (no registry serves it). Off a Xiaomi push service
// no register ID is ever issued, so registerPush only logs; the service would hand the ID to the
// app's receiver (PushMessageReceiver) as the result of COMMAND_REGISTER.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public abstract class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey) {
        Log.w("MiPushClient", "Xiaomi push service unavailable; no register ID issued");
    }
}
