package io.openim.android.ouiconversation.vm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import io.openim.android.ouiconversation.transfer.OutgoingFileTransferManager;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.LiveLocationLease;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.LiveLocationPayloadMerger;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.im.DelegatedReadManager;
import io.openim.android.ouicore.im.IMBack;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MediaReplyReference;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.voice.VoicePrefetchManager;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.QuoteElem;
import io.openim.android.sdk.models.TextElem;

/**
 * One open chat: its history (newest first, paged back from the SDK), the composer's state,
 * sending, read receipts, the typing flag and the live-location sessions seen in the chat. The
 * chat screen shares it through the app's cache (LiveLocationActivity reads it there).
 */
public class ChatVM extends BaseViewModel<IView> {
    /** Messages of one history page. */
    public static final int PAGE_SIZE = 20;
    /** Content type of the row that shows while a history page loads (MessageAdapter's loading row). */
    static final int LOADING_ROW = 201;
    /** How long a live-location share runs unless stopped. */
    static final long LIVE_LOCATION_DURATION_MS = 15 * 60_000L;
    /** How often a running share reports its position again. */
    static final long LIVE_LOCATION_REFRESH_MS = 30_000L;

    /** The peer's user ID in a single chat. */
    public String userID;
    /** The channel's ID in a group chat. */
    public String groupID;
    public String conversationID;
    public boolean isSingleChat = true;
    /** Transcripts of this chat's voice messages; ChatActivity sets it, the voice rows read it. */
    public VoiceTranscriptionQueue voiceTranscription;

    /** The composer's text (two-way bound to the input). */
    public final State<CharSequence> inputMsg = new State<>("");
    /** Loaded history, the newest message first. A new list is set on every change. */
    public final State<List<Message>> messages = new State<>(new ArrayList<>());
    /** A message changed in place (edit, send state, read flag); the screen refreshes its row. */
    public final State<Message> messageChanged = new State<>();
    /** A sending message's upload progress (its MsgExpand) changed; the screen redraws its row. */
    public final State<Message> transferProgress = new State<>();
    /** Position in messages the screen should bring into view (locateMessageInCurrentChat). */
    public final State<Integer> locatedPosition = new State<>();
    /** A history page is being read. */
    public final State<Boolean> loadingHistory = new State<>(false);
    /** False once the oldest message is loaded. */
    public final State<Boolean> hasMoreHistory = new State<>(true);
    public final State<GroupInfo> groupInfo = new State<>();
    /** The signed-in user's membership of the channel. */
    public final State<GroupMembersInfo> memberInfo = new State<>();
    /** The signed-in user is still a member of the channel. */
    public final State<Boolean> isJoinGroup = new State<>(true);
    /** The message the composer replies to; null when none. */
    public final State<Message> replyMessage = new State<>();
    /** The user is typing (single chats). */
    public final State<Boolean> mTypingState = new State<>(false);

    /** Posted 1 s after the last edit: typing has stopped. */
    public final Runnable finishInputting = () -> mTypingState.setValue(false);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Map<String, LiveLocationPayload>> liveLocationSessions = new LinkedHashMap<>();
    /** Each session's newest message: an ended share shows its one record there. */
    private final Map<String, Message> liveLocationLatest = new LinkedHashMap<>();
    private boolean liveLocationDirty = true;
    private String liveLocationSessionId;
    /** This user's share in this chat: its owner, conversation and deadline. */
    private final LiveLocationLease liveLocationLease = new LiveLocationLease();
    private long liveLocationLeaseToken;
    private boolean liveLocationInitiator;
    private long liveLocationStartedAt;
    private double[] customLiveLocation;
    private String customLiveLocationDescription;
    private final Runnable liveLocationTick = this::sendLiveLocationUpdate;
    private boolean listening;
    /** The oldest message the history pages read, shown or not; the next page starts there. */
    private Message oldestRead;
    /** Messages the app put into local storage itself (tag 10008: call records, notices). */
    private final java.util.Observer localInserts = (observable, arg) -> {
        Obs.Message event = (Obs.Message) arg;
        if (event.tag == 10008 && event.object instanceof Message && !isDestroy
                && belongsHere((Message) event.object)) addIncoming((Message) event.object);
    };

    private final OnAdvanceMsgListener msgListener = new OnAdvanceMsgListener() {
        @Override
        public void onRecvNewMessage(Message msg) {
            if (isDestroy || !belongsHere(msg)) return;
            handler.post(() -> {
                if (MessageMutationManager.getInstance().applyToMessage(msg)) addIncoming(msg);
            });
        }

        @Override
        public void onRecvC2CReadReceipt(String conversationID, String userID, long hasReadSeq) {
            if (!TextUtils.equals(conversationID, ChatVM.this.conversationID)) return;
            handler.post(() -> applyPeerRead(hasReadSeq));
        }
    };

    /** Reads made on the peer's behalf (delegated reads) mark the user's sent messages read. */
    private final DelegatedReadManager.Listener delegatedReadListener = new DelegatedReadManager.Listener() {
        @Override
        public void onDelegatedReadsChanged(Set<String> conversationIDs) {
            if (isDestroy || !conversationIDs.contains(conversationID)) return;
            for (Message message : list()) {
                if (message == null || message.isRead()) continue;
                DelegatedReadManager.getInstance().applyToMessage(conversationID, message);
                if (message.isRead()) messageChanged.setValue(message);
            }
        }

        @Override
        public void onDelegatedReadResyncRequested() {
            if (!isDestroy) DelegatedReadManager.getInstance().syncForMessages(conversationID, list());
        }
    };

    /**
     * Opens a chat: with the peer (single chat) or the channel (groupID set). Reads the first
     * history page and, in a channel, its info and the user's membership.
     */
    public void init(String userID, String groupID) {
        this.userID = userID;
        this.groupID = groupID;
        isSingleChat = TextUtils.isEmpty(groupID);
        try {
            conversationID = OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(
                    isSingleChat ? userID : groupID, isSingleChat ? 1 : 3);
        } catch (RuntimeException e) {
            conversationID = null;
        }
        if (!listening) {
            listening = true;
            IMEvent.getInstance().addAdvanceMsgListener(msgListener);
            IMEvent.getInstance().addGroupListener(groupListener);
            Obs.inst().addObserver(localInserts);
            DelegatedReadManager.getInstance().addListener(delegatedReadListener);
            OutgoingFileTransferManager.getInstance().addListener(transferListener);
        }
        // Files of this chat still uploading, or failed, show again when it is opened anew.
        for (OutgoingFileTransferManager.Snapshot snapshot : OutgoingFileTransferManager.getInstance()
                .getSnapshots(isSingleChat ? userID : null, isSingleChat ? null : groupID)) {
            if (snapshot.state == OutgoingFileTransferManager.State.SUCCEEDED
                    || snapshot.state == OutgoingFileTransferManager.State.CANCELLED) continue;
            addIncoming(snapshot.message);
            showTransfer(snapshot);
        }
        if (!isSingleChat) loadGroup();
        loadHistory();
    }

    // ---- history ----

    /** Reads the page older than the oldest loaded message. */
    public void loadHistory() {
        if (TextUtils.isEmpty(conversationID) || Boolean.TRUE.equals(loadingHistory.val())
                || !Boolean.TRUE.equals(hasMoreHistory.val())) {
            return;
        }
        loadingHistory.setValue(true);
        // An older page shows the loading row above the loaded messages while it is read.
        if (!list().isEmpty()) {
            Message loadingRow = new Message();
            loadingRow.setContentType(LOADING_ROW);
            // Read, so that the read receipts pass it by.
            loadingRow.setRead(true);
            List<Message> next = new ArrayList<>(list());
            next.add(loadingRow);
            messages.setValue(next);
        }
        Message oldest = oldestRead;
        String requested = conversationID;
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(new OnBase<AdvancedMessage>() {
            @Override
            public void onError(int code, String error) {
                if (!isDestroy) messages.setValue(withoutLoadingRow());
                loadingHistory.setValue(false);
                if (!isDestroy) toast(error);
            }

            @Override
            public void onSuccess(AdvancedMessage data) {
                if (isDestroy || !TextUtils.equals(requested, conversationID)) {
                    loadingHistory.setValue(false);
                    return;
                }
                List<Message> page = data == null || data.getMessageList() == null
                        ? new ArrayList<>() : new ArrayList<>(data.getMessageList());
                Collections.reverse(page);
                boolean more = data != null && !data.isEnd() && !page.isEmpty();
                if (!page.isEmpty()) oldestRead = page.get(page.size() - 1);
                MessageMutationManager.getInstance().applyToMessages(page);
                VoicePrefetchManager.prefetchMessages(page);
                DelegatedReadManager.getInstance().syncForMessages(requested, page);
                List<Message> next = withoutLoadingRow();
                for (Message message : page) {
                    // Business notifications are handled by their managers, not shown as messages.
                    if (indexOf(next, message) >= 0
                            || IMUtil.getBusinessNotificationPayload(message) != null) continue;
                    // Messages that arrived live while the page was read may be newer or older.
                    if (message.getSeq() > 0) insertBySeq(next, message);
                    else next.add(message);
                }
                hasMoreHistory.setValue(more);
                liveLocationDirty = true;
                // Done before the list shows, so that its observers may ask for the next page.
                loadingHistory.setValue(false);
                messages.setValue(next);
                onLocatePending();
            }
        }, conversationID, oldest, PAGE_SIZE, ViewType.History);
    }

    /** Applies the stored edits, deletions and history clears to the loaded messages again. */
    public void applyMutations() {
        List<Message> next = new ArrayList<>(list());
        MessageMutationManager.getInstance().applyToMessages(next);
        liveLocationDirty = true;
        messages.setValue(next);
    }

    /** The loaded messages without the history loading row. */
    private List<Message> withoutLoadingRow() {
        List<Message> next = new ArrayList<>(list());
        next.removeIf(message -> message != null && message.getContentType() == LOADING_ROW);
        return next;
    }

    private List<Message> list() {
        List<Message> value = messages.val();
        return value == null ? new ArrayList<>() : value;
    }

    private static int indexOf(List<Message> list, Message message) {
        for (int i = 0; i < list.size(); i++) {
            if (same(list.get(i), message)) return i;
        }
        return -1;
    }

    private static boolean same(Message a, Message b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (!TextUtils.isEmpty(a.getClientMsgID()) && a.getClientMsgID().equals(b.getClientMsgID())) return true;
        return !TextUtils.isEmpty(a.getServerMsgID()) && a.getServerMsgID().equals(b.getServerMsgID());
    }

    private boolean belongsHere(Message msg) {
        if (msg == null) return false;
        if (!isSingleChat) return TextUtils.equals(groupID, msg.getGroupID());
        if (!TextUtils.isEmpty(msg.getGroupID())) return false;
        String self = selfID();
        return TextUtils.equals(msg.getSendID(), userID) && TextUtils.equals(msg.getRecvID(), self)
                || TextUtils.equals(msg.getSendID(), self) && TextUtils.equals(msg.getRecvID(), userID);
    }

    private void addIncoming(Message msg) {
        List<Message> next = new ArrayList<>(list());
        int existing = indexOf(next, msg);
        if (existing >= 0) {
            next.set(existing, msg);
        } else {
            // A backlog delivered while the chat opens holds messages older than the loaded ones;
            // one older than all of them is left to paging, which reads from the oldest.
            if (!next.isEmpty() && msg.getSeq() > 0 && Boolean.TRUE.equals(hasMoreHistory.val())
                    && next.get(next.size() - 1).getSeq() > msg.getSeq()) {
                return;
            }
            insertBySeq(next, msg);
        }
        liveLocationDirty = true;
        messages.setValue(next);
    }

    /**
     * Puts msg into list (newest first) above the first message with a lower seq. Messages not yet
     * sent (no seq) stay on top, and so does msg when it has no seq itself.
     */
    private static void insertBySeq(List<Message> list, Message msg) {
        int at = 0;
        if (msg.getSeq() > 0) {
            while (at < list.size() && (list.get(at).getSeq() <= 0 || list.get(at).getSeq() > msg.getSeq())) at++;
        }
        list.add(at, msg);
    }

    // ---- sending ----

    public void sendMsg(Message msg) {
        sendMsg(msg, null, null);
    }

    /**
     * Shows the message at once (status sending) and sends it to the peer or channel; the row's
     * state follows the result. onOk gets the sent message, onErr the error text.
     */
    public void sendMsg(Message msg, Consumer<Message> onOk, Consumer<String> onErr) {
        if (msg == null) return;
        addIncoming(msg);
        OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
            @Override
            public void onError(int code, String error) {
                msg.setStatus(3);
                messageChanged.setValue(msg);
                storeUploadProgress(msg, 0);
                if (onErr != null) onErr.accept(error);
            }

            @Override
            public void onProgress(long progress) {
                storeUploadProgress(msg, progress);
            }

            @Override
            public void onSuccess(Message message) {
                Message sent = message != null ? message : msg;
                if (sent != msg && indexOf(list(), msg) >= 0) {
                    sent.setExt(msg.getExt());
                    addIncoming(sent);
                }
                messageChanged.setValue(sent);
                storeUploadProgress(sent, 100);
                if (onOk != null) onOk.accept(message);
            }
        }, msg, isSingleChat ? userID : null, isSingleChat ? null : groupID, null);
    }

    /** Deletes the messages for this user (here and on the server) and drops them from the list. */
    public void deleteMessages(List<Message> targets) {
        for (Message target : targets) {
            OpenIMClient.getInstance().messageManager.deleteMessageFromLocalStorage(conversationID,
                    target.getClientMsgID(), new OnBase<String>() {
                        @Override
                        public void onError(int code, String error) {
                            toast(error);
                        }

                        @Override
                        public void onSuccess(String data) {
                            List<Message> next = new ArrayList<>(list());
                            next.removeIf(m -> TextUtils.equals(m.getClientMsgID(), target.getClientMsgID()));
                            messages.setValue(next);
                        }
                    });
        }
    }

    /** A picture's or video's upload percentage, kept on it for its row (status sending shows it). */
    private void storeUploadProgress(Message msg, long progress) {
        int type = msg.getContentType();
        if (type != 102 && type != 104) return;
        MsgExpand expand = IMUtil.buildExpandInfo(msg);
        if (type == 104) expand.videoTransferProgress = (int) progress;
        else expand.imageTransferProgress = (int) progress;
        transferProgress.setValue(msg);
    }

    /**
     * Sends a file message: the transfer manager uploads it, with progress, cancel and retry on its
     * row, then sends it by its URL.
     */
    public void sendFileMsg(Message msg) {
        if (msg == null) return;
        msg.setStatus(1);
        addIncoming(msg);
        OutgoingFileTransferManager.getInstance().start(msg, isSingleChat ? userID : null,
                isSingleChat ? null : groupID, conversationID);
    }

    private final OutgoingFileTransferManager.Listener transferListener = this::showTransfer;

    /** A file transfer of this chat changed: its row shows the progress, the sent file or the failure. */
    private void showTransfer(OutgoingFileTransferManager.Snapshot snapshot) {
        List<Message> current = list();
        int index = indexOf(current, snapshot.message);
        if (isDestroy || index < 0) return;
        Message shown = current.get(index);
        MsgExpand expand = IMUtil.buildExpandInfo(shown);
        expand.fileTransferProgress = snapshot.progress;
        expand.fileTransferStage = snapshot.state.ordinal();
        switch (snapshot.state) {
            case SUCCEEDED -> {
                snapshot.message.setExt(expand);
                addIncoming(snapshot.message);
            }
            case CANCELLED -> {
                List<Message> next = new ArrayList<>(current);
                next.remove(index);
                messages.setValue(next);
                if (!TextUtils.isEmpty(snapshot.error)) toast(snapshot.error);
            }
            default -> {
                shown.setStatus(snapshot.state == OutgoingFileTransferManager.State.FAILED ? 3 : 1);
                transferProgress.setValue(shown);
            }
        }
    }

    /**
     * Marks the messages at positions from..to (others' unread ones) read, locally and for the
     * conversation, and takes away the chat's notices and those of the messages read.
     */
    public void sendMsgReadReceipt(int from, int to) {
        List<Message> current = list();
        String self = selfID();
        List<Message> read = new ArrayList<>();
        for (int i = Math.max(0, Math.min(from, to)); i <= Math.max(from, to) && i < current.size(); i++) {
            Message message = current.get(i);
            if (message != null && !message.isRead() && !TextUtils.equals(self, message.getSendID())) {
                message.setRead(true);
                messageChanged.setValue(message);
                read.add(message);
            }
        }
        if (read.isEmpty()) return;
        markConversationRead();
        NotificationUtil.cancelConversationNotifications(BaseApp.inst(), conversationID);
        NotificationUtil.dismissReadMessageNotifications(BaseApp.inst(), read.toArray(new Message[0]));
    }

    /** Tells the server the whole conversation was read. */
    public void markConversationRead() {
        if (TextUtils.isEmpty(conversationID)) return;
        OpenIMClient.getInstance().conversationManager.markConversationMessageAsRead(new IMBack<String>(), conversationID);
    }

    private void applyPeerRead(long hasReadSeq) {
        String self = selfID();
        for (Message message : list()) {
            if (message != null && !message.isRead() && TextUtils.equals(self, message.getSendID())
                    && message.getSeq() > 0 && message.getSeq() <= hasReadSeq) {
                message.setRead(true);
                messageChanged.setValue(message);
            }
        }
    }

    /** What a media message being prepared replies to, taken when the user sends it. */
    public static final class MediaReplyDraft {
        final MediaReplyReference reference;

        MediaReplyDraft(MediaReplyReference reference) {
            this.reference = reference;
        }
    }

    /** Takes the current reply target for a media message and clears it from the composer. */
    public MediaReplyDraft captureMediaReply() {
        Message reply = replyMessage.val();
        if (reply == null) return null;
        replyMessage.setValue(null);
        return new MediaReplyDraft(MediaReplyReference.capture(conversationID, reply));
    }

    /** Marks a media message as a reply to the draft's message. */
    public void applyMediaReply(Message msg, MediaReplyDraft draft) {
        if (draft == null || draft.reference == null || !MediaReplyReference.isMedia(msg)) return;
        draft.reference.attach(msg);
    }

    /** Shows a text edit of the message at once, before the server echoes it. */
    public void applyCustomerMessageEditImmediately(Message message, String text) {
        if (message == null) return;
        List<Message> current = list();
        int index = indexOf(current, message);
        Message target = index >= 0 ? current.get(index) : message;
        for (Message each : index >= 0 && target != message ? new Message[]{target, message} : new Message[]{target}) {
            if (each.getQuoteElem() != null) {
                QuoteElem quote = each.getQuoteElem();
                quote.setText(text);
            } else {
                TextElem elem = each.getTextElem() == null ? new TextElem() : each.getTextElem();
                elem.setContent(text);
                each.setTextElem(elem);
            }
        }
        messageChanged.setValue(target);
    }

    /** The mute end (ms) of a member, from its ex ("muteEndTime"); 0 when not muted. */
    public long getMuteEndTime(GroupMembersInfo member) {
        if (member == null || TextUtils.isEmpty(member.getEx())) return 0;
        try {
            JSONObject ex = JSON.parseObject(member.getEx());
            return ex == null ? 0 : ex.getLongValue("muteEndTime");
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void toast(String text) {
        IView view = getIView();
        if (view != null) view.toast(text);
        else if (BaseApp.inst() != null && !TextUtils.isEmpty(text)) {
            AppNotice.makeText(BaseApp.inst(), text, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- locating ----

    private Message pendingLocate;
    private int locatePages;

    /**
     * Brings the message into view: found among the loaded ones, or after reading older pages
     * (at most 10) until it shows up. loadOlder false looks only at what is loaded.
     */
    public void locateMessageInCurrentChat(Message target, boolean loadOlder) {
        if (target == null) return;
        int index = locate(target);
        if (index >= 0) {
            pendingLocate = null;
            locatedPosition.setValue(index);
            return;
        }
        if (!loadOlder || !Boolean.TRUE.equals(hasMoreHistory.val())) {
            toast(BaseApp.inst().getString(io.openim.android.ouiconversation.R.string.chat_message_not_found));
            return;
        }
        pendingLocate = target;
        locatePages = 0;
        loadHistory();
    }

    private void onLocatePending() {
        Message target = pendingLocate;
        if (target == null) return;
        int index = locate(target);
        if (index >= 0) {
            pendingLocate = null;
            locatedPosition.setValue(index);
        } else if (++locatePages < 10 && Boolean.TRUE.equals(hasMoreHistory.val())) {
            loadHistory();
        } else {
            pendingLocate = null;
        }
    }

    private int locate(Message target) {
        List<Message> current = list();
        for (int i = 0; i < current.size(); i++) {
            Message message = current.get(i);
            if (message == null) continue;
            if (same(message, target) || target.getSeq() > 0 && message.getSeq() == target.getSeq()) return i;
        }
        return -1;
    }

    // ---- channel ----

    /** The own role follows the channel's changes (an ownership transfer, an admin set). */
    private final OnGroupListener groupListener = new OnGroupListener() {
        @Override
        public void onGroupMemberInfoChanged(GroupMembersInfo info) {
            if (info != null && TextUtils.equals(info.getGroupID(), groupID)
                    && TextUtils.equals(info.getUserID(), selfID())) memberInfo.setValue(info);
        }
    };

    private void loadGroup() {
        String requested = groupID;
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new OnBase<List<GroupInfo>>() {
            @Override
            public void onSuccess(List<GroupInfo> data) {
                if (!TextUtils.equals(requested, groupID) || data == null || data.isEmpty()) return;
                groupInfo.setValue(data.get(0));
            }
        }, Collections.singletonList(groupID));
        String self = selfID();
        if (TextUtils.isEmpty(self)) return;
        OpenIMClient.getInstance().groupManager.searchGroupMembers(new OnBase<List<GroupMembersInfo>>() {
            @Override
            public void onSuccess(List<GroupMembersInfo> data) {
                if (!TextUtils.equals(requested, groupID)) return;
                GroupMembersInfo mine = null;
                if (data != null) {
                    for (GroupMembersInfo member : data) {
                        if (member != null && self.equals(member.getUserID())) mine = member;
                    }
                }
                isJoinGroup.setValue(mine != null);
                if (mine != null) memberInfo.setValue(mine);
            }
        }, groupID, Collections.singletonList(self), true, false, 0, 10);
    }

    // ---- live location ----

    /** This device shares its location in a session that is still running. */
    public boolean isLiveLocationSharing() {
        if (liveLocationSessionId == null) return false;
        if (!liveLocationLease.allows(liveLocationLeaseToken, selfID(), conversationID, System.currentTimeMillis())) {
            endLocalShare();
            return false;
        }
        return true;
    }

    public String getCurrentLiveLocationSessionId() {
        return liveLocationSessionId;
    }

    /** Starts a new share, this user its initiator. */
    public void startLiveLocationShare() {
        startLiveLocationShare(null);
    }

    /** Joins the session (a new one when sessionId is empty) with this device's position. */
    public void startLiveLocationShare(String sessionId) {
        if (isLiveLocationSharing()) return;
        customLiveLocation = null;
        customLiveLocationDescription = null;
        beginShare(sessionId);
    }

    /** Joins or starts a share at a chosen point instead of this device's position. */
    public void startCustomLiveLocationShare(String sessionId, double latitude, double longitude,
                                             String description) {
        if (isLiveLocationSharing()) endLocalShare();
        customLiveLocation = new double[]{latitude, longitude};
        customLiveLocationDescription = description;
        beginShare(sessionId);
    }

    private void beginShare(String sessionId) {
        liveLocationInitiator = TextUtils.isEmpty(sessionId);
        liveLocationSessionId = liveLocationInitiator
                ? UUID.randomUUID().toString().replace("-", "") : sessionId;
        liveLocationStartedAt = System.currentTimeMillis();
        liveLocationLeaseToken = liveLocationLease.begin(selfID(), conversationID);
        liveLocationLease.activate(liveLocationLeaseToken, liveLocationSessionId,
                liveLocationStartedAt + LIVE_LOCATION_DURATION_MS);
        sendLiveLocation(IMUtil.CUSTOM_LIVE_LOCATION_START);
        handler.removeCallbacks(liveLocationTick);
        handler.postDelayed(liveLocationTick, LIVE_LOCATION_REFRESH_MS);
    }

    /** Stops this device's share of the current session. */
    public void stopLiveLocationShare(String reason) {
        stopLiveLocationShare(liveLocationSessionId, reason);
    }

    /** Stops this device's share of the session; reason "user_stop" or "user_leave". */
    public void stopLiveLocationShare(String sessionId, String reason) {
        if (liveLocationSessionId == null || !TextUtils.equals(sessionId, liveLocationSessionId)) return;
        JSONObject extra = new JSONObject();
        extra.put("reason", reason);
        sendLiveLocation(IMUtil.CUSTOM_LIVE_LOCATION_END, extra);
        endLocalShare();
    }

    private void endLocalShare() {
        handler.removeCallbacks(liveLocationTick);
        liveLocationLease.revoke();
        liveLocationSessionId = null;
        customLiveLocation = null;
        customLiveLocationDescription = null;
    }

    private void sendLiveLocationUpdate() {
        if (!isLiveLocationSharing()) return;
        sendLiveLocation(IMUtil.CUSTOM_LIVE_LOCATION_START + 1);
        handler.postDelayed(liveLocationTick, LIVE_LOCATION_REFRESH_MS);
    }

    private void sendLiveLocation(int type) {
        sendLiveLocation(type, null);
    }

    private void sendLiveLocation(int type, JSONObject extra) {
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        data.put("sessionId", liveLocationSessionId);
        data.put("ownerId", selfID());
        if (BaseApp.inst() != null && BaseApp.inst().loginCertificate != null) {
            data.put("ownerFaceUrl", BaseApp.inst().loginCertificate.faceURL);
        }
        data.put("initiator", liveLocationInitiator);
        data.put("startedAt", liveLocationStartedAt);
        data.put("expiresAt", liveLocationLease.expiresAt());
        data.put("timestamp", now);
        double[] point = customLiveLocation != null ? customLiveLocation : devicePosition();
        if (point != null) {
            data.put("latitude", point[0]);
            data.put("longitude", point[1]);
        }
        if (customLiveLocation != null) {
            data.put("fixedPoint", true);
            data.put("address", customLiveLocationDescription);
        }
        if (extra != null) data.putAll(extra);
        JSONObject envelope = new JSONObject();
        envelope.put("customType", type);
        envelope.put("data", data);
        Message msg = OpenIMClient.getInstance().messageManager.createCustomMessage(
                envelope.toJSONString(), "", "");
        if (type == IMUtil.CUSTOM_LIVE_LOCATION_END) {
            sendLiveLocationEnd(msg, liveLocationSessionId, conversationID, liveLocationStartedAt);
        } else {
            sendMsg(msg);
        }
    }

    /**
     * An end that fails goes again while the lease permits: its type 932 in the failed state 3, of
     * the same session and conversation, within a day of the share's start.
     */
    private void sendLiveLocationEnd(Message end, String sessionId, String conversation, long startedAt) {
        sendMsg(end, null, error -> {
            LiveLocationPayload sent = IMUtil.getLiveLocationPayload(end);
            if (sent != null && LiveLocationLease.canRetryEnd(sent.customType, end.getStatus(), sessionId,
                    conversation, sent.sessionId, conversationID, startedAt, System.currentTimeMillis())) {
                handler.postDelayed(() -> sendLiveLocationEnd(end, sessionId, conversation, startedAt),
                        LIVE_LOCATION_REFRESH_MS);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private double[] devicePosition() {
        Context ctx = getContext() != null ? getContext() : BaseApp.inst();
        if (ctx == null || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best == null ? null : new double[]{best.getLatitude(), best.getLongitude()};
    }

    /** A running session of this chat that this user is not in yet; null when none. */
    public String findJoinableLiveLocationSessionId() {
        rebuildLiveLocationSessions();
        String self = selfID();
        String found = null;
        long latest = Long.MIN_VALUE;
        for (Map.Entry<String, Map<String, LiveLocationPayload>> entry : liveLocationSessions.entrySet()) {
            List<LiveLocationPayload> participants = new ArrayList<>(entry.getValue().values());
            io.openim.android.ouicore.entity.LiveLocationPresentation presentation =
                    new io.openim.android.ouicore.entity.LiveLocationPresentation(participants, self,
                            System.currentTimeMillis());
            if (presentation.ended || presentation.active.isEmpty() || presentation.selfActive) continue;
            long started = presentation.startedAt();
            if (found == null || started > latest) {
                found = entry.getKey();
                latest = started;
            }
        }
        return found;
    }

    /** Each participant's latest state in the session (receipts of one owner merged). */
    public List<LiveLocationPayload> getLiveLocationParticipantsForSession(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) return new ArrayList<>();
        rebuildLiveLocationSessions();
        Map<String, LiveLocationPayload> owners = liveLocationSessions.get(sessionId);
        return owners == null ? new ArrayList<>() : new ArrayList<>(owners.values());
    }

    public Message getLiveLocationSessionLatest(String sessionId) {
        rebuildLiveLocationSessions();
        return liveLocationLatest.get(sessionId);
    }

    private void rebuildLiveLocationSessions() {
        if (!liveLocationDirty) return;
        liveLocationDirty = false;
        liveLocationSessions.clear();
        liveLocationLatest.clear();
        List<Message> current = list();
        // Oldest first, so later receipts merge over earlier ones.
        for (int i = current.size() - 1; i >= 0; i--) {
            Message message = current.get(i);
            if (!IMUtil.isLiveLocationCustomMessage(message)) continue;
            LiveLocationPayload payload = IMUtil.getLiveLocationPayload(message);
            // A receipt counts only for its sender: an owner named in it must be the sender.
            if (payload == null || TextUtils.isEmpty(payload.sessionId)
                    || LiveLocationLease.authenticatedOwner(message.getSendID(), payload.ownerId, null) == null) {
                continue;
            }
            Map<String, LiveLocationPayload> owners = liveLocationSessions.get(payload.sessionId);
            if (owners == null) {
                owners = new LinkedHashMap<>();
                liveLocationSessions.put(payload.sessionId, owners);
            }
            owners.put(payload.ownerId, LiveLocationPayloadMerger.merge(owners.get(payload.ownerId), payload));
            liveLocationLatest.put(payload.sessionId, message);
        }
    }

    private static String selfID() {
        BaseApp app = BaseApp.inst();
        if (app != null && app.loginCertificate != null && app.loginCertificate.userID != null) {
            return app.loginCertificate.userID;
        }
        return OpenIMClient.getInstance().getLoginUserID();
    }

    @Override
    protected void releaseRes() {
        handler.removeCallbacksAndMessages(null);
        if (listening) {
            IMEvent.getInstance().removeAdvanceMsgListener(msgListener);
            IMEvent.getInstance().removeGroupListener(groupListener);
            Obs.inst().deleteObserver(localInserts);
            DelegatedReadManager.getInstance().removeListener(delegatedReadListener);
            OutgoingFileTransferManager.getInstance().removeListener(transferListener);
        }
        listening = false;
        if (liveLocationSessionId != null) stopLiveLocationShare(liveLocationSessionId, "user_leave");
    }
}
