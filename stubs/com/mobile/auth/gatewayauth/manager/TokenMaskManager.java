// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. Its token-mask manager, reduced to the logger that TokenMaskUpdateCallback writes to.
package com.mobile.auth.gatewayauth.manager;

import android.util.Log;

public class TokenMaskManager {
    private final Logger logger = new Logger();

    public static Logger getLogger(TokenMaskManager manager) {
        return manager.logger;
    }

    /** Writes to android.util.Log under the tag "gatewayauth". */
    public static class Logger {
        public void e(String... parts) {
            Log.e("gatewayauth", String.join(" ", parts));
        }

        public void info(String... parts) {
            Log.i("gatewayauth", String.join(" ", parts));
        }
    }
}
