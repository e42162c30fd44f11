package io.openim.android.ouicore.repository;

import android.text.TextUtils;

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
 * The signed-in user's personal QR code, and what a scanned code leads to. The server issues the
 * code text (it expires and is renewed) and resolves it to a user, so a code can be revoked.
 * Callbacks run on the main thread; onError gets the server's errCode, or -1.
 */
public final class PersonalQrRepository {
    private static volatile PersonalQrRepository instance;

    public interface Callback<T> {
        void onSuccess(T data);

        void onError(int code, String message);
    }

    /** The text to encode in the QR image, and the ID shown under it. */
    public static class PersonalQr {
        public String qrText;
        public String publicUserID = "";
        public long expiresAt;
    }

    /** The user a scanned code names; userID is empty when the code leads nowhere. */
    public static class ResolvedTarget {
        public String type = "";
        public String userID = "";
        public String nickname = "";
        public String faceURL = "";
    }

    private interface Parser<T> {
        T parse(JSONObject data);
    }

    private PersonalQrRepository() {
    }

    public static PersonalQrRepository getInstance() {
        if (instance == null) {
            synchronized (PersonalQrRepository.class) {
                if (instance == null) instance = new PersonalQrRepository();
            }
        }
        return instance;
    }

    public Disposable get(Callback<PersonalQr> callback) {
        return request(Observable.defer(() -> N.API(OneselfService.class)
                .getPersonalQr(new Parameter().buildJsonBody())), data -> {
            PersonalQr qr = new PersonalQr();
            qr.qrText = data.getString("qrText");
            qr.publicUserID = TextUtils.isEmpty(data.getString("publicUserID"))
                    ? "" : data.getString("publicUserID");
            qr.expiresAt = data.getLongValue("expiresAt");
            return qr;
        }, callback);
    }

    /** Resolves scanned text; only a code that names a user gives a target with a userID. */
    public Disposable resolve(String qrText, Callback<ResolvedTarget> callback) {
        return request(Observable.defer(() -> N.API(OneselfService.class)
                .resolvePersonalQr(new Parameter().add("qrText", qrText).buildJsonBody())), data -> {
            ResolvedTarget target = new ResolvedTarget();
            String type = data.getString("type");
            target.type = type == null ? "user" : type;
            if ("user".equals(target.type) && !TextUtils.isEmpty(data.getString("userID"))) {
                target.userID = data.getString("userID");
            }
            target.nickname = TextUtils.isEmpty(data.getString("nickname")) ? "" : data.getString("nickname");
            target.faceURL = TextUtils.isEmpty(data.getString("faceURL")) ? "" : data.getString("faceURL");
            return target;
        }, callback);
    }

    private static <T> Disposable request(Observable<ResponseBody> source, Parser<T> parser,
            Callback<T> callback) {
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
                    callback.onSuccess(parser.parse(data == null ? new JSONObject() : data));
                }, error -> callback.onError(-1, UserErrorMessage.fromThrowable(error)));
    }
}
