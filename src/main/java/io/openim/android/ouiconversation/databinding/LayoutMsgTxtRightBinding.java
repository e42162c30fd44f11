/*
 * Binds the right-hand text message layout to typed view references. The inflate methods build the
 * view tree and always pass it to bind, so both the inflate route and the route that binds an
 * already inflated tree go through the same checks. bind finds each of the twenty-one required
 * child views by id and only then calls the private constructor, which just stores them. Every
 * field is final and set once, so an instance describes exactly one inflated tree for its whole
 * life.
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
import io.openim.android.ouiconversation.widget.SendStateView;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouiconversation.widget.VoiceTranscriptionActionView;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.FileDownloadView;

public final class LayoutMsgTxtRightBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the passed view to that class, which lets getRoot
   * return it without another cast.
   */
  private final FrameLayout rootView;

  /**
   * The child views are public final, so callers read them directly. Each one is non-null, because
   * bind refuses to build an instance when any lookup fails.
   */
  public final AttachmentCardView attachmentBubble2;

  public final AvatarImage avatar2;

  public final CardMessageView cardBubble2;

  public final EmojiTextView content2;

  public final LinearLayout contentLy;

  public final FileDownloadView downloadView;

  public final LinkMessageCardView linkPreviewBubble2;

  public final ReplyReferenceView mediaReplyPreview2;

  public final TextView nickName2;

  public final ImageView picture2;

  public final RelativeLayout playBtn2;

  public final TextView quoteContent2;

  public final LinearLayout quoteLy2;

  public final TextView readVanishNum2;

  public final LinearLayout richMediaBubble2;

  public final SendStateView sendState2;

  public final MessageTextBubbleLayout textBubble2;

  public final MessageMetaView textMessageMeta2;

  public final VoiceMessageBubbleView voiceBubble2;

  public final LinearLayout voiceContainer2;

  public final VoiceTranscriptionActionView voiceTranscriptionAction2;

  /**
   * Only bind calls this, and bind has already checked every argument for null, so the constructor
   * stores them without checks of its own.
   */
  private LayoutMsgTxtRightBinding(FrameLayout rootView,
      AttachmentCardView attachmentBubble2, AvatarImage avatar2, CardMessageView cardBubble2,
      EmojiTextView content2, LinearLayout contentLy, FileDownloadView downloadView,
      LinkMessageCardView linkPreviewBubble2, ReplyReferenceView mediaReplyPreview2,
      TextView nickName2, ImageView picture2, RelativeLayout playBtn2, TextView quoteContent2,
      LinearLayout quoteLy2, TextView readVanishNum2, LinearLayout richMediaBubble2,
      SendStateView sendState2, MessageTextBubbleLayout textBubble2, MessageMetaView textMessageMeta2,
      VoiceMessageBubbleView voiceBubble2, LinearLayout voiceContainer2,
      VoiceTranscriptionActionView voiceTranscriptionAction2) {
    this.rootView = rootView;
    this.attachmentBubble2 = attachmentBubble2;
    this.avatar2 = avatar2;
    this.cardBubble2 = cardBubble2;
    this.content2 = content2;
    this.contentLy = contentLy;
    this.downloadView = downloadView;
    this.linkPreviewBubble2 = linkPreviewBubble2;
    this.mediaReplyPreview2 = mediaReplyPreview2;
    this.nickName2 = nickName2;
    this.picture2 = picture2;
    this.playBtn2 = playBtn2;
    this.quoteContent2 = quoteContent2;
    this.quoteLy2 = quoteLy2;
    this.readVanishNum2 = readVanishNum2;
    this.richMediaBubble2 = richMediaBubble2;
    this.sendState2 = sendState2;
    this.textBubble2 = textBubble2;
    this.textMessageMeta2 = textMessageMeta2;
    this.voiceBubble2 = voiceBubble2;
    this.voiceContainer2 = voiceContainer2;
    this.voiceTranscriptionAction2 = voiceTranscriptionAction2;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and does not attach. With a null parent, LayoutInflater ignores the root's
   * layout_ attributes, so the caller must supply layout parameters when adding the view.
   */
  public static LayoutMsgTxtRightBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and attaches by hand afterwards, so bind always receives the
   * inflated root rather than the parent. A non-null parent still supplies layout parameters.
   * Passing attachToParent true with a null parent fails at parent.addView.
   */
  public static LayoutMsgTxtRightBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_msg_txt_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if an id is missing the exception is thrown while the
    // inflated view is already added to the parent.
    return bind(root);
  }

  /**
   * Tries the required ids in a fixed order and stops at the first one absent from the tree. id is
   * reassigned before each lookup, so after a break it names the failed view. Example: if
   * attachmentBubble2 is found, id becomes R.id.avatar2 and that lookup returns null; the break
   * then skips the rest, and the exception reports the resource name of avatar2.
   */
  public static LayoutMsgTxtRightBinding bind(View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to one shared error path with a single
    // break, instead of repeating the throw at each step.
    missingId: {
      id = R.id.attachmentBubble2;
      // The generic result of findChildViewById is cast to the local variable's type on
      // assignment. So a view of another class under this id throws ClassCastException here rather
      // than yielding null.
      AttachmentCardView attachmentBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (attachmentBubble2 == null) {
        break missingId;
      }

      id = R.id.avatar2;
      AvatarImage avatar2 = ViewBindings.findChildViewById(rootView, id);
      if (avatar2 == null) {
        break missingId;
      }

      id = R.id.cardBubble2;
      CardMessageView cardBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (cardBubble2 == null) {
        break missingId;
      }

      id = R.id.content2;
      EmojiTextView content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.contentLy;
      LinearLayout contentLy = ViewBindings.findChildViewById(rootView, id);
      if (contentLy == null) {
        break missingId;
      }

      id = R.id.downloadView;
      FileDownloadView downloadView = ViewBindings.findChildViewById(rootView, id);
      if (downloadView == null) {
        break missingId;
      }

      id = R.id.linkPreviewBubble2;
      LinkMessageCardView linkPreviewBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewBubble2 == null) {
        break missingId;
      }

      id = R.id.mediaReplyPreview2;
      ReplyReferenceView mediaReplyPreview2 = ViewBindings.findChildViewById(rootView, id);
      if (mediaReplyPreview2 == null) {
        break missingId;
      }

      id = R.id.nickName2;
      TextView nickName2 = ViewBindings.findChildViewById(rootView, id);
      if (nickName2 == null) {
        break missingId;
      }

      id = R.id.picture2;
      ImageView picture2 = ViewBindings.findChildViewById(rootView, id);
      if (picture2 == null) {
        break missingId;
      }

      id = R.id.playBtn2;
      RelativeLayout playBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (playBtn2 == null) {
        break missingId;
      }

      id = R.id.quoteContent2;
      TextView quoteContent2 = ViewBindings.findChildViewById(rootView, id);
      if (quoteContent2 == null) {
        break missingId;
      }

      id = R.id.quoteLy2;
      LinearLayout quoteLy2 = ViewBindings.findChildViewById(rootView, id);
      if (quoteLy2 == null) {
        break missingId;
      }

      id = R.id.readVanishNum2;
      TextView readVanishNum2 = ViewBindings.findChildViewById(rootView, id);
      if (readVanishNum2 == null) {
        break missingId;
      }

      id = R.id.richMediaBubble2;
      LinearLayout richMediaBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (richMediaBubble2 == null) {
        break missingId;
      }

      id = R.id.sendState2;
      SendStateView sendState2 = ViewBindings.findChildViewById(rootView, id);
      if (sendState2 == null) {
        break missingId;
      }

      id = R.id.textBubble2;
      MessageTextBubbleLayout textBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (textBubble2 == null) {
        break missingId;
      }

      id = R.id.textMessageMeta2;
      MessageMetaView textMessageMeta2 = ViewBindings.findChildViewById(rootView, id);
      if (textMessageMeta2 == null) {
        break missingId;
      }

      id = R.id.voiceBubble2;
      VoiceMessageBubbleView voiceBubble2 = ViewBindings.findChildViewById(rootView, id);
      if (voiceBubble2 == null) {
        break missingId;
      }

      id = R.id.voiceContainer2;
      LinearLayout voiceContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (voiceContainer2 == null) {
        break missingId;
      }

      id = R.id.voiceTranscriptionAction2;
      VoiceTranscriptionActionView voiceTranscriptionAction2 = ViewBindings.findChildViewById(rootView, id);
      if (voiceTranscriptionAction2 == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast requires the layout root to be a
      // FrameLayout and throws ClassCastException otherwise.
      return new LayoutMsgTxtRightBinding((FrameLayout) rootView, attachmentBubble2, avatar2,
          cardBubble2, content2, contentLy, downloadView, linkPreviewBubble2, mediaReplyPreview2,
          nickName2, picture2, playBtn2, quoteContent2, quoteLy2, readVanishNum2, richMediaBubble2,
          sendState2, textBubble2, textMessageMeta2, voiceBubble2, voiceContainer2,
          voiceTranscriptionAction2);
    }
    // Reached only through a break, so id holds the first missing view's id. getResourceName turns
    // it into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, so code that catches failures from bind or
    // inflate has to catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
