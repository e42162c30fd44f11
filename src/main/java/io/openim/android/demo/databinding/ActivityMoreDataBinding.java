package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.demo.R;

/**
 * Typed view holder for R.layout.activity_more_data: a read-only profile with avatar, nickname, gender, birthday and phone.
 */
public abstract class ActivityMoreDataBinding extends ViewDataBinding {

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final TextView birthday;

  @NonNull
  public final TextView gender;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final TextView phoneTv;

  /** Fields arrive alphabetically. */
  protected ActivityMoreDataBinding(Object _bindingComponent, View _root, int _localFieldCount, AvatarImage avatar, TextView birthday, TextView gender, TextView nickName, TextView phoneTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.birthday = birthday;
    this.gender = gender;
    this.nickName = nickName;
    this.phoneTv = phoneTv;
  }

  @NonNull
  public static ActivityMoreDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMoreDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMoreDataBinding>inflateInternal(inflater, R.layout.activity_more_data, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMoreDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMoreDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityMoreDataBinding>inflateInternal(inflater, R.layout.activity_more_data, null, false, component);
  }

  @NonNull
  public static ActivityMoreDataBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMoreDataBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMoreDataBinding)bind(component, view, R.layout.activity_more_data);
  }
}
