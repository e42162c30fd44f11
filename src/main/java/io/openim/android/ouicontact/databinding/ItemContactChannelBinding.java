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
 * Holds the views of R.layout.item_contact_channel that have ids. The subclass does the binding.
 */
public abstract class ItemContactChannelBinding extends ViewDataBinding {
  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView role;

  protected ItemContactChannelBinding(Object _bindingComponent, View _root, int _localFieldCount, AvatarImage avatar, LinearLayout content, TextView name, TextView role) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.content = content;
    this.name = name;
    this.role = role;
  }

  @NonNull
  public static ItemContactChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemContactChannelBinding>inflateInternal(inflater, R.layout.item_contact_channel, root, attachToRoot, component);
  }

  @NonNull
  public static ItemContactChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactChannelBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ItemContactChannelBinding>inflateInternal(inflater, R.layout.item_contact_channel, null, false, component);
  }

  public static ItemContactChannelBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemContactChannelBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemContactChannelBinding)bind(component, view, R.layout.item_contact_channel);
  }
}
