package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.demo.R;

/**
 * Typed view holder for R.layout.activity_personal_info: editable rows for avatar, nickname, gender and birthday, and the phone number.
 */
public abstract class ActivityPersonalInfoBinding extends ViewDataBinding {

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout avatarLy;

  @NonNull
  public final TextView birthday;

  @NonNull
  public final LinearLayout birthdayLy;

  @NonNull
  public final TextView gender;

  @NonNull
  public final LinearLayout genderLy;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final LinearLayout nickNameLy;

  @NonNull
  public final TextView phoneNumTv;

  /** Fields arrive alphabetically. */
  protected ActivityPersonalInfoBinding(Object _bindingComponent, View _root, int _localFieldCount, AvatarImage avatar, LinearLayout avatarLy, TextView birthday, LinearLayout birthdayLy, TextView gender, LinearLayout genderLy, TextView nickName, LinearLayout nickNameLy, TextView phoneNumTv) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.avatarLy = avatarLy;
    this.birthday = birthday;
    this.birthdayLy = birthdayLy;
    this.gender = gender;
    this.genderLy = genderLy;
    this.nickName = nickName;
    this.nickNameLy = nickNameLy;
    this.phoneNumTv = phoneNumTv;
  }

  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPersonalInfoBinding>inflateInternal(inflater, R.layout.activity_personal_info, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPersonalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPersonalInfoBinding>inflateInternal(inflater, R.layout.activity_personal_info, null, false, component);
  }

  @NonNull
  public static ActivityPersonalInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPersonalInfoBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityPersonalInfoBinding)bind(component, view, R.layout.activity_personal_info);
  }
}
