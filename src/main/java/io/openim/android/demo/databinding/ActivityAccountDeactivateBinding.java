/*
 * Binding type for the account-deactivation screen. It exposes the back bar, the cancel and
 * deactivate buttons, the description and hint texts, and their enclosing section as final fields.
 * The inflate overloads that take a component go through ViewDataBinding.inflateInternal with
 * R.layout.activity_account_deactivate; the bind overload that takes a component casts the result
 * of ViewDataBinding's bind. The overloads without a component pass DataBindingUtil's default
 * component. The library picks the concrete subclass, which fills the fields through the protected
 * constructor.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityAccountDeactivateBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final Button cancelDeactivate;

  @NonNull
  public final Button deactivateAction;

  @NonNull
  public final TextView deactivateDesc;

  @NonNull
  public final TextView deactivateHint;

  @NonNull
  public final LinearLayout deactivateSection;

  /**
   * The fields are assigned once here, in the same order as the parameters; the subclass passes
   * the views to match that order.
   */
  protected ActivityAccountDeactivateBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, Button cancelDeactivate, Button deactivateAction,
      TextView deactivateDesc, TextView deactivateHint, LinearLayout deactivateSection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.cancelDeactivate = cancelDeactivate;
    this.deactivateAction = deactivateAction;
    this.deactivateDesc = deactivateDesc;
    this.deactivateHint = deactivateHint;
    this.deactivateSection = deactivateSection;
  }

  @NonNull
  public static ActivityAccountDeactivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component and forwards to the overload below.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountDeactivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the new tree becomes a child of root or only takes its layout
    // parameters.
    return ViewDataBinding.<ActivityAccountDeactivateBinding>inflateInternal(inflater, R.layout.activity_account_deactivate, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAccountDeactivateBinding inflate(@NonNull LayoutInflater inflater) {
    // For building the screen with no parent view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountDeactivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root
    // itself.
    return ViewDataBinding.<ActivityAccountDeactivateBinding>inflateInternal(inflater, R.layout.activity_account_deactivate, null, false, component);
  }

  public static ActivityAccountDeactivateBinding bind(@NonNull View view) {
    // Wraps a view tree inflated elsewhere instead of creating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAccountDeactivateBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id passed here must be the layout the view was inflated from.
    return (ActivityAccountDeactivateBinding)bind(component, view, R.layout.activity_account_deactivate);
  }
}
