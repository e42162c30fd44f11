/*
 * Binds the notification_message_expanded layout, whose LinearLayout root carries avatar, brand
 * and preview images, a FrameLayout media area, and title, text, duration and voice text views.
 * Both inflate overloads inflate the layout and hand the root to bind. bind either returns an
 * instance with all eight child fields filled or throws.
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

import io.openim.android.demo.R;

public final class NotificationMessageExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView noticeAvatar;

  @NonNull
  public final ImageView noticeBrand;

  @NonNull
  public final TextView noticeDuration;

  @NonNull
  public final FrameLayout noticeMedia;

  @NonNull
  public final ImageView noticePreview;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final TextView noticeTitle;

  @NonNull
  public final TextView noticeVoice;

  private NotificationMessageExpandedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView noticeAvatar, @NonNull ImageView noticeBrand,
      @NonNull TextView noticeDuration, @NonNull FrameLayout noticeMedia,
      @NonNull ImageView noticePreview, @NonNull TextView noticeText, @NonNull TextView noticeTitle,
      @NonNull TextView noticeVoice) {
    this.rootView = rootView;
    this.noticeAvatar = noticeAvatar;
    this.noticeBrand = noticeBrand;
    this.noticeDuration = noticeDuration;
    this.noticeMedia = noticeMedia;
    this.noticePreview = noticePreview;
    this.noticeText = noticeText;
    this.noticeTitle = noticeTitle;
    this.noticeVoice = noticeVoice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationMessageExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationMessageExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. With a parent present, the inflater only borrows its
    // layout params, and the explicit addView below does the attaching, so attachToParent true
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.notification_message_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationMessageExpandedBinding bind(@NonNull View rootView) {
    int id;
    // Eight lookups run in fixed order, notice_avatar first and notice_voice last. A null at any
    // step breaks out with id still holding that step's id, so if both notice_media and
    // notice_voice are absent, only notice_media is named.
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

      id = R.id.notice_duration;
      TextView noticeDuration = ViewBindings.findChildViewById(rootView, id);
      if (noticeDuration == null) {
        break missingId;
      }

      id = R.id.notice_media;
      // The generic lookup takes its type from the variable, so a child with this id that is not a
      // FrameLayout fails with ClassCastException rather than the missing-view message.
      FrameLayout noticeMedia = ViewBindings.findChildViewById(rootView, id);
      if (noticeMedia == null) {
        break missingId;
      }

      id = R.id.notice_preview;
      ImageView noticePreview = ViewBindings.findChildViewById(rootView, id);
      if (noticePreview == null) {
        break missingId;
      }

      id = R.id.notice_text;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.notice_title;
      TextView noticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitle == null) {
        break missingId;
      }

      id = R.id.notice_voice;
      TextView noticeVoice = ViewBindings.findChildViewById(rootView, id);
      if (noticeVoice == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the root is cast to LinearLayout, which throws
      // if the top view is some other type.
      return new NotificationMessageExpandedBinding((LinearLayout) rootView, noticeAvatar,
          noticeBrand, noticeDuration, noticeMedia, noticePreview, noticeText, noticeTitle,
          noticeVoice);
    }
    // Builds the message from the resource name of the first absent id and throws it as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
