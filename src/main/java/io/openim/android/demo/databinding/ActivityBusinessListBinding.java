package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;

/**
 * Typed view holder for R.layout.activity_business_list: a title row with an optional action, a list, an empty hint and an optional bottom button, shared by the account list screens.
 */
public abstract class ActivityBusinessListBinding extends ViewDataBinding {

  @NonNull
  public final TextView action;

  @NonNull
  public final Button bottomButton;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  /** Fields arrive alphabetically. */
  protected ActivityBusinessListBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView action, Button bottomButton, TextView emptyText, RecyclerView recyclerView, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.action = action;
    this.bottomButton = bottomButton;
    this.emptyText = emptyText;
    this.recyclerView = recyclerView;
    this.title = title;
  }

  @NonNull
  public static ActivityBusinessListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBusinessListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityBusinessListBinding>inflateInternal(inflater, R.layout.activity_business_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityBusinessListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBusinessListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityBusinessListBinding>inflateInternal(inflater, R.layout.activity_business_list, null, false, component);
  }

  @NonNull
  public static ActivityBusinessListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBusinessListBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityBusinessListBinding)bind(component, view, R.layout.activity_business_list);
  }
}
