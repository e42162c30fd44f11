/*
 * Binds the super group member screen layout. It exposes an "at all" row, a back header, an
 * included selected-friends bottom layout, a more icon, the title and a RecyclerView. It declares
 * no bindable variable, so callers only use these view references and fill them themselves. Every
 * factory resolves to R.layout.activity_super_group_member through ViewDataBinding.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.databinding.LayoutSelectedFriendsBinding;
import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.widget.InterceptLinearLayout;
import io.openim.android.ouigroup.R;

public abstract class ActivitySuperGroupMemberBinding extends ViewDataBinding {
  @NonNull
  public final InterceptLinearLayout atAll;

  @NonNull
  public final ViewBackBinding back;

  /**
   * An included layout's own binding, bound from its root view by the concrete subclass; it may be
   * null if that view was not found.
   */
  @NonNull
  public final LayoutSelectedFriendsBinding bottomLayout;

  @NonNull
  public final ImageView more;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * The local field count passed up is 0, because this layout observes nothing.
   */
  protected ActivitySuperGroupMemberBinding(Object _bindingComponent, View _root,
      int _localFieldCount, InterceptLinearLayout atAll, ViewBackBinding back,
      LayoutSelectedFriendsBinding bottomLayout, ImageView more, TextView pageTitle,
      RecyclerView recyclerview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.atAll = atAll;
    this.back = back;
    this.bottomLayout = bottomLayout;
    this.more = more;
    this.pageTitle = pageTitle;
    this.recyclerview = recyclerview;
  }

  @NonNull
  public static ActivitySuperGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the global default component from DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySuperGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot are forwarded unchanged; the cast of the result depends on the layout
    // id.
    return ViewDataBinding.<ActivitySuperGroupMemberBinding>inflateInternal(inflater, R.layout.activity_super_group_member, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySuperGroupMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySuperGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so root layout params are not resolved against a container.
    return ViewDataBinding.<ActivitySuperGroupMemberBinding>inflateInternal(inflater, R.layout.activity_super_group_member, null, false, component);
  }

  public static ActivitySuperGroupMemberBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySuperGroupMemberBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from activity_super_group_member.
    return (ActivitySuperGroupMemberBinding)bind(component, view, R.layout.activity_super_group_member);
  }
}
