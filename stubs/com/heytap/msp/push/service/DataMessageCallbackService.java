// Stand-in for the OPPO (Heytap) push SDK's DataMessageCallbackService (no registry serves it): the
// base class of the app's pass-through service, with the callback it overrides. The OPPO push
// service starts it with action com.heytap.msp.push.RECEIVE_MCS_MESSAGE and the message's content
// under "content".
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("content")) {
            processMessage(this, new DataMessage(intent.getStringExtra("content")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, DataMessage message) {
    }
}
