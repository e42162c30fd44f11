// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Result callback of accelerateLoginPage.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String content);
}
