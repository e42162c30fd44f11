// Stand-in for the vivo system-call kit's CallKitCallBack (com.dalromex.service): the actions the
// system call panel sends to the app. The stand-in CallKitManager never calls it.
package com.dalromex.service;

import android.os.Bundle;

public interface CallKitCallBack {
    void answerCall(String callId);

    void answerCallWithType(String callId, int answeredType);

    void rejectCall(String callId);

    void disconnectCall(String callId);

    void mute(String callId, boolean muted);

    void changeAudioRoute(String callId, int route);

    void changeCallType(String callId, int callType);

    void onCallKitEvent(int eventType, Bundle data);
}
