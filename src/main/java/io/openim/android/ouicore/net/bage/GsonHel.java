package io.openim.android.ouicore.net.bage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/** The one Gson instance of the app and the helpers that read server envelopes with it. */
public final class GsonHel {
    /**
     * HTML escaping is off, so '<', '>', '=' and '&' in message text reach the server as they
     * are rather than as \u003c-style escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private GsonHel() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Null or empty text gives null, as Gson does for an empty document. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Reads an errCode/errMsg/errDlt/data envelope whose data is of the given type. A body that
     * is empty or not a JSON object throws JsonParseException, so callers never see a null
     * envelope.
     */
    public static <T> Base<T> dataObject(String json, Class<T> type) {
        Base<T> base = GSON.fromJson(json,
                TypeToken.getParameterized(Base.class, type).getType());
        if (base == null) throw new JsonParseException("Empty response body");
        return base;
    }
}
