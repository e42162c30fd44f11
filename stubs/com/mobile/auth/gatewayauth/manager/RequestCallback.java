// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Callback of the SDK's internal requests.
package com.mobile.auth.gatewayauth.manager;

public interface RequestCallback {
    void onError(Object error);

    void onSuccess(Object result);
}
