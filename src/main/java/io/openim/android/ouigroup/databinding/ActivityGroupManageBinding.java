package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouigroup.R;

/**
 * Holds the views of R.layout.activity_group_manage that have ids, plus the GroupVM variable. The
 * subclass does the binding.
 */
public abstract class ActivityGroupManageBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout addAdministrator;

  @NonNull
  public final LinearLayout managementRoleList;

  @NonNull
  public final LinearLayout managementTeamCard;

  @NonNull
  public final LinearLayout transferPermissions;

  @Bindable
  protected GroupVM mGroupVM;

  protected ActivityGroupManageBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout addAdministrator, LinearLayout managementRoleList, LinearLayout managementTeamCard, LinearLayout transferPermissions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addAdministrator = addAdministrator;
    this.managementRoleList = managementRoleList;
    this.managementTeamCard = managementTeamCard;
    this.transferPermissions = transferPermissions;
  }

  public abstract void setGroupVM(@Nullable GroupVM groupVM);

  @Nullable
  public GroupVM getGroupVM() {
    return mGroupVM;
  }

  @NonNull
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityGroupManageBinding>inflateInternal(inflater, R.layout.activity_group_manage, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityGroupManageBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ActivityGroupManageBinding>inflateInternal(inflater, R.layout.activity_group_manage, null, false, component);
  }

  public static ActivityGroupManageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityGroupManageBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityGroupManageBinding)bind(component, view, R.layout.activity_group_manage);
  }
}
