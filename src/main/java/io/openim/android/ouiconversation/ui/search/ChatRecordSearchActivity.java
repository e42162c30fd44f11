/*
 * Searches the chat records of one conversation. The conversation, peer and group IDs come from
 * intent extras, and a non-empty group ID switches every step to server-side group search with
 * paging on scroll. Typed text is debounced into `vm.searchContent`. Its observer clears old
 * results and starts the matching searches. Result and loading LiveData then rebuild a flat list
 * of section titles and message results, and tapping a result opens `ChatActivity` at that message
 * and closes this screen.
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
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.List;

public class ChatRecordSearchActivity extends BaseActivity<SearchVM, ActivitySearchBinding> {
    private RecyclerViewAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Posts the debounced keyword update; each text change removes every pending callback on it,
     * so only the last edit within the delay runs.
     */
    private final Handler handler = new Handler();

    private String conversationID;
    private String userID;
    private String groupID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(SearchVM.class);
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivitySearchBinding.inflate(
            getLayoutInflater()));

        sink();
        // These three extras are read once here; `groupID` being non-empty decides between group
        // and single-conversation behaviour in every later method.
        conversationID = getIntent().getStringExtra("conversation_id");
        userID = getIntent().getStringExtra("Id");
        groupID = getIntent().getStringExtra("group_id");

        initView();
        listener();
        view.cancel.setOnClickListener(v -> finish());
    }

    private void initView() {
        view.searchView.getEditText().requestFocus();
        layoutManager = new LinearLayoutManager(this);
        view.recyclerview.setLayoutManager(layoutManager);
        (adapter = new RecyclerViewAdapter<Object, RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Section titles are stored as plain Strings (type 0); every other item is taken
                // to be a message result (type 1).
                return getItems().get(position) instanceof String ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return viewType == 0 ? new ViewHol.TitleViewHolder(parent) : new ViewHol.ChatHistoryItemHolder(parent);
            }

            @Override
            public void onBindView(@NonNull RecyclerView.ViewHolder holder, Object data, int position) {
                if (getItemViewType(position) == 0) {
                    ((ViewHol.TitleViewHolder) holder).view.title.setText((String) data);
                    ((ViewHol.TitleViewHolder) holder).view.more.setVisibility(View.GONE);
                } else {
                    // The cast holds because `addSection` only ever adds a title String followed
                    // by `MessageSearchResult` items.
                    bindMessage((ViewHol.ChatHistoryItemHolder) holder, (SearchVM.MessageSearchResult) data);
                }
            }
        }).setItems(new ArrayList<>());
        view.recyclerview.setAdapter(adapter);
        view.recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging applies only to downward scrolls in group mode; local conversation search
                // never loads more from here.
                if (dy <= 0 || TextUtils.isEmpty(groupID) || layoutManager == null) return;
                // Requests the next page once the last visible row is within three of the end,
                // e.g. with 20 rows, when row index 17 or later becomes visible.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    vm.loadMoreGroupServerMessages(groupID);
                }
            }
        });
        // First render with whatever the view model already holds; with no keyword yet, the
        // not-found view stays hidden.
        renderResults();
    }

    private void listener() {
        vm.searchContent.observe(this, content -> {
            // Every keyword change wipes previous results first, so rows from an older keyword
            // never mix with the new search.
            clearData();
            if (TextUtils.isEmpty(content)) {
                renderResults();
                return;
            }

            if (!TextUtils.isEmpty(groupID)) {
                vm.searchGroupServerMessages(groupID);
            } else {
                // A new local search always restarts from the first page.
                vm.page = 1;
                vm.searchConversationMessages(conversationID);
                vm.searchConversationFileMessages(conversationID);
            }
        });

        view.searchView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the box publishes the empty keyword at once, skipping the debounce; the
                // delayed runnable then finds the same value and returns early.
                if (TextUtils.isEmpty(s)) {
                    vm.searchContent.setValue("");

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: only the text as it stands 350 ms after the last edit is published. It
                // is trimmed, so adding trailing spaces gives an equal value and starts no new
                // search.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> {
                    String last = editable.toString().trim();
                    if (TextUtils.equals(last, vm.searchContent.getValue())) return;

                    vm.searchContent.setValue(last);
                }, 350);
            }
        });
        // Result changes and the initial loading flag rebuild the whole list, while load-more and
        // total changes only refresh the status row.
        vm.messageInfo.observe(this, data -> renderResults());
        vm.fileMessageInfo.observe(this, data -> renderResults());
        vm.groupServerSearchLoading.observe(this, loading -> renderResults());
        vm.groupServerSearchLoadingMore.observe(this, loading -> renderSearchStatus());
        vm.groupServerSearchTotal.observe(this, total -> renderSearchStatus());
    }

    /**
     * In single chats the name and avatar prefer the result's own show name and face URL and fall
     * back to the sender's; in group mode the sender's are always used.
     */
    private void bindMessage(ViewHol.ChatHistoryItemHolder holder, SearchVM.MessageSearchResult data) {
        Message message = data.getMessage();
        String content = vm.searchContent.getValue();
        String showName;
        if (TextUtils.isEmpty(groupID)) {
            showName = TextUtils.isEmpty(data.getShowName()) ? message.getSenderNickname() : data.getShowName();
        } else {
            showName = message.getSenderNickname();
        }
        String faceURL = TextUtils.isEmpty(groupID)
            ? (TextUtils.isEmpty(data.getFaceURL()) ? message.getSenderFaceUrl() : data.getFaceURL())
            : message.getSenderFaceUrl();
        String messageBody = SearchVM.extractMessageContent(message);
        holder.viewBinding.avatar.load(faceURL, false, showName);
        // Highlights the current keyword inside the displayed name.
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, showName, content);
        holder.viewBinding.time.setText(TimeUtil.getTimeString(message.getSendTime()));
        // The holder is the conversation-list row, so its badge, mute and pin decorations are
        // hidden and the bottom line is forced visible on every bind.
        holder.viewBinding.badge.badge.setVisibility(View.GONE);
        holder.viewBinding.noDisturbIc.setVisibility(View.GONE);
        holder.viewBinding.noDisturbTips.setVisibility(View.GONE);
        holder.viewBinding.setTop.setVisibility(View.GONE);
        holder.viewBinding.bottom.setVisibility(View.VISIBLE);
        // Messages whose content cannot be extracted show the unsupported-type text instead of an
        // empty line.
        if (TextUtils.isEmpty(messageBody)) {
            holder.viewBinding.lastMsg.setText(R.string.unsupported_type);
        } else {
            Common.stringBindForegroundColorSpan(holder.viewBinding.lastMsg, messageBody, content);
        }
        holder.viewBinding.lastMsg.setTextIsSelectable(false);
        // Both the message text and the whole row open the chat.
        holder.viewBinding.lastMsg.setOnClickListener(v -> openChatByMessage(message));
        holder.viewBinding.getRoot().setOnClickListener(v -> openChatByMessage(message));
    }

    /**
     * Rebuilds from both result lists in fixed order, chat history then files. For example, 2
     * messages and no files give [title, m1, m2].
     */
    private void renderResults() {
        ArrayList<Object> items = new ArrayList<>();
        addSection(items, getString(R.string.chat_history2), vm.messageInfo.getValue());
        addSection(items, getString(R.string.chat_file), vm.fileMessageInfo.getValue());

        adapter.setItems(items);
        boolean hasResult = !items.isEmpty();
        boolean hasKeyword = !TextUtils.isEmpty(vm.searchContent.getValue());
        // The not-found view appears only when a keyword exists, nothing matched, and, in group
        // mode, the first server search is no longer loading.
        boolean loading = !TextUtils.isEmpty(groupID) && Boolean.TRUE.equals(vm.groupServerSearchLoading.getValue());
        view.notFind.setVisibility(hasResult || !hasKeyword || loading ? View.GONE : View.VISIBLE);
        view.recyclerview.setVisibility(hasResult ? View.VISIBLE : View.GONE);
        renderSearchStatus();
    }

    private void clearData() {
        vm.clearData();
        // The old count is taken before clearing so the adapter can be told that many rows were
        // replaced by zero.
        int size = adapter.getItemCount();
        adapter.getItems().clear();
        RecyclerViewAdapter.notifyDataReplacement(adapter, size, 0);
        view.notFind.setVisibility(View.GONE);
        view.recyclerview.setVisibility(View.GONE);
        renderSearchStatus();
    }

    /**
     * The summary row exists only in group mode with a keyword. It shows "searching" while the
     * first load runs with no rows, the server total once rows exist, and nothing otherwise.
     */
    private void renderSearchStatus() {
        if (TextUtils.isEmpty(groupID) || TextUtils.isEmpty(vm.searchContent.getValue())) {
            view.resultSummary.setVisibility(View.GONE);
            view.loadingMore.setVisibility(View.GONE);
            return;
        }
        boolean hasResult = adapter != null && !adapter.getItems().isEmpty();
        boolean loading = Boolean.TRUE.equals(vm.groupServerSearchLoading.getValue());
        boolean loadingMore = Boolean.TRUE.equals(vm.groupServerSearchLoadingMore.getValue());
        if (loading && !hasResult) {
            view.resultSummary.setVisibility(View.VISIBLE);
            view.resultSummary.setText(R.string.searching);
        } else if (hasResult) {
            // A missing total is treated as 0.
            int total = vm.groupServerSearchTotal.getValue() == null ? 0 : vm.groupServerSearchTotal.getValue();
            view.resultSummary.setVisibility(View.VISIBLE);
            // The total picks both the plural form and the number shown, e.g. total 5 selects the
            // form for 5 and prints 5.
            view.resultSummary.setText(getResources().getQuantityString(R.plurals.group_search_total, total, total));
        } else {
            view.resultSummary.setVisibility(View.GONE);
        }
        view.loadingMore.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
    }

    private void addSection(ArrayList<Object> items, String title, List<SearchVM.MessageSearchResult> data) {
        // Empty or null lists add nothing, so no title appears without results under it.
        if (data == null || data.isEmpty()) return;

        items.add(title);
        items.addAll(data);
    }

    /**
     * Picks the chat target in order: group ID, then the peer ID extra, else the peer derived from
     * the message. If this user sent it, the peer is the receiver, otherwise the sender. With no
     * login certificate and neither ID, no target extra is added.
     */
    private void openChatByMessage(Message message) {
        Intent intent = new Intent(this, ChatActivity.class)
            .putExtra("from", true)
            .putExtra("keep_input", true)
            .putExtra("search_message", GsonHel.getGson().toJson(message))
            .putExtra("conversation_id", conversationID);

        if (!TextUtils.isEmpty(groupID)) {
            intent.putExtra("group_id", groupID);
        } else if (!TextUtils.isEmpty(userID)) {
            intent.putExtra("Id", userID);
        } else if (BaseApp.inst().loginCertificate != null) {
            String selfID = BaseApp.inst().loginCertificate.userID;
            intent.putExtra("Id", TextUtils.equals(message.getSendID(), selfID) ? message.getRecvID() : message.getSendID());
        }
        startActivity(intent);
        // Closes the search so going back from the chat skips this screen.
        finish();
    }
}
