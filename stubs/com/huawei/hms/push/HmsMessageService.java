// Stand-in for the Huawei push SDK's HmsMessageService (no registry serves it): the base class of
// the app's push service, with the callbacks it overrides. HMS Core starts the service with action
// com.huawei.push.action.MESSAGING_EVENT and either a new token under "device_token" or a data
// message, its JSON under "data".
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HmsMessageService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("device_token")) {
            onNewToken(intent.getStringExtra("device_token"));
        } else if (intent != null && intent.hasExtra("data")) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
