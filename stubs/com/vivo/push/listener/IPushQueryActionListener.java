// Stand-in for the vivo push SDK's IPushQueryActionListener (no registry serves it).
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String result);

    void onFail(Integer errorCode);
}
