package io.openim.android.ouicontact.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicontact.R;

/**
 * Holds the views of R.layout.item_contact_empty that have ids. The subclass does the binding.
 */
public abstract class ItemContactEmptyBinding extends ViewDataBinding {
  @NonNull
  public final TextView emptyText;

  protected ItemContactEmptyBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView emptyText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyText = emptyText;
  }

  @NonNull
  public static ItemContactEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemContactEmptyBinding>inflateInternal(inflater, R.layout.item_contact_empty, root, attachToRoot, component);
  }

  @NonNull
  public static ItemContactEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemContactEmptyBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ItemContactEmptyBinding>inflateInternal(inflater, R.layout.item_contact_empty, null, false, component);
  }

  public static ItemContactEmptyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemContactEmptyBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemContactEmptyBinding)bind(component, view, R.layout.item_contact_empty);
  }
}
