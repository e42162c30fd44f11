package io.openim.android.demo.push;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import io.openim.android.demo.services.VendorPushHelper;

/** What the Honor push service delivers to the app: data messages and new tokens. */
public class HonorPushService extends HonorMessageService {
    @Override
    public void onMessageReceived(HonorPushDataMsg message) {
        AndroidPushMessageRouter.handleRawPayload(this, message.getData());
    }

    @Override
    public void onNewToken(String token) {
        VendorPushHelper.onVendorToken(this, "honor", token, "honor_new_token");
    }
}
