/*
 * Runs the client side of an account-ban appeal. It checks the user's account selector and opens
 * an appeal session with the server. It keeps receipts and drafts in encrypted files on the
 * device, and sends capability, status, submission and evidence requests over its own HTTP client.
 * Every network call goes through request, which checks the instance, the session and the reviewer
 * before sending and again after the reply. Replies pass through decode, which turns a non-zero
 * errCode into a Failure. A static map lets a Session be passed around by a random handle, and
 * close cancels every call still running.
 */
package io.openim.android.demo.appeal;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.reactivex.Observable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each instance owns one OkHttpClient and the set of its in-flight calls. After close, every later
 * request fails with code 1002.
 */
public class AccountAppeals implements AutoCloseable {

    public static final String EXTRA_SESSION = "account_appeal_session_handle";
    public static final String EXTRA_SELECTOR = "account_appeal_selector";

    /**
     * Codes used in this class: 1001 for bad input, 1002 for a request refused before sending, -1
     * for an unconfirmed network or service result. Any other code is the server's own errCode,
     * passed on by decode.
     */
    public static final class Failure extends RuntimeException {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Required extends RuntimeException {
        public final JSONObject selector;

        public Required(JSONObject selector) {
            super("请打开账号申诉");
            this.selector = selector;
        }
    }

    public static final class Image {
        public final byte[] bytes;
        public final String type;

        /**
         * Accepts 1 to 2097152 bytes (2 × 1024 × 1024). PNG is recognised only by its first four
         * signature bytes and needs at least eight bytes; JPEG is recognised by FF D8 FF. An empty
         * array fails the size check before any signature test.
         */
        public Image(byte[] image) {
            if (image.length == 0 || image.length > 2097152) throw new Failure(1001, "每张图片不得超过 2 MB");
            boolean png = image.length >= 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            boolean jpg = image.length >= 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 && (image[2] & 0xff) == 0xff;
            if (!png && !jpg) throw new Failure(1001, "请选择 JPEG 或 PNG 图片");
            // The clone stops later changes to the caller's array from altering the bytes that
            // were checked.
            bytes = image.clone();
            type = png ? "image/png" : "image/jpeg";
        }
    }

    public static final class Submission {
        public final String requestID;
        public final String email;
        public final String explanation;
        public final List<Image> images;

        public Submission(String requestID, String email, String explanation, List<Image> images) {
            if (requestID.isEmpty() || requestID.length() > 128
                    || email.length() > 254
                    || !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
                    || explanation.trim().isEmpty()
                    || explanation.codePointCount(0, explanation.length()) > 500
                    || images.size() > 3) {
                throw new Failure(1001, "请填写有效邮箱、1–500 字说明，最多选择三张图片");
            }
            this.requestID = requestID;
            this.email = email;
            this.explanation = explanation;
            List<Image> copies = new ArrayList<>();
            // Each image is rebuilt through the Image constructor, which reruns the size and
            // signature checks and clones the bytes. The unmodifiable wrapper keeps the list fixed
            // after validation.
            for (Image image : images) copies.add(new Image(image.bytes));
            this.images = Collections.unmodifiableList(copies);
        }

        public JSONObject json() {
            JSONArray arr = new JSONArray();
            // NO_WRAP keeps each image on one Base64 line. parse decodes with the same flag, so
            // json and parse round-trip.
            for (Image image : images) arr.add(Base64.encodeToString(image.bytes, Base64.NO_WRAP));
            return object("requestID", requestID, "email", email,
                    "explanation", explanation, "images", arr);
        }

        /**
         * Reverses json. A missing images array or a non-string entry throws a runtime exception.
         * Decoded values pass the Image and Submission checks again, so a stored draft that no
         * longer validates throws Failure 1001.
         */
        static Submission parse(JSONObject json) {
            List<Image> decoded = new ArrayList<>();
            for (Object item : json.getJSONArray("images")) {
                decoded.add(new Image(Base64.decode((String) item, Base64.NO_WRAP)));
            }
            return new Submission(json.getString("requestID"), json.getString("email"),
                    json.getString("explanation"), decoded);
        }
    }

    public static final class Journal {
        private final PrivateRecord file;

        /**
         * The record identity is userID and banID, plus the appeal token for submission-scope
         * sessions only. A submission-scope session with a new token therefore reads a different
         * file and finds no draft.
         */
        public Journal(Context context, Session session) {
            file = new PrivateRecord(context, "appeal", session.userID + "\n" + session.banID
                    + ("account_appeal_submission".equals(session.scope) ? "\n" + session.token : ""));
        }

        /**
         * Replaces any earlier draft stored under the same identity.
         */
        public void write(Submission submission) throws Exception {
            file.write(submission.json());
        }

        public Submission read() throws Exception {
            JSONObject json = file.read();
            // Returns null when no draft file exists.
            return json == null ? null : Submission.parse(json);
        }

        public void clear() {
            file.clear();
        }
    }

    public static final class Reviewer {
        public final String userID;
        public final String token;

        /**
         * Takes a snapshot of the login at construction. With no login both fields are empty, and
         * current() then returns false because it rejects an empty userID.
         */
        public Reviewer() {
            LoginCertificate certificate = BaseApp.inst().loginCertificate;
            userID = certificate == null ? "" : certificate.userID;
            token = certificate != null ? certificate.chatToken : "";
        }

        /**
         * True only while the same user and token are still logged in and the customer-service
         * capabilities are loaded and allow appeal review. request checks it before sending and
         * again after the reply.
         */
        public boolean current() {
            LoginCertificate certificate = BaseApp.inst().loginCertificate;
            CustomerServiceRepository.Capabilities caps = CustomerServiceRepository.getInstance()
                    .capabilities.val();
            return certificate != null && !userID.isEmpty() && userID.equals(certificate.userID)
                    && token.equals(certificate.chatToken) && caps != null
                    && caps.canReviewAccountAppeals();
        }
    }

    public static final class Session extends RuntimeException {
        public final String userID;
        public final String token;
        public final long expiresAt;
        public final JSONObject ban;
        public final String banID;
        public final String scope;
        public final String requestID;
        public final JSONObject notice;
        public final String reason;

        /**
         * Private, so sessions come only from parse, which has already checked every field this
         * constructor reads.
         */
        private Session(JSONObject json) {
            super("账号已封禁，请查看封禁通知");
            userID = json.getString("userID");
            token = json.getString("appealToken");
            expiresAt = json.getLongValue("expiresAt");
            ban = json.getJSONObject("ban");
            banID = ban.getString("banID");
            scope = json.getString("scope");
            // A missing requestID gets a fresh UUID. json() writes it back, so a saved receipt
            // keeps the same requestID on every later parse.
            requestID = json.getString("requestID") == null ? UUID.randomUUID().toString()
                    : json.getString("requestID");
            // Starts from the built-in notice. An incoming value is copied only if its key already
            // exists there with a String default and the value is a non-blank string. Unknown
            // keys, non-strings and the boolean showGuidelinesLink are ignored. For example,
            // incoming {"reason":"  ","title":"X"} changes only title.
            notice = defaultNotice();
            JSONObject incoming = json.getJSONObject("notice");
            if (incoming != null) {
                // Loops over a copy of the key set because the loop puts into the same object.
                for (String key : new ArrayList<>(notice.keySet())) {
                    if (notice.get(key) instanceof String && incoming.get(key) instanceof String
                            && !incoming.getString(key).trim().isEmpty()) {
                        notice.put(key, incoming.getString(key));
                    }
                }
            }
            reason = notice.getString("reason");
        }

        /**
         * Times are epoch milliseconds. A session counts as expired at the instant the clock
         * reaches expiresAt.
         */
        public boolean expired() { return expiresAt <= System.currentTimeMillis(); }

        /**
         * Writes the merged notice and the resolved requestID. Parsing this output therefore gives
         * back an equal session.
         */
        public JSONObject json() {
            return object("userID", userID, "appealToken", token, "expiresAt", expiresAt,
                    "ban", ban, "scope", scope, "notice", notice, "requestID", requestID);
        }

        /**
         * Rejects expired sessions. ReceiptStore uses the two-argument form with allowExpired
         * true, so stale receipts can still be read and then tested with expired().
         */
        public static Session parse(JSONObject json) {
            return parse(json, false);
        }

        /**
         * Returns null instead of throwing for any invalid input. The scope must be one of the two
         * appeal scopes, userID and appealToken must be non-empty strings, ban must be an object
         * and expiresAt a number. The ban must name the same userID, have blocked equal to Boolean
         * true, carry a non-empty banID and have duration indefinite.
         */
        static Session parse(JSONObject json, boolean allowExpired) {
            try {
                if (json == null || !("account_appeal".equals(json.getString("scope"))
                        || "account_appeal_submission".equals(json.getString("scope")))
                        || !(json.get("userID") instanceof String)
                        || json.getString("userID").isEmpty()
                        || !(json.get("appealToken") instanceof String)
                        || json.getString("appealToken").isEmpty()
                        || !(json.get("ban") instanceof Map)
                        || !(json.get("expiresAt") instanceof Number)) return null;
                JSONObject ban = json.getJSONObject("ban");
                if (ban == null || !json.getString("userID").equals(ban.get("userID"))
                        || !Boolean.TRUE.equals(ban.get("blocked"))
                        || !(ban.get("banID") instanceof String)
                        || ban.getString("banID").isEmpty()
                        || !"indefinite".equals(ban.getString("duration"))) return null;
                if (!allowExpired && json.getLongValue("expiresAt") <= System.currentTimeMillis()) {
                    return null;
                }
                return new Session(json);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Shared by all instances and guarded by the class lock, which the three synchronized methods
     * below hold.
     */
    private static final Map<String, Session> sessions = new HashMap<>();

    /**
     * Each hold first drops expired sessions, so stale entries are purged whenever a new one is
     * added. The handle is a random UUID, and holding the same session twice gives two handles.
     */
    public static synchronized String hold(Session session) {
        sessions.entrySet().removeIf(e -> e.getValue().expired());
        String handle = UUID.randomUUID().toString();
        sessions.put(handle, session);
        return handle;
    }

    /**
     * May return an expired session that has not been purged yet. Returns null for an unknown or
     * forgotten handle.
     */
    public static synchronized Session session(String handle) {
        return sessions.get(handle);
    }
    public static synchronized void forget(String handle) { sessions.remove(handle); }

    /**
     * Builds an object from alternating key and value arguments. Keys must be Strings, and an odd
     * argument count throws ArrayIndexOutOfBoundsException when reaching the last key.
     */
    public static JSONObject object(Object... values) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < values.length; i += 2) json.put((String) values[i], values[i + 1]);
        return json;
    }

    private final OkHttpClient http;
    /**
     * Calls currently executing, kept so close can cancel them. The synchronized wrapper covers
     * add and remove from worker threads.
     */
    private final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());
    /**
     * Volatile so a close on one thread is seen by requests running on other threads.
     */
    private volatile boolean closed;

    public AccountAppeals() {
        // Redirects and connection-failure retries are off, so the client itself does not resend a
        // POST. callTimeout caps the whole exchange at 35 seconds, while connect and read have
        // shorter limits of their own.
        this(new OkHttpClient.Builder()
                .dns(AppDns.INSTANCE)
                .addInterceptor(AppEndpoints.HTTP)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(35, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .build());
    }

    AccountAppeals(OkHttpClient http) { this.http = http; }

    /**
     * Returns a cold Observable: nothing is checked or sent until subscription. call.execute
     * blocks the subscribing thread, so subscribers need a background scheduler.
     */
    private Observable<Response> request(String name, RequestBody body, Session session, Reviewer reviewer) {
        return Observable.create(emitter -> {
            if (closed) {
                emitter.onError(new Failure(1002, "页面已关闭"));
                return;
            }
            // Appellant requests are refused once the session has expired or any user is logged
            // in. An appeal token is therefore only sent while no login exists.
            if (session != null && (session.expired()
                    || BaseApp.inst().loginCertificate != null)) {
                emitter.onError(new Failure(1002, "申诉回执已失效，请重新打开申诉"));
                return;
            }
            if (reviewer != null && !reviewer.current()) {
                emitter.onError(new Failure(1002, "审核权限已变化，请重新进入"));
                return;
            }
            Request.Builder builder = new Request.Builder()
                    .url(Constants.getChatTokenUrl() + name)
                    .post(body);
            if (session != null) builder.header("X-Appeal-Token", session.token);
            if (reviewer != null) builder.header("token", reviewer.token);
            Call call = http.newCall(builder.build());
            calls.add(call);
            // Disposing the subscription cancels the HTTP call, which makes execute throw. The
            // catch block then sees a disposed emitter and sends nothing.
            emitter.setCancellable(call::cancel);
            try {
                Response response = call.execute();
                // The state is checked again after the reply because, while the call was running,
                // the instance may have closed, the reviewer's login or rights may have changed,
                // or a user may have logged in. In any of these cases the response is closed and
                // no event is sent.
                if (!emitter.isDisposed() && !closed && (reviewer == null || reviewer.current())
                        && (session == null || BaseApp.inst().loginCertificate == null)) {
                    // The downstream mapper reads and closes the response.
                    emitter.onNext(response);
                    emitter.onComplete();
                    return;
                }
                response.close();
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(new Failure(-1, "网络结果未确认，请查询最新状态后重试"));
                }
            } finally {
                // Removing the call in finally keeps the set limited to calls still running,
                // whatever the outcome.
                calls.remove(call);
            }
        });
    }

    public Observable<JSONObject> post(String name, JSONObject data,
            Session session, Reviewer reviewer) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                data.toJSONString());
        return request(name, body, session, reviewer).map(response -> {
            try (Response value = response) {
                return decode(value.body() == null ? "" : value.body().string());
            }
        });
    }

    /**
     * Accepts only a JSON object with a numeric errCode. Unparsable text, an empty body, or a
     * missing or non-numeric errCode all give Failure -1. A non-zero code throws with errDlt,
     * falling back to errMsg and then to a fixed text. Code 0 returns data, or an empty object if
     * data is absent. For example, {"errCode":5,"errDlt":"","errMsg":"m"} throws Failure(5,"m").
     */
    public static JSONObject decode(String raw) {
        JSONObject body;
        try {
            body = JSON.parseObject(raw);
        } catch (Exception e) {
            throw new Failure(-1, "服务响应未确认，请刷新查询");
        }
        if (body == null || !(body.get("errCode") instanceof Number)) {
            throw new Failure(-1, "服务响应未确认，请刷新查询");
        }
        int code = body.getIntValue("errCode");
        if (code != 0) {
            String message = body.getString("errDlt");
            if (message == null || message.isEmpty()) message = body.getString("errMsg");
            throw new Failure(code, message == null ? "操作未完成" : message);
        }
        JSONObject data = body.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * The service counts as open only when enabled is Boolean true and version is exactly 1. A
     * missing version reads as 0 and fails.
     */
    public Observable<JSONObject> capabilities() {
        return post("account/appeal/capabilities", object(), null, null).map(json -> {
            if (!Boolean.TRUE.equals(json.getBoolean("enabled"))
                    || json.getIntValue("version") != 1) {
                throw new Failure(-1, "当前服务暂未开放申诉");
            }
            return json;
        });
    }

    /**
     * Parsed again on every call, so each caller gets its own mutable copy, which Session then
     * fills with server values.
     */
    public static JSONObject defaultNotice() {
        return JSON.parseObject("{"
                + "\"title\":\"账号永久封禁通知\",\"description\":\"经用户举报并经平台核实，您的账号存在参与电信网络诈骗、诱导他人转账汇款等违规行为。\","
                + "\"decisionDescription\":\"为保障用户权益及平台安全，聊往现已对您的账号作出永久封禁处理。\",\"reason\":\"参与电信网络诈骗、诱导他人转账汇款\",\"result\":\"永久封禁\","
                + "\"appealDescription\":\"如您对处理结果存在异议，可提交申诉，并提供相关说明及证明材料。平台将进行复核。\",\"dismissText\":\"我知道了\","
                + "\"appealText\":\"提交申诉\",\"accountLabel\":\"账号信息\",\"reasonLabel\":\"违规类型\",\"resultLabel\":\"处理结果\","
                + "\"showGuidelinesLink\":false,\"accountStatus\":\"永久封禁\",\"appealType\":\"账号封禁申诉\","
                + "\"explanationPlaceholder\":\"请填写申诉原因、情况说明，以及您认为需要补充的内容\","
                + "\"materialsHint\":\"可上传截图、聊天记录等证明材料\",\"processingHint\":\"提交后平台将在3-5个工作日内完成审核，请保持联系方式畅通。\"}");
    }

    /** Normalizes one canonical stable account identifier, without using {@code chatToken}. */
    public static JSONObject selector(JSONObject input) {
        // The LinkedHashMap keeps keys in the fixed field order whatever the input order, so the
        // result's toJSONString is a stable key for ReceiptStore. Values are trimmed, so " u1 "
        // and "u1" select the same record.
        JSONObject selector = new JSONObject(new LinkedHashMap<>());
        String[] fields = {"userID", "identifier", "account", "phoneNumber", "areaCode"};
        for (String field : fields) {
            Object value = input.get(field);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                selector.put(field, ((String) value).trim());
            }
        }
        // Exactly one of userID, identifier, account or phoneNumber must be present; areaCode does
        // not count as an identity.
        int identities = 0;
        for (String field : new String[]{"userID", "identifier", "account", "phoneNumber"}) {
            if (selector.containsKey(field)) identities++;
        }
        boolean hasPhoneAccessory = selector.containsKey("areaCode");
        // Comparing key sets rejects any input key that is unknown, blank or not a string, because
        // such keys never reach the selector. areaCode is allowed only beside phoneNumber or
        // identifier. Example: {"phoneNumber":" 138 ","areaCode":"+86"} becomes
        // {"phoneNumber":"138","areaCode":"+86"}, while {"userID":"u","account":"a"} counts two
        // identities and fails.
        if (identities != 1
                || !selector.keySet().equals(input.keySet())
                || hasPhoneAccessory && !selector.containsKey("phoneNumber")
                && !selector.containsKey("identifier")) {
            throw new Failure(1001, "请填写一个账号 ID 或手机号");
        }
        return selector;
    }

    public Observable<Session> open(JSONObject input) {
        // selector runs before the Observable is built, so an invalid input throws Failure 1001
        // directly from open rather than through onError.
        JSONObject payload = selector(input);
        return capabilities().flatMap(caps -> {
            // Opening directly also needs publicSubmissionVersion 1 and
            // identityVerificationRequired explicitly false; a missing flag blocks it.
            if (caps.getIntValue("publicSubmissionVersion") != 1
                    || !Boolean.FALSE.equals(caps.get("identityVerificationRequired"))) {
                throw new Failure(-1, "当前服务暂未开放直接申诉，请稍后重试");
            }
            return post("account/appeal/open", payload, null, null);
        }).map(json -> {
            // Only an unexpired session with submission scope is accepted; a reply with scope
            // account_appeal fails here.
            Session session = Session.parse(json);
            if (session == null || !"account_appeal_submission".equals(session.scope)) {
                throw new Failure(-1, "申诉入口未确认，请重试");
            }
            return session;
        });
    }

    /**
     * Reuses the same-device local receipt while it is still valid; otherwise opens a new
     * appeal session and stores its receipt.
     */
    public Observable<Session> openOrResume(Context context, JSONObject input, boolean resetCurrent) {
        return openOrResume(new ReceiptStore(context), input, resetCurrent);
    }

    Observable<Session> openOrResume(ReceiptStore receipts, JSONObject input, boolean resetCurrent) {
        // defer moves selector validation and the receipt reads to subscription time, so their
        // exceptions arrive through onError.
        return Observable.defer(() -> {
            JSONObject payload = selector(input);
            Session receipt;
            // resetCurrent skips both receipt lookups and always opens a new session, whose
            // receipt then replaces the stored ones.
            if (resetCurrent) {
                receipt = null;
            } else {
                receipt = receipts.read(payload);
            }
            // A stored, unexpired receipt is confirmed by calling mine with it. Any error from
            // mine is passed on as is; open is not tried.
            if (receipt != null && !receipt.expired()) {
                Session current = receipt;
                return mine(receipt).map(ignored -> current);
            }
            return open(payload).flatMap(session -> {
                // The new session's account ID can find a receipt saved earlier under a different
                // selector, such as a phone number.
                Session currentReceipt = resetCurrent ? null : receipts.read(object("userID", session.userID));
                // Prefer a still-valid receipt stored under the account ID for the same ban.
                if (currentReceipt != null && !currentReceipt.expired()
                        && currentReceipt.banID.equals(session.banID)) {
                    // The reused receipt is also stored under the current selector, so the next
                    // call with this input finds it on the first lookup.
                    receipts.save(currentReceipt, payload);
                    return mine(currentReceipt).map(ignored -> currentReceipt);
                }
                // Otherwise the new session is saved under both the selector and its userID, and
                // returned without a call to mine.
                receipts.save(session, payload);
                return Observable.just(session);
            });
        });
    }

    public Observable<JSONObject> mine(Session session) {
        return post("account/appeal/mine", object(), session, null).map(json -> {
            // The reply must contain the key appeal, and its value must be null or an object. A
            // missing key or any other type gives Failure -1.
            if (!json.containsKey("appeal")
                    || json.get("appeal") != null && !(json.get("appeal") instanceof Map)) {
                throw new Failure(-1, "申诉状态未确认，请刷新查询");
            }
            return json;
        });
    }

    public Observable<JSONObject> submit(Session session, Submission submission) {
        // Unlike Submission.json, which uses Base64, this sends images as binary multipart parts,
        // and the email field is named contactEmail.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("requestID", submission.requestID)
                .addFormDataPart("contactEmail", submission.email)
                .addFormDataPart("explanation", submission.explanation);
        for (int i = 0; i < submission.images.size(); i++) {
            Image image = submission.images.get(i);
            // Parts are named evidence-0, evidence-1 and so on, ending in .png or .jpg according
            // to the type the Image detected.
            body.addFormDataPart("images", "evidence-" + i
                    + (image.type.equals("image/png") ? ".png" : ".jpg"),
                    RequestBody.create(MediaType.parse(image.type), image.bytes));
        }
        return request("account/appeal/submit", body.build(), session, null).map(response -> {
            try (Response value = response) {
                return decode(value.body() == null ? "" : value.body().string());
            }
        });
    }

    public Observable<byte[]> evidence(String appealID, String evidenceID,
            Session session, Reviewer reviewer) {
        // With a session, the appellant's evidence path is used with X-Appeal-Token. Without one,
        // the customer-service audit path is used, with the reviewer's token if a reviewer is
        // given.
        String action = session != null ? "account/appeal" : "customer_service/message_audit/appeals";
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                object("appealID", appealID, "evidenceID", evidenceID).toJSONString());
        return request(action + "/evidence", body, session, reviewer).map(response -> {
            try (Response value = response) {
                // Anything after a semicolon is dropped, so "image/png; charset=x" still counts as
                // image/png.
                String type = value.body() != null && value.body().contentType() != null
                        ? value.body().contentType().toString().split(";")[0] : "";
                // An error status or a non-image type is decoded as a service reply, so the
                // server's errCode reaches the caller. If that reply still reads as success, the
                // generic Failure -1 is thrown instead.
                if (value.code() != 200 || !type.equals("image/png") && !type.equals("image/jpeg")) {
                    decode(value.body() != null ? value.body().string() : "");
                    throw new Failure(-1, "材料暂时无法读取");
                }
                try (InputStream input = value.body().byteStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                        // Reading stops as soon as more than 2097152 bytes have arrived, so an
                        // oversized body is never fully buffered.
                        if (output.size() > 2097152) {
                            throw new Failure(1001, "材料大小无效");
                        }
                    }
                    // Passing through Image checks the PNG or JPEG signature again and returns a
                    // separate copy of the bytes.
                    return new Image(output.toByteArray()).bytes;
                }
            }
        });
    }

    /**
     * Unknown or null values map to a "status to be confirmed" label instead of failing.
     */
    public static String status(String value) {
        return "pending".equals(value) ? "待处理"
                : "processing".equals(value) ? "处理中"
                : "resolved".equals(value) ? "已处理" : "状态待确认";
    }

    @Override
    public void close() {
        // The flag is set before cancelling, so a request subscribing now fails at once and one
        // finishing now discards its response.
        closed = true;
        // Iterating a synchronized set needs the set's own lock. Without it, a request removing
        // its call at the same time could break the loop.
        synchronized (calls) {
            for (Call call : calls) call.cancel();
            calls.clear();
        }
    }

    /**
     * Key-value storage behind ReceiptStore; the package-private constructor accepts any
     * implementation.
     */
    interface Records {
        JSONObject read(String key) throws Exception;
        void write(String key, JSONObject value) throws Exception;
    }

    /** Device-local, encrypted store of appeal receipts keyed by account selector. */
    public static final class ReceiptStore {
        private final Records records;

        public ReceiptStore(Context context) {
            this(new Records() {
                @Override
                public JSONObject read(String key) throws Exception {
                    // Each access builds a new PrivateRecord whose file name comes from the key,
                    // so no record object is kept between calls.
                    return new PrivateRecord(context.getApplicationContext(),
                            "appeal-receipt", key).read();
                }

                @Override
                public void write(String key, JSONObject value) throws Exception {
                    new PrivateRecord(context.getApplicationContext(), "appeal-receipt", key)
                            .write(value);
                }
            });
        }

        ReceiptStore(Records records) { this.records = records; }

        public Session read(JSONObject selector) throws Exception {
            // The lookup key is the selector normalised again, so key order and surrounding spaces
            // do not matter. Receipts are parsed with expiry allowed. A file that exists but fails
            // to parse, or whose userID differs from the selector's userID, throws Failure -1
            // instead of returning null.
            JSONObject stored = records.read(selector(selector).toJSONString());
            if (stored == null) return null;
            Session receipt = Session.parse(stored, true);
            if (receipt == null || selector.containsKey("userID")
                    && !selector.getString("userID").equals(receipt.userID)) {
                throw new Failure(-1, "本机申诉记录无法读取，请稍后重试");
            }
            return receipt;
        }

        public void save(Session receipt, JSONObject selector) throws Exception {
            // Store under the given selector and under the account ID, so either can find the receipt.
            records.write(selector(selector).toJSONString(), receipt.json());
            // This second copy is the one openOrResume finds with object("userID", ...) after open
            // returns a session for the same account.
            records.write(selector(object("userID", receipt.userID)).toJSONString(), receipt.json());
        }
    }

    /**
     * Each record is one file: a 12-byte GCM IV followed by the ciphertext. All records share one
     * AES key kept in the Android keystore.
     */
    static final class PrivateRecord {
        private final File file;
        private static final String ALIAS = "aiyu_account_appeal_draft_v1";

        PrivateRecord(Context context, String prefix, String identity) {
            try {
                // The file name is the SHA-256 of the identity in URL-safe Base64 without padding,
                // 43 characters for the 32-byte digest. Identities containing newlines, tokens or
                // JSON therefore become fixed-length names that do not contain the identity text.
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(identity.getBytes(StandardCharsets.UTF_8));
                // The no-backup directory keeps these files out of automatic backups.
                file = new File(context.getNoBackupFilesDir(),
                        prefix + "-" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING
                                | Base64.NO_WRAP) + ".bin");
            } catch (Exception e) {
                // Wrapped as unchecked, so the constructor declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        private SecretKey key() throws Exception {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The key is created on first use and reused afterwards. GCM with no padding matches
            // the transformation that write and read use.
            if (!store.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            return (SecretKey) store.getKey(ALIAS, null);
        }

        public void write(JSONObject json) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Without an explicit IV, the cipher picks a fresh random one on each init; getIV
            // returns it so it can be stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(json.toJSONString().getBytes(StandardCharsets.UTF_8));
            // The record is written to a temp file, synced to disk, then renamed over the target.
            // A crash therefore leaves either the old record or the complete new one.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(cipher.getIV());
                output.write(encrypted);
                output.getFD().sync();
            }
            if (!temp.renameTo(file)) throw new IOException("无法保存重试记录");
        }

        public JSONObject read() throws Exception {
            // No file means no record, so this returns null rather than throwing.
            if (!file.exists()) return null;
            byte[] stored;
            try (FileInputStream input = new FileInputStream(file);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    // Three 2 MB evidence images take about 8.4 MB once Base64-encoded, plus metadata.
                    if (output.size() > 9000000) throw new IOException("记录无效");
                }
                stored = output.toByteArray();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV written by write. The 128-bit tag makes decryption
            // throw if the file was altered or was encrypted with another key.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
            return JSON.parseObject(new String(cipher.doFinal(
                    Arrays.copyOfRange(stored, 12, stored.length)), StandardCharsets.UTF_8));
        }

        public void clear() {
            // An absent file counts as already cleared; only a failed delete of an existing file
            // throws Failure -1.
            if (file.exists() && !file.delete()) {
                throw new Failure(-1, "提交已确认，重试记录清理失败");
            }
        }
    }
}
