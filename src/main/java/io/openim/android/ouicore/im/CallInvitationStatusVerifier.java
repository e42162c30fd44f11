package io.openim.android.ouicore.im;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import io.reactivex.schedulers.Schedulers;

/**
 * Asks the business server whether a call invitation is still live before the app rings for it: a
 * push can arrive long after the call was answered elsewhere or cancelled. The answer is VALID
 * (still ringing or being set up), INVALID (the server knows the call ended) or UNKNOWN (no
 * answer, so nothing may be concluded either way).
 */
public final class CallInvitationStatusVerifier {
    private static final String TAG = "CallInvitationStatus";
    private static final String PATH = "user/rtc/call/status";
    private static final long TIMEOUT_MS = 5_000L;
    private static final Set<String> LIVE_STATES = new HashSet<>(Arrays.asList(
            "inviting", "ringing", "accepted", "connecting", "connected", "active"));
    private static final Set<String> ENDED_STATES = new HashSet<>(Arrays.asList(
            "ended", "cancelled", "canceled", "rejected", "timeout", "hangup", "missed"));

    public enum Result {VALID, INVALID, UNKNOWN}

    private CallInvitationStatusVerifier() {
    }

    /**
     * Starts the check of the room and returns true; the callback then gets exactly one result, on
     * the main thread, within about five seconds. Returns false, and never calls back, when no
     * check can be made (no room, or no signed-in account to ask with).
     */
    public static boolean verify(Context context, String roomID, Consumer<Result> callback) {
        LoginCertificate certificate = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        if (TextUtils.isEmpty(roomID) || certificate == null
                || TextUtils.isEmpty(certificate.chatToken) || callback == null) {
            return false;
        }
        AtomicBoolean answered = new AtomicBoolean();
        Consumer<Result> once = result -> {
            if (answered.compareAndSet(false, true)) {
                Common.UIHandler.post(() -> callback.accept(result));
            }
        };
        String queryID = UUID.randomUUID().toString();
        N.APIWithoutReplay(NiService.class)
                .post(Constants.getChatTokenUrl() + PATH, new Parameter()
                        .add("roomID", roomID)
                        .add("queryID", queryID)
                        .buildJsonBody())
                .timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(body -> {
                    String text;
                    try {
                        text = body.string();
                    } finally {
                        body.close();
                    }
                    Result result = interpret(JSON.parseObject(text), roomID);
                    L.i(TAG, "invitation status roomID=" + roomID + ", result=" + result);
                    once.accept(result);
                }, error -> {
                    L.w(TAG, "invitation status unavailable roomID=" + roomID + ": "
                            + error.getMessage());
                    once.accept(Result.UNKNOWN);
                });
        return true;
    }

    /** Reads the server's answer; only a clear statement about this room counts. */
    static Result interpret(JSONObject answer, String roomID) {
        if (answer == null || answer.getIntValue("errCode", -1) != 0) return Result.UNKNOWN;
        JSONObject data = answer.getJSONObject("data");
        if (data == null) return Result.UNKNOWN;
        String room = data.getString("roomID");
        if (!TextUtils.isEmpty(room) && !room.equals(roomID)) return Result.UNKNOWN;
        String state = data.getString("state");
        state = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        if (Boolean.TRUE.equals(data.getBoolean("terminal")) || ENDED_STATES.contains(state)) {
            return Result.INVALID;
        }
        return LIVE_STATES.contains(state) ? Result.VALID : Result.UNKNOWN;
    }
}
