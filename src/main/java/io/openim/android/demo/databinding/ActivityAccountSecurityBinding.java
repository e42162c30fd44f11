/*
 * Binding type for the account-security screen. It exposes the back bar and the entries for
 * deactivation, login password and login records as final fields. The inflate overloads that take
 * a component go through ViewDataBinding.inflateInternal with R.layout.activity_account_security;
 * the bind overload that takes a component casts the result of ViewDataBinding's bind. The
 * overloads without a component pass DataBindingUtil's default component. The library picks the
 * concrete subclass, which sets the fields once through the protected constructor.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityAccountSecurityBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final AppCompatTextView deactivateEntry;

  @NonNull
  public final AppCompatTextView loginPassword;

  @NonNull
  public final AppCompatTextView loginRecords;

  /**
   * The subclass passes the three entries in this parameter order, even though their slot numbers
   * differ.
   */
  protected ActivityAccountSecurityBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, AppCompatTextView deactivateEntry,
      AppCompatTextView loginPassword, AppCompatTextView loginRecords) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.deactivateEntry = deactivateEntry;
    this.loginPassword = loginPassword;
    this.loginRecords = loginRecords;
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default binding component and forwards.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters and the tree is left
    // detached.
    return ViewDataBinding.<ActivityAccountSecurityBinding>inflateInternal(inflater, R.layout.activity_account_security, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The caller must attach the returned root, because nothing is attached here.
    return ViewDataBinding.<ActivityAccountSecurityBinding>inflateInternal(inflater, R.layout.activity_account_security, null, false, component);
  }

  public static ActivityAccountSecurityBinding bind(@NonNull View view) {
    // Used for a view tree that was already inflated.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAccountSecurityBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must come from the account-security layout for this cast to hold.
    return (ActivityAccountSecurityBinding)bind(component, view, R.layout.activity_account_security);
  }
}
