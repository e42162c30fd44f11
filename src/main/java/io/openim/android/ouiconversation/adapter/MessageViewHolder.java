package io.openim.android.ouiconversation.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.LayoutLoadingSmallBinding;
import io.openim.android.ouiconversation.databinding.LayoutMsgBinding;
import io.openim.android.ouiconversation.databinding.LayoutMsgImgLeftBinding;
import io.openim.android.ouiconversation.databinding.LayoutMsgImgRightBinding;
import io.openim.android.ouiconversation.databinding.LayoutMsgTxtLeftBinding;
import io.openim.android.ouiconversation.databinding.LayoutMsgTxtRightBinding;
import io.openim.android.ouiconversation.transfer.OutgoingFileTransferManager;
import io.openim.android.ouiconversation.utils.MediaDisplaySize;
import io.openim.android.ouiconversation.utils.MessageBubbleLayoutPolicy;
import io.openim.android.ouiconversation.utils.MessageTextLayoutPolicy;
import io.openim.android.ouiconversation.utils.SmartCopyParser;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.CardMessageView;
import io.openim.android.ouiconversation.widget.EmojiMessageStyle;
import io.openim.android.ouiconversation.widget.LinkMessageCardView;
import io.openim.android.ouiconversation.widget.LiveLocationRecordView;
import io.openim.android.ouiconversation.widget.MessageBubbleDrawable;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.ReplyReferenceView;
import io.openim.android.ouiconversation.widget.VideoDownloadView;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouiconversation.widget.VoiceTranscriptionActionView;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.entity.LocationAddress;
import io.openim.android.ouicore.entity.LocationCardData;
import io.openim.android.ouicore.entity.MsgExpand;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MediaReplyReference;
import io.openim.android.ouicore.utils.AMapConfig;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.OpenFileUtil;
import io.openim.android.ouicore.utils.TimeUtil;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.ouicore.voice.SPlayer;
import io.openim.android.ouicore.voice.VoicePrefetchManager;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;
import io.openim.android.ouicore.voice.listener.PlayerListener;
import io.openim.android.ouicore.voice.player.SMediaPlayer;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.FileDownloadView;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.CardElem;
import io.openim.android.sdk.models.FileElem;
import io.openim.android.sdk.models.LocationElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.PictureInfo;
import io.openim.android.sdk.models.QuoteElem;
import io.openim.android.sdk.models.SoundElem;
import io.openim.android.sdk.models.VideoElem;

/**
 * Chat message rows. {@link #createViewHolder} makes the holder for a {@link MessageAdapter}
 * view type: a loading spinner, a media row (picture, video) or a text row that also carries the
 * voice, file, card, location, call-record and link bubbles. Every message row is
 * R.layout.layout_msg; its left/right stubs inflate the incoming/outgoing layout on first use.
 */
public class MessageViewHolder {
    private static final int STATUS_SENDING = 1;
    private static final int STATUS_FAILED = 3;
    private static final String PREVIEW_ACTIVITY =
            "io.openim.android.ouiconversation.ui.PreviewMediaActivity";

    private MessageViewHolder() {
    }

    public static RecyclerView.ViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == MessageAdapter.VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(LayoutLoadingSmallBinding.inflate(
                    LayoutInflater.from(context), parent, false).getRoot());
        }
        LayoutMsgBinding binding = LayoutMsgBinding.inflate(LayoutInflater.from(context), parent,
                false);
        return viewType == MessageAdapter.VIEW_TYPE_MEDIA ? new MediaViewHolder(binding)
                : new TextViewHolder(binding);
    }

    static String selfId() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null ? "" : app.loginCertificate.userID;
    }

    static int dp(View view, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                view.getResources().getDisplayMetrics()));
    }

    /** The row of the history loading indicator; it binds nothing. */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Common part of a message row: time divider, system notices, selection box, side choice,
     * avatar/name, send state, long-press actions.
     */
    public abstract static class MsgViewHolder extends RecyclerView.ViewHolder {
        protected final LayoutMsgBinding binding;
        protected ChatVM chatVM;
        protected MessageAdapter messageAdapter;
        protected RecyclerView recyclerView;
        protected Message message;
        protected int position;
        protected boolean latestMessage;
        protected boolean grouped;
        /** Joins the newer message below it (same sender, close in time). */
        protected boolean groupedWithNext;
        /** Joins the older message above it. */
        protected boolean groupedWithPrevious;
        private View leftView;
        private View rightView;

        MsgViewHolder(@NonNull LayoutMsgBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void setChatVM(ChatVM chatVM) {
            this.chatVM = chatVM;
        }

        public void setMessageAdapter(MessageAdapter messageAdapter) {
            this.messageAdapter = messageAdapter;
        }

        public void bindRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public void setLatestMessage(boolean latestMessage) {
            this.latestMessage = latestMessage;
        }

        public void setMessageGroupPosition(boolean grouped, boolean groupedWithNext,
                                            boolean groupedWithPrevious) {
            this.grouped = grouped;
            this.groupedWithNext = groupedWithNext;
            this.groupedWithPrevious = groupedWithPrevious;
        }

        public void bindData(Message msg, int position) {
            this.message = msg;
            this.position = position;
            bindTimeDivider(msg);
            bindSelection(msg);
            String notice = noticeText(msg);
            if (!TextUtils.isEmpty(notice)) {
                binding.notice.setText(notice);
                binding.notice.setVisibility(View.VISIBLE);
                setSide(false, false);
                itemView.setOnLongClickListener(null);
                return;
            }
            binding.notice.setVisibility(View.GONE);
            boolean outgoing = TextUtils.equals(msg.getSendID(), selfId());
            setSide(true, outgoing);
            if (outgoing) bindOutgoing(msg);
            else bindIncoming(msg);
            View bubbleRow = outgoing ? rightView : leftView;
            bubbleRow.setOnLongClickListener(this::requestActions);
            // The bubbles' own long presses are handed to the row (itemView.performLongClick()).
            itemView.setOnLongClickListener(v -> requestActions(bubbleRow));
        }

        /**
         * Payload binds refresh only the parts that changed; anything else rebinds fully. The
         * inline-time refresh of the row below a new message rebinds fully too: that row's group
         * shape changes with it.
         */
        public void bindPayloads(Message msg, int position, List<Object> payloads) {
            this.message = msg;
            this.position = position;
            boolean full = false;
            for (Object payload : payloads) {
                if (MessageAdapter.PAYLOAD_SELECTION.equals(payload)) {
                    bindSelection(msg);
                } else if (MessageAdapter.PAYLOAD_MESSAGE_STATE.equals(payload)) {
                    bindMeta(msg);
                } else if (MessageAdapter.PAYLOAD_VOICE_PROGRESS.equals(payload)
                        || MessageAdapter.PAYLOAD_HIGHLIGHT.equals(payload)) {
                    bindHighlight(msg);
                } else if (!MessageAdapter.PAYLOAD_TRANSFER_PROGRESS.equals(payload)
                        || !bindTransfer(msg)) {
                    full = true;
                }
            }
            if (full) bindData(msg, position);
        }

        protected abstract int leftLayout();

        protected abstract int rightLayout();

        protected abstract void onLeftInflated(View view);

        protected abstract void onRightInflated(View view);

        protected abstract void bindIncoming(Message msg);

        protected abstract void bindOutgoing(Message msg);

        /** Re-binds time and receipt of the bound side. */
        protected abstract void bindMeta(Message msg);

        /** Moves a transfer's progress on in place; false when the row is to be bound again. */
        protected boolean bindTransfer(Message msg) {
            return false;
        }

        protected boolean isOutgoing() {
            return message != null && TextUtils.equals(message.getSendID(), selfId());
        }

        /** Group rows show the sender's name and avatar only on the first message of a run. */
        protected boolean showsSenderName() {
            return chatVM != null && !chatVM.isSingleChat && !groupedWithPrevious;
        }

        protected void bindSender(AvatarImage avatar, android.widget.TextView nickName,
                                  Message msg) {
            avatar.load(msg.getSenderFaceUrl(), msg.getSenderNickname());
            boolean outgoing = isOutgoing();
            avatar.setVisibility(!outgoing && chatVM != null && !chatVM.isSingleChat
                    ? (groupedWithNext ? View.INVISIBLE : View.VISIBLE) : View.GONE);
            avatar.setOnClickListener(v -> openUser(msg.getSendID()));
            if (!outgoing && showsSenderName() && !TextUtils.isEmpty(msg.getSenderNickname())) {
                nickName.setText(msg.getSenderNickname());
                nickName.setVisibility(View.VISIBLE);
            } else {
                nickName.setVisibility(View.GONE);
            }
        }

        protected void openUser(String userId) {
            if (TextUtils.isEmpty(userId)) return;
            ARouter.getInstance().build("/main/PersonDetailActivity").withString("Id", userId)
                    .navigation(itemView.getContext());
        }

        private void setSide(boolean visible, boolean outgoing) {
            if (visible && outgoing && rightView == null) {
                binding.right.setLayoutResource(rightLayout());
                rightView = binding.right.inflate();
                onRightInflated(rightView);
            }
            if (visible && !outgoing && leftView == null) {
                binding.left.setLayoutResource(leftLayout());
                leftView = binding.left.inflate();
                onLeftInflated(leftView);
            }
            if (leftView != null) {
                leftView.setVisibility(visible && !outgoing ? View.VISIBLE : View.GONE);
            }
            if (rightView != null) {
                rightView.setVisibility(visible && outgoing ? View.VISIBLE : View.GONE);
            }
            binding.root.setGravity(outgoing ? Gravity.END : Gravity.START);
            int vertical = dp(itemView, groupedWithPrevious ? 1 : 4);
            binding.root.setPadding(binding.root.getPaddingLeft(), vertical,
                    binding.root.getPaddingRight(), dp(itemView, groupedWithNext ? 1 : 4));
        }

        private void bindTimeDivider(Message msg) {
            Object ext = msg.getExt();
            boolean showTime = ext instanceof MsgExpand && ((MsgExpand) ext).isShowTime;
            if (showTime) {
                binding.messageNotice.setText(TimeUtil.getTimeString(msg.getSendTime()));
                binding.messageNotice.setVisibility(View.VISIBLE);
            } else {
                binding.messageNotice.setVisibility(View.GONE);
            }
        }

        /**
         * The selection box shows while any message of the list is chosen (multi-select mode);
         * ticking it toggles this message.
         */
        private void bindSelection(Message msg) {
            MsgExpand expand = msg.getExt() instanceof MsgExpand ? (MsgExpand) msg.getExt() : null;
            boolean selecting = false;
            if (messageAdapter != null && messageAdapter.getMessages() != null) {
                for (Message m : messageAdapter.getMessages()) {
                    if (m != null && m.getExt() instanceof MsgExpand
                            && ((MsgExpand) m.getExt()).isChoice) {
                        selecting = true;
                        break;
                    }
                }
            }
            boolean selectable = selecting && expand != null && TextUtils.isEmpty(noticeText(msg));
            binding.choose.setOnCheckedChangeListener(null);
            binding.choose.setChecked(expand != null && expand.isChoice);
            binding.choose.setVisibility(selectable ? View.VISIBLE : View.GONE);
            binding.choose.setOnCheckedChangeListener((button, checked) -> {
                if (expand == null) return;
                expand.isChoice = checked;
                if (messageAdapter != null) {
                    int at = getBindingAdapterPosition();
                    if (at != RecyclerView.NO_POSITION) {
                        messageAdapter.notifyMessageSelectionChanged(at);
                    }
                }
            });
            bindHighlight(msg);
        }

        private void bindHighlight(Message msg) {
            boolean highlighted = msg.getExt() instanceof MsgExpand
                    && ((MsgExpand) msg.getExt()).isHighlighted;
            itemView.setBackgroundColor(highlighted ? 0x1F0070F8 : 0);
        }

        private boolean requestActions(View anchor) {
            if (messageAdapter == null || message == null) return false;
            if (binding.choose.getVisibility() == View.VISIBLE) {
                binding.choose.toggle();
                return true;
            }
            if (messageAdapter.getOnMessageActionListener() != null) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                messageAdapter.getOnMessageActionListener()
                        .onMessageActionRequested(anchor, message, location[1]);
                return true;
            }
            if (messageAdapter.getOnMessageMultiSelectListener() != null) {
                messageAdapter.getOnMessageMultiSelectListener()
                        .onMessageMultiSelectRequested(message);
                return true;
            }
            return false;
        }

        /**
         * A media or voice message sent as a reply carries a reference to the replied message in
         * its ex; the quoted message is looked up in the loaded list for its text and thumbnail.
         */
        protected void bindReply(ReplyReferenceView reply, Message msg) {
            MediaReplyReference reference = MediaReplyReference.read(msg,
                    chatVM == null ? null : chatVM.conversationID);
            if (reference == null) {
                reply.clear();
                reply.setVisibility(View.GONE);
                return;
            }
            Message quoted = reference.message();
            if (messageAdapter != null && messageAdapter.getMessages() != null) {
                for (Message candidate : messageAdapter.getMessages()) {
                    if (candidate != null && !TextUtils.isEmpty(quoted.getClientMsgID())
                            && quoted.getClientMsgID().equals(candidate.getClientMsgID())) {
                        quoted = candidate;
                        break;
                    }
                }
            }
            String thumbnail = null;
            if (quoted.getContentType() == 102 && quoted.getPictureElem() != null) {
                PictureInfo snapshot = quoted.getPictureElem().getSnapshotPicture();
                thumbnail = localOr(quoted.getPictureElem().getSourcePath(),
                        snapshot == null ? null : snapshot.getUrl());
            } else if (quoted.getContentType() == 104 && quoted.getVideoElem() != null) {
                thumbnail = localOr(quoted.getVideoElem().getSnapshotPath(),
                        quoted.getVideoElem().getSnapshotUrl());
            }
            reply.setReference(quoted.getSenderNickname(), IMUtil.getMsgParse(quoted), thumbnail);
            reply.setOnClickListener(v -> {
                if (chatVM != null) chatVM.locateMessageInCurrentChat(reference.message(), true);
            });
        }

        static String noticeText(Message msg) {
            String notice = IMUtil.getNotificationDisplayText(msg);
            if (!TextUtils.isEmpty(notice)) return notice;
            if (IMUtil.isHintCustomMessage(msg)) return String.valueOf(IMUtil.getMsgParse(msg));
            return "";
        }

        protected int sendStateOf(Message msg) {
            return msg.getStatus();
        }
    }

    /** Picture and video rows. */
    public static class MediaViewHolder extends MsgViewHolder {
        private LayoutMsgImgLeftBinding left;
        private LayoutMsgImgRightBinding right;
        /** Caches a received video on a tap, with its progress. */
        private VideoDownloadView videoDownload;

        MediaViewHolder(@NonNull LayoutMsgBinding binding) {
            super(binding);
        }

        @Override
        protected int leftLayout() {
            return R.layout.layout_msg_img_left;
        }

        @Override
        protected int rightLayout() {
            return R.layout.layout_msg_img_right;
        }

        @Override
        protected void onLeftInflated(View view) {
            left = LayoutMsgImgLeftBinding.bind(view);
            videoDownload = view.findViewById(R.id.videoDownload);
        }

        @Override
        protected void onRightInflated(View view) {
            right = LayoutMsgImgRightBinding.bind(view);
        }

        @Override
        protected void bindIncoming(Message msg) {
            bindSender(left.avatar, left.nickName, msg);
            boolean video = msg.getContentType() == 104;
            loadMedia(left.content, msg);
            left.playBtn.setVisibility(video ? View.VISIBLE : View.GONE);
            if (video && msg.getVideoElem() != null) {
                videoDownload.setVideoUrl(msg.getVideoElem().getVideoUrl(),
                        msg.getVideoElem().getVideoSize());
            } else {
                videoDownload.setVideoUrl(null);
            }
            bindDuration(left.durationLeft, msg);
            left.circleBar.setVisibility(View.GONE);
            left.imageLoadStatus.setVisibility(View.GONE);
            left.readVanishNum.setVisibility(View.GONE);
            left.sendState.setSendState(0);
            bindReply(left.mediaReplyPreview1, msg);
            left.content.setOnClickListener(v -> preview(msg));
            left.content.setOnLongClickListener(v -> itemView.performLongClick());
            bindMeta(msg);
        }

        @Override
        protected void bindOutgoing(Message msg) {
            bindSender(right.avatar2, right.nickName2, msg);
            boolean video = msg.getContentType() == 104;
            loadMedia(right.content2, msg);
            bindDuration(right.duration2, msg);
            right.circleBar2.setVisibility(View.GONE);
            right.imageLoadStatus.setVisibility(View.GONE);
            right.readVanishNum2.setVisibility(View.GONE);
            bindReply(right.mediaReplyPreview2, msg);
            int progress = transferProgress(msg, video);
            boolean uploading = msg.getStatus() == STATUS_SENDING && (video || progress >= 0);
            // While it sends, its percentage shows alone (0 until its upload begins); the play
            // icon comes once it is sent.
            right.videoPlay2.setVisibility(video && !uploading ? View.VISIBLE : View.GONE);
            right.videoUploadContainer.setVisibility(uploading ? View.VISIBLE : View.GONE);
            right.mask2.setVisibility(uploading ? View.VISIBLE : View.GONE);
            if (uploading) {
                progress = Math.max(0, progress);
                right.videoUploadProgress.setProgress(progress);
                right.videoUploadStatus.setText(progress + "%");
                // The mask takes the picture's size: as a match_parent child of the frame, which
                // wraps the picture, it would widen the frame and get no height.
                ViewGroup.LayoutParams mask = right.mask2.getLayoutParams();
                mask.width = right.content2.getLayoutParams().width;
                mask.height = right.content2.getLayoutParams().height;
                right.mask2.setLayoutParams(mask);
            }
            right.content2.setOnClickListener(v -> preview(msg));
            right.content2.setOnLongClickListener(v -> itemView.performLongClick());
            right.sendState2.setOnClickListener(null);
            bindMeta(msg);
        }

        @Override
        protected void bindMeta(Message msg) {
            if (isOutgoing() && right != null) {
                right.mediaMessageMeta2.bind(msg.getSendTime(), true, msg.isRead(),
                        msg.getStatus(), true);
                right.sendState2.setSendState(sendStateOf(msg));
            } else if (left != null) {
                left.mediaMessageMeta.bind(msg.getSendTime(), false, msg.isRead(),
                        msg.getStatus(), true);
            }
        }

        private int transferProgress(Message msg, boolean video) {
            if (!(msg.getExt() instanceof MsgExpand)) return -1;
            MsgExpand expand = (MsgExpand) msg.getExt();
            return video ? expand.videoTransferProgress : expand.imageTransferProgress;
        }

        private void bindDuration(android.widget.TextView view, Message msg) {
            VideoElem video = msg.getContentType() == 104 ? msg.getVideoElem() : null;
            if (video == null) {
                view.setVisibility(View.GONE);
                return;
            }
            String length = TimeUtil.secondFormat(video.getDuration(), "%02d:%02d:%02d");
            // As the call timer shows it: a minutes field always shows, "00:08" for 8 s.
            view.setText(length.length() <= 2 ? "00:" + length : length);
            view.setVisibility(View.VISIBLE);
        }

        private void loadMedia(ImageView target, Message msg) {
            String source = null;
            int width = 0;
            int height = 0;
            if (msg.getContentType() == 104 && msg.getVideoElem() != null) {
                VideoElem video = msg.getVideoElem();
                source = localOr(video.getSnapshotPath(), video.getSnapshotUrl());
                width = video.getSnapshotWidth();
                height = video.getSnapshotHeight();
            } else if (msg.getPictureElem() != null) {
                PictureElem picture = msg.getPictureElem();
                PictureInfo info = picture.getSnapshotPicture() != null
                        ? picture.getSnapshotPicture() : picture.getSourcePicture();
                source = localOr(picture.getSourcePath(), info == null ? null : info.getUrl());
                PictureInfo sourceInfo = picture.getSourcePicture();
                if (sourceInfo != null) {
                    width = sourceInfo.getWidth();
                    height = sourceInfo.getHeight();
                }
            }
            int maxWidth = MessageBubbleLayoutPolicy.resolveMaxWidthPx(
                    itemView.getResources().getDisplayMetrics().widthPixels,
                    itemView.getResources().getDisplayMetrics().density);
            int[] size = MediaDisplaySize.original(width, height, maxWidth,
                    dp(itemView, 320), dp(itemView, 160), dp(itemView, 120));
            ViewGroup.LayoutParams params = target.getLayoutParams();
            params.width = size[0];
            params.height = size[1];
            target.setLayoutParams(params);
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(target).load(source).into(target);
        }

        private void preview(Message msg) {
            if (binding.choose.getVisibility() == View.VISIBLE) {
                binding.choose.toggle();
                return;
            }
            boolean video = msg.getContentType() == 104;
            PreviewMediaVM.MediaData data = new PreviewMediaVM.MediaData(msg.getClientMsgID());
            data.isVideo = video;
            data.sendTime = msg.getSendTime();
            data.sourceMessage = msg;
            if (video && msg.getVideoElem() != null) {
                data.mediaUrl = localOr(msg.getVideoElem().getVideoPath(),
                        msg.getVideoElem().getVideoUrl());
                data.thumbnail = localOr(msg.getVideoElem().getSnapshotPath(),
                        msg.getVideoElem().getSnapshotUrl());
            } else if (msg.getPictureElem() != null) {
                PictureElem picture = msg.getPictureElem();
                PictureInfo big = picture.getBigPicture() != null ? picture.getBigPicture()
                        : picture.getSourcePicture();
                data.mediaUrl = localOr(picture.getSourcePath(), big == null ? null : big.getUrl());
                PictureInfo snapshot = picture.getSnapshotPicture();
                data.thumbnail = snapshot == null ? data.mediaUrl : snapshot.getUrl();
            }
            if (TextUtils.isEmpty(data.mediaUrl)) return;
            PreviewMediaVM previewVM = Easy.installVM(PreviewMediaVM.class);
            previewVM.preview(data);
            // An edited copy of one of the chat's pictures can be sent into the chat.
            ChatVM chat = chatVM;
            if (!video && chat != null) previewVM.editedImageSender = path -> chat.sendMsg(
                    OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path));
            Context context = itemView.getContext();
            Intent intent = new Intent().setClassName(context, PREVIEW_ACTIVITY);
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            }
        }
    }

    /** Text rows, which also host the voice, file, card, location and call-record bubbles. */
    public static class TextViewHolder extends MsgViewHolder {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /** clientMsgID of the voice message that is playing, shared by all rows. */
        private static String playingVoiceId;
        private static VoiceMessageBubbleView playingBubble;
        private LayoutMsgTxtLeftBinding left;
        private LayoutMsgTxtRightBinding right;

        TextViewHolder(@NonNull LayoutMsgBinding binding) {
            super(binding);
        }

        @Override
        protected int leftLayout() {
            return R.layout.layout_msg_txt_left;
        }

        @Override
        protected int rightLayout() {
            return R.layout.layout_msg_txt_right;
        }

        @Override
        protected void onLeftInflated(View view) {
            left = LayoutMsgTxtLeftBinding.bind(view);
            left.content.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        protected void onRightInflated(View view) {
            right = LayoutMsgTxtRightBinding.bind(view);
            right.content2.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        protected void bindIncoming(Message msg) {
            bindSender(left.avatar, left.nickName, msg);
            left.readVanishNum.setVisibility(View.GONE);
            left.quoteLy1.setVisibility(View.GONE);
            left.playBtn1.setVisibility(View.GONE);
            left.picture1.setVisibility(View.GONE);
            left.richMediaBubble.setVisibility(View.GONE);
            left.downloadView1.setVisibility(View.GONE);
            left.voiceTranscriptionAction.setVisibility(View.GONE);
            bindBody(msg, false, slots(false));
        }

        @Override
        protected void bindOutgoing(Message msg) {
            bindSender(right.avatar2, right.nickName2, msg);
            right.readVanishNum2.setVisibility(View.GONE);
            right.quoteLy2.setVisibility(View.GONE);
            right.playBtn2.setVisibility(View.GONE);
            right.picture2.setVisibility(View.GONE);
            right.richMediaBubble2.setVisibility(View.GONE);
            right.downloadView.setVisibility(View.GONE);
            right.voiceTranscriptionAction2.setVisibility(View.GONE);
            right.sendState2.setSendState(sendStateOf(msg));
            bindBody(msg, true, slots(true));
        }

        private Slots slots(boolean outgoing) {
            return outgoing ? new Slots(right.textBubble2, right.content2,
                    right.textMessageMeta2, right.voiceContainer2, right.voiceBubble2,
                    right.voiceTranscriptionAction2, right.attachmentBubble2, right.cardBubble2, right.linkPreviewBubble2,
                    right.mediaReplyPreview2, right.downloadView)
                    : new Slots(left.textBubble1, left.content, left.textMessageMeta,
                    left.voiceContainer, left.voiceBubble, left.voiceTranscriptionAction,
                    left.attachmentBubble, left.cardBubble, left.linkPreviewBubble,
                    left.mediaReplyPreview1, left.downloadView1);
        }

        /** A file row's upload moves its bar on from where it is. */
        @Override
        protected boolean bindTransfer(Message msg) {
            if (!isOutgoing() || msg.getContentType() != 105 || msg.getFileElem() == null) {
                return false;
            }
            right.sendState2.setSendState(sendStateOf(msg));
            bindFile(msg, true, slots(true), true);
            return true;
        }

        @Override
        protected void bindMeta(Message msg) {
            if (isOutgoing() && right != null) {
                right.sendState2.setSendState(sendStateOf(msg));
                right.attachmentBubble2.bindMessageMeta(msg.getSendTime(), true, msg.isRead(),
                        msg.getStatus());
                if (right.textBubble2.getVisibility() == View.VISIBLE) {
                    right.textMessageMeta2.bind(msg.getSendTime(), true, msg.isRead(),
                            msg.getStatus(), false);
                }
            } else if (left != null && left.textBubble1.getVisibility() == View.VISIBLE) {
                left.textMessageMeta.bind(msg.getSendTime(), false, msg.isRead(),
                        msg.getStatus(), false);
            }
        }

        private void bindBody(Message msg, boolean outgoing, Slots slots) {
            slots.textBubble.setVisibility(View.GONE);
            slots.voiceContainer.setVisibility(View.GONE);
            slots.attachment.setVisibility(View.GONE);
            slots.card.setVisibility(View.GONE);
            slots.link.setVisibility(View.GONE);
            slots.reply.setVisibility(View.GONE);
            slots.attachment.setOnClickListener(null);
            slots.attachment.setOnLongClickListener(v -> itemView.performLongClick());
            LiveLocationRecordView record = record(slots, false);
            if (record != null) record.setVisibility(View.GONE);
            int type = msg.getContentType();
            Integer customType = IMUtil.getCustomMessageType(msg);
            if (type == 103 && msg.getSoundElem() != null) {
                bindVoice(msg, outgoing, slots);
            } else if (type == 105 && msg.getFileElem() != null) {
                bindFile(msg, outgoing, slots, false);
            } else if (type == 109 && msg.getLocationElem() != null) {
                bindLocation(msg, slots);
            } else if (IMUtil.isLiveLocationCustomMessage(msg)) {
                bindLiveLocation(msg, slots);
            } else if (customType != null && (IMUtil.isLocalCallHistoryCustomType(customType)
                    || customType >= IMUtil.CUSTOM_CALL_INVITE
                    && customType <= IMUtil.CUSTOM_CALL_HANGUP)) {
                bindCall(msg, outgoing, slots);
            } else if (type == 108 || IMUtil.resolveCardElem(msg) != null && type != 101) {
                bindCard(msg, outgoing, slots);
            } else {
                bindText(msg, outgoing, slots);
            }
        }

        private void bindText(Message msg, boolean outgoing, Slots slots) {
            slots.textBubble.setVisibility(View.VISIBLE);
            Context context = itemView.getContext();
            slots.textBubble.setBackground(new MessageBubbleDrawable(context,
                    ContextCompat.getColor(context, outgoing
                            ? io.openim.android.ouicore.R.color.message_bubble_out
                            : io.openim.android.ouicore.R.color.message_bubble_in),
                    0x14000000, outgoing, !groupedWithNext, groupedWithPrevious,
                    groupedWithNext));
            slots.content.setTextColor(ContextCompat.getColor(context, outgoing
                    ? io.openim.android.ouicore.R.color.message_text_out
                    : io.openim.android.ouicore.R.color.message_text_in));
            CharSequence text = IMUtil.getMsgParse(msg);
            int emojiCount = MessageTextLayoutPolicy.countEmojiOnly(String.valueOf(text));
            float size = emojiCount > 0 ? MessageTextLayoutPolicy.resolveEmojiSizeSp(emojiCount)
                    : 16;
            slots.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            slots.content.setMaxWidth(MessageBubbleLayoutPolicy.resolveMaxWidthPx(
                    itemView.getResources().getDisplayMetrics().widthPixels,
                    itemView.getResources().getDisplayMetrics().density, outgoing));
            if (emojiCount > 0) {
                EmojiMessageStyle.applyStandalone(slots.content, emojiCount);
            } else {
                // The row's own layout, which a reused emoji-only row has changed.
                slots.content.setIncludeFontPadding(true);
                slots.content.setGravity(Gravity.TOP | Gravity.START);
                slots.content.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                slots.content.setLineSpacing(0f, 1f);
                // 0: the emoji follow the text size.
                if (slots.content instanceof EmojiTextView) {
                    ((EmojiTextView) slots.content).setEmojiSize(0, false);
                }
            }
            List<SmartCopyParser.Entity> entities = SmartCopyParser.parse(text);
            SpannableString spannable = new SpannableString(text);
            String firstUrl = null;
            for (SmartCopyParser.Entity entity : entities) {
                if (firstUrl == null && entity.type == SmartCopyParser.Type.URL) {
                    firstUrl = entity.openableValue();
                }
                spannable.setSpan(new EntitySpan(entity), entity.start, entity.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            slots.content.setText(spannable);
            slots.meta.bind(msg.getSendTime(), outgoing, msg.isRead(), msg.getStatus(), false);
            MessageMetaView.reserveInlineMetaSpace(slots.content, slots.meta);
            slots.content.setOnLongClickListener(v -> itemView.performLongClick());
            if (msg.getContentType() == 114 && msg.getQuoteElem() != null) {
                QuoteElem quote = msg.getQuoteElem();
                Message quoted = quote.getQuoteMessage();
                if (quoted != null) {
                    slots.reply.setReference(quoted.getSenderNickname(),
                            IMUtil.getMsgParse(quoted), quotedThumbnail(quoted));
                    slots.reply.setOnClickListener(v -> {
                        if (chatVM != null) chatVM.locateMessageInCurrentChat(quoted, true);
                    });
                }
            }
            if (firstUrl != null && emojiCount == 0) {
                slots.link.setVisibility(View.VISIBLE);
                slots.link.bind(firstUrl, outgoing);
                String url = firstUrl;
                slots.link.setOnClickListener(v -> openUri(url));
            }
        }

        private void bindVoice(Message msg, boolean outgoing, Slots slots) {
            SoundElem sound = msg.getSoundElem();
            slots.voiceContainer.setVisibility(View.VISIBLE);
            bindReply(slots.reply, msg);
            VoiceMessageBubbleView bubble = slots.voice;
            bubble.setOwnMessage(outgoing);
            bubble.setMessageGroupShape(grouped, groupedWithPrevious, groupedWithNext);
            bubble.setDurationSeconds(sound.getDuration());
            boolean playing = msg.getClientMsgID() != null
                    && msg.getClientMsgID().equals(playingVoiceId);
            bubble.setPlaying(playing);
            if (playing) playingBubble = bubble;
            else {
                if (playingBubble == bubble) playingBubble = null;
                bubble.setProgress(0f);
            }
            bubble.bindMessageMeta(msg.getSendTime(), outgoing, msg.isRead(), msg.getStatus(),
                    true);
            bubble.setOnPlayClickListener(v -> toggleVoice(msg, bubble));
            bubble.setOnLongClickListener(v -> itemView.performLongClick());
            bindTranscription(msg, sound, bubble, slots.transcription);
        }

        /** The transcript under a voice, and the chip that asks for it when the server offers it. */
        private void bindTranscription(Message msg, SoundElem sound, VoiceMessageBubbleView bubble,
                                       VoiceTranscriptionActionView action) {
            VoiceTranscriptionQueue queue = chatVM == null ? null : chatVM.voiceTranscription;
            String id = msg.getServerMsgID();
            VoiceTranscriptionQueue.Result result = queue == null ? null : queue.result(id);
            boolean offered = queue != null && queue.enabled && !TextUtils.isEmpty(id)
                    && sound.getDuration() <= queue.maxDurationSeconds
                    && sound.getDataSize() <= queue.maxBytes;
            bubble.setTranscript(result == null ? null : result.label());
            bubble.setTranscriptActionVisible(offered);
            action.bind(offered, result, offered && id.equals(queue.activeID),
                    () -> queue.start(Collections.singletonList(id),
                            result != null && "failed".equals(result.status)),
                    () -> queue.stop());
        }

        private void toggleVoice(Message msg, VoiceMessageBubbleView bubble) {
            String id = msg.getClientMsgID();
            if (id != null && id.equals(playingVoiceId)) {
                stopVoice();
                return;
            }
            stopVoice();
            SoundElem sound = msg.getSoundElem();
            // The own recording, else the prefetched copy, else the server's file.
            String source = localOr(sound.getSoundPath(), localOr(VoicePrefetchManager.resolveCachedVoicePath(
                    VoicePrefetchManager.resolveVoiceRemoteUrl(sound)), sound.getSourceUrl()));
            if (TextUtils.isEmpty(source)) return;
            playingVoiceId = id;
            playingBubble = bubble;
            bubble.setPlaying(true);
            try {
                SPlayer.instance().playByUrl(source, new PlayerListener() {
                    @Override
                    public void LoadSuccess(SMediaPlayer mediaPlayer) {
                        MAIN.post(() -> {
                            SPlayer.instance().start();
                            tickProgress(id, mediaPlayer);
                        });
                    }

                    @Override
                    public void Loading(SMediaPlayer mediaPlayer, int percent) {
                    }

                    @Override
                    public void onCompletion(SMediaPlayer mediaPlayer) {
                        MAIN.post(() -> {
                            if (id != null && id.equals(playingVoiceId)) stopVoice();
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        MAIN.post(() -> {
                            if (id != null && id.equals(playingVoiceId)) stopVoice();
                        });
                    }
                });
            } catch (Exception e) {
                stopVoice();
            }
        }

        private static void tickProgress(String id, SMediaPlayer player) {
            if (id == null || !id.equals(playingVoiceId)) return;
            int duration = player.getDuration();
            if (duration > 0 && playingBubble != null) {
                playingBubble.setProgress(Math.min(1f,
                        player.getCurrentPosition() / (float) duration));
            }
            MAIN.postDelayed(() -> tickProgress(id, player), 100);
        }

        private static void stopVoice() {
            SPlayer.instance().stop();
            if (playingBubble != null) {
                playingBubble.setPlaying(false);
                playingBubble.setProgress(0f);
            }
            playingBubble = null;
            playingVoiceId = null;
        }

        private void bindFile(Message msg, boolean outgoing, Slots slots, boolean progressOnly) {
            FileElem file = msg.getFileElem();
            slots.attachment.setVisibility(View.VISIBLE);
            File local = localFile(file);
            MsgExpand expand = msg.getExt() instanceof MsgExpand ? (MsgExpand) msg.getExt() : null;
            int progress = expand == null ? -1 : expand.fileTransferProgress;
            AttachmentCardView.FileTransferState state;
            if (outgoing && msg.getStatus() == STATUS_SENDING) {
                state = expand != null && expand.fileTransferStage
                        == OutgoingFileTransferManager.State.SENDING.ordinal()
                        ? AttachmentCardView.FileTransferState.SENDING
                        : AttachmentCardView.FileTransferState.UPLOADING;
            } else if (outgoing && msg.getStatus() == STATUS_FAILED) {
                state = AttachmentCardView.FileTransferState.UPLOAD_FAILED;
            } else if (local != null) {
                state = AttachmentCardView.FileTransferState.COMPLETE;
            } else if (TextUtils.isEmpty(file.getSourceUrl())) {
                state = AttachmentCardView.FileTransferState.UNAVAILABLE;
            } else {
                state = AttachmentCardView.FileTransferState.READY;
            }
            if (progressOnly) {
                slots.attachment.setFileTransferState(state, Math.max(0, progress));
            } else {
                slots.attachment.bindFile(file.getFileName(), file.getFileSize(),
                        slots.attachment.resolveFileIcon(file.getFileName()),
                        local == null ? null : local.getAbsolutePath(), outgoing, state,
                        Math.max(0, progress));
            }
            slots.attachment.bindMessageMeta(msg.getSendTime(), outgoing,
                    msg.isRead(), msg.getStatus());
            View.OnClickListener open = v -> openOrDownload(msg, slots);
            slots.attachment.setOnClickListener(open);
            // An upload is cancelled from its row; a failed one is sent again.
            if (state == AttachmentCardView.FileTransferState.UPLOADING) {
                slots.attachment.setFileActionClickListener(
                        v -> OutgoingFileTransferManager.getInstance().cancel(msg.getClientMsgID()));
            } else if (state == AttachmentCardView.FileTransferState.UPLOAD_FAILED) {
                slots.attachment.setFileActionClickListener(v -> {
                    if (chatVM != null) chatVM.sendFileMsg(msg);
                });
            } else {
                slots.attachment.setFileActionClickListener(open);
            }
        }

        private void openOrDownload(Message msg, Slots slots) {
            FileElem file = msg.getFileElem();
            File local = localFile(file);
            if (local != null) {
                OpenFileUtil.openFile(itemView.getContext(), local.getAbsolutePath());
                return;
            }
            if (TextUtils.isEmpty(file.getSourceUrl())) return;
            FileDownloadView download = slots.download;
            if (download.getTarget() != null && !download.isDownloaded()
                    && download.getTag() == msg) {
                download.pause();
                return;
            }
            download.setTag(msg);
            download.setRes(file.getSourceUrl(), new File(Constants.File_DIR,
                    fileNameOf(file)).getAbsolutePath());
            download.setOnDownloadListener(new FileDownloadView.OnDownloadListener() {
                @Override
                public void onProgress(int percent) {
                    if (message != msg) return;
                    slots.attachment.setFileTransferState(
                            AttachmentCardView.FileTransferState.DOWNLOADING, percent);
                }

                @Override
                public void onComplete(File done) {
                    if (message != msg) return;
                    slots.attachment.setFileTransferState(
                            AttachmentCardView.FileTransferState.COMPLETE, 100);
                }

                @Override
                public void onFailed(Exception e) {
                    if (message != msg) return;
                    slots.attachment.setFileTransferState(
                            AttachmentCardView.FileTransferState.FAILED, 0);
                }
            });
            slots.attachment.setFileTransferState(
                    AttachmentCardView.FileTransferState.DOWNLOADING, 0);
            download.start();
        }

        private void bindLocation(Message msg, Slots slots) {
            LocationElem location = msg.getLocationElem();
            // The place picker keeps the place's name and address in the message's ex.
            LocationCardData card = LocationCardData.parse(location.getDescription(), msg.getEx(),
                    null);
            String image = "";
            Map<String, Object> ex = parseJson(location.getDescription());
            if (ex != null) {
                image = stringOf(ex.get("url"), stringOf(ex.get("staticMap"), ""));
            }
            if (TextUtils.isEmpty(image)) {
                image = AMapConfig.buildStaticMapUrl(location.getLatitude(),
                        location.getLongitude(), 600, 360, 15);
            }
            slots.attachment.setVisibility(View.VISIBLE);
            slots.attachment.bindLocation(card.title,
                    LocationAddress.isResolved(card.address) ? card.address : "", image);
            slots.attachment.bindMessageMeta(msg.getSendTime(), isOutgoing(),
                    msg.isRead(), msg.getStatus());
            slots.attachment.setOnClickListener(v -> openUri(String.format(java.util.Locale.US,
                    "geo:%f,%f?q=%f,%f", location.getLatitude(), location.getLongitude(),
                    location.getLatitude(), location.getLongitude())));
        }

        private void bindLiveLocation(Message msg, Slots slots) {
            LiveLocationPayload payload = IMUtil.getLiveLocationPayload(msg);
            if (payload == null) {
                bindText(msg, isOutgoing(), slots);
                return;
            }
            // An ended share, or any message of a session that has ended, shows the compact record.
            if (IMUtil.isLiveLocationEnded(payload) || chatVM != null
                    && IMUtil.isLiveLocationSessionEnded(
                    chatVM.getLiveLocationParticipantsForSession(payload.sessionId))) {
                LiveLocationRecordView record = record(slots, true);
                record.bind(isOutgoing(), MessageBubbleLayoutPolicy.resolveMaxWidthPx(
                        itemView.getResources().getDisplayMetrics().widthPixels,
                        itemView.getResources().getDisplayMetrics().density, isOutgoing()));
                record.setVisibility(View.VISIBLE);
                return;
            }
            String expires = payload.expiresAt == null ? ""
                    : TimeUtil.getTime(payload.expiresAt, "HH:mm");
            String image = !TextUtils.isEmpty(payload.staticMap) ? payload.staticMap
                    : payload.latitude == null || payload.longitude == null ? ""
                    : AMapConfig.buildStaticMapUrl(payload.latitude, payload.longitude, 600,
                    360, 15);
            slots.attachment.setVisibility(View.VISIBLE);
            slots.attachment.bindLiveLocation(payload.title,
                    LocationAddress.isResolved(payload.address) ? payload.address : "",
                    IMUtil.getLiveLocationStatusText(payload), expires, true, image);
            slots.attachment.bindMessageMeta(msg.getSendTime(), isOutgoing(),
                    msg.isRead(), msg.getStatus());
        }

        /** The side's ended-share record, made on first use just after its attachment card. */
        private LiveLocationRecordView record(Slots slots, boolean create) {
            ViewGroup column = (ViewGroup) slots.attachment.getParent();
            int at = column.indexOfChild(slots.attachment) + 1;
            if (column.getChildAt(at) instanceof LiveLocationRecordView) {
                return (LiveLocationRecordView) column.getChildAt(at);
            }
            if (!create) return null;
            LiveLocationRecordView record = new LiveLocationRecordView(itemView.getContext());
            record.setOnLongClickListener(v -> itemView.performLongClick());
            column.addView(record, at, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return record;
        }

        private void bindCall(Message msg, boolean outgoing, Slots slots) {
            Map<String, Object> data = IMUtil.getCustomMessageData(msg);
            Object success = data == null ? null : data.get("success");
            Object incoming = data == null ? null : data.get("incomingCall");
            AttachmentCardView.CallRecordState state;
            if (Boolean.TRUE.equals(success) || "true".equals(String.valueOf(success))) {
                state = AttachmentCardView.CallRecordState.CONNECTED;
            } else if (Boolean.TRUE.equals(incoming)
                    || "true".equals(String.valueOf(incoming))) {
                state = AttachmentCardView.CallRecordState.MISSED;
            } else {
                state = AttachmentCardView.CallRecordState.CANCELLED;
            }
            slots.attachment.setVisibility(View.VISIBLE);
            slots.attachment.bindCallRecord(String.valueOf(IMUtil.getMsgParse(msg)), state,
                    outgoing);
            slots.attachment.bindMessageMeta(msg.getSendTime(), outgoing,
                    msg.isRead(), msg.getStatus());
        }

        private void bindCard(Message msg, boolean outgoing, Slots slots) {
            CardElem card = IMUtil.resolveCardElem(msg);
            if (card == null) {
                bindText(msg, outgoing, slots);
                return;
            }
            slots.card.setVisibility(View.VISIBLE);
            slots.card.bind(card.getUserID(), IMUtil.getCardDisplayName(msg), card.getFaceURL());
            slots.card.bindMessageMeta(msg.getSendTime(), outgoing, true, msg.getStatus());
            slots.card.setOnClickListener(v -> openUser(card.getUserID()));
            slots.card.setOnLongClickListener(v -> itemView.performLongClick());
        }

        private void openUri(String uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itemView.getContext().startActivity(intent);
            } catch (Exception ignored) {
                // No app handles the link.
            }
        }

        private String quotedThumbnail(Message quoted) {
            if (quoted.getContentType() == 102 && quoted.getPictureElem() != null) {
                PictureInfo snap = quoted.getPictureElem().getSnapshotPicture();
                return localOr(quoted.getPictureElem().getSourcePath(),
                        snap == null ? null : snap.getUrl());
            }
            if (quoted.getContentType() == 104 && quoted.getVideoElem() != null) {
                return localOr(quoted.getVideoElem().getSnapshotPath(),
                        quoted.getVideoElem().getSnapshotUrl());
            }
            return null;
        }

        private static File localFile(FileElem file) {
            if (!TextUtils.isEmpty(file.getFilePath()) && new File(file.getFilePath()).isFile()) {
                return new File(file.getFilePath());
            }
            File downloaded = new File(Constants.File_DIR, fileNameOf(file));
            return downloaded.isFile() ? downloaded : null;
        }

        private static String fileNameOf(FileElem file) {
            String name = TextUtils.isEmpty(file.getFileName()) ? file.getUuid()
                    : file.getFileName();
            return TextUtils.isEmpty(name) ? "file" : new File(name).getName();
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> parseJson(String text) {
            if (TextUtils.isEmpty(text) || !text.trim().startsWith("{")) return null;
            try {
                return com.alibaba.fastjson2.JSON.parseObject(text, Map.class);
            } catch (Exception e) {
                return null;
            }
        }

        private static String stringOf(Object value, String fallback) {
            return value == null || TextUtils.isEmpty(String.valueOf(value)) ? fallback
                    : String.valueOf(value);
        }

        /** A tapped link, phone number or address goes to the chat screen's handler. */
        private final class EntitySpan extends ClickableSpan {
            private final SmartCopyParser.Entity entity;

            EntitySpan(SmartCopyParser.Entity entity) {
                this.entity = entity;
            }

            @Override
            public void onClick(@NonNull View widget) {
                if (messageAdapter != null
                        && messageAdapter.getOnStructuredTextActionListener() != null) {
                    messageAdapter.getOnStructuredTextActionListener()
                            .onStructuredTextEntityRequested(entity);
                } else {
                    openUri(entity.openableValue());
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(isOutgoing() ? 0xFFFFFFFF : 0xFF0070F8);
            }
        }

        /** The views of one side that the bubble kinds fill. */
        private static final class Slots {
            final View textBubble;
            final android.widget.TextView content;
            final MessageMetaView meta;
            final View voiceContainer;
            final VoiceMessageBubbleView voice;
            final VoiceTranscriptionActionView transcription;
            final AttachmentCardView attachment;
            final CardMessageView card;
            final LinkMessageCardView link;
            final ReplyReferenceView reply;
            final FileDownloadView download;

            Slots(View textBubble, android.widget.TextView content, MessageMetaView meta,
                  View voiceContainer, VoiceMessageBubbleView voice,
                  VoiceTranscriptionActionView transcription, AttachmentCardView attachment, CardMessageView card, LinkMessageCardView link,
                  ReplyReferenceView reply, FileDownloadView download) {
                this.textBubble = textBubble;
                this.content = content;
                this.meta = meta;
                this.voiceContainer = voiceContainer;
                this.voice = voice;
                this.transcription = transcription;
                this.attachment = attachment;
                this.card = card;
                this.link = link;
                this.reply = reply;
                this.download = download;
            }
        }
    }

    static String localOr(String path, String url) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) return path;
        return url;
    }

}
