// Stand-in for the Honor push SDK's HonorPushCallback (no registry serves it).
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
