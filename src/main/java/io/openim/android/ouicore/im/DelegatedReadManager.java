/*
 * Keeps a list of read receipts for each signed-in user and marks that user's sent messages in si_
 * conversations as read. Receipts arrive in two ways: a business notification through
 * handleBusinessNotification, or a server query that syncForMessages issues in pages of up to 100
 * message IDs. Both paths validate through DelegatedReadPayloadParser, merge through upsert, save
 * the whole list to shared preferences and post change events to listeners on the UI handler. The
 * singleton's monitor guards the receipt list, the in-flight batch keys and the loaded user.
 * ensureCurrentUserLoaded runs before receipts are read or merged, so a user switch drops that
 * state and reloads it.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

/**
 * 委托已读语义。
 * 服务端提供业务已读回执，本地模块负责匹配、持久化和会话过滤。
 */
public final class DelegatedReadManager {
    private static final String TAG = "DelegatedRead";
    private static final String PREFERENCES = "delegated_reads";
    private static final int PAGE_SIZE = 100;
    /**
     * Cap on stored receipts; upsert drops the oldest entries beyond it.
     */
    private static final int MAX_PERSISTED_RECEIPTS = 2000;

    private static final DelegatedReadManager INSTANCE = new DelegatedReadManager();

    public static DelegatedReadManager getInstance() {
        return INSTANCE;
    }

    public static final class Receipt {
        public String eventID = "";
        public String conversationID = "";
        public String userID = "";
        public String readByUserID = "";
        public String clientMsgID = "";
        public String serverMsgID = "";
        public long sentAt;
        public long readAt;
    }

    public interface Listener {
        void onDelegatedReadsChanged(Set<String> conversationIDs);

        default void onDelegatedReadResyncRequested() {
        }
    }

    /**
     * Copy-on-write lets the loops on the UI thread iterate while listeners are added or removed
     * from other threads.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Receipt> receipts = new ArrayList<>();
    /**
     * Keys of server queries that are still running, built from the conversation ID plus a hash of
     * the ID page, so an identical page is not requested twice at once.
     */
    private final Set<String> inFlightBatches = new HashSet<>();
    /**
     * User whose receipts are in memory. Empty means none, and a mismatch with the current login
     * triggers a reload.
     */
    private String loadedUserID = "";

    private DelegatedReadManager() {
    }

    public void addListener(Listener listener) {
        // Skips null and duplicates, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns true for any delegated-read notification, whether or not it changed anything, and
     * false for every other payload.
     */
    public synchronized boolean handleBusinessNotification(String rawPayload) {
        if (!DelegatedReadPayloadParser.isDelegatedReadNotification(rawPayload)) {
            return false;
        }
        Receipt receipt = DelegatedReadPayloadParser.parseBusinessNotification(rawPayload);
        ensureCurrentUserLoaded();
        // Unparseable receipts and receipts for a user other than the loaded one are ignored.
        if (receipt == null || !TextUtils.equals(loadedUserID, receipt.userID)) {
            // The notification is still consumed even when it is not applied.
            return true;
        }
        // Persist and notify only when upsert actually stored a newer receipt.
        if (upsert(receipt)) {
            persist();
            notifyChanged(receipt.conversationID);
        }
        return true;
    }

    public synchronized void applyToMessages(String conversationID, List<Message> messages) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            applyToMessage(conversationID, message);
        }
    }

    /**
     * Marks the message read only when all of these hold: the loaded user sent it, the
     * conversation is not retired, history clearing keeps the message, and a stored receipt for
     * its client ID names the message's receiver as the reader.
     */
    public synchronized void applyToMessage(String conversationID, Message message) {
        if (message == null || TextUtils.isEmpty(conversationID)) {
            return;
        }
        ensureCurrentUserLoaded();
        if (TextUtils.isEmpty(loadedUserID) || !TextUtils.equals(loadedUserID, message.getSendID())) {
            return;
        }
        if (IdentityRetirementManager.getInstance().isRetiredConversation(conversationID)
                || !HistoryClearManager.getInstance().shouldKeep(conversationID, message)) {
            return;
        }
        Receipt receipt = find(conversationID, message.getClientMsgID());
        // A receipt naming any reader other than the receiver leaves the message unread.
        if (receipt != null && TextUtils.equals(receipt.readByUserID, message.getRecvID())) {
            message.setRead(true);
        }
    }

    /**
     * Conversations without the si_ prefix are skipped here. The parser also rejects receipts for
     * such IDs.
     */
    public void syncForMessages(String conversationID, List<Message> messages) {
        if (TextUtils.isEmpty(conversationID) || !conversationID.startsWith("si_")
                || messages == null || messages.isEmpty()) {
            return;
        }
        List<String> clientMsgIDs = new ArrayList<>();
        // State is read under the lock, but the requests below are issued outside it, so response
        // callbacks on other threads are not held up by this caller.
        synchronized (this) {
            ensureCurrentUserLoaded();
            if (TextUtils.isEmpty(loadedUserID)) {
                return;
            }
            for (Message message : messages) {
                if (message == null || !TextUtils.equals(loadedUserID, message.getSendID())
                        || TextUtils.isEmpty(message.getClientMsgID())) {
                    continue;
                }
                applyToMessage(conversationID, message);
                // Removes duplicate IDs while keeping first-seen order, so a repeated message does
                // not enlarge a page.
                if (!clientMsgIDs.contains(message.getClientMsgID())) {
                    clientMsgIDs.add(message.getClientMsgID());
                }
            }
        }
        // Example: 250 unique IDs become the ranges 0–100, 100–200 and 200–250, each sent as a
        // separate request.
        for (int offset = 0; offset < clientMsgIDs.size(); offset += PAGE_SIZE) {
            int end = Math.min(offset + PAGE_SIZE, clientMsgIDs.size());
            syncBatch(conversationID, new ArrayList<>(clientMsgIDs.subList(offset, end)));
        }
    }

    /**
     * Clears memory only. Persisted receipts stay and are reloaded when a user is next resolved.
     */
    public synchronized void clearSession() {
        loadedUserID = "";
        receipts.clear();
        inFlightBatches.clear();
    }

    /**
     * Only asks listeners to refetch; no receipt state changes here.
     */
    public void requestResync() {
        Common.UIHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onDelegatedReadResyncRequested();
            }
        });
    }

    private void syncBatch(String conversationID, List<String> clientMsgIDs) {
        if (clientMsgIDs.isEmpty()) {
            return;
        }
        // Equal page contents in the same conversation produce the same key, and add returns false
        // while that key is already in flight.
        String batchKey = conversationID + ':' + clientMsgIDs.hashCode();
        synchronized (this) {
            if (!inFlightBatches.add(batchKey)) {
                return;
            }
        }
        Parameter parameter = new Parameter()
                .add("conversationID", conversationID)
                .add("clientMsgIDs", clientMsgIDs);
        N.API(OneselfService.class)
                .syncDelegatedReads(parameter.buildJsonBody())
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(new NetObserver<String>(TAG) {
                    @Override
                    protected void onFailure(Throwable e) {
                        finishBatch(batchKey);
                        L.w(TAG, "receipt sync unavailable");
                    }

                    @Override
                    public void onSuccess(String body) {
                        Set<String> changed = new LinkedHashSet<>();
                        try {
                            JSONObject root = JSON.parseObject(body);
                            // Returning inside try still runs finally, so the batch key is
                            // released on an error code too.
                            if (root == null || root.getIntValue("errCode") != 0) {
                                return;
                            }
                            JSONObject data = root.getJSONObject("data");
                            JSONArray values = data == null ? null : data.getJSONArray("receipts");
                            synchronized (DelegatedReadManager.this) {
                                ensureCurrentUserLoaded();
                                if (values != null) {
                                    for (Object value : values) {
                                        Receipt receipt = DelegatedReadPayloadParser.parseReceipt(value);
                                        // Only receipts for the loaded user and for the
                                        // conversation this request asked about are merged.
                                        if (receipt != null
                                                && TextUtils.equals(loadedUserID, receipt.userID)
                                                && TextUtils.equals(conversationID, receipt.conversationID)
                                                && upsert(receipt)) {
                                            changed.add(receipt.conversationID);
                                        }
                                    }
                                }
                                // A single persist covers the whole response rather than one per
                                // receipt.
                                if (!changed.isEmpty()) {
                                    persist();
                                }
                            }
                        } catch (Exception e) {
                            L.w(TAG, "invalid receipt sync response");
                        } finally {
                            finishBatch(batchKey);
                        }
                        // Notifications go out after the lock is released, and notifyChanged posts
                        // each one to the UI handler.
                        for (String changedID : changed) {
                            notifyChanged(changedID);
                        }
                    }
                });
    }

    private synchronized void finishBatch(String batchKey) {
        inFlightBatches.remove(batchKey);
    }

    /**
     * Keeps at most one receipt per conversation and client message ID, replacing it only when
     * readAt is strictly newer, and the replacement moves to the end. Example: with a stored
     * readAt of 50, an incoming 40 or 50 is rejected and an incoming 60 replaces it. Overflow
     * removes index 0, the oldest insert, so 2001 entries become 2000.
     */
    private boolean upsert(Receipt updated) {
        Receipt existing = find(updated.conversationID, updated.clientMsgID);
        if (existing != null) {
            if (existing.readAt >= updated.readAt) {
                return false;
            }
            receipts.remove(existing);
        }
        receipts.add(updated);
        while (receipts.size() > MAX_PERSISTED_RECEIPTS) {
            receipts.remove(0);
        }
        return true;
    }

    private Receipt find(String conversationID, String clientMsgID) {
        if (TextUtils.isEmpty(clientMsgID)) {
            return null;
        }
        // Scans from the newest end. upsert keeps each key unique, so the first hit is the only
        // one.
        for (int index = receipts.size() - 1; index >= 0; index--) {
            Receipt receipt = receipts.get(index);
            if (TextUtils.equals(conversationID, receipt.conversationID)
                    && TextUtils.equals(clientMsgID, receipt.clientMsgID)) {
                return receipt;
            }
        }
        return null;
    }

    private void notifyChanged(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) {
            return;
        }
        // Each post gets its own set, so later calls cannot change what an earlier event delivers.
        Set<String> changed = new HashSet<>();
        changed.add(conversationID);
        Common.UIHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onDelegatedReadsChanged(changed);
            }
        });
    }

    /**
     * On a user change, memory and in-flight keys are dropped and the new user's stored list is
     * loaded. Responses still arriving for the previous user's pages are then filtered out by the
     * userID check.
     */
    private synchronized void ensureCurrentUserLoaded() {
        String userID = currentUserID();
        if (TextUtils.equals(userID, loadedUserID)) {
            return;
        }
        loadedUserID = userID;
        receipts.clear();
        inFlightBatches.clear();
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        try {
            String body = preferences().getString(cacheKey(userID), "");
            if (!TextUtils.isEmpty(body)) {
                List<Receipt> stored = JSON.parseArray(body, Receipt.class);
                if (stored != null) {
                    receipts.addAll(stored);
                }
            }
        } catch (Exception e) {
            // A corrupt cache starts the user with no receipts instead of failing.
            L.w(TAG, "discard invalid receipt cache");
        }
        // Drops stored entries whose userID differs from the user the key belongs to.
        for (Iterator<Receipt> iterator = receipts.iterator(); iterator.hasNext(); ) {
            if (!TextUtils.equals(userID, iterator.next().userID)) {
                iterator.remove();
            }
        }
    }

    private synchronized void persist() {
        if (TextUtils.isEmpty(loadedUserID)) {
            return;
        }
        // Writes the whole list as JSON under the user's key. apply commits the write
        // asynchronously.
        preferences().edit().putString(cacheKey(loadedUserID), JSON.toJSONString(receipts)).apply();
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
    }

    /**
     * One preference entry per user keeps receipts from different accounts apart.
     */
    private String cacheKey(String userID) {
        return "receipts_" + userID;
    }
}
