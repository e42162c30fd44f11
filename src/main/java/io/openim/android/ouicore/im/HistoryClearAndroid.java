/*
 * Connects the history-clear runtime to Android, the OpenIM SDK and Realm, all for the account in
 * BaseApp's login certificate. Clear records come from a paged server call, and local messages are
 * found through SDK local search and removed one by one. Matching status-bar notifications are
 * cancelled, and Realm call rows are pruned in bounded, resumable batches. Before touching SDK
 * data, each method checks that the SDK's login user is the expected owner, and it reports
 * problems through the callback's failure() instead of throwing. One private preferences file
 * holds both account state and the call-cleanup cursors, under different key prefixes.
 */
package io.openim.android.ouicore.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SearchResultItem;
import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** Android SDK/Realm adapter for history clearing. */
final class HistoryClearAndroid implements HistoryClearManager.Runtime {
    /**
     * Keys written by load/save start with "account:" and cleanup cursors start with
     * "realm-cursor:", so the two kinds of key cannot overwrite each other.
     */
    private static final String PREFS = "account_history_clear_floors_v1";
    public interface Service {
        @POST("message/history/clears/sync") Observable<ResponseBody> sync(@Header("token") String token, @Body RequestBody body);
    }

    /**
     * Yields null while no app instance exists, which the callers below treat as being logged out.
     */
    private LoginCertificate certificate() { return BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate; }
    /**
     * A null userID becomes "", so owner comparisons elsewhere never meet a null.
     */
    @Override public String userID() { LoginCertificate cert = certificate(); return cert != null ? Objects.toString(cert.userID, "") : ""; }
    @Override public String sessionIdentity() {
        LoginCertificate cert = certificate();
        // Joins both tokens, so the identity changes if either one changes; for example chatToken
        // "a" with a null imToken gives "a:".
        return cert != null ? Objects.toString(cert.chatToken, "") + ":" + Objects.toString(cert.imToken, "") : "";
    }
    /**
     * Mode 0 is the private mode, and a missing key reads as "".
     */
    @Override public String load(String key) { return BaseApp.inst().getSharedPreferences(PREFS, 0).getString("account:" + key, ""); }
    /**
     * commit writes synchronously and returns whether the write succeeded, so the caller can see a
     * failed save.
     */
    @Override public boolean save(String key, String value) { return BaseApp.inst().getSharedPreferences(PREFS, 0).edit().putString("account:" + key, value).commit(); }
    @Override public String conversationID(Message message, String owner) {
        // Only resolve for the account the SDK is logged in as.
        if (message == null || HistoryClearPolicy.empty(owner) || !sdkOwnsAccount(owner)) return "";
        int sessionType = message.getSessionType();
        String target;
        // Session type 1 is a single chat.
        if (sessionType == 1) {
            // The peer is whichever side is not the owner; for example owner "u1", sender "u1" and
            // receiver "u2" give target "u2", while a message naming neither side gives "".
            if (owner.equals(message.getSendID())) target = message.getRecvID();
            else if (owner.equals(message.getRecvID())) target = message.getSendID();
            else return "";
        }
        else target = message.getGroupID();
        if (HistoryClearPolicy.empty(target)) return "";
        try {
            // An exception thrown by the SDK is turned into "" so callers only have to test for
            // empty.
            return OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(target, sessionType);
        } catch (RuntimeException exception) { return ""; }
    }
    /**
     * Asks the server for up to 100 clear records that come after the given conversation ID, which
     * serves as the paging cursor.
     */
    @Override public void sync(String afterConversationID, HistoryClearManager.Callback<JSONObject> done) {
        LoginCertificate cert = certificate();
        String token = cert == null ? "" : cert.chatToken;
        // With no chat token the call fails at once and makes no network request.
        if (HistoryClearPolicy.empty(token)) { done.failure(); return; }
        // The raw body is read as a string, limited to 12 seconds and scheduled through N.IOMain;
        // a network error or unparseable JSON both end in failure().
        N.API(Service.class).sync(token, new Parameter()
                .add("afterConversationID", afterConversationID).add("limit", 100).buildJsonBody())
                .map(ResponseBody::string).timeout(12, TimeUnit.SECONDS).compose(N.IOMain())
                .subscribe(new NetObserver<String>("HistoryClearSync") {
                    @Override protected void onFailure(Throwable error) { done.failure(); }
                    @Override public void onSuccess(String body) {
                        try { done.success(JSON.parseObject(body)); } catch (RuntimeException e) { done.failure(); }
                    }
                });
    }
    /**
     * Returns one page of at most 100 local messages of the listed content types, passing the
     * caller's cursor and criterion straight into the SDK search.
     */
    @Override public void history(String conversationID, int cursor, int criterion, HistoryClearManager.Callback<HistoryClearManager.Page> done) {
        if (!sdkOwnsAccount(userID())) { done.failure(); return; }
        // Message content types included in the local search.
        List<Integer> exactHistoryTypes = Arrays.asList(
                101, 102, 103, 104,
                105, 106, 107, 108,
                109, 110, 114);
        // The search can return items from other conversations, so only items whose conversation
        // ID matches exactly are kept.
        OpenIMClient.getInstance().messageManager.searchLocalMessages(new OnBase<SearchResult>() {
            @Override public void onError(int errCode, String errMsg) { done.failure(); }
            @Override public void onSuccess(SearchResult data) {
                if (data == null) {
                    done.failure();
                    return;
                }
                List<Message> exactMessages = new ArrayList<>();
                if (data.getSearchResultItems() != null) {
                    for (SearchResultItem item : data.getSearchResultItems()) {
                        if (item != null && conversationID.equals(item.getConversationID())
                                && item.getMessageList() != null) {
                            exactMessages.addAll(item.getMessageList());
                        }
                    }
                }
                // The page counts as the last when fewer than 100 messages survive the filter; 37
                // messages gives true, while exactly 100 gives false and the caller must ask
                // again.
                done.success(new HistoryClearManager.Page(exactMessages, exactMessages.size() < 100));
            }
        }, conversationID, Collections.emptyList(), 0,
                Collections.emptyList(), exactHistoryTypes, criterion, 0, cursor, 100);
    }
    /**
     * Deletes one message by its client message ID and reports success with a null value.
     */
    @Override public void deleteLocal(String conversationID, Message message, HistoryClearManager.Callback<Void> done) {
        if (!sdkOwnsAccount(userID())) { done.failure(); return; }
        OpenIMClient.getInstance().messageManager.deleteMessageFromLocalStorage(conversationID, message.getClientMsgID(), new OnBase<String>() {
            @Override public void onError(int errCode, String errMsg) { done.failure(); }
            @Override public void onSuccess(String data) { done.success(null); }
        });
    }

    /**
     * Cancels an active notification only if its category is "msg", its conversation extra equals
     * conversationID, and its client or server message ID matches the message; an empty ID on the
     * message never matches.
     */
    @Override public void cancelNotification(String conversationID, Message message) {
        if (BaseApp.inst() == null) return;
        NotificationManager manager = (NotificationManager)
                BaseApp.inst().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            for (StatusBarNotification status : manager.getActiveNotifications()) {
                Notification notification = status.getNotification();
                if (notification == null || !"msg".equals(
                        notification.category)) continue;
                Bundle extras = notification.extras;
                if (extras == null || !conversationID.equals(extras.getString(
                        "io.openim.android.notification.CONVERSATION_ID"))) continue;
                if ((!HistoryClearPolicy.empty(message.getClientMsgID())
                        && message.getClientMsgID().equals(extras.getString(
                        "io.openim.android.notification.CLIENT_MESSAGE_ID")))
                        || (!HistoryClearPolicy.empty(message.getServerMsgID())
                        && message.getServerMsgID().equals(extras.getString(
                        "io.openim.android.notification.SERVER_MESSAGE_ID")))) {
                    manager.cancel(status.getTag(), status.getId());
                }
            }
        } catch (RuntimeException ignored) {
            warning("Unable to inspect exact message notifications");
        }
    }

    /**
     * Deletes the owner's Realm call rows that belong to the floor's single chat and fall under
     * the floor, looking at no more than 500 rows per call and resuming from a stored offset. It
     * returns how many rows were deleted.
     */
    @Override public int cleanupCalls(String owner, HistoryClearPolicy.Floor floor) {
        BaseApp inst = BaseApp.inst();
        if (inst == null || !owner.equals(userID())) return 0;
        Realm realm = inst.realm;
        if (realm == null || realm.isClosed() || !ownsRealm(realm, owner)) return 0;
        // The owner's length makes the key unambiguous: owner "ab" with conversation "c" gives
        // "2:abc", while owner "a" with "bc" gives "1:abc".
        String key = "realm-cursor:" + owner.length() + ":" + owner + floor.conversationID;
        JSONObject state = HistoryClearPolicy.object(inst.getSharedPreferences(PREFS, 0)
                .getString(key, ""));
        // Durable Realm progress is useful only for the exact local floor it measured.
        int saved = state != null && state.getLongValue("clearSeq") == floor.clearSeq
                && state.getLongValue("clearedAt") == floor.clearedAt
                ? Math.max(0, state.getIntValue("offset")) : 0;
        // One-element arrays let the transaction lambda hand its results back out.
        final int[] position = {saved};
        final int[] deleted = {0};
        realm.executeTransaction(transaction -> {
            // Checks again inside the transaction in case the account or the Realm instance
            // changed; returning here leaves the saved offset and a count of 0.
            if (!owner.equals(userID()) || realm != inst.realm) return;
            // Covers rows whose date is above 0 and at most clearedAt.
            RealmResults<CallHistory> matches = transaction.where(CallHistory.class)
                    .greaterThan("date", 0L).lessThanOrEqualTo("date", floor.clearedAt).findAll();
            // The start is limited to the current result size in case rows were removed since the
            // offset was saved, and the budget limits the work to 500 iterations.
            int cursor = Math.min(position[0], matches.size()), budget = 500;
            while (cursor < matches.size() && budget-- > 0) {
                CallHistory call = matches.get(cursor);
                // After a delete the cursor is not advanced, so the next pass reads the same index
                // again.
                if (call == null) { cursor++; continue; }
                // A synthetic single-chat message lets call rows go through the same
                // conversation-ID resolution used for chat messages.
                Message synthetic = new Message();
                synthetic.setSessionType(1);
                synthetic.setSendID(owner);
                synthetic.setRecvID(call.getUserID());
                if (!floor.conversationID.equals(conversationID(synthetic, owner)))
                    { cursor++; continue; }
                // The helper derives an upper bound on when the call ended from its date, duration
                // and failed flag, and shouldKeepCall compares that bound with the floor.
                long upperBound = HistoryClearPolicy.legacyCallEndUpperBound(call.getDate(),
                        call.getDuration(), call.getFailedState() > 0);
                if (HistoryClearPolicy.shouldKeepCall(floor, upperBound, false)) { cursor++; continue; }
                call.deleteFromRealm();
                deleted[0]++;
            }
            // Reaching the end resets the offset to 0; otherwise the position is kept so the next
            // run resumes there.
            position[0] = cursor >= matches.size() ? 0 : cursor;
        });
        // The cursor is saved even after an early return, and a failed commit is only logged.
        JSONObject safePersisted = new JSONObject();
        safePersisted.put("clearSeq", floor.clearSeq);
        safePersisted.put("clearedAt", floor.clearedAt);
        safePersisted.put("offset", position[0]);
        if (!inst.getSharedPreferences(PREFS, 0).edit()
                .putString(key, safePersisted.toJSONString()).commit()) {
            warning("Call cleanup cursor persistence failed");
        }
        return deleted[0];
    }

    /**
     * Builds the file name expected for this owner, "open_im_db_" followed by 24 lowercase hex
     * characters from the first 12 bytes of the SHA-256 of the trimmed owner ID and then ".realm",
     * and compares it with the open Realm's file name.
     */
    private boolean ownsRealm(Realm realm, String owner) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(owner.trim()
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("open_im_db_");
            for (int i = 0; i < 12; i++) {
                // Each byte adds its high nibble and then its low nibble, so 0x3F adds "3f".
                hex.append(Character.forDigit((digest[i] >> 4) & 15, 16))
                        .append(Character.forDigit(digest[i] & 15, 16));
            }
            return hex.append(".realm").toString()
                    .equals(realm.getConfiguration().getRealmFileName());
        } catch (Exception error) {
            warning("Unable to prove call history Realm ownership");
            return false;
        }
    }

    /**
     * Returns true only when the SDK's current login user equals owner; an empty owner or an SDK
     * exception gives false.
     */
    private boolean sdkOwnsAccount(String owner) {
        if (HistoryClearPolicy.empty(owner)) return false;
        try {
            return owner.equals(OpenIMClient.getInstance().getLoginUserID());
        } catch (RuntimeException error) {
            return false;
        }
    }
    /**
     * Hands the action to the UI handler's queue.
     */
    @Override public void post(Runnable action) { Common.UIHandler.post(action); }
    @Override public void warning(String message) { L.w("HistoryClear", message); }
}
