package io.openim.android.ouiconversation.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.databinding.ActivityChatBinding;
import io.openim.android.ouiconversation.databinding.DialogDeleteMessageBinding;
import io.openim.android.ouiconversation.databinding.DialogMessageConfirmationBinding;
import io.openim.android.ouiconversation.databinding.DialogMessageLinkBinding;
import io.openim.android.ouiconversation.databinding.DialogSmartCopyBinding;
import io.openim.android.ouiconversation.databinding.ItemSmartCopyBinding;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouiconversation.ui.search.ChatRecordSearchActivity;
import io.openim.android.ouiconversation.utils.SmartCopyParser;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.BottomInputCote;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.identity.IdentityRetirement;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.services.BusinessActionService;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.SharedPreferencesUtil;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.voice.VoiceReuseUi;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;
import io.openim.android.ouicore.voice.VoiceTranscriptionService;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PublicUserInfo;

/**
 * The chat screen: one single chat (extra "Id") or channel (extra "group_id"). Shows the history
 * newest at the bottom, pages older messages in while scrolling up, sends from the input bar and
 * shows arriving messages, with a new-message indicator while the user reads older ones.
 */
@Route(path = "/conversation/ChatActivity")
public class ChatActivity extends BaseActivity<ChatVM, ActivityChatBinding> {
    private static final String FORWARD_PICKER = "forward_picker";
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private BottomInputCote bottomInputCote;
    /** Edit and pin for single chats; null in channels. */
    private PrivateMessageActionsController messageActions;
    private ActivityResultLauncher<String> voicePicker;
    private VoiceTranscriptionService transcriptionService;
    private final Runnable retirementCheck = this::checkRetirement;
    /** A peer's edit or deletion and a history clear show at once while the chat is open. */
    private final MessageMutationManager.Listener mutationListener = this::showMutations;
    private final HistoryClearManager.Listener historyClearListener =
            ids -> Common.UIHandler.post(() -> showMutations(ids));
    private String topMessageKey;
    private int unseenCount;
    /** The "N unread above" pill waits to be tapped (it gives way to the screenshot suggestion). */
    private boolean unreadAbove;
    /** Unread messages the tapped marker leads up to, until the oldest of them is loaded. */
    private int unreadToShow;
    /** The newest message when the chat opened: the unread ones the marker counts end there. */
    private Message newestOnOpen;
    /** The message last located (a search hit, a quote, the pin bar); its row shows the highlight. */
    private Message highlighted;
    private boolean externalShareSent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        voicePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) importVoice(uri);
        });
        super.onCreate(savedInstanceState);
        // Shared through the app's cache: the live-location page reads this chat's model there.
        bindVM(ChatVM.class, true);
        bindViewDataBinding(ActivityChatBinding.inflate(getLayoutInflater()));
        view.setChatVM(vm);
        sink();

        Intent intent = getIntent();
        vm.init(intent.getStringExtra("Id"), intent.getStringExtra("group_id"));
        initHeader(intent.getStringExtra("name"));
        initMessageList();
        initInput();
        initMultiSelect();
        initIndicators(intent.getIntExtra("initial_unread_count", 0));
        initDecorations();
        applyLaunchExtras(intent);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bottomInputCote != null && bottomInputCote.closeInputPanelIfVisible()) return;
                Fragment picker = getSupportFragmentManager().findFragmentByTag(FORWARD_PICKER);
                if (picker != null) {
                    getSupportFragmentManager().beginTransaction().remove(picker).commitAllowingStateLoss();
                    return;
                }
                if (!selected().isEmpty()) {
                    endSelection();
                    return;
                }
                leave();
            }
        });
    }

    // ---- header ----

    private void initHeader(String name) {
        view.backWrap.setOnClickListener(v -> leave());
        view.nickName.setText(name == null ? "" : name);
        view.headerAvatar.load(null, !vm.isSingleChat, name);
        // The call icon hides with its word (their parent).
        ((View) view.call.getParent()).setVisibility(vm.isSingleChat ? View.VISIBLE : View.GONE);
        view.call.setOnClickListener(v -> goToCall());
        ((View) view.search.getParent()).setVisibility(View.VISIBLE);
        view.search.setOnClickListener(v -> startActivity(new Intent(this, ChatRecordSearchActivity.class)
                .putExtra("conversation_id", vm.conversationID)
                .putExtra("Id", vm.userID)
                .putExtra("group_id", vm.groupID)));
        if (vm.isSingleChat) {
            if (TextUtils.isEmpty(vm.userID)) return;
            OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
                @Override
                public void onSuccess(List<PublicUserInfo> data) {
                    if (isFinishing() || data == null || data.isEmpty()) return;
                    PublicUserInfo user = data.get(0);
                    if (TextUtils.isEmpty(view.nickName.getText()) && !TextUtils.isEmpty(user.getNickname())) {
                        view.nickName.setText(user.getNickname());
                    }
                    view.headerAvatar.load(user.getFaceURL(), false, view.nickName.getText().toString());
                }
            }, Collections.singletonList(vm.userID));
        } else {
            view.channelMedia.setText(R.string.channel_media);
            view.channelMedia.setVisibility(View.VISIBLE);
            view.channelMedia.setOnClickListener(v -> startActivity(new Intent(this, ChannelMediaActivity.class)
                    .putExtra(ChannelMediaActivity.EXTRA_GROUP_ID, vm.groupID)
                    .putExtra(ChannelMediaActivity.EXTRA_CONVERSATION_ID, vm.conversationID)
                    .putExtra(ChannelMediaActivity.EXTRA_TITLE, view.nickName.getText().toString())));
            vm.groupInfo.observe(this, (GroupInfo info) -> {
                if (info == null) return;
                if (!TextUtils.isEmpty(info.getGroupName())) view.nickName.setText(info.getGroupName());
                view.headerAvatar.load(info.getFaceURL(), true, info.getGroupName());
            });
            // The owner manages the channel's admins and hands it over.
            view.channelManage.setText(R.string.channel_manage);
            view.channelManage.setOnClickListener(v -> {
                GroupVM groupVM = Easy.installVM(GroupVM.class);
                groupVM.groupId = vm.groupID;
                groupVM.getGroupsInfo();
                startActivity(new Intent().setClassName(this, "io.openim.android.ouigroup.ui.v3.GroupManageActivity"));
            });
            vm.memberInfo.observe(this, (GroupMembersInfo member) -> view.channelManage.setVisibility(
                    member != null && member.getRoleLevel() == GroupVM.ROLE_OWNER ? View.VISIBLE : View.GONE));
        }
    }

    // ---- messages ----

    private void initMessageList() {
        adapter = new MessageAdapter();
        adapter.setChatVM(vm);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        view.recyclerView.setLayoutManager(layoutManager);
        view.recyclerView.setItemAnimator(null);
        adapter.bindRecyclerView(view.recyclerView);
        view.recyclerView.setAdapter(adapter);
        initVoiceTranscription();
        view.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (atNewest()) hideNewMessageIndicator();
                int last = layoutManager.findLastVisibleItemPosition();
                if (last >= adapter.getItemCount() - 3) vm.loadHistory();
            }
        });
        vm.messages.observe(this, this::showMessages);
        MessageMutationManager.getInstance().addListener(mutationListener);
        HistoryClearManager.getInstance().addListener(historyClearListener);
        vm.messageChanged.observe(this, message -> {
            int index = indexOf(message);
            if (index >= 0) adapter.notifyMessageStateChanged(index);
        });
        vm.transferProgress.observe(this, message -> {
            int index = indexOf(message);
            if (index >= 0) adapter.notifyTransferProgressChanged(index);
        });
        vm.locatedPosition.observe(this, position -> {
            if (position == null || position < 0 || position >= adapter.getItemCount()) return;
            view.recyclerView.scrollToPosition(position);
            if (highlighted != null) {
                IMUtil.buildExpandInfo(highlighted).isHighlighted = false;
                adapter.notifyMessageHighlightChanged(indexOf(highlighted));
            }
            highlighted = adapter.getMessages().get(position);
            IMUtil.buildExpandInfo(highlighted).isHighlighted = true;
            adapter.notifyMessageHighlightChanged(position);
        });
    }

    private void showMessages(List<Message> messages) {
        List<Message> list = messages == null ? new ArrayList<>() : messages;
        Message top = list.isEmpty() ? null : list.get(0);
        String key = top == null ? null : key(top);
        boolean newAtBottom = key != null && topMessageKey != null && !key.equals(topMessageKey);
        boolean firstPage = topMessageKey == null;
        topMessageKey = key;
        boolean atBottom = atNewest();
        // Rows arriving while messages are ticked can be ticked too.
        if (!selected().isEmpty()) for (Message each : list) IMUtil.buildExpandInfo(each);
        List<Message> shown = adapter.getMessages();
        if (newAtBottom && TextUtils.equals(top.getSendID(), selfID())
                && list.size() == shown.size() + 1 && list.subList(1, list.size()).equals(shown)) {
            // One's own new message: its row is inserted with the entry animation.
            adapter.setMessages(list);
            adapter.notifyOutgoingMessageInserted(top);
        } else {
            adapter.submitMessages(list);
        }
        reconcileVoices(list);
        if (firstPage && key != null) {
            newestOnOpen = top;
            view.recyclerView.scrollToPosition(0);
            markRead();
        } else if (newAtBottom) {
            boolean mine = TextUtils.equals(top.getSendID(), selfID());
            boolean hidden = adapter.isHiddenLiveLocationRow(top);
            // One's own periodic live-location update stands 0 px high, so it moves nothing.
            boolean ownHiddenUpdate = mine && hidden
                    && Integer.valueOf(IMUtil.CUSTOM_LIVE_LOCATION_START + 1)
                    .equals(IMUtil.getLiveLocationPayload(top).customType);
            if (mine && !ownHiddenUpdate || atBottom) {
                view.recyclerView.scrollToPosition(0);
                markRead();
            } else if (!hidden) {
                unseenCount++;
                view.newMessageIndicatorText.setText(getResources().getQuantityString(
                        R.plurals.chat_new_messages, unseenCount, unseenCount));
                view.newMessageIndicator.setVisibility(View.VISIBLE);
            }
        }
        view.liveLocationBar.refresh();
        if (unreadToShow > 0) showOldestUnread();
    }

    private void showMutations(Set<String> conversationIDs) {
        if (isDestroyed() || !conversationIDs.contains(vm.conversationID)) return;
        vm.applyMutations();
        // Edits change the loaded messages in place, so every row is bound again.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /** Voice rows offer a transcript when the server does; the queue runs on the main thread. */
    private void initVoiceTranscription() {
        if (TextUtils.isEmpty(vm.conversationID)) return;
        transcriptionService = new VoiceTranscriptionService();
        vm.voiceTranscription = new VoiceTranscriptionQueue(transcriptionService,
                new VoiceTranscriptionQueue.Scheduler() {
                    @Override
                    public Runnable after(long milliseconds, Runnable runnable) {
                        Common.UIHandler.postDelayed(runnable, milliseconds);
                        return () -> Common.UIHandler.removeCallbacks(runnable);
                    }

                    @Override
                    public long now() {
                        return SystemClock.uptimeMillis();
                    }
                }, vm.conversationID, transcriptionService::current, this::showsServerMessage,
                () -> adapter.notifyItemRangeChanged(0, adapter.getItemCount()));
        vm.voiceTranscription.rememberWith(transcriptionService.memory(vm.conversationID));
        vm.voiceTranscription.checkCapabilities();
    }

    /** Hands the queue the voices shown (by server ID) with their sources. */
    private void reconcileVoices(List<Message> list) {
        if (vm.voiceTranscription == null) return;
        Map<String, String> voices = new HashMap<>();
        for (Message each : list) {
            if (each.getContentType() == 103 && each.getSoundElem() != null
                    && !TextUtils.isEmpty(each.getServerMsgID())) {
                voices.put(each.getServerMsgID(), each.getSoundElem().getSourceUrl());
            }
        }
        vm.voiceTranscription.reconcileSources(voices);
    }

    private boolean showsServerMessage(String serverMsgID) {
        for (Message each : adapter.getMessages()) {
            if (serverMsgID.equals(each.getServerMsgID())) return true;
        }
        return false;
    }

    private void markRead() {
        if (!isShownNow()) return;
        List<Message> list = vm.messages.val();
        if (list != null && !list.isEmpty()) vm.sendMsgReadReceipt(0, list.size() - 1);
    }

    private boolean isShownNow() {
        return getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
    }

    private int indexOf(Message message) {
        if (message == null) return -1;
        List<Message> list = adapter.getMessages();
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            Message each = list.get(i);
            if (each == message || each != null && key(each).equals(key(message))) return i;
        }
        return -1;
    }

    private static String key(Message message) {
        return !TextUtils.isEmpty(message.getClientMsgID()) ? message.getClientMsgID()
                : String.valueOf(message.getServerMsgID());
    }

    private static String selfID() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return certificate == null ? OpenIMClient.getInstance().getLoginUserID() : certificate.userID;
    }

    // ---- indicators and decorations ----

    private void initIndicators(int initialUnread) {
        view.newMessageIndicator.setOnClickListener(v -> scrollToPosition(0));
        // Unread messages beyond the first screen: a compact marker that leads up to them.
        if (initialUnread > 10) {
            unreadAbove = true;
            view.newMessageCompactIndicatorLabel.setText(R.string.chat_unread_above);
            view.newMessageCompactIndicatorCount.setText(String.valueOf(initialUnread));
            view.newMessageCompactIndicator.setVisibility(View.VISIBLE);
            view.newMessageCompactIndicator.setOnClickListener(v -> {
                unreadAbove = false;
                view.newMessageCompactIndicator.setVisibility(View.GONE);
                unreadToShow = initialUnread;
                showOldestUnread();
            });
        }
        // The pill and the recent-screenshot suggestion share the corner: the pill hides while it shows.
        bottomInputCote.setRecentScreenshotVisibilityListener(visible -> view.newMessageCompactIndicator
                .setVisibility(unreadAbove && !visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Scrolls to the oldest unread message, reading older pages until it is loaded; messages
     * newer than those the chat opened on, hidden live-location rows and the loading row are not
     * messages to count.
     */
    private void showOldestUnread() {
        List<Message> list = adapter.getMessages();
        int oldest = -1;
        int counted = 0;
        int from = Math.max(0, indexOf(newestOnOpen));
        for (int i = from; list != null && i < list.size() && counted < unreadToShow; i++) {
            if (adapter.getItemViewType(i) == MessageAdapter.VIEW_TYPE_LOADING
                    || adapter.isHiddenLiveLocationRow(list.get(i))) continue;
            oldest = i;
            counted++;
        }
        if (counted < unreadToShow && Boolean.TRUE.equals(vm.hasMoreHistory.val())) {
            vm.loadHistory();
            return;
        }
        unreadToShow = 0;
        if (oldest >= 0) view.recyclerView.smoothScrollToPosition(oldest);
    }

    /** The newest row shows, or stands 0 px high on the list's edge (a running share's row). */
    private boolean atNewest() {
        return layoutManager.findFirstVisibleItemPosition() <= 0
            || layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
    }

    private void hideNewMessageIndicator() {
        if (unseenCount == 0 && view.newMessageIndicator.getVisibility() != View.VISIBLE) return;
        unseenCount = 0;
        view.newMessageIndicator.setVisibility(View.GONE);
        markRead();
    }

    private void initDecorations() {
        if (vm.isSingleChat && !TextUtils.isEmpty(vm.userID) && !TextUtils.isEmpty(vm.conversationID)) {
            view.retentionNotice.bind(this, this, vm.userID, vm.conversationID);
        }
        view.liveLocationBar.start(vm, (sessionId, join) -> {
            prepareForLiveLocationPage();
            startActivity(new Intent(this, LiveLocationActivity.class)
                    .putExtra("session_id", sessionId)
                    .putExtra("join_requested", join));
        });
        if (vm.isSingleChat) {
            IdentityRetirementManager.getInstance().changes().observe(this, changed -> checkRetirement());
        }
    }

    /** The peer's account was replaced: this chat closes and the new one opens. */
    private void checkRetirement() {
        if (!vm.isSingleChat || TextUtils.isEmpty(vm.conversationID) || isFinishing()) return;
        IdentityRetirement retirement = IdentityRetirementManager.getInstance().findConversation(vm.conversationID);
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (retirement == null || certificate == null) return;
        RetiredConversationNavigation.openReplacement(certificate.userID, certificate.chatToken, retirement);
        finish();
    }

    // ---- input ----

    private void initInput() {
        bottomInputCote = new BottomInputCote(this, view.layoutInputCote);
        bottomInputCote.setChatVM(vm);
        initDraft();
        if (vm.isSingleChat) {
            LinearLayout root = (LinearLayout) view.card.getParent();
            messageActions = new PrivateMessageActionsController(this, vm, adapter, bottomInputCote, root,
                    () -> view.inlineSearchResultContainer.getVisibility() != View.VISIBLE,
                    System::currentTimeMillis);
        }
        adapter.setOnMessageActionListener((anchor, message, rawY) -> showMessageActions(anchor, message));
        adapter.setOnStructuredTextActionListener(this::showLinkSheet);
    }

    /** A tapped link, e-mail address or phone number in a bubble: open it, copy it or cancel. */
    private void showLinkSheet(SmartCopyParser.Entity entity) {
        DialogMessageLinkBinding sheet = DialogMessageLinkBinding.inflate(getLayoutInflater());
        String host = entity.type == SmartCopyParser.Type.URL
                ? Uri.parse(entity.openableValue()).getHost() : null;
        sheet.messageLinkHost.setText(TextUtils.isEmpty(host) ? entity.value : host);
        sheet.messageLinkValue.setText(entity.value);
        sheet.messageLinkValue.setVisibility(TextUtils.isEmpty(host) ? View.GONE : View.VISIBLE);
        Dialog dialog = dialog(sheet.getRoot());
        sheet.messageLinkOpen.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entity.openableValue())));
            } catch (RuntimeException ignored) {
                // No app handles the link.
            }
        });
        sheet.messageLinkCopy.setOnClickListener(v -> {
            dialog.dismiss();
            copy(entity.value);
        });
        sheet.messageLinkCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Text typed and not sent is the conversation's draft for the signed-in account: back when the
     * chat opens and when its send fails, gone once it is sent.
     */
    private void initDraft() {
        if (TextUtils.isEmpty(vm.conversationID)) return;
        String key = "chat_draft_" + selfID() + "_" + vm.conversationID;
        SharedPreferencesUtil store = SharedPreferencesUtil.get(this);
        String saved = store.getString(key);
        if (!saved.isEmpty()) {
            // The binding's first pass would put the model's empty text over the draft.
            view.layoutInputCote.executePendingBindings();
            bottomInputCote.restoreDraft(saved);
        }
        bottomInputCote.setDraftEventListener(new BottomInputCote.DraftEventListener() {
            @Override
            public void onDraftChanged(String text) {
                store.setCache(key, TextUtils.isEmpty(text) ? null : text);
            }

            @Override
            public void onSendStarted(String text) {
            }

            @Override
            public void onSendSucceeded() {
                if (bottomInputCote.getInputText().isEmpty()) store.setCache(key, null);
            }

            @Override
            public void onSendFailed(String text) {
                if (bottomInputCote.getInputText().isEmpty()) bottomInputCote.restoreDraft(text);
            }
        });
    }

    /** A touch outside the input area (on the messages) closes its panel, focus and keyboard. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && bottomInputCote != null
                && !bottomInputCote.isTouchInsideInputArea(event.getRawX(), event.getRawY())) {
            closeInput();
        }
        return super.dispatchTouchEvent(event);
    }

    /** A long-pressed message: reply, copy its text, (single chats) edit or pin it, favourite or report it. */
    private void showMessageActions(View anchor, Message message) {
        String text = message.getTextElem() == null ? null : message.getTextElem().getContent();
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, io.openim.android.ouicore.R.string.reply);
        if (!TextUtils.isEmpty(text)) popup.getMenu().add(0, 2, 1, io.openim.android.ouicore.R.string.copy);
        if (messageActions != null && messageActions.canEdit(message)) {
            popup.getMenu().add(0, 3, 2, R.string.chat_action_edit);
        }
        if (messageActions != null && messageActions.canAct(message)) {
            popup.getMenu().add(0, 4, 3, io.openim.android.ouicore.R.string.top);
        }
        BusinessActionService business = business();
        if (business != null && business.canFavorite(message)) {
            popup.getMenu().add(0, 5, 4, business.getFavoriteActionLabel(message));
        }
        if (business != null && business.canReport(message)) {
            popup.getMenu().add(0, 6, 5, business.getReportActionLabel());
        }
        popup.getMenu().add(0, 7, 6, io.openim.android.ouicore.R.string.multiple_choice);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1 -> vm.replyMessage.setValue(message);
                case 2 -> copy(text);
                case 3 -> messageActions.showEdit(message);
                case 4 -> messageActions.confirmPin(message);
                case 5 -> business.toggleFavorite(message);
                case 6 -> business.reportMessage(this, message, null);
                case 7 -> startSelection(message);
                default -> {
                    return false;
                }
            }
            return true;
        });
        popup.show();
    }

    /** Favourites and reports are the app module's, reached through ARouter as a provider. */
    private static BusinessActionService business() {
        return (BusinessActionService) ARouter.getInstance()
                .build("/BusinessActionService/DemoBusinessActionService").navigation();
    }

    private void copy(String text) {
        Common.copy(text);
        toast(getString(io.openim.android.ouicore.R.string.copy_succ));
    }

    // ---- multi-select ----

    /** The bar under the list acts on the ticked messages (MsgExpand.isChoice of each row). */
    private void initMultiSelect() {
        adapter.setOnMessageSelectionChangedListener(this::showSelection);
        view.cancel.setOnClickListener(v -> endSelection());
        // Replying to several and revoking have no path in the SDK or the server yet.
        view.multiReply.setVisibility(View.GONE);
        barAction(view.smartCopy, io.openim.android.ouicore.R.string.copy, this::showSmartCopy);
        BusinessActionService business = business();
        if (business != null) barAction(view.favorite, io.openim.android.ouicore.R.string.favorite, () -> {
            business.favoriteMessages(selected());
            endSelection();
        });
        barAction(view.forward, io.openim.android.ouicore.R.string.forward, this::pickForwardTarget);
        barAction(view.delete, io.openim.android.ouicore.R.string.delete, this::confirmDelete);
    }

    private void barAction(LinearLayout item, int label, Runnable action) {
        TextView text = new TextView(this);
        text.setText(label);
        item.setGravity(Gravity.CENTER);
        item.addView(text);
        item.setOnClickListener(v -> action.run());
    }

    /** The ticked messages, oldest first. */
    private List<Message> selected() {
        List<Message> chosen = new ArrayList<>();
        for (Message each : adapter.getMessages()) {
            if (each != null && each.getExt() instanceof MsgExpand && ((MsgExpand) each.getExt()).isChoice) {
                chosen.add(0, each);
            }
        }
        return chosen;
    }

    private void startSelection(Message message) {
        for (Message each : adapter.getMessages()) IMUtil.buildExpandInfo(each);
        IMUtil.buildExpandInfo(message).isChoice = true;
        adapter.notifySelectionModeChanged();
        showSelection();
    }

    private void endSelection() {
        for (Message each : adapter.getMessages()) {
            if (each != null && each.getExt() instanceof MsgExpand) ((MsgExpand) each.getExt()).isChoice = false;
        }
        showSelection();
    }

    /** While messages are ticked, the header shows how many and the bar replaces the input. */
    private void showSelection() {
        int count = selected().size();
        boolean on = count > 0;
        if (!on) adapter.notifySelectionModeChanged();
        view.multiSelectTitle.setText(getString(io.openim.android.ouicore.R.string.selected_tips2, count));
        view.multiSelectTitle.setVisibility(on ? View.VISIBLE : View.GONE);
        view.cancel.setVisibility(on ? View.VISIBLE : View.GONE);
        view.choiceMenu.setVisibility(on ? View.VISIBLE : View.GONE);
        view.backWrap.setVisibility(on ? View.GONE : View.VISIBLE);
        view.headerTitle.setVisibility(on ? View.GONE : View.VISIBLE);
        view.headerActions.setVisibility(on ? View.GONE : View.VISIBLE);
        view.bottomBarHost.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    private Dialog dialog(View content) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(content);
        dialog.show();
        return dialog;
    }

    /** Deletes the ticked messages for this user (the server keeps the peer's copies). */
    private void confirmDelete() {
        List<Message> chosen = selected();
        DialogDeleteMessageBinding dialogView = DialogDeleteMessageBinding.inflate(getLayoutInflater());
        dialogView.deleteDialogTitle.setText(getString(io.openim.android.ouicore.R.string.format_delete_count,
                chosen.size()));
        dialogView.deleteForPeerOption.setVisibility(View.GONE);
        dialogView.deleteForPeer.setVisibility(View.GONE);
        dialogView.deleteForPeerHint.setVisibility(View.GONE);
        dialogView.deleteDialogCancel.setText(io.openim.android.ouicore.R.string.cancel);
        dialogView.deleteDialogConfirm.setText(io.openim.android.ouicore.R.string.delete);
        Dialog dialog = dialog(dialogView.getRoot());
        dialogView.deleteDialogCancel.setOnClickListener(v -> dialog.dismiss());
        dialogView.deleteDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            vm.deleteMessages(chosen);
            endSelection();
        });
    }

    /** The links, addresses and numbers in the ticked texts; a tap copies one, or all of them. */
    private void showSmartCopy() {
        StringBuilder text = new StringBuilder();
        for (Message each : selected()) {
            CharSequence sequence = IMUtil.buildExpandInfo(each).sequence;
            if (sequence != null) text.append(sequence).append('\n');
        }
        List<SmartCopyParser.Entity> entities = SmartCopyParser.parse(text);
        DialogSmartCopyBinding dialogView = DialogSmartCopyBinding.inflate(getLayoutInflater());
        Dialog dialog = dialog(dialogView.getRoot());
        dialogView.smartCopyCount.setText(String.valueOf(entities.size()));
        dialogView.smartCopyItems.setOrientation(LinearLayout.VERTICAL);
        List<String> values = new ArrayList<>();
        for (SmartCopyParser.Entity entity : entities) {
            values.add(entity.value);
            ItemSmartCopyBinding item = ItemSmartCopyBinding.inflate(getLayoutInflater(), dialogView.smartCopyItems, true);
            item.smartCopyValue.setText(entity.value);
            item.getRoot().setOnClickListener(v -> {
                copy(entity.value);
                dialog.dismiss();
            });
        }
        dialogView.smartCopyAll.setText(io.openim.android.ouicore.R.string.copy);
        dialogView.smartCopyAll.setOnClickListener(v -> {
            copy(TextUtils.join("\n", values));
            dialog.dismiss();
        });
        dialogView.smartCopyCancel.setText(io.openim.android.ouicore.R.string.cancel);
        dialogView.smartCopyCancel.setOnClickListener(v -> dialog.dismiss());
        endSelection();
    }

    /** Each ticked message goes, as a copy, to a single chat picked from the conversation list. */
    private void pickForwardTarget() {
        List<Message> chosen = selected();
        ConversationListFragment picker = ConversationListFragment.newSelectionInstance();
        picker.setConversationSelectionListener((userID, title) -> confirmForward(title, () -> {
            getSupportFragmentManager().beginTransaction().remove(picker).commitAllowingStateLoss();
            for (Message message : chosen) {
                Message copy = OpenIMClient.getInstance().messageManager.createForwardMessage(message);
                if (vm.isSingleChat && TextUtils.equals(userID, vm.userID)) {
                    vm.sendMsg(copy);
                    continue;
                }
                OpenIMClient.getInstance().messageManager.sendMessage(new OnMsgSendCallback() {
                    @Override
                    public void onError(int code, String error) {
                        toast(getString(io.openim.android.ouicore.R.string.send_failed));
                    }
                }, copy, userID, null, null);
            }
            endSelection();
        }));
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, picker, FORWARD_PICKER).commitAllowingStateLoss();
    }

    /** Asks "send to …?" first; Cancel sends nothing and leaves the picker open. */
    private void confirmForward(String title, Runnable send) {
        DialogMessageConfirmationBinding dialogView = DialogMessageConfirmationBinding.inflate(getLayoutInflater());
        dialogView.confirmDialogTitle.setText(io.openim.android.ouicore.R.string.confirm_send_who);
        dialogView.confirmDialogMessage.setText(getString(io.openim.android.ouicore.R.string.format_confirm_send_to,
                title));
        Dialog dialog = dialog(dialogView.getRoot());
        dialogView.confirmDialogCancel.setOnClickListener(v -> dialog.dismiss());
        dialogView.confirmDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            send.run();
        });
    }

    private void applyLaunchExtras(Intent intent) {
        String shared = intent.getStringExtra("external_share_text");
        if (!TextUtils.isEmpty(shared)) vm.inputMsg.setValue(shared);
        sendExternalShareFiles(intent);
        String search = intent.getStringExtra("search_message");
        if (!TextUtils.isEmpty(search)) {
            try {
                Message target = JSON.parseObject(search, Message.class);
                vm.locateMessageInCurrentChat(target, true);
            } catch (RuntimeException ignored) {
            }
        }
        // A tapped notification's route (MainActivity passes it instead of the message itself).
        MessageNotificationRoute route = TextUtils.isEmpty(search) ? MessageNotificationRoute.fromJson(
                intent.getStringExtra("notification_message_route")) : null;
        if (route != null) {
            Message target = new Message();
            target.setClientMsgID(route.clientMsgID);
            target.setServerMsgID(route.serverMsgID);
            target.setSeq(route.seq);
            vm.locateMessageInCurrentChat(target, true);
        }
    }

    /** Files handed over by another app's share: pictures as pictures, anything else as files. */
    private void sendExternalShareFiles(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra("external_share_paths");
        if (externalShareSent || paths == null || paths.isEmpty()) return;
        externalShareSent = true;
        ArrayList<String> mimes = intent.getStringArrayListExtra("external_share_mime_types");
        ArrayList<String> names = intent.getStringArrayListExtra("external_share_names");
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            String mime = mimes != null && i < mimes.size() ? mimes.get(i) : "";
            String name = names != null && i < names.size() ? names.get(i) : "";
            if (mime != null && mime.startsWith("image/")) {
                vm.sendMsg(OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path));
            } else {
                vm.sendFileMsg(OpenIMClient.getInstance().messageManager.createFileMessageFromFullPath(path, name));
            }
        }
    }

    // ---- what the input's extension panel calls ----

    /** Closes the input panels and the keyboard before the live-location page opens. */
    public void prepareForLiveLocationPage() {
        closeInput();
    }

    private void closeInput() {
        if (bottomInputCote == null) return;
        bottomInputCote.closeInputPanelIfVisible();
        bottomInputCote.clearFocus();
        Common.hideKeyboard(this, view.recyclerView);
    }

    public void scrollToPosition(int position) {
        if (adapter == null || position < 0 || position >= Math.max(1, adapter.getItemCount())) return;
        view.recyclerView.scrollToPosition(position);
        if (position == 0) hideNewMessageIndicator();
    }

    /** Uploading a recorded voice file is offered to customer-service accounts in single chats. */
    public boolean canImportVoice() {
        CustomerServiceRepository.Capabilities capabilities =
                CustomerServiceRepository.getInstance().capabilities.val();
        return vm != null && vm.isSingleChat && capabilities != null && capabilities.customerService;
    }

    /**
     * Sends an audio file as a voice message; with no file, lets the user pick one first. The file
     * is checked and previewed before it is sent.
     */
    public void importVoice(@Nullable Uri uri) {
        if (uri == null) {
            voicePicker.launch("audio/*");
            return;
        }
        String user = selfID();
        new VoiceReuseUi(this, () -> TextUtils.equals(user, selfID()),
                draft -> vm.sendMsg(OpenIMClient.getInstance().messageManager
                        .createSoundMessageFromFullPath(draft.file.getAbsolutePath(), draft.metadata.seconds)),
                () -> {}).prepare(uri, null, view.nickName.getText().toString());
    }

    /** Starts a voice call with the peer of this single chat. */
    public void goToCall() {
        if (!vm.isSingleChat || TextUtils.isEmpty(vm.userID)) return;
        CallingService service = (CallingService) ARouter.getInstance()
                .build("/CallingService/CallingServiceImp").navigation();
        if (service == null) return;
        IMUtil.requestVoiceCallPermissions(this, () ->
                service.call(IMUtil.buildSignalingInfo(false, Collections.singletonList(vm.userID))));
    }

    // ---- lifecycle ----

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String shared = intent.getStringExtra("external_share_text");
        if (!TextUtils.isEmpty(shared)) vm.inputMsg.setValue(shared);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chat in front is the one the live-location page works with.
        BaseApp.inst().putVM(vm);
        if (bottomInputCote != null) bottomInputCote.resume();
        markRead();
        Common.UIHandler.post(retirementCheck);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bottomInputCote != null) bottomInputCote.pause();
        Common.UIHandler.removeCallbacks(retirementCheck);
    }

    @Override
    protected void onDestroy() {
        view.liveLocationBar.stop();
        MessageMutationManager.getInstance().removeListener(mutationListener);
        HistoryClearManager.getInstance().removeListener(historyClearListener);
        if (bottomInputCote != null) bottomInputCote.release();
        if (vm.voiceTranscription != null) vm.voiceTranscription.dispose();
        if (transcriptionService != null) transcriptionService.dispose();
        BaseApp.inst().removeCacheVM(vm);
        super.onDestroy();
    }

    /** Leaves the chat; opened from a notification with nothing below, the main screen follows. */
    private void leave() {
        if (getIntent().getBooleanExtra("return_to_conversation_list", false) && isTaskRoot()) {
            Intent main = new Intent().setClassName(this, "io.openim.android.demo.ui.main.MainActivity")
                    .putExtra("return_to_conversation_list", true);
            try {
                startActivity(main);
            } catch (RuntimeException ignored) {
            }
        }
        finish();
    }
}
