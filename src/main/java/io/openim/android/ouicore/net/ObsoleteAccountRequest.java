package io.openim.android.ouicore.net;

import java.io.IOException;

/**
 * Thrown by {@link AppEndpoints#HTTP} for a request that began under an account that has since
 * ended. Its message is "Canceled", so error texts treat it as a silent cancellation rather than
 * a network failure.
 */
public final class ObsoleteAccountRequest extends IOException {
    public ObsoleteAccountRequest() {
        super("Canceled");
    }
}
