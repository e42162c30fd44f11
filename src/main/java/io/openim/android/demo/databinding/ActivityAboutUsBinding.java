/*
 * Binding type for the about-us screen. It exposes the back bar, the official-website, update and
 * upload-log rows, and the version text as final fields. Every static inflate and bind overload
 * ends in a ViewDataBinding or DataBindingUtil call with R.layout.activity_about_us. The library
 * then builds the concrete subclass, which fills the fields through the protected constructor. The
 * overloads that take no component pass DataBindingUtil's default component.
 */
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

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityAboutUsBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final LinearLayout officialWebsite;

  @NonNull
  public final LinearLayout update;

  @NonNull
  public final LinearLayout uploadLog;

  @NonNull
  public final TextView version;

  /**
   * The fields are assigned once here and never change. _localFieldCount tells the base class how
   * many observable fields to track.
   */
  protected ActivityAboutUsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBackBinding back, LinearLayout officialWebsite, LinearLayout update,
      LinearLayout uploadLog, TextView version) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.officialWebsite = officialWebsite;
    this.update = update;
    this.uploadLog = uploadLog;
    this.version = version;
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument overload, with the default binding component filled in.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated tree is added to root; otherwise root only supplies
    // layout parameters.
    return ViewDataBinding.<ActivityAboutUsBinding>inflateInternal(inflater, R.layout.activity_about_us, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    // For inflating without a parent, for example as an activity's content view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and no attach, the root view's layout parameters from the XML are not
    // resolved against a parent.
    return ViewDataBinding.<ActivityAboutUsBinding>inflateInternal(inflater, R.layout.activity_about_us, null, false, component);
  }

  public static ActivityAboutUsBinding bind(@NonNull View view) {
    // Binds a view tree that is already inflated, rather than inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAboutUsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAboutUsBinding)bind(component, view, R.layout.activity_about_us);
  }
}
