/*
 * Gives typed access to the twenty views of the activity_display_settings layout: nineteen plain
 * views and one included back-bar binding. Static inflate overloads pass the layout id to
 * ViewDataBinding.inflateInternal, and bind overloads wrap an already inflated hierarchy. Forms
 * without a component argument use DataBindingUtil's default component. The concrete subclass
 * locates every view and calls the protected constructor, which just stores each one, so the
 * fields are ready as soon as a factory returns.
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

public abstract class ActivityDisplaySettingsBinding extends ViewDataBinding {

  @NonNull
  public final TextView applyAction;

  /**
   * Included back-bar layout held as its own binding. It is null when the subclass found nothing
   * under the back id.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final TextView fontLarge;

  @NonNull
  public final TextView fontSmall;

  @NonNull
  public final TextView fontSmaller;

  @NonNull
  public final TextView fontStandard;

  @NonNull
  public final TextView interfaceLarge;

  @NonNull
  public final TextView interfaceSmall;

  @NonNull
  public final TextView interfaceSmaller;

  @NonNull
  public final TextView interfaceStandard;

  @NonNull
  public final TextView previewAction;

  @NonNull
  public final TextView previewAvatar;

  @NonNull
  public final LinearLayout previewBubble;

  @NonNull
  public final TextView previewMessage;

  @NonNull
  public final TextView previewName;

  @NonNull
  public final LinearLayout previewSurface;

  @NonNull
  public final TextView resetAction;

  @NonNull
  public final TextView themeDark;

  @NonNull
  public final TextView themeLight;

  @NonNull
  public final TextView themeSystem;

  /**
   * The twenty views arrive in alphabetical field order, from applyAction to themeSystem,
   * regardless of where each sits in the layout.
   */
  protected ActivityDisplaySettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView applyAction, ViewBackBinding back, TextView fontLarge,
      TextView fontSmall, TextView fontSmaller, TextView fontStandard, TextView interfaceLarge,
      TextView interfaceSmall, TextView interfaceSmaller, TextView interfaceStandard,
      TextView previewAction, TextView previewAvatar, LinearLayout previewBubble,
      TextView previewMessage, TextView previewName, LinearLayout previewSurface,
      TextView resetAction, TextView themeDark, TextView themeLight, TextView themeSystem) {
    super(_bindingComponent, _root, _localFieldCount);
    this.applyAction = applyAction;
    this.back = back;
    this.fontLarge = fontLarge;
    this.fontSmall = fontSmall;
    this.fontSmaller = fontSmaller;
    this.fontStandard = fontStandard;
    this.interfaceLarge = interfaceLarge;
    this.interfaceSmall = interfaceSmall;
    this.interfaceSmaller = interfaceSmaller;
    this.interfaceStandard = interfaceStandard;
    this.previewAction = previewAction;
    this.previewAvatar = previewAvatar;
    this.previewBubble = previewBubble;
    this.previewMessage = previewMessage;
    this.previewName = previewName;
    this.previewSurface = previewSurface;
    this.resetAction = resetAction;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSystem = themeSystem;
  }

  @NonNull
  public static ActivityDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the hierarchy to root; false uses root only for the top view's layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component is handed to the library as this binding's DataBindingComponent in place of
    // the default one.
    return ViewDataBinding.<ActivityDisplaySettingsBinding>inflateInternal(inflater, R.layout.activity_display_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes null as the parent with no attaching, so the top view starts without container layout
    // parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDisplaySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityDisplaySettingsBinding>inflateInternal(inflater, R.layout.activity_display_settings, null, false, component);
  }

  @NonNull
  public static ActivityDisplaySettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDisplaySettingsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast is valid because the library builds the binding from the activity_display_settings
    // layout id given here.
    return (ActivityDisplaySettingsBinding)bind(component, view, R.layout.activity_display_settings);
  }
}
