/*
 * Wraps one inflated message-row layout whose root is a FrameLayout and holds typed references to
 * thirteen child views found in it by id. Callers either inflate the layout through one of the two
 * inflate overloads or pass an already inflated root to bind. Both routes end in bind, which looks
 * up every required id in a fixed order and only then calls the private constructor. Because an
 * instance is built only after all lookups succeed, every public field of a returned binding is
 * non-null and is never reassigned.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.ReplyReferenceView;
import io.openim.android.ouiconversation.widget.SendStateView;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CirclePgBar;

public final class LayoutMsgImgLeftBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root it was given to FrameLayout, so a root of any other
   * type fails with ClassCastException before an instance exists.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final CirclePgBar circleBar;

  @NonNull
  public final ImageView content;

  @NonNull
  public final ConstraintLayout contentGroup;

  @NonNull
  public final TextView durationLeft;

  @NonNull
  public final TextView imageLoadStatus;

  @NonNull
  public final MessageMetaView mediaMessageMeta;

  @NonNull
  public final LinearLayout mediaReplyBody1;

  @NonNull
  public final ReplyReferenceView mediaReplyPreview1;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final ImageView playBtn;

  @NonNull
  public final TextView readVanishNum;

  @NonNull
  public final SendStateView sendState;

  /**
   * Private so that bind is the only path to an instance, which is what lets each field carry
   * NonNull.
   */
  private LayoutMsgImgLeftBinding(@NonNull FrameLayout rootView, @NonNull AvatarImage avatar,
      @NonNull CirclePgBar circleBar, @NonNull ImageView content,
      @NonNull ConstraintLayout contentGroup, @NonNull TextView durationLeft,
      @NonNull TextView imageLoadStatus, @NonNull MessageMetaView mediaMessageMeta,
      @NonNull LinearLayout mediaReplyBody1, @NonNull ReplyReferenceView mediaReplyPreview1,
      @NonNull TextView nickName, @NonNull ImageView playBtn, @NonNull TextView readVanishNum,
      @NonNull SendStateView sendState) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.circleBar = circleBar;
    this.content = content;
    this.contentGroup = contentGroup;
    this.durationLeft = durationLeft;
    this.imageLoadStatus = imageLoadStatus;
    this.mediaMessageMeta = mediaMessageMeta;
    this.mediaReplyBody1 = mediaReplyBody1;
    this.mediaReplyPreview1 = mediaReplyPreview1;
    this.nickName = nickName;
    this.playBtn = playBtn;
    this.readVanishNum = readVanishNum;
    this.sendState = sendState;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Short form for callers that add the view themselves: with no parent, the layout root's own
   * layout attributes are not turned into LayoutParams.
   */
  @NonNull
  public static LayoutMsgImgLeftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMsgImgLeftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent, and that root is what bind must receive. A parent, when given, still supplies
    // LayoutParams for that root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.layout_msg_img_left, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMsgImgLeftBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the first view not
    // found, and later ids are not checked. For example, if avatar is found but circleBar is not,
    // id holds R.id.circleBar and the exception below names circleBar.
    missingId: {
      id = R.id.avatar;
      // findChildViewById is generic, so the declared type here decides the cast. A view with this
      // id but of another class fails with ClassCastException instead of returning null.
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.circleBar;
      CirclePgBar circleBar = ViewBindings.findChildViewById(rootView, id);
      if (circleBar == null) {
        break missingId;
      }

      id = R.id.content;
      ImageView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentGroup;
      ConstraintLayout contentGroup = ViewBindings.findChildViewById(rootView, id);
      if (contentGroup == null) {
        break missingId;
      }

      id = R.id.durationLeft;
      TextView durationLeft = ViewBindings.findChildViewById(rootView, id);
      if (durationLeft == null) {
        break missingId;
      }

      id = R.id.imageLoadStatus;
      TextView imageLoadStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageLoadStatus == null) {
        break missingId;
      }

      id = R.id.mediaMessageMeta;
      MessageMetaView mediaMessageMeta = ViewBindings.findChildViewById(rootView, id);
      if (mediaMessageMeta == null) {
        break missingId;
      }

      id = R.id.mediaReplyBody1;
      LinearLayout mediaReplyBody1 = ViewBindings.findChildViewById(rootView, id);
      if (mediaReplyBody1 == null) {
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

      id = R.id.playBtn;
      ImageView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.readVanishNum;
      TextView readVanishNum = ViewBindings.findChildViewById(rootView, id);
      if (readVanishNum == null) {
        break missingId;
      }

      id = R.id.sendState;
      SendStateView sendState = ViewBindings.findChildViewById(rootView, id);
      if (sendState == null) {
        break missingId;
      }

      return new LayoutMsgImgLeftBinding((FrameLayout) rootView, avatar, circleBar, content,
          contentGroup, durationLeft, imageLoadStatus, mediaMessageMeta, mediaReplyBody1,
          mediaReplyPreview1, nickName, playBtn, readVanishNum, sendState);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable, e.g. "Missing required view with ID: <package>:id/circleBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
