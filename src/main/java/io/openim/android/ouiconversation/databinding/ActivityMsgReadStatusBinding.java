/*
 * Declares typed fields for the message read-status layout and the static methods that create or
 * attach its data binding. The fields are an included back-bar binding, two menu frames with title
 * and background views, and a RecyclerView. Each inflate and bind overload passes the layout id to
 * ViewDataBinding and casts the concrete result. Overloads without a component use
 * DataBindingUtil's default component.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityMsgReadStatusBinding extends ViewDataBinding {
  /**
   * Binding of the included back layout. It is null when the subclass finds no view in its slot,
   * so callers must check it before use.
   */
  @Nullable
  public final ViewBackBinding back;

  @NonNull
  public final FrameLayout menu1;

  @NonNull
  public final View menu1bg;

  @NonNull
  public final FrameLayout menu2;

  @NonNull
  public final View menu2bg;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final TextView title1;

  @NonNull
  public final TextView title2;

  /**
   * back arrives already bound by the subclass, or as null.
   */
  protected ActivityMsgReadStatusBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, FrameLayout menu1, View menu1bg, FrameLayout menu2,
      View menu2bg, RecyclerView recyclerview, TextView title1, TextView title2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.menu1 = menu1;
    this.menu1bg = menu1bg;
    this.menu2 = menu2;
    this.menu2bg = menu2bg;
    this.recyclerview = recyclerview;
    this.title1 = title1;
    this.title2 = title2;
  }

  @NonNull
  public static ActivityMsgReadStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMsgReadStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates and binds in one step; with attachToRoot true the new view is also
    // added to root.
    return ViewDataBinding.<ActivityMsgReadStatusBinding>inflateInternal(inflater, R.layout.activity_msg_read_status, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMsgReadStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMsgReadStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, leaving the root detached and without layout params from a
    // container.
    return ViewDataBinding.<ActivityMsgReadStatusBinding>inflateInternal(inflater, R.layout.activity_msg_read_status, null, false, component);
  }

  /**
   * Binds an existing view, which must be the root of this layout, because the layout id decides
   * which class is created.
   */
  public static ActivityMsgReadStatusBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMsgReadStatusBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMsgReadStatusBinding)bind(component, view, R.layout.activity_msg_read_status);
  }
}
