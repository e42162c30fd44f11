package io.openim.android.demo.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * The OPPO push service's pass-through messages; its register ID comes through the callback
 * VendorPushHelper registers with.
 */
public class OppoPushService extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage message) {
        AndroidPushMessageRouter.handleRawPayload(context, message.getContent());
    }
}
