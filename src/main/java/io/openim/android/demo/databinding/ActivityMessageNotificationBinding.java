/*
 * Declares the typed view fields of the message notification settings screen: a back bar plus five
 * row-and-switch pairs. Instances are created only through the static inflate and bind methods,
 * which hand the work to the data binding framework with a binding component. The single-argument
 * overloads use DataBindingUtil's default component, while the deprecated overloads let the caller
 * pass one explicitly. Subclasses such as ActivityMessageNotificationBindingImpl supply the actual
 * view references through the protected constructor.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

/**
 * Abstract because this class only holds the fields; a subclass resolves the views and handles
 * rebinding.
 */
public abstract class ActivityMessageNotificationBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final LinearLayout backgroundConnectionRow;

  @NonNull
  public final SwitchCompat backgroundConnectionSwitch;

  @NonNull
  public final LinearLayout bannerRow;

  @NonNull
  public final SwitchCompat bannerSwitch;

  @NonNull
  public final LinearLayout keepAliveRow;

  @NonNull
  public final SwitchCompat keepAliveSwitch;

  @NonNull
  public final LinearLayout soundRow;

  @NonNull
  public final SwitchCompat soundSwitch;

  @NonNull
  public final LinearLayout vivoCallRow;

  @NonNull
  public final SwitchCompat vivoCallSwitch;

  /**
   * Parameters arrive in field order, not layout order; the subclass maps each array slot to the
   * matching parameter, so the two must be kept in step.
   */
  protected ActivityMessageNotificationBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, LinearLayout backgroundConnectionRow,
      SwitchCompat backgroundConnectionSwitch, LinearLayout bannerRow, SwitchCompat bannerSwitch,
      LinearLayout keepAliveRow, SwitchCompat keepAliveSwitch, LinearLayout soundRow,
      SwitchCompat soundSwitch, LinearLayout vivoCallRow, SwitchCompat vivoCallSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.backgroundConnectionRow = backgroundConnectionRow;
    this.backgroundConnectionSwitch = backgroundConnectionSwitch;
    this.bannerRow = bannerRow;
    this.bannerSwitch = bannerSwitch;
    this.keepAliveRow = keepAliveRow;
    this.keepAliveSwitch = keepAliveSwitch;
    this.soundRow = soundRow;
    this.soundSwitch = soundSwitch;
    this.vivoCallRow = vivoCallRow;
    this.vivoCallSwitch = vivoCallSwitch;
  }

  @NonNull
  public static ActivityMessageNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default component so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMessageNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout, attaching to root only when attachToRoot is true, and
    // returns the framework's binding for it; the cast assumes that binding is this type.
    return (ActivityMessageNotificationBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_message_notification, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMessageNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent, so the root's layout_ attributes are not applied.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMessageNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityMessageNotificationBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_message_notification, null, false, component);
  }

  public static ActivityMessageNotificationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMessageNotificationBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The inherited static bind looks up the binding registered for this layout id; the cast fails
    // if the view was inflated from a different layout.
    return (ActivityMessageNotificationBinding)bind(component, view, R.layout.activity_message_notification);
  }
}
