package io.openim.android.demo.services;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/** Reads the IM server's answer to a push token upload. */
final class PushRegistrationResponse {
    private PushRegistrationResponse() {
    }

    /** True only for a JSON body whose errCode is present and 0. */
    static boolean accepted(String response) {
        if (TextUtils.isEmpty(response)) return false;
        try {
            JSONObject body = JSON.parseObject(response);
            return body != null && body.get("errCode") instanceof Number
                    && body.getIntValue("errCode") == 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
