// Stand-in for the Huawei push SDK's HmsInstanceId (no registry serves it). Without HMS Core the real
// getToken fails, so this one always throws.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        throw new Exception("HMS Core is not available on this device");
    }
}
