package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.databinding.LayoutSelectedFriendsBinding;
import io.openim.android.ouicore.databinding.ViewDividingLineBinding;
import io.openim.android.ouicore.widget.InterceptLinearLayout;
import io.openim.android.ouigroup.R;

/**
 * Holds the views of R.layout.activity_create_group_v3 that have ids; the included layouts are
 * held as their own bindings. The subclass does the binding.
 */
public abstract class ActivityCreateGroupV3Binding extends ViewDataBinding {
  @Nullable
  public final LayoutSelectedFriendsBinding bottom;

  @Nullable
  public final ViewDividingLineBinding divider2;

  @NonNull
  public final InterceptLinearLayout group;

  @NonNull
  public final InterceptLinearLayout myFriends;

  @NonNull
  public final LinearLayout recentContact;

  @NonNull
  public final RecyclerView recyclerView;

  protected ActivityCreateGroupV3Binding(Object _bindingComponent, View _root, int _localFieldCount,
      LayoutSelectedFriendsBinding bottom, ViewDividingLineBinding divider2,
      InterceptLinearLayout group, InterceptLinearLayout myFriends, LinearLayout recentContact,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottom = bottom;
    this.divider2 = divider2;
    this.group = group;
    this.myFriends = myFriends;
    this.recentContact = recentContact;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static ActivityCreateGroupV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCreateGroupV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupV3Binding>inflateInternal(inflater, R.layout.activity_create_group_v3, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCreateGroupV3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCreateGroupV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCreateGroupV3Binding>inflateInternal(inflater, R.layout.activity_create_group_v3, null, false, component);
  }

  public static ActivityCreateGroupV3Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCreateGroupV3Binding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCreateGroupV3Binding)bind(component, view, R.layout.activity_create_group_v3);
  }
}
