/*
 * Binds the layout_msg_img_right layout: a FrameLayout root plus seventeen child views located by
 * id and exposed as public final fields. The flow matches the other message-row bindings here. The
 * inflate overloads produce a root and hand it to bind, which resolves every id in order and
 * constructs the instance only once all are found. A missing id ends in a NullPointerException
 * naming it. Compared with the left image layout, this one binds more views, types contentGroup2
 * as LinearLayout, and looks up imageLoadStatus under the same unsuffixed id constant as that
 * binding.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.ReplyReferenceView;
import io.openim.android.ouiconversation.widget.SendStateView;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CirclePgBar;

public final class LayoutMsgImgRightBinding implements ViewBinding {
  /**
   * Only reachable through getRoot. The cast in bind means a root that is not a FrameLayout fails
   * before any field is set.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarImage avatar2;

  @NonNull
  public final CirclePgBar circleBar2;

  @NonNull
  public final ImageView content2;

  /**
   * contentGroup2 is a LinearLayout here, while the left image binding exposes its contentGroup as
   * a ConstraintLayout, so code handling both rows cannot share one field type for it.
   */
  @NonNull
  public final LinearLayout contentGroup2;

  @NonNull
  public final TextView duration2;

  /**
   * Unlike its neighbours, this field and its id carry no 2 suffix. It resolves
   * R.id.imageLoadStatus, the same constant the left image binding uses, and it is found only
   * within this layout's own tree.
   */
  @NonNull
  public final TextView imageLoadStatus;

  /**
   * Typed as plain View, so the lookup for mask2 accepts any view class and cannot fail on the
   * cast.
   */
  @NonNull
  public final View mask2;

  @NonNull
  public final MessageMetaView mediaMessageMeta2;

  @NonNull
  public final LinearLayout mediaReplyBody2;

  @NonNull
  public final ReplyReferenceView mediaReplyPreview2;

  @NonNull
  public final TextView nickName2;

  @NonNull
  public final TextView readVanishNum2;

  @NonNull
  public final SendStateView sendState2;

  @NonNull
  public final RelativeLayout videoPlay2;

  @NonNull
  public final LinearLayout videoUploadContainer;

  @NonNull
  public final ProgressBar videoUploadProgress;

  @NonNull
  public final TextView videoUploadStatus;

  /**
   * Private so bind is the only caller, and it calls this only after all seventeen lookups have
   * returned non-null views.
   */
  private LayoutMsgImgRightBinding(@NonNull FrameLayout rootView, @NonNull AvatarImage avatar2,
      @NonNull CirclePgBar circleBar2, @NonNull ImageView content2,
      @NonNull LinearLayout contentGroup2, @NonNull TextView duration2,
      @NonNull TextView imageLoadStatus, @NonNull View mask2,
      @NonNull MessageMetaView mediaMessageMeta2, @NonNull LinearLayout mediaReplyBody2,
      @NonNull ReplyReferenceView mediaReplyPreview2, @NonNull TextView nickName2,
      @NonNull TextView readVanishNum2, @NonNull SendStateView sendState2,
      @NonNull RelativeLayout videoPlay2, @NonNull LinearLayout videoUploadContainer,
      @NonNull ProgressBar videoUploadProgress, @NonNull TextView videoUploadStatus) {
    this.rootView = rootView;
    this.avatar2 = avatar2;
    this.circleBar2 = circleBar2;
    this.content2 = content2;
    this.contentGroup2 = contentGroup2;
    this.duration2 = duration2;
    this.imageLoadStatus = imageLoadStatus;
    this.mask2 = mask2;
    this.mediaMessageMeta2 = mediaMessageMeta2;
    this.mediaReplyBody2 = mediaReplyBody2;
    this.mediaReplyPreview2 = mediaReplyPreview2;
    this.nickName2 = nickName2;
    this.readVanishNum2 = readVanishNum2;
    this.sendState2 = sendState2;
    this.videoPlay2 = videoPlay2;
    this.videoUploadContainer = videoUploadContainer;
    this.videoUploadProgress = videoUploadProgress;
    this.videoUploadStatus = videoUploadStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload with no parent and no attaching; the caller is responsible for adding
   * getRoot() to a container.
   */
  @NonNull
  public static LayoutMsgImgRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMsgImgRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view equal to the layout root rather than the parent, which
    // bind needs. A non-null parent still gives that root matching LayoutParams.
    View root = inflater.inflate(R.layout.layout_msg_img_right, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMsgImgRightBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // The labeled block is a single exit for all failures. The first null lookup breaks out with
    // id still holding the id just searched, so only the first missing view is reported even if
    // several are absent. With seventeen lookups, a missing videoUploadStatus is reached only
    // after the other sixteen succeeded.
    missingId: {
      id = R.id.avatar2;
      AvatarImage avatar2 = ViewBindings.findChildViewById(rootView, id);
      if (avatar2 == null) {
        break missingId;
      }

      id = R.id.circleBar2;
      CirclePgBar circleBar2 = ViewBindings.findChildViewById(rootView, id);
      if (circleBar2 == null) {
        break missingId;
      }

      id = R.id.content2;
      ImageView content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.contentGroup2;
      LinearLayout contentGroup2 = ViewBindings.findChildViewById(rootView, id);
      if (contentGroup2 == null) {
        break missingId;
      }

      id = R.id.duration2;
      TextView duration2 = ViewBindings.findChildViewById(rootView, id);
      if (duration2 == null) {
        break missingId;
      }

      id = R.id.imageLoadStatus;
      TextView imageLoadStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageLoadStatus == null) {
        break missingId;
      }

      id = R.id.mask2;
      View mask2 = ViewBindings.findChildViewById(rootView, id);
      if (mask2 == null) {
        break missingId;
      }

      id = R.id.mediaMessageMeta2;
      MessageMetaView mediaMessageMeta2 = ViewBindings.findChildViewById(rootView, id);
      if (mediaMessageMeta2 == null) {
        break missingId;
      }

      id = R.id.mediaReplyBody2;
      LinearLayout mediaReplyBody2 = ViewBindings.findChildViewById(rootView, id);
      if (mediaReplyBody2 == null) {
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

      id = R.id.readVanishNum2;
      TextView readVanishNum2 = ViewBindings.findChildViewById(rootView, id);
      if (readVanishNum2 == null) {
        break missingId;
      }

      id = R.id.sendState2;
      SendStateView sendState2 = ViewBindings.findChildViewById(rootView, id);
      if (sendState2 == null) {
        break missingId;
      }

      id = R.id.videoPlay2;
      // videoPlay2 is bound as a RelativeLayout. If the layout holds another view class under this
      // id, the implicit cast on assignment throws ClassCastException rather than breaking out.
      RelativeLayout videoPlay2 = ViewBindings.findChildViewById(rootView, id);
      if (videoPlay2 == null) {
        break missingId;
      }

      id = R.id.videoUploadContainer;
      LinearLayout videoUploadContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoUploadContainer == null) {
        break missingId;
      }

      id = R.id.videoUploadProgress;
      ProgressBar videoUploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (videoUploadProgress == null) {
        break missingId;
      }

      id = R.id.videoUploadStatus;
      TextView videoUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoUploadStatus == null) {
        break missingId;
      }

      return new LayoutMsgImgRightBinding((FrameLayout) rootView, avatar2, circleBar2, content2,
          contentGroup2, duration2, imageLoadStatus, mask2, mediaMessageMeta2, mediaReplyBody2,
          mediaReplyPreview2, nickName2, readVanishNum2, sendState2, videoPlay2,
          videoUploadContainer, videoUploadProgress, videoUploadStatus);
    }
    // Runs only after a break. The numeric id is turned into its package:type/entry name, so the
    // NullPointerException message names the view, e.g. ending in id/videoUploadStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
