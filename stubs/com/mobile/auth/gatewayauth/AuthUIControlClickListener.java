// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Click callback of the sign-in page's controls.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
