package io.openim.android.demo.services;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

/** Receives the OPPO (Heytap) register ID and hands it to VendorPushHelper. */
final class OppoPushCallback implements ICallBackResultService {
    private final Context context;

    OppoPushCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onRegister(int responseCode, String registerID) {
        if (responseCode == 0) {
            VendorPushHelper.onVendorToken(context, "oppo", registerID, "oppo_register");
            return;
        }
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.OPPO,
                PushRegistrationTrace.Stage.SDK_FAILURE,
                (long) responseCode);
        Log.w("PushHealth", "OPPO register failed code=" + responseCode);
    }

    @Override
    public void onUnRegister(int responseCode) {
        Log.i("PushHealth", "OPPO unregister code=" + responseCode);
    }

    @Override
    public void onSetPushTime(int responseCode, String pushTime) {
    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {
    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {
    }

    @Override
    public void onError(int errorCode, String message) {
        PushRegistrationTrace.record(
                context,
                PushRegistrationTrace.Provider.OPPO,
                PushRegistrationTrace.Stage.SDK_FAILURE,
                (long) errorCode);
        Log.w("PushHealth", "OPPO push error code=" + errorCode);
    }
}
