// Stand-in for the Huawei push SDK's RemoteMessage (no registry serves it): a data message whose
// "data" is a JSON object of string values.
package com.huawei.hms.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data's entries; empty when it is no JSON object. */
    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject data = new JSONObject(bundle.getString("data", ""));
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, data.optString(key));
            }
        } catch (JSONException ignored) {
        }
        return map;
    }
}
