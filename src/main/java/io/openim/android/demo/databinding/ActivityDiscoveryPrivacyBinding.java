/*
 * Exposes the views of the activity_discovery_privacy layout as public final fields and offers the
 * static inflate and bind factories that create the binding. Inflation goes through
 * ViewDataBinding.inflateInternal with this layout id, and binding an existing view goes through
 * the inherited bind. Overloads without a component use DataBindingUtil's default one. The
 * protected constructor is called by the concrete subclass after it has located every view, and it
 * does nothing beyond storing them.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityDiscoveryPrivacyBinding extends ViewDataBinding {

  /**
   * Wraps the included back-bar layout as its own binding. It is null when the subclass found no
   * view under the back id.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final LinearLayout idSearchRow;

  @NonNull
  public final SwitchCompat idSearchSwitch;

  @NonNull
  public final LinearLayout phoneSearchRow;

  @NonNull
  public final SwitchCompat phoneSearchSwitch;

  @NonNull
  public final LinearLayout qrCodeRow;

  @NonNull
  public final SwitchCompat qrCodeSwitch;

  @NonNull
  public final LinearLayout settingsCard;

  @NonNull
  public final ProgressBar statusProgress;

  @NonNull
  public final TextView statusText;

  /**
   * Parameter order is alphabetical by field name, so idSearchRow comes before settingsCard even
   * though settingsCard holds the lower slot in the subclass.
   */
  protected ActivityDiscoveryPrivacyBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, LinearLayout idSearchRow,
      SwitchCompat idSearchSwitch, LinearLayout phoneSearchRow, SwitchCompat phoneSearchSwitch,
      LinearLayout qrCodeRow, SwitchCompat qrCodeSwitch, LinearLayout settingsCard,
      ProgressBar statusProgress, TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.idSearchRow = idSearchRow;
    this.idSearchSwitch = idSearchSwitch;
    this.phoneSearchRow = phoneSearchRow;
    this.phoneSearchSwitch = phoneSearchSwitch;
    this.qrCodeRow = qrCodeRow;
    this.qrCodeSwitch = qrCodeSwitch;
    this.settingsCard = settingsCard;
    this.statusProgress = statusProgress;
    this.statusText = statusText;
  }

  @NonNull
  public static ActivityDiscoveryPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot decides whether the hierarchy is added to root or root only lends layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDiscoveryPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityDiscoveryPrivacyBinding>inflateInternal(inflater, R.layout.activity_discovery_privacy, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDiscoveryPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDiscoveryPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the top view has no container layout
    // parameters.
    return ViewDataBinding.<ActivityDiscoveryPrivacyBinding>inflateInternal(inflater, R.layout.activity_discovery_privacy, null, false, component);
  }

  @NonNull
  public static ActivityDiscoveryPrivacyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDiscoveryPrivacyBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityDiscoveryPrivacyBinding)bind(component, view, R.layout.activity_discovery_privacy);
  }
}
