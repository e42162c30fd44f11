package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.demo.vm.MainVM;

/**
 * Typed view holder for R.layout.activity_main: the update banner, the fragment container, the
 * bottom area with the navigation include, and the mainVM variable.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final TextView appUpdateAction;

  @NonNull
  public final LinearLayout appUpdateBanner;

  @NonNull
  public final ProgressBar appUpdateProgress;

  @NonNull
  public final TextView appUpdateStatus;

  @NonNull
  public final TextView appUpdateTitle;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ViewMainNavigationBinding navigation;

  @Bindable
  protected MainVM mMainVM;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView appUpdateAction, LinearLayout appUpdateBanner, ProgressBar appUpdateProgress,
      TextView appUpdateStatus, TextView appUpdateTitle, LinearLayout bottomArea,
      FrameLayout fragmentContainer, ViewMainNavigationBinding navigation) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appUpdateAction = appUpdateAction;
    this.appUpdateBanner = appUpdateBanner;
    this.appUpdateProgress = appUpdateProgress;
    this.appUpdateStatus = appUpdateStatus;
    this.appUpdateTitle = appUpdateTitle;
    this.bottomArea = bottomArea;
    this.fragmentContainer = fragmentContainer;
    this.navigation = navigation;
  }

  public abstract void setMainVM(@Nullable MainVM mainVM);

  @Nullable
  public MainVM getMainVM() {
    return mMainVM;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
