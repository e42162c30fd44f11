/*
 * Holds typed references to the children of the notification_message_compact layout: avatar, brand
 * and thumbnail images plus title and text views under a LinearLayout root. Instances come only
 * from bind, which the inflate overloads call after inflating, so holding an instance means all
 * five children were found.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

public final class NotificationMessageCompactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView noticeAvatar;

  @NonNull
  public final ImageView noticeBrand;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final ImageView noticeThumbnail;

  @NonNull
  public final TextView noticeTitle;

  private NotificationMessageCompactBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView noticeAvatar, @NonNull ImageView noticeBrand, @NonNull TextView noticeText,
      @NonNull ImageView noticeThumbnail, @NonNull TextView noticeTitle) {
    this.rootView = rootView;
    this.noticeAvatar = noticeAvatar;
    this.noticeBrand = noticeBrand;
    this.noticeText = noticeText;
    this.noticeThumbnail = noticeThumbnail;
    this.noticeTitle = noticeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationMessageCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationMessageCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when a parent is given; the parent only supplies layout
    // params here. The addView below attaches when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_message_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationMessageCompactBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites id before it runs, so when a null result breaks the block, id still
    // names the child that was absent. Children already found are simply dropped.
    missingId: {
      id = R.id.notice_avatar;
      ImageView noticeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (noticeAvatar == null) {
        break missingId;
      }

      id = R.id.notice_brand;
      ImageView noticeBrand = ViewBindings.findChildViewById(rootView, id);
      if (noticeBrand == null) {
        break missingId;
      }

      id = R.id.notice_text;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.notice_thumbnail;
      ImageView noticeThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (noticeThumbnail == null) {
        break missingId;
      }

      id = R.id.notice_title;
      TextView noticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException before any
      // binding is returned.
      return new NotificationMessageCompactBinding((LinearLayout) rootView, noticeAvatar, noticeBrand,
          noticeText, noticeThumbnail, noticeTitle);
    }
    // getResourceName turns the id into its full package:type/entry name for the message, which is
    // thrown as an unchecked NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
