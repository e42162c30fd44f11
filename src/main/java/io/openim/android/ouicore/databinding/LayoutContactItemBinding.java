package io.openim.android.ouicore.databinding;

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

import io.openim.android.ouicore.R;
import com.vanniktech.emoji.EmojiTextView;
import io.openim.android.ouicore.databinding.ViewBadgeBinding;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * Views of a search result row for a contact, group or conversation: avatar, name with badges,
 * time, preview line and the unread/pinned/muted indicators.
 */
public final class LayoutContactItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final ViewBadgeBinding badge;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final TextView expand;

  @NonNull
  public final EmojiTextView lastMsg;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final ImageView noDisturbIc;

  @NonNull
  public final View noDisturbTips;

  @NonNull
  public final TextView officialBadge;

  @NonNull
  public final TextView onlineBadge;

  @NonNull
  public final ImageView setTop;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView time;

  private LayoutContactItemBinding(@NonNull LinearLayout rootView, @NonNull AvatarImage avatar, @NonNull ViewBadgeBinding badge, @NonNull LinearLayout bottom, @NonNull TextView expand, @NonNull EmojiTextView lastMsg, @NonNull TextView nickName, @NonNull ImageView noDisturbIc, @NonNull View noDisturbTips, @NonNull TextView officialBadge, @NonNull TextView onlineBadge, @NonNull ImageView setTop, @NonNull View statusDot, @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.bottom = bottom;
    this.expand = expand;
    this.lastMsg = lastMsg;
    this.nickName = nickName;
    this.noDisturbIc = noDisturbIc;
    this.noDisturbTips = noDisturbTips;
    this.officialBadge = officialBadge;
    this.onlineBadge = onlineBadge;
    this.setTop = setTop;
    this.statusDot = statusDot;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_contact_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContactItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.badge;
      View badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }
      ViewBadgeBinding binding_badge = ViewBadgeBinding.bind(badge);

      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.expand;
      TextView expand = ViewBindings.findChildViewById(rootView, id);
      if (expand == null) {
        break missingId;
      }

      id = R.id.lastMsg;
      EmojiTextView lastMsg = ViewBindings.findChildViewById(rootView, id);
      if (lastMsg == null) {
        break missingId;
      }

      id = R.id.nickName;
      TextView nickName = ViewBindings.findChildViewById(rootView, id);
      if (nickName == null) {
        break missingId;
      }

      id = R.id.noDisturbIc;
      ImageView noDisturbIc = ViewBindings.findChildViewById(rootView, id);
      if (noDisturbIc == null) {
        break missingId;
      }

      id = R.id.noDisturbTips;
      View noDisturbTips = ViewBindings.findChildViewById(rootView, id);
      if (noDisturbTips == null) {
        break missingId;
      }

      id = R.id.officialBadge;
      TextView officialBadge = ViewBindings.findChildViewById(rootView, id);
      if (officialBadge == null) {
        break missingId;
      }

      id = R.id.onlineBadge;
      TextView onlineBadge = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadge == null) {
        break missingId;
      }

      id = R.id.setTop;
      ImageView setTop = ViewBindings.findChildViewById(rootView, id);
      if (setTop == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new LayoutContactItemBinding((LinearLayout) rootView, avatar, binding_badge, bottom, expand, lastMsg, nickName, noDisturbIc, noDisturbTips, officialBadge, onlineBadge, setTop, statusDot, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
