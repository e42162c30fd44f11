package io.openim.android.ouicore.net.RXRetrofit.Exception;

import java.io.IOException;

/**
 * A request failed while the device had no usable network. The business client raises it in
 * place of the transport error, which stays attached as the cause.
 */
public class NetworkException extends IOException {
    public NetworkException(IOException cause) {
        super("Network error: no usable network", cause);
    }
}
