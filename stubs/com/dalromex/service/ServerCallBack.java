// Stand-in for the vivo system-call kit's ServerCallBack (com.dalromex.service): the binding state of
// the system-call service. The stand-in CallKitManager reports onServerFail for every call.
package com.dalromex.service;

public interface ServerCallBack {
    void onServerConnecting();

    void onServerReady();

    void onServerFail();
}
