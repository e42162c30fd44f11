/*
 * Binds the mute-settings screen to a GroupVM: it holds a back header, title, submit text, a day
 * input, a cancel row and five tick images, plus a bindable GroupVM field. All inflate and bind
 * factories end in ViewDataBinding.inflateInternal or bind with R.layout.activity_set_mute, so the
 * object returned is the concrete binding the data-binding mapper pairs with that layout, such as
 * ActivitySetMuteBindingImpl. Ticks and click handlers only reach a view model after setGroupVM
 * has been called.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.databinding.ViewBackBinding;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.widget.InterceptLinearLayout;
import io.openim.android.ouigroup.R;

public abstract class ActivitySetMuteBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final InterceptLinearLayout cancelMute;

  @NonNull
  public final EditText customizeDay;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final TextView submit;

  @NonNull
  public final ImageView tick;

  @NonNull
  public final ImageView tick2;

  @NonNull
  public final ImageView tick3;

  @NonNull
  public final ImageView tick4;

  @NonNull
  public final ImageView tick5;

  /**
   * Backing field for the GroupVM variable. It stays null until setGroupVM runs, and getGroupVM
   * returns this same reference.
   */
  @Bindable
  protected GroupVM mGroupVM;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass will track. The
   * view arguments arrive already cast, and are stored without lookup or checks.
   */
  protected ActivitySetMuteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBackBinding back, InterceptLinearLayout cancelMute, EditText customizeDay,
      TextView pageTitle, TextView submit, ImageView tick, ImageView tick2, ImageView tick3,
      ImageView tick4, ImageView tick5) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.cancelMute = cancelMute;
    this.customizeDay = customizeDay;
    this.pageTitle = pageTitle;
    this.submit = submit;
    this.tick = tick;
    this.tick2 = tick2;
    this.tick3 = tick3;
    this.tick4 = tick4;
    this.tick5 = tick5;
  }

  /**
   * Subclasses must store the model here and schedule a rebind so tick visibility and clicks
   * follow the new model.
   */
  public abstract void setGroupVM(@Nullable GroupVM GroupVM);

  @Nullable
  public GroupVM getGroupVM() {
    return mGroupVM;
  }

  @NonNull
  public static ActivitySetMuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates using the component set globally through DataBindingUtil, which may be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySetMuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot go to the framework unchanged; the layout id fixes which binding class
    // the result is cast to.
    return ViewDataBinding.<ActivitySetMuteBinding>inflateInternal(inflater, R.layout.activity_set_mute, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySetMuteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySetMuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the root element's layout params are not resolved against any
    // container.
    return ViewDataBinding.<ActivitySetMuteBinding>inflateInternal(inflater, R.layout.activity_set_mute, null, false, component);
  }

  public static ActivitySetMuteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySetMuteBinding bind(@NonNull View view, @Nullable Object component) {
    // Wraps an already inflated view; the cast only holds if the view came from activity_set_mute.
    return (ActivitySetMuteBinding)bind(component, view, R.layout.activity_set_mute);
  }
}
