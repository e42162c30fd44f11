// Stand-in for the Meizu push SDK's PushManager (no registry serves it). Off a Meizu push service no
// push ID is issued, so register only logs; the service would hand it to the app's receiver
// (MzPushMessageReceiver.onRegisterStatus).
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private PushManager() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.w("MeizuPush", "Meizu push service unavailable; no push ID issued");
    }
}
