package io.openim.android.ouicontact.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicontact.R;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * Holds the views of R.layout.item_contact_friend that have ids. The subclass does the binding.
 */
public abstract class ItemContactFriendBinding extends ViewDataBinding {
  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView officialBadge;

  @NonNull
  public final TextView onlineBadge;

  @NonNull
  public final View statusDot;

  protected ItemContactFriendBinding(Object _bindingComponent, View _root, int _localFieldCount, AvatarImage avatar, LinearLayout content, View divider, TextView name, TextView officialBadge, TextView onlineBadge, View statusDot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.content = content;
    this.divider = divider;
    this.name = name;
    this.officialBadge = officialBadge;
    this.onlineBadge = onlineBadge;
    this.statusDot = statusDot;
  }

  @NonNull
  public static ItemContactFriendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactFriendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemContactFriendBinding>inflateInternal(inflater, R.layout.item_contact_friend, root, attachToRoot, component);
  }

  @NonNull
  public static ItemContactFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactFriendBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ItemContactFriendBinding>inflateInternal(inflater, R.layout.item_contact_friend, null, false, component);
  }

  public static ItemContactFriendBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemContactFriendBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemContactFriendBinding)bind(component, view, R.layout.item_contact_friend);
  }
}
