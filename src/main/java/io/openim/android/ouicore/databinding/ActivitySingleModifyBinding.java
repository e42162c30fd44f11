package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.R;

/**
 * Typed handles for the activity_single_modify views: a title bar and one text field for the value
 * being changed. Each field is assigned once in the constructor.
 */
public abstract class ActivitySingleModifyBinding extends ViewDataBinding {
  @NonNull
  public final ImageView clearIv;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ViewOftenTitleBinding top;

  /**
   * Parameter order defines the order in which the subclass must pass the views.
   */
  protected ActivitySingleModifyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView clearIv,
      EditText editText,
      ViewOftenTitleBinding top) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clearIv = clearIv;
    this.editText = editText;
    this.top = top;
  }

  @NonNull
  public static ActivitySingleModifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySingleModifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySingleModifyBinding>inflateInternal(inflater, R.layout.activity_single_modify, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySingleModifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySingleModifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySingleModifyBinding>inflateInternal(inflater, R.layout.activity_single_modify, null, false, component);
  }

  /**
   * The view must be the root of a activity_single_modify layout, because the result is cast to this type.
   */
  public static ActivitySingleModifyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySingleModifyBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySingleModifyBinding)bind(component, view, R.layout.activity_single_modify);
  }
}
