package io.openim.android.ouicore.im;

import android.content.Context;
import android.text.TextUtils;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import io.reactivex.schedulers.Schedulers;

/**
 * Tells the IM server's push service that an incoming-call push was shown to the user, so it stops
 * re-sending it. Each push ID is acknowledged once per process; a failed report is retried twice
 * (after 2 and 6 seconds) while the same account is signed in.
 */
public final class CallPushAckReporter {
    private static final String TAG = "CallPushAck";
    private static final String PATH = "/third/call_push/ack";
    private static final long[] RETRY_DELAYS_MS = {2_000L, 6_000L};
    private static final int MAX_REMEMBERED = 128;
    private static final Set<String> REPORTED = new LinkedHashSet<>();

    private CallPushAckReporter() {
    }

    public static void reportDisplayed(Context context, String pushId) {
        if (!CallPushAckPolicy.validPushId(pushId)) return;
        synchronized (REPORTED) {
            if (!REPORTED.add(pushId)) return;
            if (REPORTED.size() > MAX_REMEMBERED) {
                Iterator<String> oldest = REPORTED.iterator();
                oldest.next();
                oldest.remove();
            }
        }
        send(pushId, 0, System.currentTimeMillis());
    }

    private static void send(String pushId, int attempt, long displayedAt) {
        LoginCertificate certificate = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        if (certificate == null || TextUtils.isEmpty(certificate.imToken)) {
            L.w(TAG, "call push ack skipped without login, callPushID=" + pushId);
            forget(pushId);
            return;
        }
        String user = certificate.userID;
        String url = Constants.getImApiUrl() + PATH;
        N.APIWithoutReplay(NiService.class)
                .CommNI(url, certificate.imToken, new Parameter()
                        .add("callPushID", pushId)
                        .add("userID", user)
                        .add("state", "displayed")
                        .add("platformID", 2)
                        .add("displayedAt", displayedAt)
                        .buildJsonBody())
                .subscribeOn(Schedulers.io())
                .subscribe(body -> {
                    String text;
                    try {
                        text = body.string();
                    } finally {
                        body.close();
                    }
                    JSONObject answer = JSON.parseObject(text);
                    if (answer != null && answer.getIntValue("errCode", -1) == 0) {
                        L.i(TAG, "call push acknowledged, callPushID=" + pushId);
                    } else {
                        retry(pushId, attempt, displayedAt, user,
                                answer == null ? "empty answer" : answer.getString("errMsg"));
                    }
                }, error -> retry(pushId, attempt, displayedAt, user, error.getMessage()));
    }

    private static void retry(String pushId, int attempt, long displayedAt, String user, String why) {
        L.w(TAG, "call push ack failed (" + why + "), callPushID=" + pushId + ", attempt=" + attempt);
        if (attempt >= RETRY_DELAYS_MS.length) {
            forget(pushId);
            return;
        }
        Common.UIHandler.postDelayed(() -> {
            LoginCertificate now = BaseApp.inst().loginCertificate;
            if (now == null || !TextUtils.equals(now.userID, user)) {
                forget(pushId);
                return;
            }
            send(pushId, attempt + 1, displayedAt);
        }, RETRY_DELAYS_MS[attempt]);
    }

    /** A push that could not be acknowledged may be reported again if it is shown again. */
    private static void forget(String pushId) {
        synchronized (REPORTED) {
            REPORTED.remove(pushId);
        }
    }
}
