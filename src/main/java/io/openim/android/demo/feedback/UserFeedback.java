/*
 * Sends user feedback and screenshots to the chat server and keeps one unsent feedback per user on
 * disk until every part of it is delivered. UserFeedback wraps an HTTP client whose requests carry
 * the login token captured at construction, and it aborts with a 401 Failure whenever current()
 * stops holding. close() marks the instance closed and cancels in-flight calls on a background
 * thread. Outbox is a process-wide singleton: enqueue validates and saves an item, then flush
 * drains it on one worker thread. flush creates the ticket, sends diagnostics, then uploads images
 * one by one, saving progress after each step so a restart resumes where it stopped.
 */
package io.openim.android.demo.feedback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UserFeedback implements AutoCloseable {
    /**
     * CATEGORIES and CATEGORY_NAMES are parallel arrays of five entries each, so an index in one
     * names the same category in the other and both must keep the same order.
     */
    public static final String[] CATEGORIES = {"login", "message", "call", "media", "other"};
    public static final String[] CATEGORY_NAMES = {"登录与网络", "消息收发", "语音与视频通话",
            "图片、视频与文件", "其他问题"};
    /**
     * A single daemon thread runs cancellation and pool eviction for close(), so the closing
     * thread never blocks on the network and the thread does not keep the process alive.
     */
    private static final ExecutorService CLEANUP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "feedback-http-cleanup"); t.setDaemon(true); return t;
    });
    /**
     * Both fields are snapshots of the login certificate taken at construction, or empty strings
     * when the certificate or the field is null; current() compares them with the live
     * certificate.
     */
    public final String user, token;
    private final boolean review;
    /**
     * Retries and redirects are off, so the client sends each POST at most once itself, and
     * callTimeout caps a whole call at 30 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().dns(AppDns.INSTANCE)
            .addInterceptor(AppEndpoints.HTTP).retryOnConnectionFailure(false)
            .followRedirects(false).followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Holds calls that are in flight so close() can cancel them; the check-then-add in request and
     * the snapshot in close both lock this set.
     */
    private final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean closed;

    /**
     * review decides whether current() also demands the review capability.
     */
    public UserFeedback(boolean review) {
        this.review = review;
        LoginCertificate c = BaseApp.inst().loginCertificate;
        user = c != null && c.userID != null ? c.userID : "";
        token = c != null && c.chatToken != null ? c.chatToken : "";
    }

    /**
     * True only while not closed, a certificate exists and FeedbackRules.currentIdentity accepts
     * the captured user and token against it; in review mode, capabilities must also be present
     * and allow reviewing, so null capabilities fail.
     */
    public boolean current() {
        LoginCertificate c = BaseApp.inst().loginCertificate;
        CustomerServiceRepository.Capabilities cap =
                CustomerServiceRepository.getInstance().capabilities.val();
        return !closed && c != null && FeedbackRules.currentIdentity(user, token, c.userID, c.chatToken)
                && (!review || cap != null && cap.canReviewUserFeedback());
    }

    private interface ResponseReader<T> { T read(Response response) throws IOException; }

    private <T> T request(String path, RequestBody body, ResponseReader<T> reader) throws IOException {
        if (!current()) throw new Failure("登录或审核权限已变化，请重新打开", 401);
        Call call = http.newCall(new Request.Builder().url(Constants.getChatTokenUrl() + path)
                .header("token", token).post(body).build());
        // closed is set under the same lock, so a call is either registered before close() copies
        // the set and is cancelled, or it sees closed here and never starts.
        synchronized (calls) {
            if (!current()) throw new Failure("登录或审核权限已变化", 401);
            calls.add(call);
        }
        SystemClock.elapsedRealtime();
        try (Response response = call.execute()) {
            // Checking again after the response and after parsing discards a result when login
            // changed while the call was waiting; the response closes and the call leaves the set
            // even when this throws.
            if (!current()) throw new Failure("登录或审核权限已变化", 401);
            T result = reader.read(response);
            if (!current()) throw new Failure("登录或审核权限已变化", 401);
            return result;
        } finally {
            calls.remove(call);
        }
    }

    /**
     * Sends data as UTF-8 JSON and returns the "data" object from the server envelope.
     */
    public JSONObject post(String path, JSONObject data) throws IOException {
        return submit(path, RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), data.toJSONString()));
    }

    /**
     * A body that does not parse becomes a Failure carrying the HTTP code. Success needs HTTP 200
     * and a numeric errCode of 0; otherwise the server errMsg, or a generic text, is thrown. A
     * missing data object throws with status 0.
     */
    private JSONObject submit(String path, RequestBody body) throws IOException {
        return request(path, body, response -> {
            JSONObject json;
            try {
                json = JSON.parseObject(new String(
                        read(response.body(), 2097152), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Failure("反馈服务暂未就绪，请稍后重试", response.code());
            }
            if (json == null || response.code() != 200 || !(json.get("errCode") instanceof Number)
                    || json.getIntValue("errCode") != 0) {
                throw new Failure(json != null && json.getString("errMsg") != null
                        ? json.getString("errMsg") : "请求未完成，请重试", response.code());
            }
            JSONObject data = json.getJSONObject("data");
            if (data == null) throw new Failure(
                    "提交结果未确认，请查询或重试原反馈", 0);
            return data;
        });
    }

    /**
     * Reads in 8 KiB chunks and stops as soon as the total would pass the limit: with 2097152, a
     * 2097153-byte body fails on the chunk that crosses it, without buffering the rest. A null
     * body fails with status 0.
     */
    private static byte[] read(ResponseBody body, int limit) throws IOException {
        if (body == null) throw new Failure("服务响应未确认", 0);
        try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (out.size() + n > limit) throw new Failure("响应大小不符合要求", 0);
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Media-type parameters are dropped before the check, so "image/png; q=1" counts as
     * "image/png"; a missing header yields "" and fails. The bytes go through AccountAppeals.Image
     * before they are returned.
     */
    public byte[] image(String path, String ticket, String evidence) throws IOException {
        return request(path, RequestBody.create(MediaType.parse("application/json"),
                AccountAppeals.object("ticketID", ticket, "evidenceID", evidence).toJSONString()),
                response -> {
                    String type = response.header("Content-Type", "").split(";")[0];
                    if (response.code() != 200 || !("image/jpeg".equals(type) || "image/png".equals(type))) {
                        throw new Failure("截图加载失败，请重试", response.code());
                    }
                    return new AccountAppeals.Image(read(response.body(), 2097152)).bytes;
                });
    }

    /**
     * The image is checked by AccountAppeals.Image first, and its detected type becomes the media
     * type of the "screenshot" form part.
     */
    private JSONObject attach(String ticket, byte[] image) throws IOException {
        AccountAppeals.Image checked = new AccountAppeals.Image(image);
        return submit("feedback/attachment/upload", new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("ticketID", ticket)
                .addFormDataPart("image", "screenshot",
                        RequestBody.create(MediaType.parse(checked.type), checked.bytes)).build());
    }

    /**
     * Idempotent: only the first call flips closed, copies and clears the set; later calls return
     * at once. A thread blocked in execute sees the cancellation as an IOException.
     */
    @Override
    public void close() {
        final List<Call> active;
        synchronized (calls) {
            if (closed) return;
            closed = true;
            active = new ArrayList<>(calls);
            calls.clear();
        }
        OkHttpClient client = http;
        CLEANUP.execute(() -> {
            for (Call call : active) {
                try {
                    // A failing cancel is logged by class name only, so the other calls are still
                    // cancelled and the pool is still evicted.
                    call.cancel();
                } catch (RuntimeException e) {
                    Log.w("UserFeedback", "Request cleanup: " + e.getClass().getSimpleName());
                }
            }
            client.connectionPool().evictAll();
        });
    }

    /**
     * status is the HTTP code, a local code (401, 409, 400), or 0 when no server status applies;
     * flush passes it to FeedbackRules.retryDelayMillis.
     */
    public static final class Failure extends IOException {
        public final int status;

        public Failure(String text, int status) {
            super(text);
            this.status = status;
        }
    }

    public static final class Outbox implements Application.ActivityLifecycleCallbacks {
        public interface Result { void done(Exception error); }

        private static Outbox instance;
        private final Application app;
        private final ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "feedback-outbox");
                    t.setDaemon(true);
                    return t;
                });
        /**
         * Counts resumed activities; zero means no activity is in the foreground, and flush then
         * does nothing.
         */
        private volatile int resumed;
        /**
         * Package-private hooks; by default flush builds a fresh non-review UserFeedback for each
         * run and closes it afterwards.
         */
        Supplier<UserFeedback> apiFactory = () -> new UserFeedback(false);
        BiFunction<UserFeedback, JSONObject, JSONObject> logUploader =
                FeedbackLogUpload::upload;

        /**
         * Keeps the application context, so the singleton outlives any activity that first asked
         * for it.
         */
        public static synchronized Outbox get(Context context) {
            if (instance == null) instance = new Outbox((Application) context.getApplicationContext());
            return instance;
        }

        Outbox(Application application, boolean schedule) {
            app = application;
            app.registerActivityLifecycleCallbacks(this);
            // With schedule set, flush(false) runs 60 seconds after start and then 60 seconds
            // after each run finishes.
            if (schedule) worker.scheduleWithFixedDelay(() -> flush(false), 60, 60, TimeUnit.SECONDS);
        }

        private Outbox(Application application) {
            this(application, true);
        }

        /**
         * The file name comes from the SHA-256 of the identity, Base64 URL-safe without padding,
         * so a 32-byte hash gives 43 characters. There is one file per user, so one pending item
         * per user.
         */
        private AtomicFile file(String identity) throws Exception {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    identity.getBytes(StandardCharsets.UTF_8));
            return new AtomicFile(new File(app.getNoBackupFilesDir(),
                    "feedback-v1-" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP
                            | Base64.NO_PADDING) + ".json"));
        }

        /**
         * Returns null when no file exists; a file over 8,500,000 bytes is refused. Locking on the
         * Outbox orders this with save and the delete in flush.
         */
        public synchronized JSONObject pending(String identity) throws Exception {
            AtomicFile file = file(identity);
            if (!file.getBaseFile().exists()) return null;
            try (InputStream in = file.openRead();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > 8500000) {
                        throw new IOException("本地反馈记录异常，请勿重复提交");
                    }
                    out.write(buffer, 0, n);
                }
                return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }

        /**
         * AtomicFile replaces the file only in finishWrite, so a failed or interrupted write
         * leaves the previous content; failWrite rolls back before the error is rethrown.
         */
        synchronized void save(String identity, JSONObject item) throws Exception {
            AtomicFile file = file(identity);
            FileOutputStream out = file.startWrite();
            try {
                out.write(item.toJSONString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (Exception e) {
                file.failWrite(out);
                throw e;
            }
        }

        /**
         * Images are cloned on the caller's thread, so changes the caller makes after return do
         * not reach the queue. result.done runs once on the worker, with null on success, and only
         * a successful save triggers an immediate flush.
         */
        public void enqueue(UserFeedback auth, String category, String description, long occurredAt,
                            List<byte[]> rawImages, Result result) {
            List<byte[]> copies = new ArrayList<>();
            for (byte[] image : rawImages) copies.add(image.clone());
            worker.execute(() -> {
                Exception failure = null;
                try {
                    if (!auth.current()) throw new Failure("登录状态已变化，未提交", 401);
                    // A new submission is refused with 409 while one for this user is still on
                    // disk.
                    if (pending(auth.user) != null) throw new Failure("还有待提交的反馈，请先重试原反馈", 409);
                    if (!FeedbackRules.validSubmission(category, description, copies.size()))
                        throw new Failure("请填写 1–2000 字说明，最多三张截图", 400);
                    // build uses the long version code from API 28 onward and the int versionCode
                    // before it.
                    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                    JSONObject metadata = AccountAppeals.object("platform", "android",
                            "appVersion", info.versionName, "build",
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : (long) info.versionCode,
                            "model", Build.MODEL, "osVersion", Build.VERSION.RELEASE);
                    // Each image is validated before encoding, so one bad image throws and nothing
                    // is saved.
                    JSONArray encoded = new JSONArray();
                    for (byte[] image : copies) {
                        encoded.add(Base64.encodeToString(new AccountAppeals.Image(image).bytes, Base64.NO_WRAP));
                    }
                    // requestID is generated once and stored in the body, so every retry of create
                    // and the diagnostics upload send the same value.
                    JSONObject body = AccountAppeals.object("requestID",
                            UUID.randomUUID().toString(), "category", category,
                            "description", description.trim(), "occurredAt", occurredAt,
                            "metadata", metadata);
                    // Identity is checked around capture, so diagnostics are not saved under a
                    // user who logged out meanwhile.
                    if (!auth.current()) throw new Failure("登录状态已变化，未提交", 401);
                    JSONObject diagnostics = FeedbackEvidence.capture(app, auth.user);
                    if (!auth.current()) throw new Failure("登录状态已变化，未提交", 401);
                    // ticketID stays empty until create succeeds, images holds the uploads still
                    // due, and retryAt is epoch milliseconds with 0 meaning due now.
                    save(auth.user, AccountAppeals.object("body", body, "ticketID", "",
                            "images", encoded, "error", "", "retryAt", 0,
                            "supplement", diagnostics));
                } catch (Exception e) {
                    failure = e;
                }
                result.done(failure);
                if (failure == null) flush(true);
            });
        }

        /**
         * Queues a flush that ignores retryAt.
         */
        public void kick() {
            worker.execute(() -> flush(true));
        }

        /**
         * Returns quietly when nothing is in the foreground, login is not current or nothing is
         * pending; a non-immediate run also waits until retryAt.
         */
        void flush(boolean immediate) {
            if (resumed == 0) return;
            try (UserFeedback api = apiFactory.get()) {
                if (!api.current()) return;
                JSONObject item = pending(api.user);
                if (item == null) return;
                if (!immediate && item.getLongValue("retryAt") > System.currentTimeMillis()) return;
                int status = 0;
                try {
                    // create runs only while ticketID is empty; the ticket, 24 lowercase hex
                    // characters, is saved before any further step, so later runs skip create.
                    if (item.getString("ticketID").isEmpty()) {
                        JSONObject created = api.post("feedback/create", item.getJSONObject("body"));
                        String ticket = created.getJSONObject("ticket").getString("ticketID");
                        if (ticket == null || !ticket.matches("[a-f0-9]{24}")) {
                            throw new Failure("提交结果未确认，请重试原反馈", 0);
                        }
                        item.put("ticketID", ticket);
                        item.put("diagnosticsVersion", created.getIntValue("diagnosticsVersion"));
                        save(api.user, item);
                    }
                    // A diagnostics error is held back until the images have been tried, so it
                    // does not block screenshots; it is rethrown afterwards to record the error
                    // and set a retry time.
                    Exception diagnosticsFailure = null;
                    try {
                        supplement(api, item);
                    } catch (Exception diagnosticsError) {
                        diagnosticsFailure = diagnosticsError;
                    }
                    JSONArray pending = item.getJSONArray("images");
                    // The head image is removed and the item saved only after its upload succeeds,
                    // so a crash resends at most that one image. Going to the background or a
                    // login change stops the loop and leaves the rest.
                    while (!pending.isEmpty() && api.current() && resumed > 0) {
                        byte[] raw = android.util.Base64.decode(pending.getString(0), android.util.Base64.NO_WRAP);
                        api.attach(item.getString("ticketID"), raw);
                        pending.remove(0);
                        save(api.user, item);
                    }
                    if (diagnosticsFailure != null) throw diagnosticsFailure;
                    // The file is deleted only when no image remains and no exception was thrown;
                    // an early loop exit keeps it, so a later flush continues.
                    if (pending.isEmpty() && api.current()) synchronized (this) { file(api.user).delete(); }
                } catch (Exception e) {
                    // Exceptions other than Failure get a generic message and status 0; retryAt
                    // becomes now plus FeedbackRules.retryDelayMillis(status).
                    item.put("error", e instanceof Failure
                            ? e.getMessage() : "网络结果未确认，反馈已保存在本机");
                    status = e instanceof Failure ? ((Failure) e).status : 0;
                    item.put("retryAt", System.currentTimeMillis() + FeedbackRules.retryDelayMillis(status));
                    save(api.user, item);
                }
            } catch (Exception ignored) { }
        }

        /**
         * Skips unless diagnosticsVersion is 1, a supplement exists and it was not sent yet;
         * without the foreground or a current login it throws with status 0.
         */
        private void supplement(UserFeedback api, JSONObject item) throws Exception {
            if (item.getIntValue("diagnosticsVersion") != 1 ||
                item.getJSONObject("supplement") == null || item.getBooleanValue("diagnosticsDone")) {
                return;
            }
            if (!api.current() || resumed == 0) {
                throw new Failure("反馈已保存，附件将在回到应用后继续提交", 0);
            }
            JSONObject payload = item.getJSONObject("supplement");
            if (!item.getBooleanValue("logAttempted")) {
                // Persist the one-time guard before the log upload starts so it is never repeated.
                item.put("logAttempted", true);
                // logState "unknown" is saved first; if the process dies during the upload, later
                // runs send the payload with that state, and the uploader's result replaces it
                // only after it returns.
                payload.put("logState", "unknown");
                save(api.user, item);
                payload.putAll(logUploader.apply(api, item));
                save(api.user, item);
            }
            if (!api.current() || resumed == 0) {
                throw new Failure("反馈已保存，附件将在回到应用后继续提交", 0);
            }
            JSONObject result = api.post("feedback/diagnostics/upload", AccountAppeals.object(
                    "ticketID", item.getString("ticketID"),
                    "requestID", item.getJSONObject("body").getString("requestID"),
                    "supplement", payload));
            // The server must report attached; diagnosticsDone is saved only after that, so an
            // unconfirmed upload is retried.
            if (!result.getBooleanValue("attached")) {
                throw new Failure("错误记录提交结果未确认", 0);
            }
            item.put("diagnosticsDone", true);
            save(api.user, item);
        }

        /**
         * Also queues a flush that respects retryAt, so an item that is due is sent when the user
         * returns.
         */
        @Override public void onActivityResumed(Activity a) {
            resumed++;
            FeedbackEvidence.account(app);
            worker.execute(() -> flush(false));
        }

        /**
         * Clamped at zero so the count never goes negative.
         */
        @Override public void onActivityPaused(Activity a) {
            resumed = Math.max(0, resumed - 1);
        }

        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    /**
     * Delegates to FeedbackRules.status.
     */
    public static String status(String status) {
        return FeedbackRules.status(status);
    }
}
