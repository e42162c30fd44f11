/*
 * Tracks outgoing file messages from the local file, through upload, to the sent URL-based
 * message, and reports each change to listeners on the main thread. start registers a Task keyed
 * by client message id and calls upload, which checks the file, starts a timed progress estimate
 * and uploads through the SDK. On upload success the URL is parsed from the response, a file
 * message is built with the local message's id and times, and it is sent with sendMessageNotOss.
 * Tasks live in a shared concurrent map, and each task's mutable fields are guarded by
 * synchronizing on the task itself. Identity retirement, the self-chat policy or a changed login
 * cancel tasks through blockRetiredTask.
 */
package io.openim.android.ouiconversation.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.SelfChatPolicy;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.FileElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import io.openim.android.sdk.models.PutArgs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class OutgoingFileTransferManager {
    /**
     * Assumed upload speed of 2 MiB per second, used only to pace the simulated progress.
     */
    private static final long ESTIMATED_UPLOAD_BYTES_PER_SECOND = 2_097_152L;
    private static final long MIN_ESTIMATED_UPLOAD_MS = 4_000L;
    private static final long MAX_ESTIMATED_UPLOAD_MS = 120_000L;
    private static final long PROGRESS_FALLBACK_INTERVAL_MS = 250L;
    /**
     * Succeeded and user-cancelled tasks stay visible this long before scheduleRemoval drops them;
     * failed tasks are never scheduled for removal, so they remain retryable.
     */
    private static final long COMPLETED_TASK_RETENTION_MS = 30_000L;

    private static final OutgoingFileTransferManager INSTANCE = new OutgoingFileTransferManager();

    /**
     * Listener callbacks, progress-fallback ticks and delayed removals all run on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the message's clientMsgID, which is also set on the message that is finally sent.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private OutgoingFileTransferManager() {
        // The observer is attached from a posted main-looper task; on each identity change every
        // task is re-checked, and tasks that now hit a retired identity are cancelled.
        mainHandler.post(() -> IdentityRetirementManager.getInstance().changes().observeForever(change -> {
            for (Task task : tasks.values()) {
                blockRetiredTask(task);
            }
        }));
    }
    public static OutgoingFileTransferManager getInstance() { return INSTANCE; }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Returns only tasks created under the current login whose user and group match exactly, with
     * null treated as "". Each Snapshot is built under the task's lock.
     */
    public List<Snapshot> getSnapshots(String userId, String groupId) {
        List<Snapshot> result = new ArrayList<>();
        for (Task task : tasks.values()) {
            synchronized (task) {
                if (TextUtils.equals(task.owner, currentOwner()) && matches(task, userId, groupId)) result.add(new Snapshot(task));
            }
        }
        // Newest first by the create time of the snapshot's message.
        result.sort((left, right) -> Long.compare(right.message.getCreateTime(), left.message.getCreateTime()));
        return result;
    }

    public void start(Message message, String userId, String groupId) {
        // Delegates with an empty conversation id.
        start(message, userId, groupId, "");
    }

    public void start(Message message, String userId, String groupId, String conversationId) {
        IdentityRetirementManager retirement = IdentityRetirementManager.getInstance();
        // Peer retirement is checked only for one-to-one chats, where groupId is empty.
        if (retirement.isRetiredConversation(conversationId)
                || (TextUtils.isEmpty(groupId) && retirement.isRetiredPeer(userId))) return;
        String taskId = message.getClientMsgID();
        // A client message id is required because it is the task key and the id of the sent
        // message.
        if (TextUtils.isEmpty(taskId) || message.getFileElem() == null) return;
        // A repeated start for a known id becomes a retry, which does nothing unless the task is
        // FAILED.
        if (tasks.get(taskId) != null) {
            retry(taskId);
            return;
        }
        // Nulls become "" so matches and the owner comparisons use plain string equality.
        Task task = new Task(taskId, safe(userId), safe(groupId), message, safe(conversationId));
        tasks.put(taskId, task);
        notifyChanged(task);
        upload(task);
    }

    /**
     * Works only while UPLOADING and returns false once the task is SENDING. The SDK upload is not
     * stopped; the cancelRequested flag makes later progress, success and error callbacks return
     * without changing the task.
     */
    public boolean cancel(String taskId) {
        Task task = TextUtils.isEmpty(taskId) ? null : tasks.get(taskId);
        if (task == null) return false;
        synchronized (task) {
            if (task.state != State.UPLOADING) return false;
            task.cancelRequested = true;
            task.state = State.CANCELLED;
            task.error = null;
        }
        notifyChanged(task);
        scheduleRemoval(task);
        return true;
    }

    /**
     * The retirement check runs first, so a retired task turns CANCELLED and returns false instead
     * of restarting. Only FAILED tasks restart, from zero progress and with no prior result.
     */
    public boolean retry(String taskId) {
        Task task = TextUtils.isEmpty(taskId) ? null : tasks.get(taskId);
        if (task == null) return false;
        if (blockRetiredTask(task)) return false;
        synchronized (task) {
            if (task.state != State.FAILED) return false;
            task.cancelRequested = false;
            task.progress = 0;
            task.error = null;
            task.resultMessage = null;
            task.state = State.UPLOADING;
        }
        notifyChanged(task);
        upload(task);
        return true;
    }

    private void upload(Task task) {
        if (blockRetiredTask(task)) return;
        FileElem localFileElem = task.localMessage.getFileElem();
        String filePath = localFileElem == null ? null : localFileElem.getFilePath();
        File sourceFile = TextUtils.isEmpty(filePath) ? null : new File(filePath);
        // A missing or non-regular file fails the task before any progress timer starts.
        if (sourceFile == null || !sourceFile.isFile()) {
            fail(task, "File not found");
            return;
        }

        // Started before the SDK call so the user sees movement even if the SDK never reports
        // progress.
        startProgressFallback(task, sourceFile.length());
        File fileToUpload = sourceFile;
        OpenIMClient.getInstance().uploadFile(new OnFileUploadProgressListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                fail(task, TextUtils.isEmpty(errMsg) ? "Upload failed (" + errCode + ")" : errMsg);
            }

            @Override
            public void onProgress(long progress) {
                synchronized (task) {
                    if (task.cancelRequested || task.state != State.UPLOADING) return;
                    // SDK progress is clamped to 0..99, so only upload success sets 100; for
                    // example 150 becomes 99, and -5 becomes 0 and is ignored.
                    int normalized = (int) Math.max(0L, Math.min(99L, progress));
                    // A zero report does not count as real progress, so the simulated progress
                    // keeps advancing.
                    if (normalized > 0) {
                        task.actualProgressSeen = true;
                        // Progress never moves backward, even if real progress is below the
                        // simulated value.
                        task.progress = Math.max(task.progress, normalized);
                    }
                }
                notifyChanged(task);
            }

            @Override
            public void onSuccess(String response) {
                if (blockRetiredTask(task)) return;
                String url = parseUploadedUrl(response);
                if (TextUtils.isEmpty(url)) {
                    fail(task, "Upload result is missing the file URL");
                    return;
                }
                synchronized (task) {
                    // If cancelled during upload, the uploaded file is discarded and no message is
                    // sent.
                    if (task.cancelRequested || task.state == State.CANCELLED) return;
                    task.progress = 100;
                    task.state = State.SENDING;
                }
                notifyChanged(task);
                sendUploadedFile(task, fileToUpload, localFileElem, url);
            }
        }, null, new PutArgs(sourceFile.getAbsolutePath()));
    }

    private void startProgressFallback(Task task, long sourceSizeBytes) {
        synchronized (task) {
            task.uploadStartedAt = SystemClock.elapsedRealtime();
            task.estimatedUploadDurationMs = estimateUploadDurationMs(sourceSizeBytes);
            task.actualProgressSeen = false;
            // Bumping the generation makes any still-queued tick from an earlier run stop on its
            // next check.
            task.progressFallbackGeneration++;
        }
        scheduleProgressFallback(task, task.progressFallbackGeneration);
    }

    // Simulates progress up to 92% from the estimated duration until the SDK reports real progress.
    private void scheduleProgressFallback(Task task, int generation) {
        mainHandler.postDelayed(() -> {
            int progress;
            boolean changed = false;
            synchronized (task) {
                // The loop ends on a generation change, a cancel request or leaving UPLOADING.
                // After real progress it keeps rescheduling but stops changing the value.
                if (task.progressFallbackGeneration != generation || task.cancelRequested || task.state != State.UPLOADING) return;
                if (!task.actualProgressSeen) {
                    float elapsedRatio = Math.min(
                            1f,
                            Math.max(0L, SystemClock.elapsedRealtime() - task.uploadStartedAt)
                                    / (float) Math.max(1L, task.estimatedUploadDurationMs)
                    );
                    // Ease-out curve: with a 4000 ms estimate and 2000 ms elapsed, the ratio is
                    // 0.5, 1 - 0.5^1.35 ≈ 0.608, and ×92 gives 56%; at or past the estimate it
                    // holds at 92.
                    float asymptoticRatio = 1f - (float) Math.pow(1f - elapsedRatio, 1.35f);
                    // At least 1, so the first tick after start already shows progress.
                    progress = Math.min(92, Math.max(1, Math.round(asymptoticRatio * 92f)));
                    if (progress > task.progress) {
                        task.progress = progress;
                        changed = true;
                    }
                }
            }
            if (changed) notifyChanged(task);
            // Reschedules with the same generation, so a later startProgressFallback or
            // blockRetiredTask ends this chain.
            scheduleProgressFallback(task, generation);
        }, PROGRESS_FALLBACK_INTERVAL_MS);
    }

    private void sendUploadedFile(Task task, File sourceFile, FileElem originalFileElem, String url) {
        if (blockRetiredTask(task)) return;
        FileElem uploadedFileElem = new FileElem();
        // Keeps the local element's uuid, name and size where set, and falls back to a random
        // uuid, the file name and its current length.
        String uuid = !TextUtils.isEmpty(originalFileElem.getUuid())
                ? originalFileElem.getUuid()
                : UUID.randomUUID().toString();
        uploadedFileElem.setUuid(uuid);
        uploadedFileElem.setFilePath(sourceFile.getAbsolutePath());
        uploadedFileElem.setFileName(!TextUtils.isEmpty(originalFileElem.getFileName())
                ? originalFileElem.getFileName()
                : sourceFile.getName());
        uploadedFileElem.setFileSize(originalFileElem.getFileSize() > 0
                ? originalFileElem.getFileSize()
                : sourceFile.length());
        uploadedFileElem.setSourceUrl(url);

        Message sendMessage = OpenIMClient.getInstance().messageManager.createFileMessageByURL(uploadedFileElem);
        if (sendMessage == null) {
            fail(task, "Unable to create uploaded file message");
            return;
        }
        // Reusing the task id and the local create time keeps the sent message under the same key
        // and sort position as the local placeholder.
        sendMessage.setClientMsgID(task.taskId);
        sendMessage.setCreateTime(task.localMessage.getCreateTime());
        sendMessage.setSendTime(task.localMessage.getSendTime());
        sendMessage.setFileElem(uploadedFileElem);

        OfflinePushInfo pushInfo = new OfflinePushInfo();
        // Checked again just before sending, because the state may have changed while the message
        // was being built.
        if (blockRetiredTask(task)) return;
        OpenIMClient.getInstance().messageManager.sendMessageNotOss(new OnMsgSendCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                fail(task, TextUtils.isEmpty(errMsg) ? "Send failed (" + errCode + ")" : errMsg);
            }

            @Override
            public void onSuccess(Message message) {
                synchronized (task) {
                    task.state = State.SUCCEEDED;
                    task.progress = 100;
                    task.error = null;
                    // Falls back to the locally built message when the SDK returns none, and
                    // forces the task id onto the result in both cases.
                    task.resultMessage = message == null ? sendMessage : message;
                    task.resultMessage.setClientMsgID(task.taskId);
                    FileElem resultElem = task.resultMessage.getFileElem();
                    // Keeps a local file path on the result so the file can still be opened
                    // locally.
                    if (resultElem == null) {
                        task.resultMessage.setFileElem(uploadedFileElem);
                    } else if (TextUtils.isEmpty(resultElem.getFilePath())) {
                        resultElem.setFilePath(sourceFile.getAbsolutePath());
                    }
                }
                notifyChanged(task);
                scheduleRemoval(task);
            }

            @Override
            public void onProgress(long progress) {
            }
        }, sendMessage, task.userId, task.groupId, pushInfo);
    }

    private void fail(Task task, String error) {
        synchronized (task) {
            // A cancelled task stays CANCELLED even when an error arrives later.
            if (task.cancelRequested || task.state == State.CANCELLED) return;
            task.state = State.FAILED;
            task.error = error;
        }
        notifyChanged(task);
    }

    /**
     * The snapshot is taken at once under the lock, so listeners get the state as of this change.
     * The owner check runs at delivery time and drops events for a login that is no longer
     * current.
     */
    private void notifyChanged(Task task) {
        Snapshot snapshot;
        synchronized (task) {
            snapshot = new Snapshot(task);
        }
        mainHandler.post(() -> {
            if (!TextUtils.equals(task.owner, currentOwner())) return;
            for (Listener listener : listeners) listener.onFileTransferChanged(snapshot);
        });
    }

    private void scheduleRemoval(Task task) {
        // The two-argument remove deletes only if the same Task instance is still mapped under the
        // id.
        mainHandler.postDelayed(() -> tasks.remove(task.taskId, task), COMPLETED_TASK_RETENTION_MS);
    }

    private static long estimateUploadDurationMs(long sourceSizeBytes) {
        // Example: a 10 MiB file gives 10,485,760 × 1000 / 2,097,152 = 5000 ms, inside the 4 s to
        // 120 s clamp; any file up to 8 MiB gets the 4 s minimum.
        long estimate = Math.max(1L, sourceSizeBytes) * 1000L / ESTIMATED_UPLOAD_BYTES_PER_SECOND;
        return Math.max(MIN_ESTIMATED_UPLOAD_MS, Math.min(MAX_ESTIMATED_UPLOAD_MS, estimate));
    }

    /**
     * Expects a JSON object whose "url" field is a string. An empty response, a parse error or a
     * non-string value yields null, which upload reports as a failure.
     */
    private static String parseUploadedUrl(String response) {
        if (TextUtils.isEmpty(response)) return null;
        try {
            Map map = GsonHel.fromJson(response, HashMap.class);
            Object url = map == null ? null : map.get("url");
            return url instanceof String ? (String) url : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean matches(Task task, String userId, String groupId) {
        return TextUtils.equals(task.userId, safe(userId)) && TextUtils.equals(task.groupId, safe(groupId));
    }

    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * "" when no one is logged in, so tasks created while logged out match only a logged-out
     * state.
     */
    private static String currentOwner() {
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? safe(BaseApp.inst().loginCertificate.userID) : "";
    }

    // Cancels the task when it targets oneself, belongs to another login, or its conversation identity was retired.
    private boolean blockRetiredTask(Task task) {
        // Returns false when the task may proceed, and true when it is blocked or already stopped.
        IdentityRetirementManager retirement = IdentityRetirementManager.getInstance();
        boolean selfChat = SelfChatPolicy.blocks(task.owner, task.userId, task.groupId, 105);
        if (!selfChat && TextUtils.equals(task.owner, currentOwner())
                && !retirement.isRetiredConversation(task.conversationId)
                && (!TextUtils.isEmpty(task.groupId) || !retirement.isRetiredPeer(task.userId))) return false;
        synchronized (task) {
            // A succeeded task is left as it is, and an already-cancelled task returns true
            // without a second notification.
            if (task.state == State.SUCCEEDED) return true;
            if (task.cancelRequested) return true;
            task.cancelRequested = true;
            task.state = State.CANCELLED;
            task.error = selfChat ? "\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u9001\u6d88\u606f" : "Conversation identity unavailable";
            // Invalidates the running progress loop.
            task.progressFallbackGeneration++;
        }
        notifyChanged(task);
        return true;
    }

    /**
     * Normal flow is UPLOADING to SENDING to SUCCEEDED; errors set FAILED, which retry turns back
     * into UPLOADING; CANCELLED has no outgoing transition in this class.
     */
    public enum State {
        UPLOADING, SENDING, SUCCEEDED, FAILED, CANCELLED
    }

    public interface Listener {
        void onFileTransferChanged(Snapshot snapshot);
    }

    /**
     * Copy of a task's fields for listeners; the message field refers to the same Message object
     * the task holds.
     */
    public static final class Snapshot {
        public final String taskId;
        public final String userId;
        public final String groupId;
        public final Message message;
        public final State state;
        public final int progress;
        public final String error;

        private Snapshot(Task task) {
            this.taskId = task.taskId;
            this.userId = task.userId;
            this.groupId = task.groupId;
            // After a successful send, the sent message replaces the local one.
            this.message = task.resultMessage == null ? task.localMessage : task.resultMessage;
            this.state = task.state;
            this.progress = task.progress;
            this.error = task.error;
        }
    }

    /**
     * Mutable fields are read and written only while holding this task's monitor, apart from the
     * reads of the final fields.
     */
    private static final class Task {
        final String taskId;
        /**
         * Captured when the task is created, so later login changes hide and block the task.
         */
        final String owner = currentOwner();
        final String conversationId;
        final String userId;
        final String groupId;
        final Message localMessage;
        State state = State.UPLOADING;
        int progress;
        String error;
        Message resultMessage;
        boolean cancelRequested;
        long uploadStartedAt;
        long estimatedUploadDurationMs;
        int progressFallbackGeneration;
        boolean actualProgressSeen;

        Task(String taskId, String userId, String groupId, Message localMessage, String conversationId) {
            this.conversationId = conversationId;
            this.taskId = taskId;
            this.userId = userId;
            this.groupId = groupId;
            this.localMessage = localMessage;
        }
    }
}
