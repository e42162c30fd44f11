// Stand-in for the OPPO (Heytap) push SDK's HeytapPushManager (no registry serves it). Off an OPPO
// push service isSupportPush is false and no register ID exists.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    private static ICallBackResultService callback;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static void setPushCallback(ICallBackResultService value) {
        callback = value;
    }

    public static void register(Context context, String appKey, String appSecret,
            ICallBackResultService result) {
        ICallBackResultService target = result != null ? result : callback;
        if (target != null) target.onError(-1, "OPPO push service unavailable");
    }

    public static String getRegisterID() {
        return null;
    }
}
