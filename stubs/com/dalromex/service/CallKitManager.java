// Stand-in for the vivo system-call kit's CallKitManager (com.dalromex.service), which is shipped only
// with vivo phones and served by no registry. The system-call service is never present here: on()
// reports it unavailable and every report is refused, so the app keeps its own call screens.
package com.dalromex.service;

import android.content.Context;

public class CallKitManager {
    /** Result returned when the system-call service is not on this device. */
    public static final int RESULT_UNSUPPORTED = -1;

    private static final CallKitManager INSTANCE = new CallKitManager();

    private CallKitCallBack callBack;

    private CallKitManager() {
    }

    public static CallKitManager getInstance() {
        return INSTANCE;
    }

    /** Binds to the system-call service; 0 means it is available. Always unsupported here. */
    public int on(Context context) {
        return RESULT_UNSUPPORTED;
    }

    public void off() {
        callBack = null;
    }

    public void register(CallKitCallBack callBack) {
        this.callBack = callBack;
    }

    public int reportIncomingCall(VoipCall call, ServerCallBack callBack) {
        if (callBack != null) callBack.onServerFail();
        return RESULT_UNSUPPORTED;
    }

    public int reportOutgoingCall(VoipCall call, ServerCallBack callBack) {
        if (callBack != null) callBack.onServerFail();
        return RESULT_UNSUPPORTED;
    }

    public void updateCallState(String callId, int state) {
    }

    public void updateCallType(String callId, int callType) {
    }

    public void reportCallError(String callId, int code, String reason) {
    }

    public void reportCallAudioRouteEvent(String callId, int route, int supportedRoutes) {
    }

    public void reportCallMuteEvent(String callId, boolean muted) {
    }
}
