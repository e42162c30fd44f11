/*
 * Adds favorite and report actions for chat messages, backed by a remote business API. Favorites
 * rely on a local set of favorited message IDs. The first action that needs the set starts one
 * list request, and actions that arrive while it loads are queued; they run once it succeeds, or
 * are dropped with a failure toast if it fails. Adding and removing send requests and update the
 * set only on success, and a batch add counts the replies so it shows a single toast at the end.
 * Reporting asks for a reason in a dialog, and for free-text detail when the last reason is
 * picked, then posts the report with metadata taken from the message and conversation.
 */
package io.openim.android.demo.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.FavoriteItem;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.services.BusinessActionService;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered with ARouter under this path.
 */
@Route(path = "/BusinessActionService/DemoBusinessActionService")
public class DemoBusinessActionService implements BusinessActionService {

    /**
     * IDs of favorited messages as produced by messageID, so the server ID is used when present
     * and the client ID otherwise. The list request fills it, and successful add and remove calls
     * keep it in step.
     */
    private final Set<String> favoriteIds = new LinkedHashSet<>();
    /**
     * Actions waiting for the first successful load. They are guarded by the instance lock and
     * cleared on both success and failure of that load.
     */
    private final List<Runnable> pendingFavoriteTasks = new ArrayList<>();
    /**
     * Null until init runs; text falls back to BaseApp while it is null.
     */
    private Context appContext;

    /**
     * Set once the list request succeeds and never reset, so later callers run at once without
     * reloading.
     */
    private boolean favoriteIdsLoaded;
    /**
     * True while a list request is in flight, so concurrent callers queue their tasks instead of
     * starting a second request.
     */
    private boolean loadingFavoriteIds;

    @Override
    public void init(Context context) {
        // Keeping the application context rather than the passed one avoids holding on to an
        // Activity; a null argument falls back to BaseApp.
        appContext = context == null ? BaseApp.inst() : context.getApplicationContext();
        // Prefetch with no task, so the ID set is usually ready before a menu asks for a label.
        ensureFavoriteIdsLoaded(null);
    }

    @Override
    public boolean canFavorite(Message message) {
        if (message == null) {
            return false;
        }
        // Only these message content types can be favorited
        int contentType = message.getContentType();
        return contentType == 101
                || contentType == 106
                || contentType == 102
                || contentType == 104
                || contentType == 105;
    }

    /**
     * Reads only the local set, so until the first load completes every message shows the add
     * label.
     */
    @Override
    public String getFavoriteActionLabel(Message message) {
        return isFavorite(message)
                ? text(R.string.favorite_action_remove)
                : text(R.string.favorite_action_add);
    }

    @Override
    public void toggleFavorite(Message message) {
        if (!canFavorite(message)) {
            return;
        }
        // The choice is deferred until the set is loaded, so a message already favorited on the
        // server is removed rather than added twice. If the load fails, the toggle is dropped.
        ensureFavoriteIdsLoaded(() -> {
            if (isFavorite(message)) {
                removeFavorite(message);
            } else {
                addFavorite(message);
            }
        });
    }

    @Override
    public void favoriteMessages(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ensureFavoriteIdsLoaded(() -> {
            // Keyed by message ID so duplicates in the input collapse to one request;
            // LinkedHashMap keeps the input order.
            LinkedHashMap<String, Message> targets = new LinkedHashMap<>();
            for (Message message : messages) {
                String id = messageID(message);
                if (canFavorite(message) && !TextUtils.isEmpty(id) && !isFavorite(message)) {
                    targets.put(id, message);
                }
            }
            // When nothing is left to add, for example because every selected message is already
            // favorited, the success toast is still shown.
            if (targets.isEmpty()) {
                showToast(text(R.string.favorite_added));
                return;
            }
            // One counter is shared by all requests. Each add runs without its own toast and
            // reports back, and the counter shows one toast after the last reply.
            FavoriteBatchResult result = new FavoriteBatchResult(targets.size());
            for (Message message : targets.values()) {
                addFavorite(message, false, result::complete);
            }
        });
    }

    @Override
    public boolean canReport(Message message) {
        // A logged-in user is needed to compare the sender against.
        if (message == null || BaseApp.inst().loginCertificate == null) {
            return false;
        }
        String sendID = safe(message.getSendID());
        // Only messages from someone else can be reported: a blank sender, or one equal to the
        // current user ID after trimming, returns false.
        return !TextUtils.isEmpty(sendID) && !sendID.equals(BaseApp.inst().loginCertificate.userID);
    }

    @Override
    public String getReportActionLabel() {
        return text(R.string.report_action);
    }

    @Override
    public void reportMessage(Activity activity, Message message, ConversationInfo conversationInfo) {
        // A finishing activity cannot host the dialog, so this case is reported as a failure.
        if (activity == null || activity.isFinishing() || !canReport(message)) {
            showToast(text(R.string.report_failed));
            return;
        }
        String[] reasons = new String[]{
                text(R.string.report_reason_porn),
                text(R.string.report_reason_fraud),
                text(R.string.report_reason_harass),
                text(R.string.report_reason_spam),
                text(R.string.report_reason_other)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.report_reason_title)
                .setItems(reasons, (dialog, which) -> {
                    String reason = reasons[which];
                    // The last reason asks for detail; with five reasons, which == 4 opens the
                    // detail dialog. The report is sent only if the user confirms there, and
                    // cancelling sends nothing.
                    if (which == reasons.length - 1) {
                        showReportDetailDialog(activity, detail -> {
                            submitReport(message, conversationInfo, reason, detail);
                        });
                        return;
                    }
                    submitReport(message, conversationInfo, reason, null);
                })
                .setNegativeButton(io.openim.android.ouicore.R.string.cancel, null)
                .show();
    }

    /**
     * Plain EditText in a dialog; the callback fires only from the confirm button.
     */
    private void showReportDetailDialog(Activity activity, DetailCallback callback) {
        EditText editText = new EditText(activity);
        // 20 dp converted to pixels for the current screen density.
        int padding = dp(activity, 20);
        editText.setMinLines(3);
        editText.setPadding(padding, padding, padding, padding);
        editText.setHint(R.string.report_detail_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.report_detail_title)
                .setView(editText)
                .setNegativeButton(io.openim.android.ouicore.R.string.cancel, null)
                .setPositiveButton(io.openim.android.ouicore.R.string.sure, (dialog, which) -> {
                    // The detail is trimmed and null text becomes empty, which submitReport then
                    // leaves out of the request.
                    callback.onConfirm(safe(editText.getText() == null ? null : editText.getText().toString()));
                })
                .show();
    }

    private void submitReport(Message message, ConversationInfo conversationInfo, String reason, String detail) {
        String reportedUserID = safe(message.getSendID());
        if (TextUtils.isEmpty(reportedUserID)) {
            showToast(text(R.string.report_failed));
            return;
        }
        // type, reportedUserID, reason and meta are always sent; the fields added below appear
        // only when non-empty or non-zero.
        Parameter parameter = new Parameter()
                .add("type", "message")
                .add("reportedUserID", reportedUserID)
                .add("reason", reason)
                .add("meta", buildReportMeta(message, conversationInfo, reportedUserID));
        String messageID = messageID(message);
        if (!TextUtils.isEmpty(messageID)) {
            parameter.add("messageID", messageID);
        }
        if (!TextUtils.isEmpty(detail)) {
            parameter.add("detail", detail);
        }
        // The message's session type wins; otherwise the conversation type is used, otherwise 0.
        // For example, a message type of 0 with a conversation type of 2 sends 2. A result of 0
        // leaves the field out.
        int sessionType = message.getSessionType() != 0 ? message.getSessionType() : conversationInfo == null ? 0 : conversationInfo.getConversationType();
        if (sessionType != 0) {
            parameter.add("sessionType", sessionType);
        }
        if (message.getContentType() != 0) {
            parameter.add("contentType", message.getContentType());
        }

        // The outcome is shown only as a toast; there is no retry.
        N.API(BusinessService.class)
                .reportContent(parameter.buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(BaseApp.inst()) {
                    @Override
                    protected void onFailure(Throwable e) {
                        showToast(text(R.string.report_failed));
                    }

                    @Override
                    public void onSuccess(Object data) {
                        showToast(text(R.string.report_success));
                    }
                });
    }

    /**
     * Repeats some top-level fields inside meta, in insertion order. senderID keeps the raw
     * sendID, while reportedUserID is the trimmed one. The nickname is stored under two keys.
     */
    private Map<String, Object> buildReportMeta(Message message, ConversationInfo conversationInfo, String reportedUserID) {
        LinkedHashMap<String, Object> meta = new LinkedHashMap<>();
        meta.put("reportedUserID", reportedUserID);
        if (conversationInfo != null) {
            meta.put("conversationID", conversationInfo.getConversationID());
            if (!TextUtils.isEmpty(conversationInfo.getGroupID())) {
                meta.put("groupID", conversationInfo.getGroupID());
            }
            if (!TextUtils.isEmpty(conversationInfo.getUserID())) {
                meta.put("peerUserID", conversationInfo.getUserID());
            }
        }
        if (!TextUtils.isEmpty(message.getClientMsgID())) {
            meta.put("clientMsgID", message.getClientMsgID());
        }
        if (!TextUtils.isEmpty(message.getServerMsgID())) {
            meta.put("serverMsgID", message.getServerMsgID());
        }
        if (!TextUtils.isEmpty(message.getSendID())) {
            meta.put("senderID", message.getSendID());
        }
        if (!TextUtils.isEmpty(message.getSenderNickname())) {
            meta.put("senderNickname", message.getSenderNickname());
            meta.put("reportedNickname", message.getSenderNickname());
        }
        return meta;
    }

    /**
     * Single add: shows its own toast and takes no callback.
     */
    private void addFavorite(Message message) {
        addFavorite(message, true, null);
    }

    /**
     * showResult controls the toasts. A non-null callback gets exactly one call per invocation,
     * whether the ID is missing, the request fails or it succeeds, and the batch counter depends
     * on that.
     */
    private void addFavorite(Message message, boolean showResult, FavoriteResultCallback callback) {
        String id = messageID(message);
        if (TextUtils.isEmpty(id)) {
            if (showResult) {
                showToast(text(R.string.favorite_add_failed));
            }
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("addedAt", System.currentTimeMillis());
        // Serialised with Gson and parsed back with fastjson, so the message is embedded as a
        // nested JSON object rather than as a string.
        item.put("message", JSONObject.parseObject(GsonHel.getGson().toJson(message)));
        item.put("senderID", message.getSendID());
        item.put("senderName", message.getSenderNickname());
        item.put("senderFaceUrl", message.getSenderFaceUrl());
        item.put("contentType", message.getContentType());
        item.put("sendTime", message.getSendTime());

        N.API(BusinessService.class)
                .addFavorite(new Parameter().add("item", item).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(BaseApp.inst()) {
                    @Override
                    protected void onFailure(Throwable e) {
                        if (showResult) {
                            showToast(text(R.string.favorite_add_failed));
                        }
                        if (callback != null) {
                            callback.onComplete(false);
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // The local set changes only after the server confirms.
                        favoriteIds.add(id);
                        if (showResult) {
                            showToast(text(R.string.favorite_added));
                        }
                        if (callback != null) {
                            callback.onComplete(true);
                        }
                    }
                });
    }

    /**
     * Unlike addFavorite, this always shows a toast and has no callback.
     */
    private void removeFavorite(Message message) {
        String id = messageID(message);
        if (TextUtils.isEmpty(id)) {
            showToast(text(R.string.favorite_remove_failed));
            return;
        }
        N.API(BusinessService.class)
                .removeFavorite(new Parameter().add("id", id).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(BaseApp.inst()) {
                    @Override
                    protected void onFailure(Throwable e) {
                        showToast(text(R.string.favorite_remove_failed));
                    }

                    @Override
                    public void onSuccess(Object data) {
                        favoriteIds.remove(id);
                        showToast(text(R.string.favorite_removed));
                    }
                });
    }

    /**
     * Checks the local set only; a message with no ID is never a favorite.
     */
    private boolean isFavorite(Message message) {
        String id = messageID(message);
        return !TextUtils.isEmpty(id) && favoriteIds.contains(id);
    }

    /**
     * Three cases: already loaded, so the task runs at once; a load is in flight, so the task is
     * queued; or nothing has started, so the task is queued and this caller starts the load.
     */
    private void ensureFavoriteIdsLoaded(Runnable onLoaded) {
        boolean shouldLoad;
        synchronized (this) {
            if (favoriteIdsLoaded) {
                if (onLoaded != null) {
                    // Runs inside the lock, on the caller's thread.
                    onLoaded.run();
                }
                return;
            }
            if (onLoaded != null) {
                pendingFavoriteTasks.add(onLoaded);
            }
            // Only the caller that flips the flag sends the request; the others just leave their
            // task in the queue.
            shouldLoad = !loadingFavoriteIds;
            if (shouldLoad) {
                loadingFavoriteIds = true;
            }
        }
        if (!shouldLoad) {
            return;
        }
        // Asks for up to 500 items, and the set holds only what this one response returns.
        N.API(BusinessService.class)
                .listFavorites(new Parameter().add("limit", 500).buildJsonBody())
                .map(BusinessService.turnData())
                .compose(N.IOMain())
                .subscribe(new NetObserver<Object>(BaseApp.inst()) {
                    @Override
                    protected void onFailure(Throwable e) {
                        boolean shouldNotify;
                        synchronized (DemoBusinessActionService.this) {
                            // The failure toast appears only if some action was waiting, so the
                            // prefetch from init fails silently. Resetting the flag lets the next
                            // call retry.
                            shouldNotify = !pendingFavoriteTasks.isEmpty();
                            loadingFavoriteIds = false;
                            pendingFavoriteTasks.clear();
                        }
                        if (shouldNotify) {
                            showToast(text(R.string.favorite_add_failed));
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // The set is replaced rather than merged. Items come from BusinessParsers
                        // using the three keys given, and entries without an ID are skipped.
                        synchronized (favoriteIds) {
                            favoriteIds.clear();
                            List<Map<String, Object>> items = BusinessParsers.extractMapList(data, "items", "list", "data");
                            for (Map<String, Object> item : items) {
                                String id = FavoriteItem.fromObject(item).getId();
                                if (!TextUtils.isEmpty(id)) {
                                    favoriteIds.add(id);
                                }
                            }
                        }
                        List<Runnable> pendingTasks;
                        synchronized (DemoBusinessActionService.this) {
                            favoriteIdsLoaded = true;
                            loadingFavoriteIds = false;
                            // The queue is copied and the lock released before the tasks run.
                            // Because the loaded flag is already set, a task that calls back in
                            // runs at once.
                            pendingTasks = new ArrayList<>(pendingFavoriteTasks);
                            pendingFavoriteTasks.clear();
                        }
                        for (Runnable task : pendingTasks) {
                            task.run();
                        }
                    }
                });
    }

    private String text(int resId) {
        // Falls back to BaseApp if called before init.
        Context context = appContext == null ? BaseApp.inst() : appContext;
        return context.getString(resId);
    }

    private void showToast(String content) {
        // Empty text shows no toast.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        AppNotice.makeText(BaseApp.inst(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * The server ID is preferred and the client ID used as fallback, both trimmed. For example, a
     * blank server ID and client " c1 " give "c1"; a null message gives an empty string.
     */
    private String messageID(Message message) {
        if (message == null) {
            return "";
        }
        String serverID = safe(message.getServerMsgID());
        if (!TextUtils.isEmpty(serverID)) {
            return serverID;
        }
        return safe(message.getClientMsgID());
    }

    private String safe(String value) {
        // Null becomes empty and other values are trimmed, so blank IDs fail the isEmpty checks.
        return value == null ? "" : value.trim();
    }

    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 20 dp at density 2.75 gives Math.round(55.0) = 55 px.
        return Math.round(value * density);
    }

    private interface DetailCallback {
        void onConfirm(String detail);
    }

    private interface FavoriteResultCallback {
        void onComplete(boolean success);
    }

    /**
     * Counts down the outstanding adds of one batch. One success is enough for the added toast;
     * for example, 3 targets with 1 success and 2 failures shows "added", and only all failures
     * show the failed toast.
     */
    private final class FavoriteBatchResult {
        private int remaining;
        private int successCount;

        private FavoriteBatchResult(int total) {
            remaining = total;
        }

        private void complete(boolean success) {
            if (success) {
                successCount++;
            }
            remaining--;
            // remaining reaches 0 once, so the toast is shown a single time per batch.
            if (remaining == 0) {
                showToast(text(successCount > 0 ? R.string.favorite_added : R.string.favorite_add_failed));
            }
        }
    }
}
