/*
 * Turns a friend-removal business notification into a local, read, single-chat custom message and
 * announces it to observers. handleBusinessNotification parses the payload and keeps only notices
 * addressed to the logged-in user. It then skips the notice if its event ID is already pending or
 * was already handled; handled IDs are kept per account in SharedPreferences. It builds a message
 * whose client ID is derived from the event ID and inserts it into local storage. Only a
 * successful insert moves the ID from pending to handled and persists it, while a failed insert
 * frees the ID so a later delivery can retry. Both ID sets are guarded by the instance lock, which
 * the SDK callbacks take again when they run.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.NotificationElem;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class FriendRemovalNoticeManager {
    private static final String TAG = "FriendRemovalNotice";
    private static final String PREFERENCES = "friend_removal_notices";
    private static final String DEFAULT_NOTICE = "对方已将您的好友关系解除";
    /**
     * Cap on remembered event IDs per account; insertion order of the LinkedHashSet makes the
     * first element the oldest, which is evicted first.
     */
    private static final int MAX_PROCESSED_EVENTS = 500;
    private static final FriendRemovalNoticeManager INSTANCE = new FriendRemovalNoticeManager();

    /**
     * Event IDs whose local insert has not yet reported back, so a duplicate delivery arriving
     * before the callback is ignored.
     */
    private final Set<String> inFlightEventIds = new LinkedHashSet<>();
    private final LinkedHashSet<String> processedEventIds = new LinkedHashSet<>();
    /**
     * Account whose processed IDs are currently in memory; starts empty so the first real user
     * triggers a load.
     */
    private String loadedUserID = "";

    private FriendRemovalNoticeManager() {
    }

    public static FriendRemovalNoticeManager getInstance() {
        return INSTANCE;
    }

    public synchronized void handleBusinessNotification(String payload) {
        FriendRemovalPayloadParser.Notice notice =
                FriendRemovalPayloadParser.parseBusinessNotification(payload);
        if (notice == null) {
            return;
        }
        String currentUserID = currentUserID();
        // Notices for another account, or arriving while nobody is logged in, are dropped before
        // any cache is touched.
        if (TextUtils.isEmpty(currentUserID)
                || !TextUtils.equals(currentUserID, notice.recipientUserID)) {
            return;
        }
        ensureLoaded(currentUserID);
        // add returns false when the ID is already pending, so only the first of two overlapping
        // deliveries proceeds.
        if (processedEventIds.contains(notice.eventID) || !inFlightEventIds.add(notice.eventID)) {
            return;
        }

        Message message = buildNoticeMessage(notice);
        if (message == null) {
            // Releases the ID because nothing was inserted, letting a later delivery try again.
            inFlightEventIds.remove(notice.eventID);
            return;
        }

        OpenIMClient.getInstance().messageManager.insertSingleMessageToLocalStorage(
                new OnBase<String>() {
                    @Override
                    public void onError(int code, String detail) {
                        synchronized (FriendRemovalNoticeManager.this) {
                            inFlightEventIds.remove(notice.eventID);
                        }
                        L.w(TAG,
                                "insert notice failed: " + code + "-" + detail);
                    }

                    @Override
                    public void onSuccess(String data) {
                        synchronized (FriendRemovalNoticeManager.this) {
                            inFlightEventIds.remove(notice.eventID);
                            // The recipient, not the loaded account, decides where the ID is
                            // stored, so a switch during the insert still records it under the
                            // right account.
                            markProcessed(notice.recipientUserID, notice.eventID);
                        }
                        // Login is re-read because the account may have changed while the insert
                        // was pending; only the active account's observers hear about it.
                        if (TextUtils.equals(currentUserID(), notice.recipientUserID)) {
                            Obs.newMessage(10008, message);
                        }
                        L.i(TAG,
                                "friend removal notice inserted: eventID=" + notice.eventID);
                    }
                },
                message,
                notice.initiatorUserID,
                currentUserID
        );
    }

    private Message buildNoticeMessage(FriendRemovalPayloadParser.Notice notice) {
        try {
            // An empty notice text falls back to DEFAULT_NOTICE, and that chosen text is what goes
            // into both the payload and the tips.
            String noticeText = TextUtils.isEmpty(notice.noticeText)
                    ? DEFAULT_NOTICE
                    : notice.noticeText;
            JSONObject data = new JSONObject();
            data.put("eventID", notice.eventID);
            data.put("conversationID", notice.conversationID);
            data.put("initiatorUserID", notice.initiatorUserID);
            data.put("recipientUserID", notice.recipientUserID);
            data.put("noticeText", noticeText);
            data.put("occurredAt", notice.occurredAt);

            // The same serialized wrapper is written into the custom element's data, the ex field
            // and the notification detail.
            JSONObject wrapper = new JSONObject();
            wrapper.put("customType", IMUtil.CUSTOM_FRIEND_REMOVED_HINT);
            wrapper.put("data", data);
            String rawPayload = wrapper.toJSONString();

            Message message = OpenIMClient.getInstance().messageManager.createCustomMessage(
                    rawPayload, "", "");
            if (message == null) {
                return null;
            }
            CustomElem customElem = message.getCustomElem();
            // If the created message carries no custom element, one is attached so the payload can
            // still be set.
            if (customElem == null) {
                customElem = new CustomElem();
                message.setCustomElem(customElem);
            }
            customElem.setData(rawPayload);
            message.setEx(rawPayload);

            NotificationElem notificationElem = new NotificationElem();
            notificationElem.setDefaultTips(noticeText);
            notificationElem.setDetail(rawPayload);
            message.setNotificationElem(notificationElem);

            message.setSessionType(1);
            message.setSendID(notice.initiatorUserID);
            message.setRecvID(notice.recipientUserID);
            // The ID depends only on the event ID, so a redelivered event produces the same client
            // message ID.
            message.setClientMsgID(stableClientMsgID(notice.eventID));
            message.setSendTime(normalizeOccurredAt(notice.occurredAt));
            message.setStatus(2);
            message.setRead(true);
            return message;
        } catch (Exception exception) {
            L.w(TAG, "build notice failed: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Example: 1700000000 is below 10^12 and becomes 1700000000000; 1700000000000 is kept; 0 or a
     * negative value becomes the current time.
     */
    private long normalizeOccurredAt(long value) {
        if (value <= 0) {
            return System.currentTimeMillis();
        }
        // Values below 10^12 are treated as seconds and converted to milliseconds.
        return value < 1000000000000L ? value * 1000L : value;
    }

    private String stableClientMsgID(String eventID) {
        // nameUUIDFromBytes is deterministic for the same bytes; with dashes removed the result is
        // 32 hex characters after the fixed prefix.
        String digest = UUID.nameUUIDFromBytes(eventID.getBytes(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "");
        return "friend_removed_" + digest;
    }

    /**
     * Switching accounts clears both sets, so a callback still pending for the previous account
     * removes nothing from the pending set.
     */
    private synchronized void ensureLoaded(String userID) {
        if (TextUtils.equals(userID, loadedUserID)) {
            return;
        }
        loadedUserID = userID;
        inFlightEventIds.clear();
        processedEventIds.clear();
        if (TextUtils.isEmpty(userID)) {
            return;
        }
        try {
            // The stored value is a JSON array of event ID strings; a missing key or an unparsable
            // value leaves the set empty.
            String stored = preferences().getString(eventsKey(userID), "");
            if (TextUtils.isEmpty(stored)) {
                return;
            }
            List<String> values = JSON.parseArray(stored, String.class);
            if (values != null) {
                processedEventIds.addAll(values);
            }
        } catch (Exception exception) {
            L.w(TAG, "discard invalid notice cache: " + exception.getMessage());
        }
    }

    /**
     * Empty IDs are ignored; for the loaded account the in-memory set is updated, trimmed and
     * written back whole.
     */
    private synchronized void markProcessed(String userID, String eventID) {
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(userID)) {
            return;
        }
        // Events for an account other than the loaded one are stored under that account's key.
        if (!TextUtils.equals(userID, loadedUserID)) {
            persistEventForInactiveUser(userID, eventID);
            return;
        }
        processedEventIds.add(eventID);
        // Example: adding a 501st ID removes the oldest one, leaving 500; re-adding an existing ID
        // keeps its old position.
        while (processedEventIds.size() > MAX_PROCESSED_EVENTS) {
            processedEventIds.remove(processedEventIds.iterator().next());
        }
        // apply commits the in-memory preferences change immediately and writes to disk
        // asynchronously.
        preferences()
                .edit()
                .putString(eventsKey(loadedUserID), JSON.toJSONString(processedEventIds))
                .apply();
    }

    /**
     * Read-modify-write of another account's stored list that leaves the in-memory sets of the
     * loaded account untouched.
     */
    private void persistEventForInactiveUser(String userID, String eventID) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        try {
            String stored = preferences().getString(eventsKey(userID), "");
            if (!TextUtils.isEmpty(stored)) {
                List<String> parsedValues = JSON.parseArray(stored, String.class);
                if (parsedValues != null) {
                    values.addAll(parsedValues);
                }
            }
        } catch (Exception ignored) {
            // A corrupt cache is discarded and replaced with the newest event.
        }
        values.add(eventID);
        while (values.size() > MAX_PROCESSED_EVENTS) {
            values.remove(values.iterator().next());
        }
        preferences().edit().putString(eventsKey(userID), JSON.toJSONString(values)).apply();
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The key uses the hex of String.hashCode; for example the user ID "a" hashes to 97, giving
     * "events_61".
     */
    private String eventsKey(String userID) {
        return "events_" + Integer.toHexString(userID.hashCode());
    }

    /**
     * Returns an empty string when no login certificate exists, which the caller treats as no
     * logged-in user.
     */
    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null
                ? "" : BaseApp.inst().loginCertificate.userID;
    }
}
