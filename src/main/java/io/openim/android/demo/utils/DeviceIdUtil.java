package io.openim.android.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import io.openim.android.ouicore.base.BaseApp;

/**
 * The device ID sent with every login and kept by the server for device management. It is a
 * random UUID made once per install and stored in its own preferences file, so clearing the
 * login cache on logout does not change it; reinstalling the app gives a new one.
 */
public class DeviceIdUtil {
    private static final String PREFS = "device_identity";
    private static final String KEY = "device_id";
    private static volatile String deviceID;

    public static String getDeviceID() {
        String id = deviceID;
        if (id != null) return id;
        synchronized (DeviceIdUtil.class) {
            if (deviceID == null) {
                SharedPreferences preferences = BaseApp.inst()
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String stored = preferences.getString(KEY, null);
                if (TextUtils.isEmpty(stored)) {
                    stored = UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString(KEY, stored).apply();
                }
                deviceID = stored;
            }
            return deviceID;
        }
    }
}
