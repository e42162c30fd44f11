// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Result callback; content is the SDK's JSON result text.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String content);

    void onTokenFailed(String content);
}
