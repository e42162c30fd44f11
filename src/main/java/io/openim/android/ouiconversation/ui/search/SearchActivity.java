/*
 * Runs a global search over chat messages, file messages, friends and groups. Typed text is
 * debounced into `vm.searchContent`; each new keyword clears old results and starts four searches.
 * Each result LiveData rebuilds one list in which section titles, divider markers and results are
 * told apart only by their runtime class. Taps open the message's chat, a person's detail page or
 * a group chat, leaving this screen open.
 */
package io.openim.android.ouiconversation.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.ouiconversation.databinding.ActivitySearchBinding;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.adapter.ViewHol;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.TimeUtil;
import io.openim.android.ouicore.vm.SearchVM;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity<SearchVM, ActivitySearchBinding> {
    /**
     * View type codes; `DIVISION` is also put into the item list itself, boxed as an Integer, to
     * mark a divider row.
     */
    private static final int TITLE = 0;
    private static final int MESSAGE = 1;
    private static final int USER = 2;
    private static final int GROUP = 3;
    private static final int DIVISION = -1;

    private RecyclerViewAdapter adapter;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(SearchVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivitySearchBinding.inflate(
                getLayoutInflater()));

        sink();
        initView();
        listener();
        view.cancel.setOnClickListener(v -> finish());
    }

    private void listener() {
        vm.searchContent.observe(this, content -> {
            clearData();
            if (TextUtils.isEmpty(content)) {
                renderResults();
                return;
            }

            // A new keyword always restarts message search from the first page.
            vm.page = 1;
            vm.searchMessages();
            vm.searchFileMessages();
            vm.searchFriendV2();
            vm.searchGroupV2();
        });
        view.searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box publishes the empty keyword immediately; the later debounced
                // runnable sees the same value and does nothing.
                if (TextUtils.isEmpty(s)) {
                    vm.searchContent.setValue("");

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: only the trimmed text 350 ms after the last edit is published, and an
                // unchanged value starts no new search.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    String last = editable.toString().trim();
                    if (TextUtils.equals(last, vm.searchContent.getValue())) return;

                    vm.searchContent.setValue(last);
                }, 350);
            }
        });
        // Any of the four result lists changing rebuilds the whole list.
        vm.messageInfo.observe(this, data -> renderResults());
        vm.fileMessageInfo.observe(this, data -> renderResults());
        vm.userInfo.observe(this, data -> renderResults());
        vm.groupsInfo.observe(this, data -> renderResults());
    }

    private void initView() {
        view.searchView.getEditText().requestFocus();
        view.recyclerview.setLayoutManager(new LinearLayoutManager(this));
        (adapter = new RecyclerViewAdapter<Object, RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                Object item = getItems().get(position);
                // The Integer check must come first since dividers are Integers. Anything not
                // matched is treated as a group, so the list may only hold these five kinds.
                if (item instanceof Integer) return DIVISION;
                if (item instanceof String) return TITLE;
                if (item instanceof SearchVM.MessageSearchResult) return MESSAGE;
                if (item instanceof UserInfo) return USER;
                return GROUP;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == TITLE)
                    return new ViewHol.TitleViewHolder(parent);

                if (viewType == MESSAGE)
                    return new ViewHol.ChatHistoryItemHolder(parent);

                if (viewType == USER || viewType == GROUP)
                    return new ViewHol.ContactItemHolder(parent);

                // Only `DIVISION` reaches here and gets a divider holder sized with
                // `Common.dp2px(10)`; it needs no binding below.
                return new ViewHol.DivisionItemViewHo(parent, Common.dp2px(10));
            }

            @Override
            public void onBindView(@NonNull RecyclerView.ViewHolder holder, Object data, int position) {
                switch (getItemViewType(position)) {
                    case TITLE:
                        ((ViewHol.TitleViewHolder) holder).view.title.setText((String) data);
                        ((ViewHol.TitleViewHolder) holder).view.more.setVisibility(View.GONE);
                        break;
                    case MESSAGE:
                        bindMessageHolder((ViewHol.ChatHistoryItemHolder) holder, (SearchVM.MessageSearchResult) data);
                        break;
                    case USER:
                        bindUserHolder((ViewHol.ContactItemHolder) holder, (UserInfo) data);
                        break;
                    case GROUP:
                        bindGroupHolder((ViewHol.ContactItemHolder) holder, (GroupInfo) data);
                        break;
                }
            }
        }).setItems(new ArrayList<>());
        view.recyclerview.setAdapter(adapter);
        renderResults();
    }

    private void bindMessageHolder(ViewHol.ChatHistoryItemHolder holder, SearchVM.MessageSearchResult data) {
        Message message = data.getMessage();
        String keyword = vm.searchContent.getValue();
        // The result's own show name and face URL win; the sender's nickname and face URL are the
        // fallback.
        String showName = TextUtils.isEmpty(data.getShowName()) ? message.getSenderNickname() : data.getShowName();
        String faceURL = TextUtils.isEmpty(data.getFaceURL()) ? message.getSenderFaceUrl() : data.getFaceURL();
        String content = SearchVM.extractMessageContent(message);
        // The group-chat flag from the result is passed to the avatar loader along with the name.
        holder.viewBinding.avatar.load(faceURL, data.isGroupChat(), showName);
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, showName, keyword);
        holder.viewBinding.time.setText(TimeUtil.getTimeString(message.getSendTime()));
        // The holder is the conversation-list row, so its badge, mute and pin decorations are
        // hidden on each bind.
        holder.viewBinding.badge.badge.setVisibility(View.GONE);
        holder.viewBinding.noDisturbIc.setVisibility(View.GONE);
        holder.viewBinding.noDisturbTips.setVisibility(View.GONE);
        holder.viewBinding.setTop.setVisibility(View.GONE);
        holder.viewBinding.bottom.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(content)) {
            holder.viewBinding.lastMsg.setText(R.string.unsupported_type);
        } else {
            Common.stringBindForegroundColorSpan(holder.viewBinding.lastMsg, content, keyword);
        }
        holder.viewBinding.getRoot().setOnClickListener(v -> openChatByMessage(message));
    }

    private void bindUserHolder(ViewHol.ContactItemHolder holder, UserInfo data) {
        // Recycled holders are reset to visible first, then the bottom line is hidden again when
        // there is no remark.
        holder.viewBinding.bottom.setVisibility(View.VISIBLE);
        holder.viewBinding.expand.setVisibility(View.VISIBLE);
        holder.viewBinding.avatar.load(data.getFaceURL());
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, data.getNickname(), vm.searchContent.getValue());
        if (TextUtils.isEmpty(data.getRemark())) {
            holder.viewBinding.bottom.setVisibility(View.GONE);
        } else {
            holder.viewBinding.lastMsg.setText(getString(R.string.format_remark_value, data.getRemark()));
        }
        // Opens the person detail route with the user's ID through ARouter.
        holder.viewBinding.getRoot().setOnClickListener(v ->
                ARouter.getInstance().build("/main/PersonDetailActivity").withString("Id", data.getUserID()).navigation(this));
    }

    private void bindGroupHolder(ViewHol.ContactItemHolder holder, GroupInfo data) {
        // The group row never shows the bottom line or expand icon. Clicking opens the group chat
        // without closing this screen.
        holder.viewBinding.bottom.setVisibility(View.GONE);
        holder.viewBinding.expand.setVisibility(View.GONE);
        holder.viewBinding.avatar.load(data.getFaceURL());
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, data.getGroupName(), vm.searchContent.getValue());
        holder.viewBinding.getRoot().setOnClickListener(v ->
                startActivity(new Intent(this, ChatActivity.class).putExtra("group_id", data.getGroupID())));
    }

    /**
     * Builds sections in fixed order: history, files, contacts, groups. For example, 1 message, no
     * files and 2 users give [title, m1, DIVISION, title, u1, u2].
     */
    private void renderResults() {
        List<Object> items = new ArrayList<>();
        addSection(items, getString(R.string.chat_history2), vm.messageInfo.getValue());
        addSection(items, getString(R.string.chat_file), vm.fileMessageInfo.getValue());
        addSection(items, getString(R.string.contact), vm.userInfo.getValue());
        addSection(items, getString(R.string.group), vm.groupsInfo.getValue());

        adapter.setItems(items);
        boolean hasResult = !items.isEmpty();
        boolean hasKeyword = !TextUtils.isEmpty(vm.searchContent.getValue());
        // The not-found view shows only when a keyword exists and every section is empty.
        view.notFind.setVisibility(hasResult || !hasKeyword ? View.GONE : View.VISIBLE);
        view.recyclerview.setVisibility(hasResult ? View.VISIBLE : View.GONE);
    }

    private void addSection(List<Object> items, String title, List<?> data) {
        if (data == null || data.isEmpty()) return;

        // A divider goes only between sections, never before the first one.
        if (!items.isEmpty()) {
            items.add(DIVISION);
        }
        items.add(title);
        items.addAll(data);
    }

    private void clearData() {
        vm.clearData();
        // The count is read before clearing so the adapter is notified that all old rows were
        // replaced by none.
        int size = adapter.getItemCount();
        adapter.getItems().clear();
        RecyclerViewAdapter.notifyDataReplacement(adapter, size, 0);
        view.notFind.setVisibility(View.GONE);
        view.recyclerview.setVisibility(View.GONE);
    }

    private void openChatByMessage(Message message) {
        Intent intent = new Intent(this, ChatActivity.class)
            .putExtra("from", true)
            .putExtra("keep_input", true)
            .putExtra("search_message", GsonHel.getGson().toJson(message));

        // Session type 1 is handled as a one-to-one chat needing a peer ID; without one the chat
        // is not opened. Any other type opens by the message's group ID.
        if (message.getSessionType() == 1) {
            String chatUserID = getSingleChatUserID(message);
            if (TextUtils.isEmpty(chatUserID)) return;
            intent.putExtra("Id", chatUserID);
        } else {
            intent.putExtra("group_id", message.getGroupID());
        }
        startActivity(intent);
    }

    /**
     * Returns "" for a null message and the sender without a login certificate. Otherwise it
     * returns the other side: the receiver if this user sent it, else the sender.
     */
    private String getSingleChatUserID(Message message) {
        if (message == null) return "";
        if (BaseApp.inst().loginCertificate == null) return message.getSendID();

        String selfID = BaseApp.inst().loginCertificate.userID;
        return TextUtils.equals(message.getSendID(), selfID) ? message.getRecvID() : message.getSendID();
    }
}
