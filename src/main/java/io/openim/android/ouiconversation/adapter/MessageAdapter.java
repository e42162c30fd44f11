/*
 * Feeds a chat message list into a RecyclerView: the adapter holds the current list, maps each
 * entry to a loading, media or text row, and binds it through MessageViewHolder.MsgViewHolder
 * together with grouping flags, a latest-message flag and the view model. New lists arrive through
 * submitMessages, which diffs old and new by a stable key built from the client id, the server id
 * or a fallback. The same key backs getItemId and the set of outgoing messages waiting to animate.
 * Narrow notify helpers send string payloads so a row redraws only one aspect. Live-location rows
 * the view model marks as hidden are collapsed to zero height and restored when the view is bound
 * again. Grouping and live-location hiding apply only once setChatVM has supplied a view model,
 * and holders receive the RecyclerView only after bindRecyclerView.
 */
package io.openim.android.ouiconversation.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.utils.MessageGroupingPolicy;
import io.openim.android.ouiconversation.utils.SmartCopyParser;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

/**
 * 消息列表适配器，负责连接 UI 与数据
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types are negative constants; getItemViewType returns only these three, and
     * onCreateViewHolder passes them unchanged to MessageViewHolder.createViewHolder.
     */
    public static final int VIEW_TYPE_LOADING = -20001;
    public static final int VIEW_TYPE_MEDIA = -20002;
    public static final int VIEW_TYPE_TEXT = -20003;

    /**
     * Payload markers for notifyItemChanged; a non-empty payload list goes to bindPayloads instead
     * of bindData. PAYLOAD_MESSAGE_ACTIONS is handled here: when it is the only marker present,
     * just the decoration callback runs.
     */
    public static final String PAYLOAD_MESSAGE_STATE = "payload_message_state";
    public static final String PAYLOAD_VOICE_PROGRESS = "payload_voice_progress";
    public static final String PAYLOAD_VOICE_TRANSCRIPT = "payload_voice_transcript";
    public static final String PAYLOAD_TRANSFER_PROGRESS = "payload_transfer_progress";
    public static final String PAYLOAD_INLINE_TIME = "payload_inline_time";
    public static final String PAYLOAD_HIGHLIGHT = "payload_highlight";
    public static final String PAYLOAD_SELECTION = "payload_selection";
    public static final String PAYLOAD_PROFILE = "payload_profile";
    public static final String PAYLOAD_MESSAGE_ACTIONS = "message_actions";
    /**
     * Stable keys of outgoing messages whose entry animation has not run yet; a key is removed on
     * the first full bind of its row, so each message animates at most once.
     */
    private final Set<String> pendingOutgoingAnimations = new HashSet<>();
    /**
     * Row views currently collapsed for a hidden live-location message; weak keys mean a view the
     * RecyclerView has let go of is not held here.
     */
    private final Set<View> hiddenLiveRows =
                                                           Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The list positions are read from; setMessages keeps the caller's reference, so edits the
     * caller makes show up here with no notify.
     */
    private List<Message> messages = new ArrayList<>();
    private ChatVM chatVM;
    private OnMessageActionListener onMessageActionListener;
    private OnMessageMultiSelectListener onMessageMultiSelectListener;
    private OnMessageSelectionChangedListener onMessageSelectionChangedListener;
    private OnStructuredTextActionListener onStructuredTextActionListener;
    private RecyclerView recyclerView;
    private BiConsumer<View, Message> messageDecoration;

    public MessageAdapter() {
        // Ids come from getItemId, the hash of the stable key, so RecyclerView can match holders
        // across notifyDataSetChanged.
        setHasStableIds(true);
    }

    /**
     * Adopts the list without diffing or notifying; the caller must send the matching notify call.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages == null ? new ArrayList<>() : messages;
    }

    /**
     * Swaps the shared reference for a private copy, so later edits to the caller's list no longer
     * change what is shown, and a later submitMessages with that list is not skipped by the
     * identity check.
     */
    public void detachCurrentMessages() {
        messages = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }

    public void submitMessages(List<Message> nextMessages) {
        if (nextMessages == null) {
            nextMessages = new ArrayList<>();
        }
        // The same list object leaves no old snapshot to diff against, so nothing is dispatched;
        // detachCurrentMessages exists to break this identity.
        if (messages == nextMessages) {
            return;
        }
        List<Message> oldMessages = messages == null ? new ArrayList<>() : messages;
        List<Message> newMessages = nextMessages;
        // With one side empty there is nothing to match, so a full refresh replaces the diff.
        if (oldMessages.isEmpty() || newMessages.isEmpty()) {
            messages = newMessages;
            notifyDataSetChanged();
            return;
        }
        // The diff runs on the calling thread with move detection off, so a reordered message
        // shows as a removal plus an insertion.
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return oldMessages.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return newMessages.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition,
                                                   int newItemPosition) {
                        // Two rows are the same item when their keys match, e.g. both are "c:"
                        // plus the same client id, even if they are different Message objects.
                        String oldKey = buildStableKey(oldMessages.get(oldItemPosition));
                        String newKey = buildStableKey(newMessages.get(newItemPosition));
                        return oldKey.equals(newKey);
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition,
                                                      int newItemPosition) {
                        Message oldMessage = oldMessages.get(oldItemPosition);
                        Message newMessage = newMessages.get(newItemPosition);
                        // Only status, read flag, send time and content type are compared, so a
                        // change in any other field is not seen by the diff.
                        boolean sameContent = oldMessage == newMessage
                                || oldMessage.getStatus() == newMessage.getStatus()
                                && oldMessage.isRead() == newMessage.isRead()
                                && oldMessage.getSendTime() == newMessage.getSendTime()
                                && oldMessage.getContentType() == newMessage.getContentType();
                        // A row also rebinds when its grouping with neighbours changes or it gains
                        // or loses the latest-message role, e.g. after an insertion at position 0
                        // the former latest row no longer matches.
                        return sameContent
                                && hasSameGroupPosition(oldMessages, oldItemPosition, newMessages,
                                newItemPosition)
                                && isLatestMessagePosition(oldMessages, oldItemPosition) == isLatestMessagePosition(newMessages, newItemPosition);
                    }
                }, false);
        // Swapped before dispatch so binds triggered by dispatchUpdatesTo read the new list.
        messages = newMessages;
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = messages.get(position);
        // 201: loading placeholder item
        if (msg == null || msg.getContentType() == 201) {
            return VIEW_TYPE_LOADING;
        }
        // Content types 102 and 104 get the media layout; every other non-loading type falls to
        // text.
        switch (msg.getContentType()) {
            case 102:
            case 104:
                return VIEW_TYPE_MEDIA;
            default:
                return VIEW_TYPE_TEXT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MessageViewHolder.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A full bind is the payload path with an empty payload list.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    /** A live-location message whose row stands 0 px high: the bar or the session's one record shows it. */
    public boolean isHiddenLiveLocationRow(Message msg) {
        // Only a single chat with a live-location custom message yields a payload; in every other
        // case the result is false.
        LiveLocationPayload liveLocationPayload = chatVM != null && chatVM.isSingleChat
                && IMUtil.isLiveLocationCustomMessage(msg) ? IMUtil.getLiveLocationPayload(msg) : null;
        List<LiveLocationPayload> liveLocationParticipants = liveLocationPayload == null ? null
                : chatVM.getLiveLocationParticipantsForSession(liveLocationPayload.sessionId);
        // An ended session shows one record, on its newest message; its others stay hidden.
        return liveLocationParticipants != null
                && !liveLocationParticipants.isEmpty()
                && (!IMUtil.isLiveLocationSessionEnded(liveLocationParticipants)
                || chatVM.getLiveLocationSessionLatest(liveLocationPayload.sessionId) != msg);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                 List<Object> payloads) {
        // Loading rows have nothing to bind.
        int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_LOADING) {
            return;
        }
        Message msg = messages.get(position);
        boolean hideLiveLocationRow = isHiddenLiveLocationRow(msg);
        // When every payload is the actions marker, only the decoration is reapplied and the
        // holder's other bindings stay as they were.
        if (!payloads.isEmpty() && payloads.stream().allMatch(PAYLOAD_MESSAGE_ACTIONS::equals)) {
            if (messageDecoration != null) {
                messageDecoration.accept(holder.itemView, msg);
            }
            return;
        }
        // A recycled view may still be collapsed from a hidden live-location row, so restore its
        // height and visibility before binding, and bind it fully: what it showed is from before.
        boolean restored = hiddenLiveRows.remove(holder.itemView);
        if (restored) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.setVisibility(View.VISIBLE);
        }
        MessageViewHolder.MsgViewHolder vh = ((MessageViewHolder.MsgViewHolder) holder);
        // Set on every bind because a recycled holder keeps what was set for its previous row.
        vh.setMessageAdapter(this);
        vh.setChatVM(chatVM);
        // Index 0 is the newest message, so position + 1 is the older neighbour; e.g. row 3 checks
        // joining older row 4 and newer row 2. Grouping applies only in single chats and for types
        // MessageGroupingPolicy accepts.
        boolean isGroupMessage = chatVM != null && chatVM.isSingleChat
                && MessageGroupingPolicy.isGroupableType(msg.getContentType());
        vh.setMessageGroupPosition(
                isGroupMessage,
                isGroupMessage && canJoin(messages, position + 1, position),
                isGroupMessage && canJoin(messages, position, position - 1));
        vh.setLatestMessage(isLatestMessagePosition(messages, position));
        // A restored row is fully bound even when payloads arrived, because a partial bind would
        // keep content from before it was hidden.
        if (payloads.isEmpty() || restored) {
            vh.bindData(msg, position);
        } else {
            vh.bindPayloads(msg, position, payloads);
        }
        // Data is bound first, then the row is collapsed and tracked so its next bind restores it;
        // the early return skips the RecyclerView link, decoration and animation.
        if (hideLiveLocationRow) {
            hiddenLiveRows.add(holder.itemView);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        if (recyclerView != null) {
            vh.bindRecyclerView(recyclerView);
        }
        if (messageDecoration != null) {
            messageDecoration.accept(holder.itemView, msg);
        }
        // Runs only on a full bind; if a payload bind comes first, the key stays pending until a
        // full one.
        if (payloads.isEmpty() && pendingOutgoingAnimations.remove(buildStableKey(msg))) {
            animateOutgoingMessage(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get NO_ID rather than throwing.
        if (messages == null || position < 0 || position >= messages.size()) {
            return RecyclerView.NO_ID;
        }
        // The id follows the key, so a message keeps its id when it moves or is replaced by an
        // object with the same client id.
        return buildStableKey(messages.get(position)).hashCode();
    }

    /**
     * 获取当前屏幕显示的 RecyclerView 子 view 对应的 position
     *
     * @return [firstVisibleItemPosition, lastVisibleItemPosition]
     */
    public int[] getCurrentPageItemPositions() {
        // Stays {0, 0} without a RecyclerView or a LinearLayoutManager; LinearLayoutManager itself
        // reports -1 when nothing is visible.
        int[] positions = new int[2];
        if (recyclerView == null) {
            return positions;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            positions[0] = llm.findFirstVisibleItemPosition();
            positions[1] = llm.findLastVisibleItemPosition();
        }

        return positions;
    }

    public void notifyMessageStateChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_MESSAGE_STATE);
    }

    public void notifyMessageHighlightChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_HIGHLIGHT);
    }

    public void notifyMessageSelectionChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_SELECTION);
        // The listener is told after the row change is queued.
        if (onMessageSelectionChangedListener != null) {
            onMessageSelectionChangedListener.onMessageSelectionChanged();
        }
    }

    public void notifyProfileChanged() {
        // Refreshes every row with the profile payload; an empty list sends nothing.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        notifyItemRangeChanged(0, messages.size(), PAYLOAD_PROFILE);
    }

    public void notifySelectionModeChanged() {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        notifyItemRangeChanged(0, messages.size(), PAYLOAD_SELECTION);
    }

    public void notifyInlineTimeChanged(Message message) {
        if (message == null || messages == null) {
            return;
        }
        // Matches by identity or stable key and refreshes only the first match; an unknown message
        // sends nothing.
        String key = buildStableKey(message);
        for (int i = 0; i < messages.size(); i++) {
            Message current = messages.get(i);
            if (current == message || key.equals(buildStableKey(current))) {
                notifyMessageChanged(i, PAYLOAD_INLINE_TIME);
                return;
            }
        }
    }

    public void notifyTransferProgressChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_TRANSFER_PROGRESS);
    }

    public boolean isLatestMessage(Message message) {
        if (message == null || messages == null) {
            return false;
        }
        // Compared by key, so a copy carrying the same client id also counts as latest.
        int latestPosition = findLatestMessagePosition(messages);
        return latestPosition >= 0
                && buildStableKey(message).equals(buildStableKey(messages.get(latestPosition)));
    }

    /**
     * The caller must already have put the new message at index 0. The former front row now sits
     * at 1, and the first time-eligible row from 1 on gets an inline-time refresh, e.g. if
     * position 1 is a notification, position 2 is refreshed.
     */
    public void notifyFrontMessageInserted() {
        notifyItemInserted(0);
        int adjacentPosition = findNextMessagePosition(messages, 1);
        if (adjacentPosition >= 0) {
            notifyMessageChanged(adjacentPosition, PAYLOAD_INLINE_TIME);
        }
    }

    public void notifyOutgoingMessageInserted(Message message) {
        if (message != null) {
            // Registered before the insertion notify so the bind it causes finds the key.
            pendingOutgoingAnimations.add(buildStableKey(message));
        }
        notifyFrontMessageInserted();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels a running entry animation and resets transforms so a reused view does not appear
        // faded or offset.
        resetOutgoingAnimation(holder.itemView);
        super.onViewRecycled(holder);
    }

    /**
     * Starts at 24% opacity and 95% scale, shifted 14 dp right and 18 dp down with the pivot at
     * the bottom-right corner, then eases to rest over 230 ms.
     */
    private void animateOutgoingMessage(View itemView) {
        itemView.animate().cancel();
        itemView.setPivotX(itemView.getWidth());
        itemView.setPivotY(itemView.getHeight());
        itemView.setAlpha(0.24f);
        itemView.setTranslationX(dp(itemView, 14));
        itemView.setTranslationY(dp(itemView, 18));
        itemView.setScaleX(0.95f);
        itemView.setScaleY(0.95f);
        itemView.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(230)
                .setInterpolator(new PathInterpolator(0.18f, 0.78f, 0.18f, 1f))
                .start();
    }

    private void resetOutgoingAnimation(View itemView) {
        itemView.animate().cancel();
        itemView.setAlpha(1f);
        itemView.setTranslationX(0f);
        itemView.setTranslationY(0f);
        itemView.setScaleX(1f);
        itemView.setScaleY(1f);
        itemView.setPivotX(0f);
        itemView.setPivotY(0f);
    }

    private int dp(View view, int value) {
        // Rounds to whole pixels, e.g. 14 dp at density 2.625 is 36.75, giving 37.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * The caller must have removed the message from the list already, since the latest position is
     * searched in the current list after the removal notify.
     */
    public void notifyMessageRemovedWithLatestRefresh(int position) {
        notifyItemRemoved(position);
        int latestPosition = findLatestMessagePosition(messages);
        if (latestPosition >= 0) {
            notifyMessageChanged(latestPosition, PAYLOAD_INLINE_TIME);
        }
    }

    /**
     * The changed row gets a full rebind; the latest row, if different, only an inline-time
     * refresh.
     */
    public void notifyMessageContentChangedWithLatestRefresh(int position) {
        notifyItemChanged(position);
        int latestPosition = findLatestMessagePosition(messages);
        if (latestPosition >= 0 && latestPosition != position) {
            notifyMessageChanged(latestPosition, PAYLOAD_INLINE_TIME);
        }
    }

    public void notifyVoiceProgressChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_VOICE_PROGRESS);
    }

    public void notifyVoiceTranscriptChanged(int position) {
        notifyMessageChanged(position, PAYLOAD_VOICE_TRANSCRIPT);
    }

    public void notifyMessageStateRangeChanged(int startPosition, int itemCount) {
        if (itemCount <= 0 || messages == null || messages.isEmpty()) {
            return;
        }

        // Clamps to the list, e.g. start 8, count 5 on 10 rows gives start 8, count 2; a negative
        // start becomes 0 without shortening the count.
        int safeStart = Math.max(0, startPosition);
        int safeCount = Math.min(itemCount, messages.size() - safeStart);
        if (safeCount <= 0) {
            return;
        }

        notifyItemRangeChanged(safeStart, safeCount, PAYLOAD_MESSAGE_STATE);
    }

    /**
     * Out-of-range positions are ignored silently, so callers may pass stale indexes.
     */
    private void notifyMessageChanged(int position, Object payload) {
        if (messages == null || position < 0 || position >= messages.size()) {
            return;
        }
        notifyItemChanged(position, payload);
    }

    /**
     * Used by the diff: a row counts as changed when it joins its older or newer neighbour
     * differently in the new list.
     */
    private boolean hasSameGroupPosition(List<Message> oldMessages, int oldPosition,
        List<Message> newMessages, int newPosition) {
        boolean oldGroupedWithNext = canJoin(oldMessages, oldPosition + 1, oldPosition);
        boolean oldGroupedWithPrevious = canJoin(oldMessages, oldPosition, oldPosition - 1);
        boolean newGroupedWithNext = canJoin(newMessages, newPosition + 1, newPosition);
        boolean newGroupedWithPrevious = canJoin(newMessages, newPosition, newPosition - 1);
        return oldGroupedWithNext == newGroupedWithNext && oldGroupedWithPrevious == newGroupedWithPrevious;
    }

    /**
     * Bounds and null checks return false; otherwise MessageGroupingPolicy decides from sender,
     * type, send time and whether the newer message shows a time divider.
     */
    private static boolean canJoin(List<Message> messages, int olderPosition, int newerPosition) {
        if (messages == null || olderPosition < 0 || newerPosition < 0
                || olderPosition >= messages.size() || newerPosition >= messages.size()) {
            return false;
        }
        Message olderMessage = messages.get(olderPosition);
        Message newerMessage = messages.get(newerPosition);
        if (olderMessage == null || newerMessage == null) {
            return false;
        }
        return MessageGroupingPolicy.canJoin(olderMessage.getSendID(), olderMessage.getContentType(),
                olderMessage.getSendTime(), newerMessage.getSendID(), newerMessage.getContentType(),
                newerMessage.getSendTime(), showsTimeDivider(newerMessage));
    }

    private static boolean isLatestMessagePosition(List<Message> messages, int position) {
        return position >= 0 && position == findLatestMessagePosition(messages);
    }

    /**
     * The latest message is the first time-eligible one from index 0, since the newest entries sit
     * at the front.
     */
    private static int findLatestMessagePosition(List<Message> messages) {
        return findNextMessagePosition(messages, 0);
    }

    /**
     * Returns -1 for a null list or when none qualifies; a negative start is treated as 0.
     */
    private static int findNextMessagePosition(List<Message> messages, int start) {
        if (messages == null) {
            return -1;
        }
        for (int i = Math.max(0, start); i < messages.size(); i++) {
            Message message = messages.get(i);
            if (isTimeEligibleMessage(message)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Excludes null entries, loading items, messages with notification display text and custom
     * hint types.
     */
    private static boolean isTimeEligibleMessage(Message message) {
        if (message == null || message.getContentType() == 201) {
            return false;
        }
        if (!TextUtils.isEmpty(IMUtil.getNotificationDisplayText(message))) {
            return false;
        }
        Integer customType = IMUtil.getCustomMessageType(message);
        return customType == null || !IMUtil.isHintCustomType(customType);
    }

    /**
     * True only when ext is a MsgExpand with isShowTime set.
     */
    private static boolean showsTimeDivider(Message message) {
        Object ext = message == null ? null : message.getExt();
        return ext instanceof MsgExpand && ((MsgExpand) ext).isShowTime;
    }

    /**
     * Prefixes keep client ids, server ids and fallbacks from colliding. The fallback includes the
     * message's hashCode, so it matches across lists only as far as that hashCode does.
     */
    private String buildStableKey(Message message) {
        if (message == null) {
            return "null";
        }
        if (message.getContentType() == 201) {
            return "loading";
        }

        String clientMsgId = message.getClientMsgID();
        if (clientMsgId != null && !clientMsgId.isEmpty()) {
            return "c:" + clientMsgId;
        }

        String serverMsgId = message.getServerMsgID();
        if (serverMsgId != null && !serverMsgId.isEmpty()) {
            return "s:" + serverMsgId;
        }

        return "f:" + message.getSendTime() + ":" + message.getContentType() + ":"
                + positionSafe(message);
    }

    private int positionSafe(Message message) {
        return message == null ? 0 : message.hashCode();
    }

    /**
     * Holders receive this reference on bind, and getCurrentPageItemPositions reads its layout
     * manager.
     */
    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public OnMessageActionListener getOnMessageActionListener() {
        return onMessageActionListener;
    }

    public OnMessageMultiSelectListener getOnMessageMultiSelectListener() {
        return onMessageMultiSelectListener;
    }

    public OnStructuredTextActionListener getOnStructuredTextActionListener() {
        return onStructuredTextActionListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setChatVM(ChatVM chatVM) {
        this.chatVM = chatVM;
    }

    public void setMessageDecoration(BiConsumer<View, Message> consumer) {
        this.messageDecoration = consumer;
    }

    public void setOnMessageActionListener(OnMessageActionListener listener) {
        this.onMessageActionListener = listener;
    }

    public void setOnMessageMultiSelectListener(OnMessageMultiSelectListener listener) {
        this.onMessageMultiSelectListener = listener;
    }

    public void setOnMessageSelectionChangedListener(
                                                     OnMessageSelectionChangedListener listener) {
        this.onMessageSelectionChangedListener = listener;
    }

    public void setOnStructuredTextActionListener(OnStructuredTextActionListener listener) {
        this.onStructuredTextActionListener = listener;
    }

    /**
     * The adapter only stores these listeners and exposes getters; the selection-changed listener
     * is the only one it calls itself.
     */
    public interface OnMessageActionListener {
        void onMessageActionRequested(View anchorView, Message message, float rawY);
    }

    public interface OnMessageMultiSelectListener {
        void onMessageMultiSelectRequested(Message message);
    }

    public interface OnMessageSelectionChangedListener {
        void onMessageSelectionChanged();
    }

    public interface OnStructuredTextActionListener {
        void onStructuredTextEntityRequested(SmartCopyParser.Entity entity);
    }
}
