// Stand-in for the Meizu push SDK's RegisterStatus (no registry serves it): the outcome of
// registration and the push ID it issued.
package com.meizu.cloud.pushsdk.platform.message;

import java.io.Serializable;

public class RegisterStatus implements Serializable {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
