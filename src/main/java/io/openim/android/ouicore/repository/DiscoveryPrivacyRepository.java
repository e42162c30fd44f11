package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

/**
 * How other users may find the signed-in account: by its QR code, by its ID, by its phone number.
 * Callbacks run on the main thread; onError gets the server's errCode, or -1 when the request
 * failed or the answer could not be read.
 */
public final class DiscoveryPrivacyRepository {
    private static volatile DiscoveryPrivacyRepository instance;

    public interface Callback {
        void onSuccess(Settings result);

        void onError(int errCode, String errMsg);
    }

    /** The three switches; every one the server does not report as false is on. */
    public static class Settings {
        public boolean allowQRCode = true;
        public boolean allowIDSearch = true;
        public boolean allowPhoneSearch = true;

        static Settings parse(JSONObject data) {
            Settings settings = new Settings();
            settings.allowQRCode = !Boolean.FALSE.equals(data.get("allowQRCode"));
            settings.allowIDSearch = !Boolean.FALSE.equals(data.get("allowIDSearch"));
            settings.allowPhoneSearch = !Boolean.FALSE.equals(data.get("allowPhoneSearch"));
            return settings;
        }
    }

    private DiscoveryPrivacyRepository() {
    }

    public static DiscoveryPrivacyRepository getInstance() {
        if (instance == null) {
            synchronized (DiscoveryPrivacyRepository.class) {
                if (instance == null) instance = new DiscoveryPrivacyRepository();
            }
        }
        return instance;
    }

    public Disposable get(Callback callback) {
        return request(Observable.defer(() -> N.API(OneselfService.class)
                .getDiscoveryPrivacy(new Parameter().buildJsonBody())), callback);
    }

    /**
     * Changes one switch (allowQRCode, allowIDSearch or allowPhoneSearch) and answers all three as
     * stored.
     */
    public Disposable set(String field, boolean value, Callback callback) {
        if (!"allowQRCode".equals(field) && !"allowIDSearch".equals(field)
                && !"allowPhoneSearch".equals(field)) {
            throw new IllegalArgumentException("Unknown privacy setting " + field);
        }
        return request(Observable.defer(() -> N.APIWithoutReplay(OneselfService.class)
                .setDiscoveryPrivacy(new Parameter().add(field, value).buildJsonBody())), callback);
    }

    private static Disposable request(Observable<ResponseBody> source, Callback callback) {
        return source.map(body -> {
                    try (ResponseBody owned = body) {
                        return owned.string();
                    }
                })
                .compose(N.IOMain())
                .subscribe(raw -> {
                    JSONObject payload;
                    try {
                        payload = JSON.parseObject(raw);
                    } catch (RuntimeException e) {
                        payload = null;
                    }
                    int code = CustomerServiceRepository.responseCode(payload);
                    if (code != 0) {
                        callback.onError(code, CustomerServiceRepository.businessError(payload));
                        return;
                    }
                    JSONObject data = payload.getJSONObject("data");
                    callback.onSuccess(Settings.parse(data == null ? new JSONObject() : data));
                }, error -> callback.onError(-1, UserErrorMessage.fromThrowable(error)));
    }
}
