// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Its internal sink for swallowed exceptions; here it only logs them.
package com.mobile.auth.gatewayauth;

import android.util.Log;

public final class ExceptionProcessor {
    private ExceptionProcessor() {
    }

    public static void processException(Throwable throwable) {
        try {
            Log.w("gatewayauth", "suppressed", throwable);
        } catch (Throwable ignore) {
            // android.util.Log may be unavailable off-device.
        }
    }
}
