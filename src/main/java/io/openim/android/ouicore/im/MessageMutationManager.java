/*
 * Keeps a per-account list of message edits and deletions, collected from business notifications,
 * local edit and delete calls, and a paged server sync, and saves it to SharedPreferences. When
 * messages are shown, it applies that list to them: deleted ones are hidden and edited ones get
 * rewritten text, custom or picture content. The mutation list, the sync cursor and the
 * live-location deletion index are shared state guarded by the instance monitor. Every public
 * entry point first calls ensureCurrentUserLoaded, which swaps in the right account's state and
 * bumps a generation counter so that sync callbacks started for an earlier account are ignored.
 * Listeners hear about changed conversation ids later, through a post to the UI handler.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.identity.RetiredMessageGuard;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.TextElem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

/** Tracks message edits and deletions per account, persisted locally and synced from the server. */
public final class MessageMutationManager {
    private static final String TAG = "MessageMutation";
    private static final String PREFERENCES = "message_mutations";
    /**
     * Sent as the limit of each sync request, so one request returns at most this many mutations.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Cap on the in-memory and persisted list; upsert drops entries from the front, the oldest
     * inserted, once the size goes past it.
     */
    private static final int MAX_PERSISTED_MUTATIONS = 1500;
    private static final MessageMutationManager INSTANCE = new MessageMutationManager();

    /**
     * Receives a copy of the changed conversation ids; the set can be empty when a local change
     * had no conversation id.
     */
    public interface Listener {
        void onMessageMutationsChanged(Set<String> conversationIds);
    }

    /**
     * Kept in insertion order with the newest at the end; lookups scan backwards so the most
     * recently inserted match wins, and trimming removes from index 0.
     */
    private final List<MessageMutationPayloadParser.Mutation> mutations = new ArrayList<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Account whose state is in memory; an empty value means no login, and then the persist
     * methods write nothing.
     */
    private String loadedUserId = "";
    /**
     * Makes sure at most one main-thread save of the location deletion index is pending at a time.
     */
    private boolean locationPersistQueued;
    /**
     * Incremented on every account switch; syncPage captures it so responses that arrive after a
     * switch are dropped.
     */
    private long accountGeneration;
    /**
     * Together with cursorServerMsgId this is the resume point sent to the server; 0 and "" make
     * the sync start from the beginning.
     */
    private long cursorUpdatedAt;
    private String cursorServerMsgId = "";
    /**
     * Set when a sender picture refresh arrives during a running sync; the finished sync then
     * starts exactly one more pass.
     */
    private boolean syncAgainRequested;
    private LiveLocationDeletionIndex locationDeletions = new LiveLocationDeletionIndex();
    /**
     * True from syncFromServer until the page chain ends, fails or an account switch resets it; it
     * keeps more than one sync chain from running at once.
     */
    private volatile boolean syncInFlight;

    private MessageMutationManager() {
    }

    public static MessageMutationManager getInstance() {
        return INSTANCE;
    }

    /** The listener is invoked on the main thread. */
    public void addListener(Listener listener) {
        // The contains check stops a listener that is registered twice from being called twice for
        // one change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Stores a mutation notification; a sender picture refresh triggers a server sync instead. */
    public synchronized void handleBusinessNotification(String rawData) {
        // A sender picture refresh carries no mutation of its own; the data is pulled from the
        // server instead, or a follow-up pass is requested if a sync is already running.
        if (MessageMutationPayloadParser.isSenderPictureRefresh(rawData)) {
            ensureCurrentUserLoaded();
            if (syncInFlight) {
                syncAgainRequested = true;
            } else {
                syncFromServer();
            }
            return;
        }
        MessageMutationPayloadParser.Mutation mutation =
                MessageMutationPayloadParser.parseBusinessNotification(rawData);
        if (mutation == null) {
            return;
        }
        ensureCurrentUserLoaded();
        // Duplicates, older versions and edits of an already deleted message are rejected here, so
        // nothing is saved, cleared or notified for them.
        if (!upsert(mutation)) {
            return;
        }
        persist();
        clearStaleNotification(mutation);
        if (mutation.deleted) {
            // Also removes the message from SDK storage, but only when both conversation id and
            // client id are present.
            deleteFromSdkStorage(mutation);
        }
        notifyChanged(singleConversationSet(mutation.conversationID));
    }

    /** Registers a local text edit, applies it to the message and notifies listeners. */
    public synchronized void applyLocalEdit(String conversationID, Message sourceMessage, String text, long version) {
        // An empty text is ignored, so this method can't blank out a message.
        if (sourceMessage == null || TextUtils.isEmpty(text)) {
            return;
        }
        ensureCurrentUserLoaded();
        MessageMutationPayloadParser.Mutation mutation = new MessageMutationPayloadParser.Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(sourceMessage.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(sourceMessage.getClientMsgID());
        mutation.text = text;
        mutation.edited = true;
        // A version of 0 or less is replaced by the current wall-clock time, so a caller without a
        // server version still orders after older stored entries.
        mutation.updatedAt = version > 0 ? version : System.currentTimeMillis();
        // When the parser's identifiability check fails, nothing is stored, applied or notified.
        if (!mutation.isIdentifiable()) {
            return;
        }
        // Even when upsert rejects the edit, for example because an equal or newer entry exists,
        // the steps below still run and apply whatever mutation is stored.
        if (upsert(mutation)) {
            persist();
        }
        clearStaleNotification(mutation);
        applyToMessage(sourceMessage);
        notifyChanged(singleConversationSet(conversationID));
        L.i(TAG, "local edit dispatched, conversationID=" + conversationID
                + ", serverMsgID=" + mutation.serverMsgID);
    }

    /** Applies a local edit with the typed content format. */
    public synchronized void applyLocalContent(String conversationID, Message sourceMessage, int contentType, String content,
            String text, long version) {
        // Unlike applyLocalEdit, this needs non-empty content, also records the group id and
        // content type, and allows empty text.
        if (sourceMessage == null || TextUtils.isEmpty(content)) return;
        ensureCurrentUserLoaded();
        MessageMutationPayloadParser.Mutation mutation = new MessageMutationPayloadParser.Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(sourceMessage.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(sourceMessage.getClientMsgID());
        mutation.groupID = valueOrEmpty(sourceMessage.getGroupID());
        mutation.contentType = contentType;
        mutation.content = content;
        mutation.text = valueOrEmpty(text);
        mutation.edited = true;
        mutation.updatedAt = version > 0 ? version : System.currentTimeMillis();
        if (!mutation.isIdentifiable()) return;
        if (upsert(mutation)) persist();
        clearStaleNotification(mutation);
        applyToMessage(sourceMessage);
        notifyChanged(singleConversationSet(conversationID));
    }

    /** Registers a local delete, removes the message from SDK storage and notifies listeners. */
    public synchronized void applyLocalDelete(String conversationID, Message sourceMessage, long version) {
        if (sourceMessage == null) {
            return;
        }
        ensureCurrentUserLoaded();
        // The message is observed before the deletion so that its live-location session key, if
        // any, is known to the index when the ids are marked deleted.
        observeLocationMessage(sourceMessage);
        locationDeletions.delete(sourceMessage.getServerMsgID(), sourceMessage.getClientMsgID());
        // The location index is saved even if the identifiability check below then returns early.
        persistLocationDeletions();
        MessageMutationPayloadParser.Mutation mutation = new MessageMutationPayloadParser.Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(sourceMessage.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(sourceMessage.getClientMsgID());
        mutation.deleted = true;
        mutation.updatedAt = version > 0 ? version : System.currentTimeMillis();
        if (!mutation.isIdentifiable()) {
            return;
        }
        if (upsert(mutation)) {
            persist();
        }
        clearStaleNotification(mutation);
        deleteFromSdkStorage(mutation);
        notifyChanged(singleConversationSet(conversationID));
        L.i(TAG, "local delete dispatched, conversationID=" + conversationID
                + ", serverMsgID=" + mutation.serverMsgID);
    }

    /** Starts a paged sync from the stored cursor unless one is already running. */
    public synchronized void syncFromServer() {
        ensureCurrentUserLoaded();
        // Does nothing without a logged-in user or while a chain is running; the running chain
        // itself honours syncAgainRequested.
        if (TextUtils.isEmpty(loadedUserId) || syncInFlight) {
            return;
        }
        syncInFlight = true;
        syncPage(cursorUpdatedAt, cursorServerMsgId);
    }

    /** Applies the stored mutation to the message; returns false if the message should be hidden. */
    public synchronized boolean applyToMessage(Message message) {
        // The checks run in this order: history clearing, retired messages, stored deletion,
        // deleted live-location session, sender rule, then edit content.
        if (message == null) {
            return false;
        }
        if (!HistoryClearManager.getInstance().shouldKeep(message)) return false;
        if (RetiredMessageGuard.isRetired(message)) return false;
        ensureCurrentUserLoaded();
        observeLocationMessage(message);
        MessageMutationPayloadParser.Mutation mutation = findMatching(message);
        // A deletion hides the message before the sender rule is consulted, and it also marks the
        // message's ids in the location index so its session stays hidden.
        if (mutation != null && mutation.deleted) {
            if (locationDeletions.delete(message.getServerMsgID(), message.getClientMsgID())) {
                persistLocationDeletions();
            }
            return false;
        }
        // Hides every message of a deleted live-location session, even one with no mutation of its
        // own; non-location messages have key "" here.
        if (locationDeletions.isDeleted(locationSessionKey(message))) {
            return false;
        }
        if (mutation == null) {
            return true;
        }
        // When the parser's sender rule rejects this viewer or message, the message is shown
        // unchanged.
        if (!mutation.canApplyToSender(loadedUserId, message.getSendID(), message.getRecvID())) {
            return true;
        }
        if (mutation.deleted) {
            return false;
        }
        if (mutation.edited) {
            // 102 picture, 110 custom, 101 text
            if (mutation.contentType == 102) {
                // The picture is only replaced if the message already has content type 102;
                // applyImageReplacement checks that.
                applyImageReplacement(message, mutation.content);
            } else if (mutation.contentType == 110 && !TextUtils.isEmpty(mutation.content)) {
                // Creates the custom element if it is missing, then writes the content into both
                // its data and the message's ex field and forces content type 110.
                CustomElem custom = message.getCustomElem();
                if (custom == null) {
                    custom = new CustomElem();
                    message.setCustomElem(custom);
                }
                custom.setData(mutation.content);
                message.setContentType(110);
                message.setEx(mutation.content);
            } else if (!TextUtils.isEmpty(mutation.text)) {
                // Fallback text edit: the content type is switched only when the mutation says
                // 101; otherwise the message keeps its original type with the new text.
                TextElem textElem = message.getTextElem();
                if (textElem == null) {
                    textElem = new TextElem();
                    message.setTextElem(textElem);
                }
                textElem.setContent(mutation.text);
                if (mutation.contentType == 101) {
                    message.setContentType(101);
                }
            }
        }
        return true;
    }

    /**
     * Parses the content as a PictureElem and swaps it in only when it has a source picture with a
     * non-empty URL; malformed JSON leaves the message unchanged.
     */
    static void applyImageReplacement(Message message, String content) {
        if (message.getContentType() != 102 || TextUtils.isEmpty(content)) return;
        try {
            PictureElem picture = JSON.parseObject(content, PictureElem.class);
            if (picture != null && picture.getSourcePicture() != null
                    && !TextUtils.isEmpty(picture.getSourcePicture().getUrl())) {
                message.setPictureElem(picture);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Applies stored mutations to the list and removes messages that should be hidden. */
    public synchronized void applyToMessages(List<Message> messageList) {
        // Edits the given list in place; a null or empty list is left alone.
        if (messageList == null || messageList.isEmpty()) {
            return;
        }
        ensureCurrentUserLoaded();
        // The first pass records live-location sessions and deletions for the whole list before
        // anything is filtered, so a deleted message can hide later messages of the same session
        // during the second pass.
        for (Message message : messageList) {
            if (message == null) continue;
            observeLocationMessage(message);
            MessageMutationPayloadParser.Mutation mutation = findMatching(message);
            if (mutation != null && mutation.deleted) {
                if (locationDeletions.delete(message.getServerMsgID(), message.getClientMsgID())) {
                    persistLocationDeletions();
                }
            }
        }
        HistoryClearManager.getInstance().applyToMessages(messageList);
        // Manual index loop: after a removal the next element moves into slot i, so i only
        // advances when the message is kept.
        for (int i = 0; i < messageList.size(); ) {
            if (!applyToMessage(messageList.get(i))) {
                messageList.remove(i);
            } else {
                i++;
            }
        }
    }

    private void syncPage(long cursorTime, String cursorMessageId) {
        // User and generation are captured at request time and compared again in the callbacks to
        // spot an account switch.
        String requestUserId = loadedUserId;
        long requestGeneration = accountGeneration;
        Parameter parameter = new Parameter()
                .add("senderPictureEdits", true)
                .add("cursorUpdatedAt", cursorTime)
                .add("cursorServerMsgID", cursorMessageId == null ? "" : cursorMessageId)
                .add("limit", PAGE_SIZE);
        N.API(OneselfService.class).syncMessageMutations(parameter.buildJsonBody())
                .map(ResponseBody::string).compose(N.IOMain())
                .subscribe(new NetObserver<String>(TAG) {
                    @Override
                    protected void onFailure(Throwable throwable) {
                        // Callbacks take the manager lock; a response for an earlier account
                        // returns at once and leaves syncInFlight alone, because the switch
                        // already reset it.
                        synchronized (MessageMutationManager.this) {
                        if (!currentSync(requestUserId, requestGeneration)) {
                            return;
                        }
                        // A failure ends the chain and also drops any pending follow-up request.
                        syncInFlight = false; syncAgainRequested = false;
                        L.w(TAG, "mutation sync unavailable: " + throwable.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(String value) {
                        synchronized (MessageMutationManager.this) {
                        if (!currentSync(requestUserId, requestGeneration)) {
                            return;
                        }
                        try {
                            JSONObject response = JSON.parseObject(value);
                            // A missing body or non-zero errCode ends the chain the same way as a
                            // network failure.
                            if (response == null || response.getIntValue("errCode") != 0) {
                                syncInFlight = false; syncAgainRequested = false;
                                L.w(TAG, "mutation sync rejected: " + errorMessage(response));
                                return;
                            }
                            JSONObject data = response.getJSONObject("data");
                            LinkedHashSet<String> changedConversations = new LinkedHashSet<>();
                            if (data != null) {
                                JSONArray items = data.getJSONArray("mutations");
                                if (items != null) {
                                    for (Object rawItem : items) {
                                        MessageMutationPayloadParser.Mutation mutation =
                                                MessageMutationPayloadParser.parseSyncMutation(rawItem);
                                        // Only items that upsert accepts clear notifications,
                                        // count as changed or delete from SDK storage; rejected
                                        // duplicates have no side effects.
                                        if (mutation != null && upsert(mutation)) {
                                            clearStaleNotification(mutation);
                                            if (!TextUtils.isEmpty(mutation.conversationID)) {
                                                changedConversations.add(mutation.conversationID);
                                            }
                                            if (mutation.deleted) {
                                                deleteFromSdkStorage(mutation);
                                            }
                                        }
                                    }
                                }
                                // The cursor only moves when the server sends nextCursor; persist
                                // then writes the mutations and cursor together, so a restart
                                // resumes from this page.
                                JSONObject nextCursor = data.getJSONObject("nextCursor");
                                if (nextCursor != null) {
                                    cursorUpdatedAt = nextCursor.getLongValue("updatedAt");
                                    cursorServerMsgId =
                                            valueOrEmpty(nextCursor.getString("serverMsgID"));
                                }
                                persist();
                                if (!changedConversations.isEmpty()) {
                                    notifyChanged(changedConversations);
                                }
                                // With hasMore and a cursor, the next page is requested while
                                // syncInFlight stays true; the return skips the end-of-chain reset
                                // below.
                                if (data.getBooleanValue("hasMore") && nextCursor != null) {
                                    syncPage(cursorUpdatedAt, cursorServerMsgId);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A malformed response is only logged and then ends the chain through
                            // the reset below.
                            L.w(TAG, "invalid mutation sync response: " + e.getMessage());
                        }
                        syncInFlight = false;
                        // Runs the single follow-up pass requested by a refresh that arrived
                        // mid-sync.
                        if (syncAgainRequested) {
                            syncAgainRequested = false;
                            syncFromServer();
                        }
                        }
                    }
                });
    }

    private synchronized boolean currentSync(String requestUserId, long requestGeneration) {
        // Calling ensureCurrentUserLoaded first means a login change is noticed here even if no
        // other call saw it, and bumps the generation before the comparison.
        ensureCurrentUserLoaded();
        return requestGeneration == accountGeneration
                && TextUtils.equals(requestUserId, loadedUserId);
    }

    private synchronized boolean upsert(MessageMutationPayloadParser.Mutation incoming) {
        // Rules: a stored deletion can't be undone by an edit, a repeated non-empty event id is
        // ignored, an older updatedAt loses (stored 200 against incoming 150 is rejected), and a
        // field-for-field equal entry is ignored.
        MessageMutationPayloadParser.Mutation current = findMatching(incoming);
        if (current != null) {
            if (current.deleted && !incoming.deleted) return false;
            if (!TextUtils.isEmpty(incoming.eventID)
                    && incoming.eventID.equals(current.eventID)) return false;
            if (incoming.updatedAt < current.updatedAt) {
                return false;
            }
            if (sameMutation(current, incoming)) {
                return false;
            }
            // A replacement is removed and re-added at the end, so it becomes the newest entry for
            // lookups and the last to be trimmed.
            mutations.remove(current);
        }
        mutations.add(incoming);
        if (incoming.deleted
                && locationDeletions.delete(incoming.serverMsgID, incoming.clientMsgID)) {
            persistLocationDeletions();
        }
        while (mutations.size() > MAX_PERSISTED_MUTATIONS) {
            mutations.remove(0);
        }
        return true;
    }

    private synchronized MessageMutationPayloadParser.Mutation findMatching(Message message) {
        String serverId = message.getServerMsgID(), clientId = message.getClientMsgID();
        // Scans from the end so the newest matching entry is returned.
        for (int i = mutations.size() - 1; i >= 0; i--) {
            MessageMutationPayloadParser.Mutation mutation = mutations.get(i);
            if (matches(mutation, serverId, clientId)) {
                return mutation;
            }
        }
        return null;
    }

    private synchronized MessageMutationPayloadParser.Mutation findMatching(
            MessageMutationPayloadParser.Mutation incoming) {
        for (int i = mutations.size() - 1; i >= 0; i--) {
            MessageMutationPayloadParser.Mutation mutation = mutations.get(i);
            if (matches(mutation, incoming.serverMsgID, incoming.clientMsgID)) return mutation;
        }
        return null;
    }

    /**
     * Matches on server id or on client id; an empty id on the message side never matches, so two
     * empty ids are not treated as equal.
     */
    private boolean matches(MessageMutationPayloadParser.Mutation mutation, String serverId, String clientId) {
        return !TextUtils.isEmpty(serverId) && TextUtils.equals(mutation.serverMsgID, serverId)
                || !TextUtils.isEmpty(clientId) && TextUtils.equals(mutation.clientMsgID, clientId);
    }

    private boolean sameMutation(MessageMutationPayloadParser.Mutation left,
            MessageMutationPayloadParser.Mutation right) {
        // Compares every content and rule field except the ids and conversation or group id, which
        // already matched in findMatching.
        return left.updatedAt == right.updatedAt && left.deleted == right.deleted
                && left.edited == right.edited
                && TextUtils.equals(left.text, right.text)
                && left.contentType == right.contentType
                && TextUtils.equals(left.content, right.content)
                && left.senderOnly == right.senderOnly
                && TextUtils.equals(left.sendID, right.sendID)
                && TextUtils.equals(left.recvID, right.recvID)
                && TextUtils.equals(left.eventID, right.eventID);
    }

    private void deleteFromSdkStorage(MessageMutationPayloadParser.Mutation mutation) {
        // The SDK call needs both the conversation id and the client id, so a mutation known only
        // by server id stays in the list but isn't deleted locally.
        if (TextUtils.isEmpty(mutation.conversationID) || TextUtils.isEmpty(mutation.clientMsgID)) {
            return;
        }
        OpenIMClient.getInstance().messageManager.deleteMessageFromLocalStorage(
                mutation.conversationID, mutation.clientMsgID, new OnBase<String>() {
                    @Override
                    public void onError(int code, String error) {
                        // A failed delete is only logged; the stored mutation still hides the
                        // message through applyToMessage.
                        L.w(TAG, "local mutation delete failed: " + code + ", " + error);
                    }

                    @Override
                    public void onSuccess(String ignored) {
                    }
                });
    }

    private void clearStaleNotification(MessageMutationPayloadParser.Mutation mutation) {
        // Only edits and deletions cancel notifications and drop the stored notification
        // appearance for the message.
        if (mutation == null || !(mutation.edited || mutation.deleted)) return;
        NotificationUtil.cancelMessageNotifications(
                BaseApp.inst(), mutation.conversationID, mutation.clientMsgID,
                mutation.serverMsgID);
        NotificationUtil.removeMessageAppearance(mutation.clientMsgID);
    }

    private void notifyChanged(Set<String> conversationIds) {
        // The set is copied so later changes by the caller can't affect listeners; the
        // copy-on-write list lets listeners unregister while being iterated.
        Set<String> snapshot = new HashSet<>(conversationIds);
        Common.UIHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onMessageMutationsChanged(snapshot);
            }
        });
    }

    private synchronized void ensureCurrentUserLoaded() {
        String currentUserId = currentUserID();
        // The usual path returns here; the rest runs only when the login user differs from the
        // loaded one.
        if (TextUtils.equals(currentUserId, loadedUserId)) {
            return;
        }
        loadedUserId = currentUserId;
        // All in-memory state is reset before loading, so a logout (empty id) leaves an empty
        // state, and a new account starts with syncInFlight cleared.
        accountGeneration++;
        syncAgainRequested = false;
        locationDeletions = new LiveLocationDeletionIndex();
        syncInFlight = false;
        mutations.clear();
        cursorUpdatedAt = 0;
        cursorServerMsgId = "";
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }
        SharedPreferences preferences = preferences();
        try {
            // A corrupt location index is logged and replaced by an empty one; the mutation cache
            // below is loaded separately.
            locationDeletions = LiveLocationDeletionIndex.restore(
                    preferences.getString(locationKey(currentUserId), ""));
        } catch (RuntimeException ignored) { L.w(TAG, "invalid location deletion index"); }
        try {
            String cached = preferences.getString(mutationsKey(currentUserId), "");
            // A corrupt mutation cache is thrown away as a whole rather than partly loaded.
            if (!TextUtils.isEmpty(cached)) {
                List<MessageMutationPayloadParser.Mutation> list =
                        JSON.parseArray(cached, MessageMutationPayloadParser.Mutation.class);
                if (list != null) {
                    mutations.addAll(list);
                }
            }
        } catch (Exception e) {
            L.w(TAG, "discard invalid mutation cache: " + e.getMessage());
        }
        cursorUpdatedAt = preferences.getLong(cursorTimeKey(currentUserId), 0);
        cursorServerMsgId = preferences.getString(cursorMessageKey(currentUserId), "");
    }

    private synchronized void persist() {
        if (TextUtils.isEmpty(loadedUserId)) {
            return;
        }
        // One editor writes the list and both cursor fields with apply, so they are saved together
        // in the background.
        preferences().edit()
                .putString(mutationsKey(loadedUserId), JSON.toJSONString(mutations))
                .putLong(cursorTimeKey(loadedUserId), cursorUpdatedAt)
                .putString(cursorMessageKey(loadedUserId), cursorServerMsgId)
                .apply();
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String locationSessionKey(Message message) {
        // Returns "" for anything other than a live-location custom message or when its payload
        // can't be read.
        if (!IMUtil.isLiveLocationCustomMessage(message)) return "";
        LiveLocationPayload payload = IMUtil.getLiveLocationPayload(message);
        return payload == null ? "" : LiveLocationDeletionIndex.sessionKey(
                message.getGroupID(), message.getSendID(), message.getRecvID(),
                payload.sessionId);
    }

    private void observeLocationMessage(Message message) {
        // Saves only when observe reports a change; the save is posted to the main thread, and
        // while one is pending further changes just wait for it.
        if (!locationDeletions.observe(message.getServerMsgID(), message.getClientMsgID(),
                locationSessionKey(message)) || locationPersistQueued) return;
        locationPersistQueued = true;
        Common.UIHandler.post(() -> {
            synchronized (this) {
                locationPersistQueued = false;
                persistLocationDeletions();
            }
        });
    }

    private void persistLocationDeletions() {
        // Without a logged-in user nothing is written.
        if (!TextUtils.isEmpty(loadedUserId)) {
            preferences().edit().putString(
                    locationKey(loadedUserId), locationDeletions.serialize()).apply();
        }
    }

    private String locationKey(String userId) {
        // This key holds the whole user id in Base64 NO_WRAP form, while the mutation and cursor
        // keys use its hashCode in hex.
        return "location_delete_v1_" + Base64.encodeToString(
                userId.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null ? "" :
                valueOrEmpty(BaseApp.inst().loginCertificate.userID);
    }

    private String mutationsKey(String userId) {
        // Keys are built from the hex form of the user id's String.hashCode.
        return "items_" + Integer.toHexString(userId.hashCode());
    }

    private String cursorTimeKey(String userId) {
        return "cursor_time_" + Integer.toHexString(userId.hashCode());
    }

    private String cursorMessageKey(String userId) {
        return "cursor_message_" + Integer.toHexString(userId.hashCode());
    }

    private Set<String> singleConversationSet(String conversationId) {
        HashSet<String> values = new HashSet<>();
        // A null or empty id gives an empty set, and listeners are still called with it.
        if (!TextUtils.isEmpty(conversationId)) {
            values.add(conversationId);
        }
        return values;
    }

    private String errorMessage(JSONObject response) {
        if (response == null) {
            return "empty response";
        }
        // The errDlt detail is preferred; errMsg is used when the detail is empty.
        String detail = response.getString("errDlt");
        return TextUtils.isEmpty(detail) ? response.getString("errMsg") : detail;
    }

    private String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
