/*
 * Holds direct references to the views of the audit message row. The row has two mirrored sides,
 * left and right, each with avatar, sender, bubbles for text, media, voice and attachment, meta
 * text and a delivery badge. inflate builds the layout and passes its root to bind. bind finds
 * each child by id in a fixed order and builds the immutable holder, or throws an error naming the
 * first id that is absent. Filling the row is left to callers, which choose which views to fill
 * through these public fields.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * The fields form two sets of fourteen. Each left field has a right counterpart of the same type,
 * so code written for one side can be pointed at the other.
 */
public final class ItemMessageAuditMessageBinding implements ViewBinding {
  /**
   * This is the row's root. bind casts the root to FrameLayout, so the layout root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The left set starts here. bind looks up all fourteen left views before any right view, so a
   * layout missing views on both sides reports a left id first.
   */
  @NonNull
  public final AttachmentCardView leftAttachment;

  @NonNull
  public final AvatarImage leftAvatar;

  @NonNull
  public final LinearLayout leftBubble;

  @NonNull
  public final EmojiTextView leftContent;

  @NonNull
  public final TextView leftDeliveryBadge;

  @NonNull
  public final MessageMetaView leftEmojiMeta;

  @NonNull
  public final ImageView leftMedia;

  @NonNull
  public final FrameLayout leftMediaFrame;

  @NonNull
  public final TextView leftMediaLabel;

  @NonNull
  public final TextView leftMeta;

  @NonNull
  public final LinearLayout leftRow;

  @NonNull
  public final TextView leftSender;

  @NonNull
  public final MessageTextBubbleLayout leftTextBubble;

  @NonNull
  public final VoiceMessageBubbleView leftVoice;

  /**
   * The right set mirrors the left set field for field and type for type.
   */
  @NonNull
  public final AttachmentCardView rightAttachment;

  @NonNull
  public final AvatarImage rightAvatar;

  @NonNull
  public final LinearLayout rightBubble;

  @NonNull
  public final EmojiTextView rightContent;

  @NonNull
  public final TextView rightDeliveryBadge;

  @NonNull
  public final MessageMetaView rightEmojiMeta;

  @NonNull
  public final ImageView rightMedia;

  @NonNull
  public final FrameLayout rightMediaFrame;

  @NonNull
  public final TextView rightMediaLabel;

  @NonNull
  public final TextView rightMeta;

  @NonNull
  public final LinearLayout rightRow;

  @NonNull
  public final TextView rightSender;

  @NonNull
  public final MessageTextBubbleLayout rightTextBubble;

  @NonNull
  public final VoiceMessageBubbleView rightVoice;

  /**
   * Stores views that bind has already found and checked for null. The parameters follow the same
   * left-then-right, alphabetical order as the fields.
   */
  private ItemMessageAuditMessageBinding(@NonNull FrameLayout rootView,
      @NonNull AttachmentCardView leftAttachment, @NonNull AvatarImage leftAvatar,
      @NonNull LinearLayout leftBubble, @NonNull EmojiTextView leftContent,
      @NonNull TextView leftDeliveryBadge, @NonNull MessageMetaView leftEmojiMeta,
      @NonNull ImageView leftMedia, @NonNull FrameLayout leftMediaFrame,
      @NonNull TextView leftMediaLabel, @NonNull TextView leftMeta, @NonNull LinearLayout leftRow,
      @NonNull TextView leftSender, @NonNull MessageTextBubbleLayout leftTextBubble,
      @NonNull VoiceMessageBubbleView leftVoice, @NonNull AttachmentCardView rightAttachment,
      @NonNull AvatarImage rightAvatar, @NonNull LinearLayout rightBubble,
      @NonNull EmojiTextView rightContent, @NonNull TextView rightDeliveryBadge,
      @NonNull MessageMetaView rightEmojiMeta, @NonNull ImageView rightMedia,
      @NonNull FrameLayout rightMediaFrame, @NonNull TextView rightMediaLabel,
      @NonNull TextView rightMeta, @NonNull LinearLayout rightRow, @NonNull TextView rightSender,
      @NonNull MessageTextBubbleLayout rightTextBubble, @NonNull VoiceMessageBubbleView rightVoice) {
    this.rootView = rootView;
    this.leftAttachment = leftAttachment;
    this.leftAvatar = leftAvatar;
    this.leftBubble = leftBubble;
    this.leftContent = leftContent;
    this.leftDeliveryBadge = leftDeliveryBadge;
    this.leftEmojiMeta = leftEmojiMeta;
    this.leftMedia = leftMedia;
    this.leftMediaFrame = leftMediaFrame;
    this.leftMediaLabel = leftMediaLabel;
    this.leftMeta = leftMeta;
    this.leftRow = leftRow;
    this.leftSender = leftSender;
    this.leftTextBubble = leftTextBubble;
    this.leftVoice = leftVoice;
    this.rightAttachment = rightAttachment;
    this.rightAvatar = rightAvatar;
    this.rightBubble = rightBubble;
    this.rightContent = rightContent;
    this.rightDeliveryBadge = rightDeliveryBadge;
    this.rightEmojiMeta = rightEmojiMeta;
    this.rightMedia = rightMedia;
    this.rightMediaFrame = rightMediaFrame;
    this.rightMediaLabel = rightMediaLabel;
    this.rightMeta = rightMeta;
    this.rightRow = rightRow;
    this.rightSender = rightSender;
    this.rightTextBubble = rightTextBubble;
    this.rightVoice = rightVoice;
  }

  /**
   * Returns the view that bind was called with, typed as FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout params and stays detached until
   * the caller adds it.
   */
  @NonNull
  public static ItemMessageAuditMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params, because the inflater is always told not to
   * attach. If it attached, it would return the parent instead of the layout root. The root is
   * therefore added manually and bind gets the real root. Passing attachToParent true with a null
   * parent fails at parent.addView.
   */
  @NonNull
  public static ItemMessageAuditMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_message_audit_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs twenty-eight lookups, then casts rootView to FrameLayout only after all of them
   * succeed. A root of another type fails with ClassCastException rather than with the
   * missing-view message.
   */
  @NonNull
  public static ItemMessageAuditMessageBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with id still set.
    // For example, if leftAttachment is found but leftAvatar is not, the break leaves id equal to
    // R.id.leftAvatar and the exception names leftAvatar.
    missingId: {
      id = R.id.leftAttachment;
      // The search covers all views under rootView, not only its direct children, so nesting depth
      // in the layout does not matter. The result is cast to the declared type on assignment. A
      // view with the right id but another class fails with ClassCastException instead of the
      // missing-view message.
      AttachmentCardView leftAttachment = ViewBindings.findChildViewById(rootView, id);
      if (leftAttachment == null) {
        break missingId;
      }

      id = R.id.leftAvatar;
      AvatarImage leftAvatar = ViewBindings.findChildViewById(rootView, id);
      if (leftAvatar == null) {
        break missingId;
      }

      id = R.id.leftBubble;
      LinearLayout leftBubble = ViewBindings.findChildViewById(rootView, id);
      if (leftBubble == null) {
        break missingId;
      }

      id = R.id.leftContent;
      EmojiTextView leftContent = ViewBindings.findChildViewById(rootView, id);
      if (leftContent == null) {
        break missingId;
      }

      id = R.id.leftDeliveryBadge;
      TextView leftDeliveryBadge = ViewBindings.findChildViewById(rootView, id);
      if (leftDeliveryBadge == null) {
        break missingId;
      }

      id = R.id.leftEmojiMeta;
      MessageMetaView leftEmojiMeta = ViewBindings.findChildViewById(rootView, id);
      if (leftEmojiMeta == null) {
        break missingId;
      }

      id = R.id.leftMedia;
      ImageView leftMedia = ViewBindings.findChildViewById(rootView, id);
      if (leftMedia == null) {
        break missingId;
      }

      id = R.id.leftMediaFrame;
      FrameLayout leftMediaFrame = ViewBindings.findChildViewById(rootView, id);
      if (leftMediaFrame == null) {
        break missingId;
      }

      id = R.id.leftMediaLabel;
      TextView leftMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (leftMediaLabel == null) {
        break missingId;
      }

      id = R.id.leftMeta;
      TextView leftMeta = ViewBindings.findChildViewById(rootView, id);
      if (leftMeta == null) {
        break missingId;
      }

      id = R.id.leftRow;
      LinearLayout leftRow = ViewBindings.findChildViewById(rootView, id);
      if (leftRow == null) {
        break missingId;
      }

      id = R.id.leftSender;
      TextView leftSender = ViewBindings.findChildViewById(rootView, id);
      if (leftSender == null) {
        break missingId;
      }

      id = R.id.leftTextBubble;
      MessageTextBubbleLayout leftTextBubble = ViewBindings.findChildViewById(rootView, id);
      if (leftTextBubble == null) {
        break missingId;
      }

      id = R.id.leftVoice;
      VoiceMessageBubbleView leftVoice = ViewBindings.findChildViewById(rootView, id);
      if (leftVoice == null) {
        break missingId;
      }

      // The right-side lookups begin only after every left view has been found.
      id = R.id.rightAttachment;
      AttachmentCardView rightAttachment = ViewBindings.findChildViewById(rootView, id);
      if (rightAttachment == null) {
        break missingId;
      }

      id = R.id.rightAvatar;
      AvatarImage rightAvatar = ViewBindings.findChildViewById(rootView, id);
      if (rightAvatar == null) {
        break missingId;
      }

      id = R.id.rightBubble;
      LinearLayout rightBubble = ViewBindings.findChildViewById(rootView, id);
      if (rightBubble == null) {
        break missingId;
      }

      id = R.id.rightContent;
      EmojiTextView rightContent = ViewBindings.findChildViewById(rootView, id);
      if (rightContent == null) {
        break missingId;
      }

      id = R.id.rightDeliveryBadge;
      TextView rightDeliveryBadge = ViewBindings.findChildViewById(rootView, id);
      if (rightDeliveryBadge == null) {
        break missingId;
      }

      id = R.id.rightEmojiMeta;
      MessageMetaView rightEmojiMeta = ViewBindings.findChildViewById(rootView, id);
      if (rightEmojiMeta == null) {
        break missingId;
      }

      id = R.id.rightMedia;
      ImageView rightMedia = ViewBindings.findChildViewById(rootView, id);
      if (rightMedia == null) {
        break missingId;
      }

      id = R.id.rightMediaFrame;
      FrameLayout rightMediaFrame = ViewBindings.findChildViewById(rootView, id);
      if (rightMediaFrame == null) {
        break missingId;
      }

      id = R.id.rightMediaLabel;
      TextView rightMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (rightMediaLabel == null) {
        break missingId;
      }

      id = R.id.rightMeta;
      TextView rightMeta = ViewBindings.findChildViewById(rootView, id);
      if (rightMeta == null) {
        break missingId;
      }

      id = R.id.rightRow;
      LinearLayout rightRow = ViewBindings.findChildViewById(rootView, id);
      if (rightRow == null) {
        break missingId;
      }

      id = R.id.rightSender;
      TextView rightSender = ViewBindings.findChildViewById(rootView, id);
      if (rightSender == null) {
        break missingId;
      }

      id = R.id.rightTextBubble;
      MessageTextBubbleLayout rightTextBubble = ViewBindings.findChildViewById(rootView, id);
      if (rightTextBubble == null) {
        break missingId;
      }

      id = R.id.rightVoice;
      VoiceMessageBubbleView rightVoice = ViewBindings.findChildViewById(rootView, id);
      if (rightVoice == null) {
        break missingId;
      }

      // The arguments are positional and must match the constructor's parameter order. Several
      // neighbours share a type, such as leftMediaLabel and leftMeta, both TextView. Swapping them
      // would still compile but would wire the wrong views.
      return new ItemMessageAuditMessageBinding((FrameLayout) rootView, leftAttachment, leftAvatar,
          leftBubble, leftContent, leftDeliveryBadge, leftEmojiMeta, leftMedia, leftMediaFrame,
          leftMediaLabel, leftMeta, leftRow, leftSender, leftTextBubble, leftVoice, rightAttachment,
          rightAvatar, rightBubble, rightContent, rightDeliveryBadge, rightEmojiMeta, rightMedia,
          rightMediaFrame, rightMediaLabel, rightMeta, rightRow, rightSender, rightTextBubble,
          rightVoice);
    }
    // getResourceName turns the numeric id into its package:type/name form so the error names the
    // missing layout id.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout without a required view always ends here; no partly filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
