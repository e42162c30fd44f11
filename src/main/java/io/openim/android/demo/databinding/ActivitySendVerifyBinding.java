/*
 * Ties the activity_send_verify layout to typed view references and a SearchVM variable through
 * Android data binding. Each static inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or the base bind, always with R.layout.activity_send_verify, and
 * uses DataBindingUtil's default component unless a component is passed in. Subclasses provide
 * setSearchVM, and getSearchVM reads back the mSearchVM field.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.vm.SearchVM;

public abstract class ActivitySendVerifyBinding extends ViewDataBinding {
  /**
   * Holds the binding of the included back layout rather than a plain View, so that layout's own
   * child views are reached through this field.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final EditText hail;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final Button send;

  @Bindable
  protected SearchVM mSearchVM;

  protected ActivitySendVerifyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBackBinding back, EditText hail, TextView pageTitle, Button send) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.hail = hail;
    this.pageTitle = pageTitle;
    this.send = send;
  }

  public abstract void setSearchVM(@Nullable SearchVM searchVM);

  @Nullable
  public SearchVM getSearchVM() {
    return mSearchVM;
  }

  @NonNull
  public static ActivitySendVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing DataBindingUtil's default component gives the same result as calling the deprecated
    // four-argument overload with that component yourself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySendVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySendVerifyBinding>inflateInternal(inflater, R.layout.activity_send_verify, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySendVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySendVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the root view is returned detached, and its
    // layout_* attributes are not applied against any container.
    return ViewDataBinding.<ActivitySendVerifyBinding>inflateInternal(inflater, R.layout.activity_send_verify, null, false, component);
  }

  public static ActivitySendVerifyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySendVerifyBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind is declared to return a general ViewDataBinding,
    // not this layout's type.
    return (ActivitySendVerifyBinding)bind(component, view, R.layout.activity_send_verify);
  }
}
