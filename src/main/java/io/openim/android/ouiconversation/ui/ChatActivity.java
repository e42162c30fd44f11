package io.openim.android.ouiconversation.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.databinding.ActivityChatBinding;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.BottomInputCote;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.IdentityRetirement;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PublicUserInfo;

/**
 * The chat screen: one single chat (extra "Id") or channel (extra "group_id"). Shows the history
 * newest at the bottom, pages older messages in while scrolling up, sends from the input bar and
 * shows arriving messages, with a new-message indicator while the user reads older ones.
 */
@Route(path = "/conversation/ChatActivity")
public class ChatActivity extends BaseActivity<ChatVM, ActivityChatBinding> {
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private BottomInputCote bottomInputCote;
    /** Edit and pin for single chats; null in channels. */
    private PrivateMessageActionsController messageActions;
    private ActivityResultLauncher<String> voicePicker;
    private final Runnable retirementCheck = this::checkRetirement;
    private String topMessageKey;
    private int unseenCount;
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
        initIndicators(intent.getIntExtra("initial_unread_count", 0));
        initDecorations();
        applyLaunchExtras(intent);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bottomInputCote != null && bottomInputCote.closeInputPanelIfVisible()) return;
                leave();
            }
        });
    }

    // ---- header ----

    private void initHeader(String name) {
        view.backWrap.setOnClickListener(v -> leave());
        view.nickName.setText(name == null ? "" : name);
        view.headerAvatar.load(null, !vm.isSingleChat, name);
        view.call.setVisibility(vm.isSingleChat ? View.VISIBLE : View.GONE);
        view.call.setOnClickListener(v -> goToCall());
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
            vm.groupInfo.observe(this, (GroupInfo info) -> {
                if (info == null) return;
                if (!TextUtils.isEmpty(info.getGroupName())) view.nickName.setText(info.getGroupName());
                view.headerAvatar.load(info.getFaceURL(), true, info.getGroupName());
            });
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
        view.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = layoutManager.findFirstVisibleItemPosition();
                if (first == 0) hideNewMessageIndicator();
                int last = layoutManager.findLastVisibleItemPosition();
                if (last >= adapter.getItemCount() - 3) vm.loadHistory();
            }
        });
        vm.messages.observe(this, this::showMessages);
        vm.messageChanged.observe(this, message -> {
            int index = indexOf(message);
            if (index >= 0) adapter.notifyMessageStateChanged(index);
        });
        vm.locatedPosition.observe(this, position -> {
            if (position == null || position < 0 || position >= adapter.getItemCount()) return;
            view.recyclerView.scrollToPosition(position);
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
        boolean atBottom = layoutManager.findFirstVisibleItemPosition() <= 0;
        adapter.submitMessages(list);
        if (firstPage && key != null) {
            view.recyclerView.scrollToPosition(0);
            markRead();
        } else if (newAtBottom) {
            boolean mine = TextUtils.equals(top.getSendID(), selfID());
            if (mine || atBottom) {
                view.recyclerView.scrollToPosition(0);
                markRead();
            } else {
                unseenCount++;
                view.newMessageIndicatorText.setText(getString(R.string.chat_new_messages, unseenCount));
                view.newMessageIndicator.setVisibility(View.VISIBLE);
            }
        }
        view.liveLocationBar.refresh();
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
            view.newMessageCompactIndicatorLabel.setText(R.string.chat_unread_above);
            view.newMessageCompactIndicatorCount.setText(String.valueOf(initialUnread));
            view.newMessageCompactIndicator.setVisibility(View.VISIBLE);
            view.newMessageCompactIndicator.setOnClickListener(v -> {
                view.newMessageCompactIndicator.setVisibility(View.GONE);
                int target = Math.min(initialUnread, adapter.getItemCount()) - 1;
                if (target >= 0) view.recyclerView.smoothScrollToPosition(target);
            });
        }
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
        if (vm.isSingleChat) {
            LinearLayout root = (LinearLayout) view.card.getParent();
            messageActions = new PrivateMessageActionsController(this, vm, adapter, bottomInputCote, root,
                    () -> view.inlineSearchResultContainer.getVisibility() != View.VISIBLE,
                    System::currentTimeMillis);
        }
        adapter.setOnMessageActionListener((anchor, message, rawY) -> showMessageActions(anchor, message));
    }

    /** A long-pressed message: reply, copy its text, and (single chats) edit or pin it. */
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
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1 -> vm.replyMessage.setValue(message);
                case 2 -> {
                    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
                    toast(getString(io.openim.android.ouicore.R.string.copy_succ));
                }
                case 3 -> messageActions.showEdit(message);
                case 4 -> messageActions.confirmPin(message);
                default -> {
                    return false;
                }
            }
            return true;
        });
        popup.show();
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
            Message message = mime != null && mime.startsWith("image/")
                    ? OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path)
                    : OpenIMClient.getInstance().messageManager.createFileMessageFromFullPath(path, name);
            vm.sendMsg(message);
        }
    }

    // ---- what the input's extension panel calls ----

    /** Closes the input panels and the keyboard before the live-location page opens. */
    public void prepareForLiveLocationPage() {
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

    /** Sends an audio file as a voice message; with no file, lets the user pick one first. */
    public void importVoice(@Nullable Uri uri) {
        if (uri == null) {
            voicePicker.launch("audio/*");
            return;
        }
        new Thread(() -> {
            File file = new File(Constants.AUDIO_DIR, "import_" + System.currentTimeMillis() + ".m4a");
            long seconds = 0;
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new java.io.IOException("no stream");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (Exception e) {
                runOnUiThread(() -> toast(getString(io.openim.android.ouicore.R.string.send_failed)));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                seconds = duration == null ? 0 : Math.round(Long.parseLong(duration) / 1000f);
            } catch (RuntimeException ignored) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            long finalSeconds = Math.max(1, seconds);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                vm.sendMsg(OpenIMClient.getInstance().messageManager
                        .createSoundMessageFromFullPath(file.getAbsolutePath(), finalSeconds));
            });
        }).start();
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
        if (bottomInputCote != null) bottomInputCote.release();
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
