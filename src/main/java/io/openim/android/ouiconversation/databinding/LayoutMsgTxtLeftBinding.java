/*
 * Binds the layout_msg_txt_left layout: a FrameLayout root with nineteen required child views,
 * ranging from text and emoji text to attachment, card, link, voice and file-download widgets. The
 * two inflate overloads inflate that layout and pass its root to bind. bind resolves the ids one
 * by one in a fixed order and builds the binding only when every lookup has succeeded; otherwise
 * it throws a NullPointerException naming the first id it could not find. The root and all
 * nineteen references are final, so a new view tree needs a new binding.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.CardMessageView;
import io.openim.android.ouiconversation.widget.LinkMessageCardView;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;
import io.openim.android.ouiconversation.widget.ReplyReferenceView;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouiconversation.widget.VoiceTranscriptionActionView;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.FileDownloadView;

public final class LayoutMsgTxtLeftBinding implements ViewBinding {
  /**
   * getRoot returns this field, and the cast in bind guarantees it is a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AttachmentCardView attachmentBubble;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final CardMessageView cardBubble;

  /**
   * content is an EmojiTextView here, while R.id.content in the left image layout is bound as an
   * ImageView. The same id constant maps to different classes because each binding searches only
   * its own inflated tree.
   */
  @NonNull
  public final EmojiTextView content;

  @NonNull
  public final FileDownloadView downloadView1;

  @NonNull
  public final LinkMessageCardView linkPreviewBubble;

  @NonNull
  public final ReplyReferenceView mediaReplyPreview1;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final ImageView picture1;

  @NonNull
  public final RelativeLayout playBtn1;

  @NonNull
  public final TextView quoteContent1;

  @NonNull
  public final LinearLayout quoteLy1;

  @NonNull
  public final TextView readVanishNum;

  @NonNull
  public final LinearLayout richMediaBubble;

  @NonNull
  public final MessageTextBubbleLayout textBubble1;

  @NonNull
  public final MessageMetaView textMessageMeta;

  @NonNull
  public final VoiceMessageBubbleView voiceBubble;

  @NonNull
  public final LinearLayout voiceContainer;

  @NonNull
  public final VoiceTranscriptionActionView voiceTranscriptionAction;

  /**
   * Private constructor reached only from bind after all nineteen views were found, so no field is
   * ever null.
   */
  private LayoutMsgTxtLeftBinding(@NonNull FrameLayout rootView,
      @NonNull AttachmentCardView attachmentBubble, @NonNull AvatarImage avatar,
      @NonNull CardMessageView cardBubble, @NonNull EmojiTextView content,
      @NonNull FileDownloadView downloadView1, @NonNull LinkMessageCardView linkPreviewBubble,
      @NonNull ReplyReferenceView mediaReplyPreview1, @NonNull TextView nickName,
      @NonNull ImageView picture1, @NonNull RelativeLayout playBtn1,
      @NonNull TextView quoteContent1, @NonNull LinearLayout quoteLy1,
      @NonNull TextView readVanishNum, @NonNull LinearLayout richMediaBubble,
      @NonNull MessageTextBubbleLayout textBubble1, @NonNull MessageMetaView textMessageMeta,
      @NonNull VoiceMessageBubbleView voiceBubble, @NonNull LinearLayout voiceContainer,
      @NonNull VoiceTranscriptionActionView voiceTranscriptionAction) {
    this.rootView = rootView;
    this.attachmentBubble = attachmentBubble;
    this.avatar = avatar;
    this.cardBubble = cardBubble;
    this.content = content;
    this.downloadView1 = downloadView1;
    this.linkPreviewBubble = linkPreviewBubble;
    this.mediaReplyPreview1 = mediaReplyPreview1;
    this.nickName = nickName;
    this.picture1 = picture1;
    this.playBtn1 = playBtn1;
    this.quoteContent1 = quoteContent1;
    this.quoteLy1 = quoteLy1;
    this.readVanishNum = readVanishNum;
    this.richMediaBubble = richMediaBubble;
    this.textBubble1 = textBubble1;
    this.textMessageMeta = textMessageMeta;
    this.voiceBubble = voiceBubble;
    this.voiceContainer = voiceContainer;
    this.voiceTranscriptionAction = voiceTranscriptionAction;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Overload without a parent: the root is created detached, and the layout root's own layout
   * attributes have no parent to build LayoutParams from.
   */
  @NonNull
  public static LayoutMsgTxtLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMsgTxtLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root itself, which bind then
    // searches. Attaching to the parent is done separately below.
    View root = inflater.inflate(R.layout.layout_msg_txt_left, parent, false);
    // A true attachToParent with a null parent fails with NullPointerException on this call, so
    // callers must pair attaching with a real container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMsgTxtLeftBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each step writes id, then searches, then breaks on null. Because id is written before the
    // search, after a break it always names the view that was missing. For example, if the first
    // eight views are found but picture1 is not, the block exits with id equal to R.id.picture1
    // and the remaining ten ids are never looked up.
    missingId: {
      id = R.id.attachmentBubble;
      AttachmentCardView attachmentBubble = ViewBindings.findChildViewById(rootView, id);
      if (attachmentBubble == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.cardBubble;
      CardMessageView cardBubble = ViewBindings.findChildViewById(rootView, id);
      if (cardBubble == null) {
        break missingId;
      }

      id = R.id.content;
      EmojiTextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.downloadView1;
      FileDownloadView downloadView1 = ViewBindings.findChildViewById(rootView, id);
      if (downloadView1 == null) {
        break missingId;
      }

      id = R.id.linkPreviewBubble;
      LinkMessageCardView linkPreviewBubble = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewBubble == null) {
        break missingId;
      }

      id = R.id.mediaReplyPreview1;
      ReplyReferenceView mediaReplyPreview1 = ViewBindings.findChildViewById(rootView, id);
      if (mediaReplyPreview1 == null) {
        break missingId;
      }

      id = R.id.nickName;
      TextView nickName = ViewBindings.findChildViewById(rootView, id);
      if (nickName == null) {
        break missingId;
      }

      id = R.id.picture1;
      ImageView picture1 = ViewBindings.findChildViewById(rootView, id);
      if (picture1 == null) {
        break missingId;
      }

      id = R.id.playBtn1;
      RelativeLayout playBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (playBtn1 == null) {
        break missingId;
      }

      id = R.id.quoteContent1;
      TextView quoteContent1 = ViewBindings.findChildViewById(rootView, id);
      if (quoteContent1 == null) {
        break missingId;
      }

      id = R.id.quoteLy1;
      LinearLayout quoteLy1 = ViewBindings.findChildViewById(rootView, id);
      if (quoteLy1 == null) {
        break missingId;
      }

      id = R.id.readVanishNum;
      TextView readVanishNum = ViewBindings.findChildViewById(rootView, id);
      if (readVanishNum == null) {
        break missingId;
      }

      id = R.id.richMediaBubble;
      LinearLayout richMediaBubble = ViewBindings.findChildViewById(rootView, id);
      if (richMediaBubble == null) {
        break missingId;
      }

      id = R.id.textBubble1;
      MessageTextBubbleLayout textBubble1 = ViewBindings.findChildViewById(rootView, id);
      if (textBubble1 == null) {
        break missingId;
      }

      id = R.id.textMessageMeta;
      MessageMetaView textMessageMeta = ViewBindings.findChildViewById(rootView, id);
      if (textMessageMeta == null) {
        break missingId;
      }

      id = R.id.voiceBubble;
      VoiceMessageBubbleView voiceBubble = ViewBindings.findChildViewById(rootView, id);
      if (voiceBubble == null) {
        break missingId;
      }

      id = R.id.voiceContainer;
      LinearLayout voiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (voiceContainer == null) {
        break missingId;
      }

      id = R.id.voiceTranscriptionAction;
      // The target local type decides the cast inside the generic lookup. A view with this id but
      // of another class throws ClassCastException here instead of taking the missing-view path.
      VoiceTranscriptionActionView voiceTranscriptionAction = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscriptionAction == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null. The cast of the root to
      // FrameLayout is the one check the labeled block does not cover.
      return new LayoutMsgTxtLeftBinding((FrameLayout) rootView, attachmentBubble, avatar,
          cardBubble, content, downloadView1, linkPreviewBubble, mediaReplyPreview1, nickName,
          picture1, playBtn1, quoteContent1, quoteLy1, readVanishNum, richMediaBubble, textBubble1,
          textMessageMeta, voiceBubble, voiceContainer, voiceTranscriptionAction);
    }
    // getResourceName converts the numeric id into its package:type/entry form, so the message
    // reads like "Missing required view with ID: <package>:id/picture1".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
