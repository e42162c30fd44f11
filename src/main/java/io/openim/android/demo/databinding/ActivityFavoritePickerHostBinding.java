package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;

/**
 * Typed view holder for R.layout.activity_favorite_picker_host: the transparent host the favorite bottom sheet is shown over.
 */
public abstract class ActivityFavoritePickerHostBinding extends ViewDataBinding {

  @NonNull
  public final View hostRoot;

  /** Fields arrive alphabetically. */
  protected ActivityFavoritePickerHostBinding(Object _bindingComponent, View _root, int _localFieldCount, View hostRoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hostRoot = hostRoot;
  }

  @NonNull
  public static ActivityFavoritePickerHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFavoritePickerHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityFavoritePickerHostBinding>inflateInternal(inflater, R.layout.activity_favorite_picker_host, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityFavoritePickerHostBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFavoritePickerHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityFavoritePickerHostBinding>inflateInternal(inflater, R.layout.activity_favorite_picker_host, null, false, component);
  }

  @NonNull
  public static ActivityFavoritePickerHostBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFavoritePickerHostBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityFavoritePickerHostBinding)bind(component, view, R.layout.activity_favorite_picker_host);
  }
}
