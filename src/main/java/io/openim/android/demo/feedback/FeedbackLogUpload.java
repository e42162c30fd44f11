/*
 * Asks the IM SDK to upload its recent logs tagged with a feedback ticket's IDs and app version,
 * and reports the outcome as a small JSON state object. The call blocks its thread until the SDK
 * callback fires or 35 seconds pass, so calling it on the UI thread would freeze it.
 */
package io.openim.android.demo.feedback;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.OpenIMClient;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Best-effort feedback log upload for the currently signed-in user. */
final class FeedbackLogUpload {
    private FeedbackLogUpload() {
    }

    /** Returns the resulting log upload state. */
    static JSONObject upload(UserFeedback feedback, JSONObject ticket) {
        JSONObject state = new JSONObject();
        state.put("logState", "unavailable");
        try {
            // Uploads only when the feedback is current, the SDK login status is 3 and the
            // signed-in user ID equals the feedback's user. Otherwise it returns unavailable
            // without starting an upload.
            if (!feedback.current() || OpenIMClient.getInstance().getLoginStatus() != 3
                    || !feedback.user.equals(OpenIMClient.getInstance().getLoginUserID())) return state;
            // A ticket missing body or metadata throws a NullPointerException here, which the
            // RuntimeException handler turns into failed.
            JSONObject body = ticket.getJSONObject("body");
            JSONObject meta = new JSONObject();
            meta.put("source", "user_feedback");
            meta.put("feedbackTicketID", ticket.getString("ticketID"));
            meta.put("feedbackRequestID", body.getString("requestID"));
            meta.put("appVersion", body.getJSONObject("metadata").getString("appVersion"));
            meta.put("buildNumber", body.getJSONObject("metadata").getLongValue("build"));
            meta.put("requestedLogLines", 50000);
            meta.put("logScope", "sdk_recent_tail");
            // The latch and atomic reference pass the callback's result to this waiting thread.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<JSONObject> result = new AtomicReference<>();
            OpenIMClient.getInstance().uploadLogs(new IMUtil.IMCallBack<String>() {
                @Override
                public void onSuccess(String data) {
                    JSONObject s = new JSONObject();
                    s.put("logState", "uploaded");
                    result.set(s);
                    latch.countDown();
                }

                @Override
                public void onError(int code, String error) {
                    JSONObject s = new JSONObject();
                    s.put("logState", "failed");
                    s.put("logCode", code);
                    result.set(s);
                    latch.countDown();
                }
            }, new ArrayList<>(), 50000, meta.toJSONString(),
                    (done, total) -> {});
            // A timeout reports unknown rather than failed. On success or error, the callback's
            // object replaces the whole state, so only error results carry logCode.
            if (!latch.await(35, TimeUnit.SECONDS) || result.get() == null) state.put("logState", "unknown");
            else state = result.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            state.put("logState", "unknown");
        } catch (RuntimeException e) {
            state.put("logState", "failed");
        }
        return state;
    }
}
