// Stand-in for the vivo push SDK's PushClient (no registry serves it). Off a vivo push service
// isSupport is false, turning push on fails and no register ID is issued.
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    private PushClient() {
    }

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize(PushConfig config) throws Exception {
    }

    public boolean isSupport() {
        return false;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) listener.onStateChanged(-1);
    }

    public void getRegId(IPushQueryActionListener listener) {
        if (listener != null) listener.onFail(-1);
    }
}
