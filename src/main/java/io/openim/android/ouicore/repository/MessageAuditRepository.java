package io.openim.android.ouicore.repository;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The reviewer's call recordings: the list of a call room or conversation, newest first, and the
 * authorization to download one. Both need the recording-download capability of the current
 * audit session. Callbacks run on the main thread; codes are as in CustomerServiceRepository.
 */
public final class MessageAuditRepository {
    private static volatile MessageAuditRepository instance;

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(int code, String message);
    }

    /** One recorded call. */
    public static class Recording {
        public String recordingID = "";
        public String roomID = "";
        public String conversationID = "";
        public String userA = "";
        public String userB = "";
        /** When the call (and the recording) started, epoch milliseconds. */
        public long startedAt;
        public long completedAt;
        public long durationSeconds;
        /** After this time the recording can no longer be downloaded. */
        public long expiresAt;
        public boolean expired;
        /** recording, processing, complete, failed or expired. */
        public String status = "";
        /** SHA-256 of the file, lower-case hex. */
        public String sha256 = "";
        /** File size in bytes. */
        public long size;
    }

    public static class RecordingPage {
        public List<Recording> recordings = new ArrayList<>();
        public boolean hasMore;
        /** {cursorCompletedAt, cursorRecordingID} of the last row, for the next page. */
        public JSONObject nextCursor;
        public long serverTime;
    }

    /** A short-lived permission to fetch one recording. */
    public static class DownloadAuthorization {
        public String recordingID = "";
        public String downloadToken = "";
        /** Where to fetch it with the token, when the server names a place. */
        public String downloadURL = "";
        public long expiresAt;
    }

    private MessageAuditRepository() {
    }

    public static MessageAuditRepository getInstance() {
        if (instance == null) {
            synchronized (MessageAuditRepository.class) {
                if (instance == null) instance = new MessageAuditRepository();
            }
        }
        return instance;
    }

    /**
     * A page of recordings of the room (or, without one, of the conversation), after the row
     * given by afterCompletedAt and afterRecordingID (0 and "" for the first page).
     */
    public Disposable recordings(String roomID, String conversationID, long afterCompletedAt,
            String afterRecordingID, int limit, Callback<RecordingPage> callback) {
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(roomID)) body.put("roomID", roomID);
        if (!TextUtils.isEmpty(conversationID)) body.put("conversationID", conversationID);
        if (afterCompletedAt > 0 && !TextUtils.isEmpty(afterRecordingID)) {
            body.put("cursorCompletedAt", afterCompletedAt);
            body.put("cursorRecordingID", afterRecordingID);
        }
        body.put("limit", limit);
        return request(() -> N.API(OneselfService.class)
                        .getMessageAuditCallRecordings(Parameter.buildJsonBody(body.toJSONString())),
                MessageAuditRepository::parsePage, callback);
    }

    /** Asks the server for a download token; needed again before every playback. */
    public Disposable authorizeDownload(String recordingID, Callback<DownloadAuthorization> callback) {
        JSONObject body = new JSONObject();
        body.put("recordingID", recordingID);
        return request(() -> N.APIWithoutReplay(OneselfService.class)
                        .authorizeMessageAuditRecordingDownload(
                                Parameter.buildJsonBody(body.toJSONString())),
                data -> {
                    DownloadAuthorization value = data.to(DownloadAuthorization.class);
                    if (value == null) throw new IllegalArgumentException("No authorization");
                    if (!TextUtils.isEmpty(value.recordingID) && !value.recordingID.equals(recordingID)) {
                        throw new IllegalArgumentException("Authorization for another recording");
                    }
                    value.recordingID = recordingID;
                    return value;
                }, callback);
    }

    private static RecordingPage parsePage(JSONObject data) {
        RecordingPage page = new RecordingPage();
        JSONArray rows = data.getJSONArray("recordings");
        if (rows != null) {
            for (Object row : rows) {
                if (!(row instanceof JSONObject)) continue;
                Recording recording = ((JSONObject) row).to(Recording.class);
                if (recording == null || TextUtils.isEmpty(recording.recordingID)) continue;
                if (recording.status == null) recording.status = "";
                if (recording.sha256 == null) recording.sha256 = "";
                page.recordings.add(recording);
            }
        }
        page.hasMore = data.getBooleanValue("hasMore");
        page.nextCursor = data.get("nextCursor") instanceof JSONObject
                ? data.getJSONObject("nextCursor") : null;
        page.serverTime = data.getLongValue("serverTime");
        return page;
    }

    private interface Source {
        Observable<ResponseBody> open();
    }

    private interface Parser<T> {
        T parse(JSONObject data) throws Exception;
    }

    private <T> Disposable request(Source source, Parser<T> parser, Callback<T> callback) {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        if (!session.isCurrent()) return refuse(callback, 401, "登录状态已变化，请重新进入");
        if (capabilities == null || !capabilities.canDownloadAuditRecordings()
                || !repository.auditVisibility.isAuditEnabled()) {
            return refuse(callback, 403, "没有录音查看权限或权限已变化");
        }
        return Observable.defer(source::open)
                .map(body -> {
                    try (ResponseBody owned = body) {
                        JSONObject payload = JSON.parseObject(owned.string());
                        return payload == null ? new JSONObject() : payload;
                    }
                })
                .compose(N.IOMain())
                .subscribe(payload -> {
                    if (!session.isCurrent()) {
                        callback.onError(401, "登录状态已变化，请重新进入");
                        return;
                    }
                    int code = CustomerServiceRepository.responseCode(payload);
                    if (code != 0) {
                        callback.onError(code, CustomerServiceRepository.businessError(payload));
                        return;
                    }
                    T value;
                    try {
                        JSONObject data = payload.getJSONObject("data");
                        value = parser.parse(data == null ? new JSONObject() : data);
                    } catch (Exception e) {
                        callback.onError(-1, "结果未确认，请刷新后重试");
                        return;
                    }
                    callback.onSuccess(value);
                }, error -> {
                    if (!session.isCurrent()) {
                        callback.onError(401, "登录状态已变化，请重新进入");
                        return;
                    }
                    callback.onError(error instanceof HttpException
                                    ? ((HttpException) error).code() : -1,
                            UserErrorMessage.fromThrowable(error));
                });
    }

    private static <T> Disposable refuse(Callback<T> callback, int code, String message) {
        return Observable.just(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> callback.onError(code, message));
    }
}
