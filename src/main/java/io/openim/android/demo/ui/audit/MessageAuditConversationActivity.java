package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ViewAuditMonitorBarBinding;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicalling.audit.AuditVideoPanel;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.AuditExtendedRepository;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.disposables.CompositeDisposable;
import okhttp3.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The messages between two users, read-only for the reviewer. The newest page loads first;
 * scrolling to the top loads the page before the oldest message shown. Voice messages play on tap.
 * While the pair is in a call, the monitor bar listens in on it (and shows its video panel).
 */
public final class MessageAuditConversationActivity extends AuditBaseActivity {

    private static final String EXTRA_CONVERSATION_ID = "conversation_id";
    private static final String EXTRA_USER_A = "user_a";
    private static final String EXTRA_USER_B = "user_b";
    private static final String EXTRA_NAME_A = "name_a";
    private static final String EXTRA_NAME_B = "name_b";
    private static final String EXTRA_ROOM_ID = "room_id";
    private static final int PAGE_SIZE = 30;

    private final CompositeDisposable requests = new CompositeDisposable();
    private final List<CustomerServiceRepository.AuditMessage> messages = new ArrayList<>();
    private String conversationID;
    private String userA;
    private String userB;
    private String nameA;
    private String nameB;
    private boolean loading;
    private boolean hasMore = true;
    private RecyclerView list;
    private TextView status;
    private MessageAdapter adapter;
    private AuditVoicePlaybackController voice;
    private String playingMessageID;
    private AuditExtendedRepository extendedRepository;
    /** The video waiting for its proxy send; a supplier for any other draft sends nothing. */
    private AuditProxyVideoDraft pendingVideoDraft;
    /** The room of the pair's ongoing call, or "". */
    private String roomID;
    private ViewAuditMonitorBarBinding monitorBar;
    private boolean monitorStarting;
    private FrameLayout videoHost;
    private AuditVideoPanel videoPanel;
    /** The reviewer hid the video to keep listening only. */
    private boolean videoCollapsed;
    private final AuditMonitorController.Listener monitorListener = this::renderMonitor;

    static Intent createIntent(Context ctx, CustomerServiceRepository.AuditConversation conversation,
            CustomerServiceRepository.AuditProfile userA,
            CustomerServiceRepository.AuditProfile userB) {
        return new Intent(ctx, MessageAuditConversationActivity.class)
                .putExtra(EXTRA_CONVERSATION_ID, conversation.conversationID)
                .putExtra(EXTRA_USER_A, userA != null ? userA.userID : conversation.userA)
                .putExtra(EXTRA_USER_B, userB != null ? userB.userID : conversation.userB)
                .putExtra(EXTRA_NAME_A, name(userA, conversation.userA))
                .putExtra(EXTRA_NAME_B, name(userB, conversation.userB))
                .putExtra(EXTRA_ROOM_ID, conversation.activeCall == null ? "" : conversation.activeCall.roomID);
    }

    /** The deferred proxy video send that AuditProxyVideoDraftSupplier runs. */
    static boolean $r8$lambda$iqbqQCpDDDWuBcmmzCGZ9qKKWlk(MessageAuditConversationActivity activity,
            String conversationID, String senderUserID, String recvUserID, long width, long height,
            long size, String clientMsgID, AuditProxyVideoDraft draft) {
        return activity.sendProxyVideo(conversationID, senderUserID, recvUserID, width, height,
                size, clientMsgID, draft);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        conversationID = text(intent.getStringExtra(EXTRA_CONVERSATION_ID));
        userA = text(intent.getStringExtra(EXTRA_USER_A));
        userB = text(intent.getStringExtra(EXTRA_USER_B));
        nameA = text(intent.getStringExtra(EXTRA_NAME_A));
        nameB = text(intent.getStringExtra(EXTRA_NAME_B));
        roomID = text(intent.getStringExtra(EXTRA_ROOM_ID));
        if (TextUtils.isEmpty(conversationID)) {
            finish();
            return;
        }
        extendedRepository = new AuditExtendedRepository(this);
        voice = new AuditVoicePlaybackController(AuditVoiceMediaPlayer::new,
                new AuditVoicePlaybackController.Listener() {
                    @Override
                    public void started() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void stopped() {
                        playingMessageID = null;
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(String stage, int what, int extra) {
                        Toast.makeText(MessageAuditConversationActivity.this, "语音播放失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });
        setContentView(buildContent());
        loadOlder();
    }

    private View buildContent() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView back = new TextView(this);
        back.setText("返回");
        back.setContentDescription("返回");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        back.setPadding(0, 0, dp(16), 0);
        back.setOnClickListener(v -> finish());
        bar.addView(back);
        TextView title = new TextView(this);
        title.setText(nameA + " ↔ " + nameB);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The pair's call recordings, for reviewers who may download them.
        CustomerServiceRepository.Capabilities caps = CustomerServiceRepository.getInstance().capabilities.val();
        if (caps != null && caps.canDownloadAuditRecordings()) {
            TextView recordings = new TextView(this);
            recordings.setId(io.openim.android.demo.R.id.recordings);
            recordings.setText("录音");
            recordings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            recordings.setOnClickListener(v -> startActivity(new Intent(this, AuditRecordingsActivity.class)
                    .putExtra(AuditRecordingsActivity.EXTRA_CONVERSATION_ID, conversationID)));
            bar.addView(recordings);
        }
        root.addView(bar);

        if (!roomID.isEmpty()) {
            monitorBar = ViewAuditMonitorBarBinding.inflate(getLayoutInflater(), root, false);
            monitorBar.monitorAction.setOnClickListener(v -> toggleMonitor());
            monitorBar.monitorHint.setOnClickListener(v -> {
                if (monitors(AuditMonitorController.snapshot())) AuditMonitorController.togglePause();
            });
            root.addView(monitorBar.getRoot());
        }

        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(12), dp(6), dp(12), dp(6));
        status.setVisibility(View.GONE);
        root.addView(status);

        list = new RecyclerView(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        adapter = new MessageAdapter();
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Reaching the top pages back.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadOlder();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The video panel floats over the page.
        videoHost = new FrameLayout(this);
        videoHost.addView(root);
        return videoHost;
    }

    /** The monitor plays this pair's call. */
    private boolean monitors(AuditMonitorController.Snapshot snapshot) {
        return snapshot.getStatus() != AuditMonitorController.Status.IDLE
                && (userA.equals(snapshot.getUserA()) && userB.equals(snapshot.getUserB())
                || userA.equals(snapshot.getUserB()) && userB.equals(snapshot.getUserA()));
    }

    private void toggleMonitor() {
        if (monitors(AuditMonitorController.snapshot())) {
            AuditMonitorController.stop();
            return;
        }
        if (monitorStarting) return;
        monitorStarting = true;
        videoCollapsed = false;
        renderMonitor(AuditMonitorController.snapshot());
        AuditMonitorController.start(this, conversationID, roomID, userA, userB, reason -> {
            monitorStarting = false;
            if (isDestroyed()) return;
            renderMonitor(AuditMonitorController.snapshot());
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        });
    }

    private void renderMonitor(AuditMonitorController.Snapshot snapshot) {
        if (monitorBar == null) return;
        boolean mine = monitors(snapshot);
        if (mine) monitorStarting = false;
        monitorBar.monitorAction.setImageResource(mine ? R.drawable.ic_audit_monitor_stop
                : R.drawable.ic_audit_monitor_play);
        monitorBar.monitorAction.setContentDescription(getString(mine ? R.string.audit_monitor_stop_action
                : R.string.audit_monitor_start));
        monitorBar.monitorHint.setText(!mine ? (monitorStarting ? R.string.audit_monitor_starting
                : R.string.audit_monitor_call_ongoing)
                : snapshot.getPaused() ? R.string.audit_monitor_paused_hint : R.string.audit_monitor_listening);
        if (mine && snapshot.getVideoMonitorSupported() && videoPanel == null && !videoCollapsed) {
            showVideoPanel(snapshot.getSessionID(), false);
        }
    }

    private void showVideoPanel(String sessionID, boolean fullScreen) {
        hideVideoPanel();
        videoPanel = new AuditVideoPanel(this, sessionID, fullScreen, () -> {
            videoCollapsed = true;
            hideVideoPanel();
        }, () -> showVideoPanel(sessionID, !fullScreen), this::hideVideoPanel);
        FrameLayout.LayoutParams params = fullScreen
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(dp(180), dp(260), Gravity.TOP | Gravity.END);
        if (!fullScreen) {
            params.topMargin = dp(128);
            params.rightMargin = dp(12);
        }
        videoHost.addView(videoPanel, params);
    }

    private void hideVideoPanel() {
        if (videoPanel == null) return;
        videoHost.removeView(videoPanel);
        videoPanel = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (monitorBar == null) return;
        videoCollapsed = false;
        AuditMonitorController.addListener(monitorListener);
        renderMonitor(AuditMonitorController.snapshot());
    }

    /** Loads the page before the oldest message shown (the newest page at first). */
    private void loadOlder() {
        if (loading || !hasMore) return;
        loading = true;
        showStatus("加载中…");
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        body.put("limit", PAGE_SIZE);
        if (!messages.isEmpty()) body.put("beforeSeq", messages.get(0).seq);
        requests.add(N.API(OneselfService.class)
                .getMessageAuditMessages(Parameter.buildJsonBody(body.toJSONString()))
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(this::onPage, error -> onPageFailed("消息加载失败，请重试")));
    }

    private void onPage(String raw) {
        loading = false;
        JSONObject response;
        try {
            response = JSON.parseObject(raw);
        } catch (RuntimeException e) {
            response = null;
        }
        if (response == null || !response.containsKey("errCode")) {
            onPageFailed("消息加载结果未确认，请重试");
            return;
        }
        if (response.getIntValue("errCode") != 0) {
            String message = response.getString("errDlt");
            if (TextUtils.isEmpty(message)) message = response.getString("errMsg");
            onPageFailed(TextUtils.isEmpty(message) ? "消息加载失败，请重试" : message);
            return;
        }
        JSONObject data = response.getJSONObject("data");
        List<CustomerServiceRepository.AuditMessage> page = new ArrayList<>();
        JSONArray rows = data == null ? null : data.getJSONArray("messages");
        if (rows != null) {
            for (Object row : rows) {
                if (!(row instanceof JSONObject)) continue;
                CustomerServiceRepository.AuditMessage message =
                        ((JSONObject) row).to(CustomerServiceRepository.AuditMessage.class);
                if (message != null && !isShown(message)) page.add(message);
            }
        }
        // Oldest first, whatever order the server sent.
        page.sort((x, y) -> x.seq != y.seq ? Long.compare(x.seq, y.seq)
                : Long.compare(x.sendTime, y.sendTime));
        hasMore = data != null && data.getBooleanValue("hasMore") && !page.isEmpty();
        boolean first = messages.isEmpty();
        messages.addAll(0, page);
        adapter.notifyItemRangeInserted(0, page.size());
        if (first && !messages.isEmpty()) list.scrollToPosition(messages.size() - 1);
        if (messages.isEmpty()) {
            showStatus("暂无消息");
        } else {
            showStatus(null);
        }
    }

    private boolean isShown(CustomerServiceRepository.AuditMessage message) {
        if (TextUtils.isEmpty(message.messageID)) return false;
        for (CustomerServiceRepository.AuditMessage shown : messages) {
            if (message.messageID.equals(shown.messageID)) return true;
        }
        return false;
    }

    private void onPageFailed(String message) {
        loading = false;
        showStatus(message);
        status.setOnClickListener(v -> {
            status.setOnClickListener(null);
            loadOlder();
        });
    }

    private void showStatus(String text) {
        status.setText(text);
        status.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Offers a video for proxy sending; only this draft is sent by a later supplier call. */
    void setPendingVideoDraft(AuditProxyVideoDraft draft) {
        pendingVideoDraft = draft;
    }

    /**
     * Sends the pending video as senderUserID to recvUserID in the shown conversation. False, with
     * nothing sent, when the draft is no longer the pending one, the page closed, or the
     * conversation or users differ from this page's.
     */
    private boolean sendProxyVideo(String conversationID, String senderUserID, String recvUserID,
            long width, long height, long size, String clientMsgID, AuditProxyVideoDraft draft) {
        if (draft == null || draft != pendingVideoDraft || isFinishing() || isDestroyed()
                || TextUtils.isEmpty(draft.path) || TextUtils.isEmpty(clientMsgID)
                || !TextUtils.equals(conversationID, this.conversationID)) {
            return false;
        }
        boolean pair = (userA.equals(senderUserID) && userB.equals(recvUserID))
                || (userB.equals(senderUserID) && userA.equals(recvUserID));
        if (!pair) return false;
        pendingVideoDraft = null;
        JSONObject video = new JSONObject();
        video.put("url", draft.path);
        video.put("duration", draft.durationMs / 1000);
        video.put("width", width);
        video.put("height", height);
        video.put("size", size);
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("sendAs", senderUserID);
        body.put("recvUserID", recvUserID);
        body.put("clientMsgID", clientMsgID);
        body.put("contentType", 104);
        body.put("video", video);
        extendedRepository.sendVideo(body, new AuditExtendedRepository.Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Toast.makeText(MessageAuditConversationActivity.this, "视频已代发",
                        Toast.LENGTH_SHORT).show();
                refreshNewest();
            }

            @Override
            public void failure(int code, String error) {
                Toast.makeText(MessageAuditConversationActivity.this, error,
                        Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    /** Drops what is shown and loads the newest page again. */
    private void refreshNewest() {
        requests.clear();
        loading = false;
        hasMore = true;
        int count = messages.size();
        messages.clear();
        adapter.notifyItemRangeRemoved(0, count);
        loadOlder();
    }

    private void toggleVoice(CustomerServiceRepository.AuditMessage message) {
        if (voice.isCurrent(message.messageID)) {
            voice.stop();
            return;
        }
        String url = message.content == null ? "" : text(message.content.url);
        if (url.isEmpty()) {
            Toast.makeText(this, "语音不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        voice.play(message.messageID, url);
        playingMessageID = message.messageID;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AuditMonitorController.removeListener(monitorListener);
        hideVideoPanel();
        if (voice != null) voice.stop();
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        if (voice != null) voice.stop();
        if (extendedRepository != null) extendedRepository.close();
        super.onDestroy();
    }

    private String summary(CustomerServiceRepository.AuditMessage message) {
        if (message.deleted) return "[已删除]";
        CustomerServiceRepository.AuditContent content = message.content;
        if (content == null) return "[消息]";
        String kind = text(content.kind);
        String body;
        switch (kind) {
            case "text":
                body = text(content.text);
                break;
            case "image":
                body = "[图片]";
                break;
            case "video":
                body = "[视频 " + content.duration + "秒]";
                break;
            case "voice":
                body = (TextUtils.equals(playingMessageID, message.messageID) ? "■ " : "▶ ")
                        + "[语音 " + content.duration + "秒]";
                break;
            case "file":
                body = "[文件] " + text(content.fileName);
                break;
            case "card":
                body = "[名片] " + text(content.title);
                break;
            case "location":
            case "live_location":
                body = "[位置] " + text(content.locationTitle);
                break;
            case "call":
                body = "[通话] " + text(content.text);
                break;
            default:
                body = TextUtils.isEmpty(content.text) ? "[消息]" : content.text;
                break;
        }
        return message.edited ? body + "（已编辑）" : body;
    }

    private final class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            CustomerServiceRepository.AuditMessage message = messages.get(position);
            // userB's messages sit on the right, everyone else's on the left.
            boolean right = userB.equals(message.senderUserID);
            holder.row.setGravity(right ? Gravity.END : Gravity.START);
            holder.meta.setGravity(right ? Gravity.END : Gravity.START);
            holder.meta.setText((right ? nameB : senderName(message.senderUserID)) + " · "
                    + formatTime(message.sendTime));
            holder.content.setText(summary(message));
            holder.content.setBackgroundColor(right ? Color.parseColor("#D6EBFF")
                    : Color.parseColor("#EEEEEE"));
            boolean isVoice = message.content != null && "voice".equals(message.content.kind)
                    && !message.deleted;
            holder.content.setOnClickListener(isVoice ? v -> toggleVoice(message) : null);
            holder.content.setContentDescription(isVoice ? "播放语音" : null);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private final class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView meta;
        final TextView content;

        MessageHolder(Context context) {
            super(new LinearLayout(context));
            row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            meta = new TextView(context);
            meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            meta.setTextColor(Color.parseColor("#666666"));
            row.addView(meta, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content = new TextView(context);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            content.setTextColor(Color.parseColor("#1A1A1A"));
            content.setPadding(dp(10), dp(6), dp(10), dp(6));
            row.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private String senderName(String userID) {
        if (userA.equals(userID)) return nameA;
        if (userB.equals(userID)) return nameB;
        return text(userID);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String formatTime(long millis) {
        return millis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(millis));
    }

    private static String name(CustomerServiceRepository.AuditProfile profile, String fallback) {
        if (profile == null) return text(fallback);
        return TextUtils.isEmpty(profile.nickname) ? text(profile.userID) : profile.nickname;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
