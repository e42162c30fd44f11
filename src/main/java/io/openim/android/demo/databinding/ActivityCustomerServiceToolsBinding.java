/*
 * Holds typed references to the views of the activity_customer_service_tools layout and provides
 * static factories that produce them. The inflate overloads pass that layout id to
 * ViewDataBinding.inflateInternal, and the bind overloads wrap a view that is already inflated.
 * The shorter forms fill in DataBindingUtil's default component. A concrete subclass finds each
 * view and passes it to the protected constructor, which only stores it in a final field, so the
 * caller reads views straight from these fields once a factory returns.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityCustomerServiceToolsBinding extends ViewDataBinding {

  /**
   * Binding of the included back-bar layout, not a plain view. The subclass sets it to null when
   * no view with the back id was found in the tree.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final SwitchMaterial cameraAccessSwitch;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final LinearLayout cooldownRow;

  @NonNull
  public final TextView cooldownValue;

  @NonNull
  public final SwitchMaterial firstContactSwitch;

  @NonNull
  public final EditText firstContactText;

  @NonNull
  public final LinearLayout loadingState;

  @NonNull
  public final SwitchMaterial offlineSwitch;

  @NonNull
  public final EditText offlineText;

  @NonNull
  public final TextView saveAction;

  /**
   * Parameters follow the field names alphabetically rather than their order in the layout, so the
   * subclass must line each view up by type and position.
   */
  protected ActivityCustomerServiceToolsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, SwitchMaterial cameraAccessSwitch,
      ScrollView contentScroll, LinearLayout cooldownRow, TextView cooldownValue,
      SwitchMaterial firstContactSwitch, EditText firstContactText, LinearLayout loadingState,
      SwitchMaterial offlineSwitch, EditText offlineText, TextView saveAction) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.cameraAccessSwitch = cameraAccessSwitch;
    this.contentScroll = contentScroll;
    this.cooldownRow = cooldownRow;
    this.cooldownValue = cooldownValue;
    this.firstContactSwitch = firstContactSwitch;
    this.firstContactText = firstContactText;
    this.loadingState = loadingState;
    this.offlineSwitch = offlineSwitch;
    this.offlineText = offlineText;
    this.saveAction = saveAction;
  }

  @NonNull
  public static ActivityCustomerServiceToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the new hierarchy is added to root; with false, root only supplies
    // layout parameters for the top view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomerServiceToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCustomerServiceToolsBinding>inflateInternal(inflater, R.layout.activity_customer_service_tools, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomerServiceToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the top view gets no layout parameters from a container until the
    // caller attaches it.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomerServiceToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCustomerServiceToolsBinding>inflateInternal(inflater, R.layout.activity_customer_service_tools, null, false, component);
  }

  @NonNull
  public static ActivityCustomerServiceToolsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomerServiceToolsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only when view is the top of an activity_customer_service_tools hierarchy,
    // because the library builds the binding for that layout id.
    return (ActivityCustomerServiceToolsBinding)bind(component, view, R.layout.activity_customer_service_tools);
  }
}
