package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.R;

/**
 * Typed handles for the activity_comm_search views: a search field with a cancel action above the
 * result list. Each field is assigned once in the constructor.
 */
public abstract class ActivityCommSearchBinding extends ViewDataBinding {
  @NonNull
  public final TextView cancel;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final io.openim.android.ouicore.widget.SearchView searchView;

  /**
   * Parameter order defines the order in which the subclass must pass the views.
   */
  protected ActivityCommSearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView cancel,
      RecyclerView recyclerView,
      io.openim.android.ouicore.widget.SearchView searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.recyclerView = recyclerView;
    this.searchView = searchView;
  }

  @NonNull
  public static ActivityCommSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCommSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCommSearchBinding>inflateInternal(inflater, R.layout.activity_comm_search, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCommSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCommSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCommSearchBinding>inflateInternal(inflater, R.layout.activity_comm_search, null, false, component);
  }

  /**
   * The view must be the root of a activity_comm_search layout, because the result is cast to this type.
   */
  public static ActivityCommSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCommSearchBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCommSearchBinding)bind(component, view, R.layout.activity_comm_search);
  }
}
