/*
 * Declares the typed view fields and the GroupVM variable for the activity_group_detail layout,
 * with the concrete subclass supplying setGroupVM and the binding logic. The inflate overloads
 * build the view tree from that layout, and the bind overloads wrap an already inflated view. All
 * of them pass the same layout id to the library's inflateInternal or bind, and the non-deprecated
 * forms fill in the default binding component.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouigroup.R;

public abstract class ActivityGroupDetailBinding extends ViewDataBinding {
  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final RecyclerView avatars;

  @NonNull
  public final AppCompatTextView createDate;

  @NonNull
  public final AppCompatButton joinGroup;

  @NonNull
  public final LinearLayout root;

  /**
   * Set by the subclass's setGroupVM and read back by getGroupVM; null until a model is given.
   */
  @Bindable
  protected GroupVM mGroupVM;

  /**
   * Stores the views the subclass found once; they stay fixed for the binding's life because the
   * fields are final.
   */
  protected ActivityGroupDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AvatarImage avatar, RecyclerView avatars, AppCompatTextView createDate,
      AppCompatButton joinGroup, LinearLayout root) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.avatars = avatars;
    this.createDate = createDate;
    this.joinGroup = joinGroup;
    this.root = root;
  }

  public abstract void setGroupVM(@Nullable GroupVM groupVM);

  @Nullable
  public GroupVM getGroupVM() {
    return mGroupVM;
  }

  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, the parent only supplies layout params and the inflated root is
    // returned unattached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityGroupDetailBinding>inflateInternal(inflater, R.layout.activity_group_detail, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityGroupDetailBinding>inflateInternal(inflater, R.layout.activity_group_detail, null, false, component);
  }

  public static ActivityGroupDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityGroupDetailBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from activity_group_detail, the layout id bind
    // checks against.
    return (ActivityGroupDetailBinding)bind(component, view, R.layout.activity_group_detail);
  }
}
