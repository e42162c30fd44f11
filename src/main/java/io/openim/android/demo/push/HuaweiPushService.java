package io.openim.android.demo.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import io.openim.android.demo.services.VendorPushHelper;

/** What the Huawei push service (HMS Core) delivers to the app: new tokens and data messages. */
public class HuaweiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        VendorPushHelper.onVendorToken(this, "huawei", token, "huawei_new_token");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        AndroidPushMessageRouter.handleDataMap(this, message.getDataOfMap());
    }
}
