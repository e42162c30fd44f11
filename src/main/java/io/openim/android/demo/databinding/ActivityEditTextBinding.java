/*
 * Holds the back, edit, save and title views of the activity_edit_text layout. Its static inflate
 * and bind factories route through ViewDataBinding with this layout id, using DataBindingUtil's
 * default component when none is given. The protected constructor only stores the views it is
 * given.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityEditTextBinding extends ViewDataBinding {

  /**
   * Included back-bar layout held as its own binding. It may be null when no view is found under
   * the back id.
   */
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final EditText edit;

  @NonNull
  public final TextView save;

  @NonNull
  public final TextView title;

  /**
   * Parameters are in alphabetical field order: back, edit, save, title.
   */
  protected ActivityEditTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBackBinding back, EditText edit, TextView save, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.edit = edit;
    this.save = save;
    this.title = title;
  }

  @NonNull
  public static ActivityEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // component replaces the default DataBindingComponent, and attachToRoot decides whether root
    // receives the hierarchy or only lends layout parameters.
    return ViewDataBinding.<ActivityEditTextBinding>inflateInternal(inflater, R.layout.activity_edit_text, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityEditTextBinding>inflateInternal(inflater, R.layout.activity_edit_text, null, false, component);
  }

  @NonNull
  public static ActivityEditTextBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEditTextBinding bind(@NonNull View view, @Nullable Object component) {
    // Works only on the top view of an activity_edit_text hierarchy, since the library binds by
    // that layout id.
    return (ActivityEditTextBinding)bind(component, view, R.layout.activity_edit_text);
  }
}
