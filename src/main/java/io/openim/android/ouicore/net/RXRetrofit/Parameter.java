package io.openim.android.ouicore.net.RXRetrofit;

import io.openim.android.ouicore.net.bage.GsonHel;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds a JSON request body key by key, in insertion order. A null value leaves the key out (and
 * drops an earlier value for it), so optional fields can be added unconditionally.
 */
public class Parameter {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Parameter add(String key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
        return this;
    }

    /** Maps, lists and beans among the values become nested JSON. */
    public String buildJson() {
        return GsonHel.toJson(values);
    }

    public RequestBody buildJsonBody() {
        return buildJsonBody(buildJson());
    }

    /** A null text sends an empty object. */
    public static RequestBody buildJsonBody(String json) {
        return RequestBody.create(json == null ? "{}" : json, JSON);
    }
}
