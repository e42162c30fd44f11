/*
 * Maps the layout_search_item view tree onto typed fields: an avatar, a nickname, a send-message
 * label and a user id label under a LinearLayout root. Both inflate overloads end in bind, which
 * is also the entry point for a tree that already exists, so every instance has passed the same
 * child lookup.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.AvatarImage;

public final class LayoutSearchItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final TextView sendMessage;

  @NonNull
  public final TextView userId;

  private LayoutSearchItemBinding(@NonNull LinearLayout rootView, @NonNull AvatarImage avatar,
      @NonNull TextView nickName, @NonNull TextView sendMessage, @NonNull TextView userId) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.nickName = nickName;
    this.sendMessage = sendMessage;
    this.userId = userId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSearchItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSearchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false with a possibly non-null parent lets the inflater take layout params from the
    // parent without attaching the root. Attachment is done by hand just below, and a true flag
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_search_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSearchItemBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block runs the lookups in field order and breaks out on the first null, leaving
    // id set to that child, so only the first missing view is reported. For example, a missing
    // nickName means the sendMessage and userId lookups never run.
    missingId: {
      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.nickName;
      TextView nickName = ViewBindings.findChildViewById(rootView, id);
      if (nickName == null) {
        break missingId;
      }

      id = R.id.sendMessage;
      TextView sendMessage = ViewBindings.findChildViewById(rootView, id);
      if (sendMessage == null) {
        break missingId;
      }

      id = R.id.userId;
      TextView userId = ViewBindings.findChildViewById(rootView, id);
      if (userId == null) {
        break missingId;
      }

      return new LayoutSearchItemBinding((LinearLayout) rootView, avatar, nickName, sendMessage,
          userId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
