/*
 * Maps a text-to-speech backend's two endpoints, which list voices and styles and generate audio,
 * onto raw ResponseBody observables. turnVoices and turnAudio return mapper functions meant for
 * Observable.map that turn those bodies into plain payload objects. Both mappers first pass the
 * parsed JSON envelope through requireData, which turns a non-zero errCode into an
 * RXRetrofitException. Style entries may be objects with any of several key names or bare values.
 * Their labels fall back from the server's text to a fixed preset table and then to the preset key
 * itself.
 */
package io.openim.android.ouiconversation.api;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface TtsService {

    @GET("tts/voices")
    Observable<ResponseBody> getVoices();

    @POST("tts/generate")
    Observable<ResponseBody> generate(@Body RequestBody body);

    /**
     * The returned function reads the body with string(), which consumes the stream, so each
     * ResponseBody can be mapped once. If the voices or styles arrays are absent, the payload
     * keeps empty lists rather than null.
     */
    static Function<ResponseBody, VoicesPayload> turnVoices() {
        return responseBody -> {
            JSONObject data = requireData(JSONObject.parseObject(responseBody.string()));
            VoicesPayload payload = new VoicesPayload();
            payload.defaultVoiceID = data.getString("defaultVoiceID");
            payload.defaultStylePreset = data.getString("defaultStylePreset");
            payload.voices = new ArrayList<>();
            payload.styles = new ArrayList<>();
            JSONArray voices = data.getJSONArray("voices");
            if (null != voices) {
                for (int i = 0; i < voices.size(); i++) {
                    JSONObject voiceObject = voices.getJSONObject(i);
                    // Null array elements are skipped, so one bad entry does not drop the whole
                    // list.
                    if (null == voiceObject) continue;
                    Voice voice = new Voice();
                    voice.voiceID = voiceObject.getString("voiceID");
                    voice.name = voiceObject.getString("name");
                    voice.isDefault = voiceObject.getBooleanValue("isDefault");
                    payload.voices.add(voice);
                }
            }
            JSONArray styles = data.getJSONArray("styles");
            if (null != styles) {
                for (int i = 0; i < styles.size(); i++) {
                    Object styleObject = styles.get(i);
                    Style style = new Style();
                    if (styleObject instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) styleObject;
                        // The preset key is the first non-empty value among five key names. For
                        // example, {"code":"cool","id":"7"} yields stylePreset "cool", because
                        // stylePreset, preset and key are missing.
                        style.stylePreset = firstNonEmpty(
                                jsonObject.getString("stylePreset"),
                                jsonObject.getString("preset"),
                                jsonObject.getString("key"),
                                jsonObject.getString("code"),
                                jsonObject.getString("id")
                        );
                        // The label tries four server keys before the preset table. So
                        // {"key":"cool"} with no label keys gets the table label for "cool", while
                        // {"key":"x"} falls back to "x".
                        style.label = firstNonEmpty(
                                jsonObject.getString("label"),
                                jsonObject.getString("name"),
                                jsonObject.getString("title"),
                                jsonObject.getString("text"),
                                defaultStyleLabel(style.stylePreset)
                        );
                    } else if (null != styleObject) {
                        // A bare element such as the string "gentle" becomes its own preset key
                        // and takes its label from the table.
                        style.stylePreset = styleObject.toString();
                        style.label = defaultStyleLabel(style.stylePreset);
                    }
                    // Entries with no usable preset are dropped, so every kept style has a
                    // non-empty key. The next line likewise ensures every kept style has a
                    // non-empty label.
                    if (TextUtils.isEmpty(style.stylePreset)) continue;
                    if (TextUtils.isEmpty(style.label)) style.label = style.stylePreset;
                    payload.styles.add(style);
                }
            }
            return payload;
        };
    }

    /**
     * The numeric and boolean getters default to 0, 0L and false when a key is missing. String
     * fields stay null when absent.
     */
    static Function<ResponseBody, AudioPayload> turnAudio() {
        return responseBody -> {
            JSONObject data = requireData(JSONObject.parseObject(responseBody.string()));
            AudioPayload payload = new AudioPayload();
            payload.provider = data.getString("provider");
            payload.url = data.getString("url");
            payload.fileName = data.getString("fileName");
            payload.contentType = data.getString("contentType");
            payload.text = data.getString("text");
            payload.voiceID = data.getString("voiceID");
            payload.stylePreset = data.getString("stylePreset");
            payload.modelID = data.getString("modelID");
            payload.outputFormat = data.getString("outputFormat");
            payload.speed = data.getFloatValue("speed");
            payload.size = data.getLongValue("size");
            payload.cached = data.getBooleanValue("cached");
            return payload;
        };
    }

    /**
     * A null object, for example from an empty body, raises "Empty response body". A missing
     * errCode reads as 0 and counts as success. On failure, errDlt is preferred over errMsg when
     * it is non-empty. A missing data object becomes an empty JSONObject, so the mappers'
     * getString calls return null instead of throwing.
     */
    static JSONObject requireData(JSONObject jsonObject) throws RXRetrofitException {
        if (null == jsonObject) {
            throw new RXRetrofitException("Empty response body");
        }
        int errCode = jsonObject.getIntValue("errCode");
        if (errCode != 0) {
            String errDlt = jsonObject.getString("errDlt");
            String errMsg = TextUtils.isEmpty(errDlt) ? jsonObject.getString("errMsg") : errDlt;
            throw new RXRetrofitException(errCode, errMsg);
        }
        JSONObject data = jsonObject.getJSONObject("data");
        return null == data ? new JSONObject() : data;
    }

    /**
     * Returns "" rather than null when every value is null or empty, so callers can rely on
     * TextUtils.isEmpty checks and never see null.
     */
    static String firstNonEmpty(String... values) {
        if (null == values) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Known preset keys map to fixed display labels. Any other non-empty key is returned
     * unchanged, and null or empty input gives "".
     */
    static String defaultStyleLabel(String stylePreset) {
        if (TextUtils.isEmpty(stylePreset)) return "";
        switch (stylePreset) {
            case "natural":
                return "自然";
            case "gentle":
                return "温柔";
            case "lively":
                return "活泼";
            case "cool":
                return "高冷";
            case "flirty":
                return "暧昧";
            case "comfort":
                return "安慰";
            case "emotional":
                return "情绪";
            default:
                return stylePreset;
        }
    }

    /**
     * Both lists start empty; turnVoices replaces them with fresh lists of its own.
     */
    class VoicesPayload {
        public String defaultVoiceID;
        public String defaultStylePreset;
        public List<Voice> voices = new ArrayList<>();
        public List<Style> styles = new ArrayList<>();
    }

    class Voice {
        public String voiceID;
        public String name;
        public boolean isDefault;
    }

    class Style {
        public String stylePreset;
        public String label;
    }

    /**
     * Each field mirrors the same-named key of the generate response's data object.
     */
    class AudioPayload {
        public String provider;
        public String url;
        public String fileName;
        public String contentType;
        public String text;
        public String voiceID;
        public String stylePreset;
        public String modelID;
        public String outputFormat;
        public float speed;
        public long size;
        public boolean cached;
    }
}
