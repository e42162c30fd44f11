// Stand-in for the Honor push SDK's HonorMessageService (no registry serves it): the base class of
// the app's push service, with the callbacks it overrides. The Honor push service starts it with
// action com.hihonor.push.action.MESSAGING_EVENT and a new token under "push_token" or a data
// message under "data".
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra("push_token");
        String data = intent == null ? null : intent.getStringExtra("data");
        if (token != null) onNewToken(token);
        if (data != null) onMessageReceived(new HonorPushDataMsg(data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
