package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.R;

/**
 * Typed handles for the layout_burn_after_reading views: the notice that messages vanish once
 * read, with its explanation. Each field is assigned once in the constructor.
 */
public abstract class LayoutBurnAfterReadingBinding extends ViewDataBinding {
  @NonNull
  public final TextView tips;

  @NonNull
  public final TextView title;

  /**
   * Parameter order defines the order in which the subclass must pass the views.
   */
  protected LayoutBurnAfterReadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tips,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tips = tips;
    this.title = title;
  }

  @NonNull
  public static LayoutBurnAfterReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutBurnAfterReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutBurnAfterReadingBinding>inflateInternal(inflater, R.layout.layout_burn_after_reading, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutBurnAfterReadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutBurnAfterReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<LayoutBurnAfterReadingBinding>inflateInternal(inflater, R.layout.layout_burn_after_reading, null, false, component);
  }

  /**
   * The view must be the root of a layout_burn_after_reading layout, because the result is cast to this type.
   */
  public static LayoutBurnAfterReadingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutBurnAfterReadingBinding bind(@NonNull View view, @Nullable Object component) {
    return (LayoutBurnAfterReadingBinding)bind(component, view, R.layout.layout_burn_after_reading);
  }
}
