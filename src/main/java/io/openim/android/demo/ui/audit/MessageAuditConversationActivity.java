package io.openim.android.demo.ui.audit;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ItemMessageAuditMessageBinding;
import io.openim.android.demo.databinding.ViewAuditMonitorBarBinding;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicalling.audit.AuditVideoPanel;
import io.openim.android.ouiconversation.utils.MessageTextLayoutPolicy;
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.AuditAttachmentContent;
import io.openim.android.ouicore.repository.AuditExtendedPolicy;
import io.openim.android.ouicore.repository.AuditExtendedRepository;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.models.PutArgs;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The messages between two users. The newest page loads first; scrolling to the top loads the
 * page before the oldest message shown. Each message is its row (avatar, text, picture, voice,
 * file, location or call card, time and receipt); voice messages play on tap. While the pair is in
 * a call, the monitor bar listens in on it (and shows its video panel). Below, the reviewer's
 * composer sends a text, a picture, a video, a contact card or a voice as one of the pair, once the
 * reviewer holds the conversation's handling lock and has chosen that side.
 */
public final class MessageAuditConversationActivity extends AuditBaseActivity {

    private static final String EXTRA_CONVERSATION_ID = "conversation_id";
    private static final String EXTRA_USER_A = "user_a";
    private static final String EXTRA_USER_B = "user_b";
    private static final String EXTRA_NAME_A = "name_a";
    private static final String EXTRA_NAME_B = "name_b";
    private static final String EXTRA_ROOM_ID = "room_id";
    private static final String EXTRA_FACE_A = "face_a";
    private static final String EXTRA_FACE_B = "face_b";
    private static final int PAGE_SIZE = 30;
    /** The send status of a message the server holds (sent), as MessageMetaView reads it. */
    private static final int SENT = 2;
    /** The handling lock lasts a minute on the server; the holder renews it well before. */
    private static final long HANDLING_HEARTBEAT_MS = 20_000L;

    private final CompositeDisposable requests = new CompositeDisposable();
    private final List<CustomerServiceRepository.AuditMessage> messages = new ArrayList<>();
    private String conversationID;
    private String userA;
    private String userB;
    private String nameA;
    private String nameB;
    private String faceA;
    private String faceB;
    /** The lowest seq loaded, the page before which loads next (0: the newest page). */
    private long oldestSeq;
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

    // The reviewer's composer.
    private final CompositeDisposable composerRequests = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = this::heartbeat;
    private View composer;
    private EditText input;
    /** The handling lock the reviewer holds on this conversation, or "". */
    private String handlingSessionID = "";
    /** The side the reviewer sends as ("" for nobody) and the server's version of that choice. */
    private String sendAs = "";
    private long selectionVersion;
    private boolean composerBusy;
    /** A picture or video waiting for send, copied from the picker. */
    private File pendingImage;
    private MediaRecorder recorder;
    private File recording;
    private long recordingStartedAt;
    private ActivityResultLauncher<String[]> imagePicker;

    static Intent createIntent(Context ctx, CustomerServiceRepository.AuditConversation conversation,
            CustomerServiceRepository.AuditProfile userA,
            CustomerServiceRepository.AuditProfile userB) {
        return new Intent(ctx, MessageAuditConversationActivity.class)
                .putExtra(EXTRA_CONVERSATION_ID, conversation.conversationID)
                .putExtra(EXTRA_USER_A, userA != null ? userA.userID : conversation.userA)
                .putExtra(EXTRA_USER_B, userB != null ? userB.userID : conversation.userB)
                .putExtra(EXTRA_NAME_A, name(userA, conversation.userA))
                .putExtra(EXTRA_NAME_B, name(userB, conversation.userB))
                .putExtra(EXTRA_FACE_A, userA == null ? "" : userA.faceURL)
                .putExtra(EXTRA_FACE_B, userB == null ? "" : userB.faceURL)
                .putExtra(EXTRA_ROOM_ID, conversation.activeCall == null ? "" : conversation.activeCall.roomID);
    }

    /** The deferred proxy video send that AuditProxyVideoDraftSupplier runs. */
    static boolean sendProxyVideoDraft(MessageAuditConversationActivity activity,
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
        faceA = text(intent.getStringExtra(EXTRA_FACE_A));
        faceB = text(intent.getStringExtra(EXTRA_FACE_B));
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
        imagePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onImagePicked);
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
        if (caps != null && caps.canAuditMessages()) {
            composer = getLayoutInflater().inflate(R.layout.view_audit_proxy_composer, root, false);
            bindComposer();
            root.addView(composer);
        }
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
        if (oldestSeq > 0) body.put("beforeSeq", oldestSeq);
        requests.add(N.API(OneselfService.class)
                .getMessageAuditMessages(Parameter.buildJsonBody(body.toJSONString()))
                .map(ResponseBody::string)
                .compose(N.IOMain())
                .subscribe(this::onPage, error -> onPageFailed("消息加载失败，请重试")));
    }

    private void onPage(String raw) {
        loading = false;
        JSONObject response = parse(raw);
        if (response == null || !response.containsKey("errCode")) {
            onPageFailed("消息加载结果未确认，请重试");
            return;
        }
        if (response.getIntValue("errCode") != 0) {
            onPageFailed(error(response, "消息加载失败，请重试"));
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
                if (message != null) page.add(message);
            }
        }
        // Oldest first, whatever order the server sent.
        page.sort((x, y) -> x.seq != y.seq ? Long.compare(x.seq, y.seq)
                : Long.compare(x.sendTime, y.sendTime));
        hasMore = data != null && data.getBooleanValue("hasMore") && !page.isEmpty();
        for (CustomerServiceRepository.AuditMessage message : page) {
            if (message.seq > 0 && (oldestSeq == 0 || message.seq < oldestSeq)) oldestSeq = message.seq;
        }
        boolean first = messages.isEmpty();
        // One row a message; the later states of a live-location card replace its earlier ones.
        List<CustomerServiceRepository.AuditMessage> merged = new ArrayList<>(page);
        merged.addAll(messages);
        merged = AuditAttachmentContent.unique(merged);
        int added = merged.size() - messages.size();
        messages.clear();
        messages.addAll(merged);
        adapter.notifyDataSetChanged();
        if (first && !messages.isEmpty()) {
            list.scrollToPosition(messages.size() - 1);
        } else if (added > 0) {
            // The row that was on top stays where it was.
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(added, 0);
        }
        if (messages.isEmpty()) {
            showStatus("暂无消息");
        } else {
            showStatus(null);
        }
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
     * Uploads the pending video and sends it as senderUserID to recvUserID in the shown
     * conversation, under the handling lock held; the draft stays pending until the send is
     * confirmed. False, with nothing sent, when the draft is no longer the pending one, the page
     * closed, or the conversation or users differ from this page's.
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
        JSONObject video = new JSONObject();
        video.put("duration", draft.durationMs / 1000);
        video.put("width", width);
        video.put("height", height);
        video.put("size", size);
        JSONObject body = proxyBody(104);
        body.put("sendAsUserID", senderUserID);
        body.put("recvUserID", recvUserID);
        body.put("clientRequestID", clientMsgID);
        body.put("video", video);
        upload(new File(draft.path), url -> {
            video.put("url", url);
            setComposerBusy(true);
            extendedRepository.sendVideo(body, proxyAnswer("视频已代发", () -> {
                if (pendingVideoDraft == draft) setPendingImage(null);
            }));
        });
        return true;
    }

    /** Drops what is shown and loads the newest page again. */
    private void refreshNewest() {
        requests.clear();
        loading = false;
        hasMore = true;
        oldestSeq = 0;
        messages.clear();
        adapter.notifyDataSetChanged();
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
        if (recorder != null) stopRecording(false);
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        composerRequests.dispose();
        handler.removeCallbacks(heartbeat);
        releaseHandling();
        if (voice != null) voice.stop();
        if (extendedRepository != null) extendedRepository.close();
        super.onDestroy();
    }

    // ---- rows ----

    /** What a text row says: the text, a card's name, or what a message of another kind is. */
    private static String summary(CustomerServiceRepository.AuditMessage message) {
        if (message.deleted) return "[已删除]";
        CustomerServiceRepository.AuditContent content = message.content;
        if (content == null) return "[消息]";
        if ("text".equals(content.kind)) return text(content.text);
        if ("card".equals(content.kind)) return "[名片] " + text(content.title);
        return TextUtils.isEmpty(content.text) ? "[消息]" : content.text;
    }

    private void bindRow(MessageHolder holder, CustomerServiceRepository.AuditMessage message) {
        // userB's messages sit on the right, everyone else's on the left.
        boolean right = userB.equals(message.senderUserID);
        holder.binding.leftRow.setVisibility(right ? View.GONE : View.VISIBLE);
        holder.binding.rightRow.setVisibility(right ? View.VISIBLE : View.GONE);
        Side side = right ? holder.right : holder.left;
        String name = senderName(message.senderUserID);
        side.avatar.load(right ? faceB : userA.equals(message.senderUserID) ? faceA : "", name);
        side.sender.setText(name);
        side.textBubble.setVisibility(View.GONE);
        side.mediaFrame.setVisibility(View.GONE);
        side.voice.setVisibility(View.GONE);
        side.attachment.setVisibility(View.GONE);
        side.inlineMeta.clear();
        side.meta.setText(formatTime(message.sendTime) + (message.edited ? " · 已编辑" : ""));
        side.delivery.setVisibility(View.VISIBLE);
        side.delivery.setText(message.read ? "已读" : "已送达");
        CustomerServiceRepository.AuditContent content = message.content;
        switch (message.deleted || content == null ? "" : text(content.kind)) {
            case "image":
            case "video":
                bindMedia(side, content);
                break;
            case "voice":
                side.voice.setVisibility(View.VISIBLE);
                side.voice.setOwnMessage(right);
                side.voice.setDurationSeconds(content.duration);
                side.voice.setPlaying(TextUtils.equals(playingMessageID, message.messageID));
                side.voice.setOnPlayClickListener(v -> toggleVoice(message));
                side.voice.bindAuditMessageMeta(message.sendTime, message.read, SENT);
                break;
            case "file":
                String url = text(content.url);
                side.attachment.setVisibility(View.VISIBLE);
                side.attachment.bindFile(content.fileName, content.fileSize,
                        side.attachment.resolveFileIcon(content.fileName), null, right,
                        url.isEmpty() ? AttachmentCardView.FileTransferState.UNAVAILABLE
                                : AttachmentCardView.FileTransferState.READY, 0);
                side.attachment.setFileActionClickListener(url.isEmpty() ? null : v -> open(url));
                side.attachment.bindAuditMessageMeta(message.sendTime, message.read, SENT, false);
                break;
            case "location":
            case "live_location":
                bindLocation(side, content);
                side.attachment.bindAuditMessageMeta(message.sendTime, message.read, SENT, false);
                break;
            case "call":
                side.attachment.setVisibility(View.VISIBLE);
                side.attachment.bindAuditCallRecord(text(content.text),
                        "connected".equals(content.callState) ? AttachmentCardView.CallRecordState.CONNECTED
                                : "missed".equals(content.callState) ? AttachmentCardView.CallRecordState.MISSED
                                : AttachmentCardView.CallRecordState.CANCELLED, right);
                side.attachment.bindAuditMessageMeta(message.sendTime, message.read, SENT, false);
                break;
            default:
                String body = summary(message);
                int emoji = MessageTextLayoutPolicy.countEmojiOnly(body);
                side.textBubble.setVisibility(View.VISIBLE);
                // Emoji alone stand without a bubble, their time on a capsule.
                side.textBubble.setBackgroundResource(emoji > 0 ? 0
                        : right ? R.drawable.bg_audit_bubble_right : R.drawable.bg_audit_bubble_left);
                side.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        emoji > 0 ? MessageTextLayoutPolicy.resolveEmojiSizeSp(emoji) : 15);
                side.content.setText(body);
                if (emoji > 0) {
                    side.inlineMeta.bindEmojiCapsule(message.sendTime, true, message.read, SENT);
                } else {
                    side.inlineMeta.bindAudit(message.sendTime, message.read, SENT);
                }
                break;
        }
    }

    /** A picture or video: its first item (a video by its preview), with a length or a count. */
    private void bindMedia(Side side, CustomerServiceRepository.AuditContent content) {
        List<CustomerServiceRepository.AuditMedia> items = AuditAttachmentContent.media(content);
        boolean video = "video".equalsIgnoreCase(content.kind);
        String source = items.isEmpty() ? "" : video ? text(items.get(0).thumbnailURL) : items.get(0).url;
        side.mediaFrame.setVisibility(View.VISIBLE);
        side.media.setContentDescription(video ? "视频" : "图片");
        if (source.isEmpty()) {
            Glide.with(this).clear(side.media);
        } else {
            Glide.with(this).load(Constants.resolveAssetUrl(source)).into(side.media);
        }
        String label = video ? String.format(Locale.US, "▶ %d:%02d", content.duration / 60, content.duration % 60)
                : items.size() > 1 ? items.size() + " 张" : "";
        side.mediaLabel.setText(label);
        side.mediaLabel.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A location card, or a live-location card with its state. */
    private void bindLocation(Side side, CustomerServiceRepository.AuditContent content) {
        CustomerServiceRepository.AuditLiveLocation live = content.liveLocation;
        boolean shared = "live_location".equals(content.kind) && live != null;
        String[] labels = AuditAttachmentContent.labels(!shared ? content.title
                : TextUtils.isEmpty(live.title) ? "实时位置" : live.title, content.locationTitle);
        Double latitude = shared ? live.latitude : content.latitude;
        Double longitude = shared ? live.longitude : content.longitude;
        String detail = labels[1].isEmpty() && AuditAttachmentContent.coordinate(latitude, longitude)
                ? String.format(Locale.US, "%.5f, %.5f", latitude, longitude) : labels[1];
        side.attachment.setVisibility(View.VISIBLE);
        if (!shared) {
            side.attachment.bindLocation(labels[0], detail, content.thumbnailURL);
            return;
        }
        boolean active = "sharing".equals(live.state);
        side.attachment.bindLiveLocation(labels[0], detail, AuditAttachmentContent.state(live.state),
                active && live.expiresAt > 0 ? "至 " + new SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(new Date(live.expiresAt)) : null, active, content.thumbnailURL);
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.resolveAssetUrl(url))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private final class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(ItemMessageAuditMessageBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            bindRow(holder, messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    /** The views of one side of a row (the binding's left or right set). */
    private static final class Side {
        final AvatarImage avatar;
        final TextView sender;
        final MessageTextBubbleLayout textBubble;
        final EmojiTextView content;
        final MessageMetaView inlineMeta;
        final FrameLayout mediaFrame;
        final ImageView media;
        final TextView mediaLabel;
        final VoiceMessageBubbleView voice;
        final AttachmentCardView attachment;
        final TextView meta;
        final TextView delivery;

        Side(AvatarImage avatar, TextView sender, MessageTextBubbleLayout textBubble, EmojiTextView content,
                MessageMetaView inlineMeta, FrameLayout mediaFrame, ImageView media, TextView mediaLabel,
                VoiceMessageBubbleView voice, AttachmentCardView attachment, TextView meta, TextView delivery) {
            this.avatar = avatar;
            this.sender = sender;
            this.textBubble = textBubble;
            this.content = content;
            this.inlineMeta = inlineMeta;
            this.mediaFrame = mediaFrame;
            this.media = media;
            this.mediaLabel = mediaLabel;
            this.voice = voice;
            this.attachment = attachment;
            this.meta = meta;
            this.delivery = delivery;
        }
    }

    private static final class MessageHolder extends RecyclerView.ViewHolder {
        final ItemMessageAuditMessageBinding binding;
        final Side left;
        final Side right;

        MessageHolder(ItemMessageAuditMessageBinding b) {
            super(b.getRoot());
            binding = b;
            left = new Side(b.leftAvatar, b.leftSender, b.leftTextBubble, b.leftContent, b.leftEmojiMeta,
                    b.leftMediaFrame, b.leftMedia, b.leftMediaLabel, b.leftVoice, b.leftAttachment, b.leftMeta,
                    b.leftDeliveryBadge);
            right = new Side(b.rightAvatar, b.rightSender, b.rightTextBubble, b.rightContent, b.rightEmojiMeta,
                    b.rightMediaFrame, b.rightMedia, b.rightMediaLabel, b.rightVoice, b.rightAttachment, b.rightMeta,
                    b.rightDeliveryBadge);
        }
    }

    // ---- the reviewer's composer ----

    private void bindComposer() {
        input = composer.findViewById(R.id.proxyInput);
        ((TextView) composer.findViewById(R.id.proxyAsA)).setText(nameA);
        ((TextView) composer.findViewById(R.id.proxyAsB)).setText(nameB);
        composer.findViewById(R.id.proxyAsA).setOnClickListener(v -> choose(userA));
        composer.findViewById(R.id.proxyAsB).setOnClickListener(v -> choose(userB));
        composer.findViewById(R.id.proxyAsNone).setOnClickListener(v -> choose(""));
        View panel = composer.findViewById(R.id.proxyAttachmentPanel);
        composer.findViewById(R.id.proxyAttachmentToggle).setOnClickListener(v ->
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        composer.findViewById(R.id.proxyImageAction).setOnClickListener(v -> {
            CustomerServiceRepository.Capabilities caps = CustomerServiceRepository.getInstance().capabilities.val();
            if (ready()) imagePicker.launch(caps != null && caps.canProxySendAuditVideo()
                    ? new String[]{"image/*", "video/*"} : new String[]{"image/*"});
        });
        composer.findViewById(R.id.proxyImageRemove).setOnClickListener(v -> setPendingImage(null));
        composer.findViewById(R.id.proxyCardAction).setOnClickListener(v -> {
            if (ready()) openCardDialog();
        });
        composer.findViewById(R.id.proxyVoiceAction).setOnClickListener(v -> toggleRecording());
        composer.findViewById(R.id.proxySend).setOnClickListener(v -> sendComposed());
        renderComposer();
    }

    /** A side is chosen and no send runs; otherwise says what is missing. */
    private boolean ready() {
        if (composerBusy) return false;
        if (sendAs.isEmpty()) {
            toast("请先选择代发身份");
            return false;
        }
        return true;
    }

    private void renderComposer() {
        if (composer == null) return;
        CustomerServiceRepository.Capabilities caps = CustomerServiceRepository.getInstance().capabilities.val();
        composer.findViewById(R.id.proxyAsA).setSelected(!sendAs.isEmpty() && sendAs.equals(userA));
        composer.findViewById(R.id.proxyAsB).setSelected(!sendAs.isEmpty() && sendAs.equals(userB));
        composer.findViewById(R.id.proxyAsNone).setSelected(sendAs.isEmpty());
        composer.findViewById(R.id.proxyLoading).setVisibility(composerBusy ? View.VISIBLE : View.GONE);
        input.setEnabled(!sendAs.isEmpty());
        composer.findViewById(R.id.proxyCardAction).setVisibility(caps != null && caps.canProxySendAuditCard()
                ? View.VISIBLE : View.GONE);
        TextView voiceAction = composer.findViewById(R.id.proxyVoiceAction);
        voiceAction.setVisibility(caps != null && caps.canProxySendAuditVoice() ? View.VISIBLE : View.GONE);
        voiceAction.setText(recorder != null ? "结束并发送" : getString(R.string.voice));
    }

    private void setComposerBusy(boolean busy) {
        composerBusy = busy;
        renderComposer();
    }

    /** Sends as userID from now on ("" for nobody): holds the handling lock and selects that side. */
    private void choose(String userID) {
        if (composerBusy || recorder != null || userID.equals(sendAs)) return;
        if (userID.isEmpty()) {
            releaseHandling();
            renderComposer();
            return;
        }
        if (!handlingSessionID.isEmpty()) {
            select(userID);
            return;
        }
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        composerCall(N.API(OneselfService.class).acquireMessageAuditHandling(json(body)), false, data -> {
            handlingSessionID = text(data.getString("sessionID"));
            if (handlingSessionID.isEmpty()) {
                toast("处理身份未确认，请重试");
                return;
            }
            handler.postDelayed(heartbeat, HANDLING_HEARTBEAT_MS);
            select(userID);
        }, null);
    }

    private void select(String userID) {
        JSONObject body = new JSONObject();
        body.put("sessionID", handlingSessionID);
        body.put("conversationID", conversationID);
        body.put("sendAsUserID", userID);
        composerCall(N.API(OneselfService.class).selectMessageAuditHandlingIdentity(json(body)), false, data -> {
            if (!userID.equals(data.getString("sendAsUserID")) || data.getLongValue("selectionVersion") <= 0) {
                toast("代发身份未确认，请重试");
                return;
            }
            sendAs = userID;
            selectionVersion = data.getLongValue("selectionVersion");
            renderComposer();
        }, null);
    }

    /** Renews the handling lock; when the server refuses (lost or taken over) the side is dropped. */
    private void heartbeat() {
        if (handlingSessionID.isEmpty()) return;
        JSONObject body = new JSONObject();
        body.put("sessionID", handlingSessionID);
        composerCall(N.API(OneselfService.class).heartbeatMessageAuditHandling(json(body)), true,
                data -> handler.postDelayed(heartbeat, HANDLING_HEARTBEAT_MS), code -> {
                    if (code == -1) {
                        handler.postDelayed(heartbeat, HANDLING_HEARTBEAT_MS);
                        return;
                    }
                    handlingSessionID = "";
                    sendAs = "";
                    renderComposer();
                    toast("处理身份已失效，请重新选择代发身份");
                });
    }

    private void releaseHandling() {
        handler.removeCallbacks(heartbeat);
        if (!handlingSessionID.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("sessionID", handlingSessionID);
            N.API(OneselfService.class).releaseMessageAuditHandling(json(body)).compose(N.IOMain())
                    .subscribe(ResponseBody::close, error -> {
                    });
        }
        handlingSessionID = "";
        sendAs = "";
        selectionVersion = 0;
    }

    /**
     * The send: the video waiting (alone), or the picture waiting (if any) then the text; nothing
     * at all is refused.
     */
    private void sendComposed() {
        if (!ready()) return;
        String text = input.getText().toString();
        if (pendingImage == null && text.trim().isEmpty()) {
            toast("请输入要发送的内容");
            return;
        }
        if (pendingImage == null) {
            proxySend(101, "text", text, () -> input.setText(""));
            return;
        }
        if (pendingVideoDraft != null) {
            String path = pendingVideoDraft.path;
            new AuditProxyVideoDraftSupplier(this, conversationID, sendAs, sendAs.equals(userA) ? userB : userA,
                    videoMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    videoMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), pendingImage.length(),
                    "audit_" + UUID.randomUUID(), pendingVideoDraft).getAsBoolean();
            return;
        }
        File image = pendingImage;
        upload(image, url -> {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getPath(), bounds);
            JSONObject picture = new JSONObject();
            picture.put("url", url);
            picture.put("width", Math.max(0, bounds.outWidth));
            picture.put("height", Math.max(0, bounds.outHeight));
            picture.put("size", image.length());
            proxySend(102, "picture", picture, () -> {
                setPendingImage(null);
                if (!text.trim().isEmpty()) proxySend(101, "text", text, () -> input.setText(""));
            });
        });
    }

    /** The wire body of a send as the chosen side under the handling lock held. */
    private JSONObject proxyBody(int contentType) {
        JSONObject body = new JSONObject();
        body.put("conversationID", conversationID);
        body.put("userA", userA);
        body.put("userB", userB);
        body.put("sendAsUserID", sendAs);
        body.put("contentType", contentType);
        body.put("handlingSessionID", handlingSessionID);
        body.put("selectionVersion", selectionVersion);
        body.put("clientRequestID", "audit_" + UUID.randomUUID());
        return body;
    }

    private void proxySend(int contentType, String key, Object value, Runnable sent) {
        JSONObject body = proxyBody(contentType);
        body.put(key, value);
        composerCall(N.API(OneselfService.class).sendMessageAuditProxyMessage(json(body)), false, data -> {
            try {
                AuditExtendedPolicy.validateProxyResult(data);
            } catch (IllegalArgumentException e) {
                toast(e.getMessage());
                return;
            }
            sent.run();
            refreshNewest();
        }, null);
    }

    /** Uploads a file as the chat does (through the IM SDK); url gets its address on the server. */
    private void upload(File file, Consumer<String> url) {
        setComposerBusy(true);
        OpenIMClient.getInstance().uploadFile(new OnFileUploadProgressListener() {
            @Override
            public void onSuccess(String data) {
                runOnUiThread(() -> {
                    setComposerBusy(false);
                    JSONObject result = parse(data);
                    String address = result == null ? "" : text(result.getString("url"));
                    if (address.isEmpty()) {
                        toast(getString(R.string.upload_err));
                    } else if (!isDestroyed()) {
                        url.accept(address);
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(() -> {
                    setComposerBusy(false);
                    toast(getString(R.string.upload_err));
                });
            }
        }, null, new PutArgs(file.getPath()));
    }

    /** A picked picture, or a video (the pending video draft), waits for Send with its preview. */
    private void onImagePicked(Uri uri) {
        if (uri == null) return;
        String type = getContentResolver().getType(uri);
        boolean video = type == null ? MediaFileUtil.isVideoType(uri.getPath()) : type.startsWith("video/");
        File file = new File(getCacheDir(), "audit_proxy_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new java.io.IOException("no stream");
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            toast("图片读取失败");
            return;
        }
        setPendingImage(file);
        if (video) setPendingVideoDraft(new AuditProxyVideoDraft(file.getPath(),
                videoMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION)));
    }

    /** A number the video at path holds under key (MediaMetadataRetriever's), or 0. */
    private static long videoMetadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(key));
        } catch (RuntimeException unreadable) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private void setPendingImage(File file) {
        pendingVideoDraft = null;
        if (pendingImage != null && !pendingImage.equals(file)) pendingImage.delete();
        pendingImage = file;
        ImageView preview = composer.findViewById(R.id.proxyImagePreview);
        composer.findViewById(R.id.proxyImagePreviewContainer).setVisibility(file == null ? View.GONE : View.VISIBLE);
        if (file == null) {
            Glide.with(this).clear(preview);
        } else {
            Glide.with(this).load(file).into(preview);
        }
    }

    /** Starts a voice recording, or ends the running one and sends it. */
    private void toggleRecording() {
        if (recorder != null) {
            stopRecording(true);
            return;
        }
        if (!ready()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        File file = new File(getCacheDir(), "audit_voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder started = new MediaRecorder();
        try {
            started.setAudioSource(MediaRecorder.AudioSource.MIC);
            started.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            started.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            started.setOutputFile(file.getPath());
            started.prepare();
            started.start();
        } catch (Exception e) {
            started.release();
            toast("无法录音");
            return;
        }
        recorder = started;
        recording = file;
        recordingStartedAt = System.currentTimeMillis();
        renderComposer();
    }

    /** Ends the recording; with send, a clip of a second or more goes out as the chosen side. */
    private void stopRecording(boolean send) {
        MediaRecorder stopping = recorder;
        File file = recording;
        long length = System.currentTimeMillis() - recordingStartedAt;
        recorder = null;
        recording = null;
        boolean recorded;
        try {
            stopping.stop();
            recorded = true;
        } catch (RuntimeException e) {
            recorded = false;
        }
        stopping.release();
        renderComposer();
        if (!send || !recorded || length < 1000) {
            file.delete();
            if (send && recorded) toast(getString(R.string.audio_too_short));
            return;
        }
        upload(file, url -> {
            JSONObject voice = new JSONObject();
            voice.put("url", url);
            voice.put("duration", Math.max(1, Math.round(length / 1000f)));
            voice.put("size", file.length());
            JSONObject body = proxyBody(103);
            body.put("voice", voice);
            setComposerBusy(true);
            extendedRepository.sendVoice(body, proxyAnswer("语音已代发", file::delete));
        });
    }

    /** The answer to a proxy send: the composer is free again, then sent runs and is said, or the refusal. */
    private AuditExtendedRepository.Callback<JSONObject> proxyAnswer(String said, Runnable sent) {
        return new AuditExtendedRepository.Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                setComposerBusy(false);
                sent.run();
                toast(said);
                refreshNewest();
            }

            @Override
            public void failure(int code, String error) {
                setComposerBusy(false);
                toast(error);
            }
        };
    }

    /**
     * The card dialog: a user found by ID, shown with who sends it to whom, then sent as the side
     * chosen when the dialog opened, under the policy's checks and a reserved request ID.
     */
    private void openCardDialog() {
        Dialog dialog = new Dialog(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_audit_card, null);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText query = view.findViewById(R.id.cardLookupInput);
        TextView status = view.findViewById(R.id.cardStatus);
        Consumer<String> say = message -> {
            status.setText(message);
            status.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        };
        String as = sendAs;
        long version = selectionVersion;
        String session = handlingSessionID;
        JSONObject[] found = new JSONObject[1];
        String[] foundQuery = {""};
        view.findViewById(R.id.cardLookupAction).setOnClickListener(v -> {
            String id = query.getText().toString().trim();
            found[0] = null;
            view.findViewById(R.id.cardPreview).setVisibility(View.GONE);
            if (id.isEmpty()) {
                say.accept("请输入名片用户的 ID");
                return;
            }
            say.accept("正在查找…");
            extendedRepository.findCardUser(id, new AuditExtendedRepository.Callback<JSONObject>() {
                @Override
                public void success(JSONObject user) {
                    found[0] = user;
                    foundQuery[0] = id;
                    say.accept("");
                    String nickname = text(user.getString("nickname"));
                    ((TextView) view.findViewById(R.id.cardPreviewIdentity)).setText(
                            (nickname.isEmpty() ? user.getString("userID") : nickname) + "（ID：" + user.getString("userID") + "）");
                    ((TextView) view.findViewById(R.id.cardSender)).setText("发送者：" + senderName(as));
                    ((TextView) view.findViewById(R.id.cardRecipient)).setText("接收者："
                            + senderName(as.equals(userA) ? userB : userA));
                    view.findViewById(R.id.cardPreview).setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(int code, String error) {
                    say.accept(error);
                }
            });
        });
        view.findViewById(R.id.cardCancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.cardConfirm).setOnClickListener(v -> {
            if (found[0] == null) {
                say.accept("请先查找名片用户");
                return;
            }
            String cardUserID = found[0].getString("userID");
            // One request ID per card, side and selection: a send whose result was not confirmed
            // goes again under the same ID, and the server answers it without a second card.
            String key = extendedRepository.key("card", conversationID, as + "/" + cardUserID + "/" + version);
            JSONObject body;
            try {
                body = extendedRepository.pending.prepare(key, clientID -> AuditExtendedPolicy.cardBody(
                        userA, userB, as, cardUserID, session, version, clientID));
            } catch (RuntimeException error) {
                body = null;
            }
            CustomerServiceRepository.Capabilities caps = CustomerServiceRepository.getInstance().capabilities.val();
            if (!AuditExtendedPolicy.cardAllowed(as.equals(sendAs) && version == selectionVersion,
                    foundQuery[0].equals(query.getText().toString().trim()),
                    extendedRepository.current() && session.equals(handlingSessionID), dialog.isShowing(),
                    version, body != null, !composerBusy && !isFinishing(),
                    caps == null || !caps.canProxySendAuditCard())) {
                if (body != null) completePending(key, body);
                say.accept("代发身份或名片已变化，请重新选择后再发送");
                return;
            }
            JSONObject request = body;
            setComposerBusy(true);
            say.accept("正在发送…");
            extendedRepository.sendCard(request, new AuditExtendedRepository.Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    setComposerBusy(false);
                    completePending(key, request);
                    dialog.dismiss();
                    toast("名片已代发");
                    refreshNewest();
                }

                @Override
                public void failure(int code, String error) {
                    setComposerBusy(false);
                    // An unconfirmed result keeps its request ID for the retry; a refusal does not.
                    if (code != -1) completePending(key, request);
                    say.accept(error);
                }
            });
        });
        dialog.show();
    }

    private void completePending(String key, JSONObject body) {
        try {
            extendedRepository.pending.completed(key, body.getString("clientRequestID"));
        } catch (RuntimeException error) {
            toast(error.getMessage());
        }
    }

    /**
     * Runs a request of the composer: done gets the answer's data; failed (optional) the errCode,
     * -1 when the result is unconfirmed. Unless quiet, the composer shows it runs and says errors.
     */
    private void composerCall(Observable<ResponseBody> source, boolean quiet, Consumer<JSONObject> done,
            Consumer<Integer> failed) {
        if (!quiet) setComposerBusy(true);
        composerRequests.add(source.map(ResponseBody::string).compose(N.IOMain()).subscribe(raw -> {
            if (!quiet) setComposerBusy(false);
            JSONObject response = parse(raw);
            int code = response == null ? -1 : response.getIntValue("errCode", -1);
            if (code == 0) {
                JSONObject data = response.getJSONObject("data");
                done.accept(data == null ? new JSONObject() : data);
                return;
            }
            if (!quiet) toast(code == -1 ? "结果未确认，请重试" : error(response, "操作未完成，请重试"));
            if (failed != null) failed.accept(code);
        }, error -> {
            if (!quiet) {
                setComposerBusy(false);
                toast("网络请求失败，请重试");
            }
            if (failed != null) failed.accept(-1);
        }));
    }

    private static okhttp3.RequestBody json(JSONObject body) {
        return Parameter.buildJsonBody(body.toJSONString());
    }

    private static JSONObject parse(String raw) {
        try {
            return JSON.parseObject(raw);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The server's message of a refused request (errDlt, else errMsg), or fallback. */
    private static String error(JSONObject response, String fallback) {
        String message = response.getString("errDlt");
        if (TextUtils.isEmpty(message)) message = response.getString("errMsg");
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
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
