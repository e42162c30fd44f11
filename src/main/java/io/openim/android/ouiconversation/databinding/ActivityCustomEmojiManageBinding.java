/*
 * Declares the typed view fields of the custom emoji management screen and the static factories
 * that produce them. Every inflate overload ends in ViewDataBinding.inflateInternal with the
 * activity_custom_emoji_manage layout, while bind attaches to a view that already exists. The
 * concrete subclass finds the views, and these fields are set once in the constructor.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public abstract class ActivityCustomEmojiManageBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView deleteCount;

  @NonNull
  public final TextView manage;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * _localFieldCount tells the base class how many observable fields the subclass tracks; the
   * implementation below passes 0.
   */
  protected ActivityCustomEmojiManageBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ViewBackBinding back, TextView count, TextView deleteCount,
      TextView manage, TextView pageTitle, RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.count = count;
    this.deleteCount = deleteCount;
    this.manage = manage;
    this.pageTitle = pageTitle;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static ActivityCustomEmojiManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default DataBindingComponent, so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomEmojiManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component parameter is passed straight through to inflateInternal along with the layout
    // id.
    return ViewDataBinding.<ActivityCustomEmojiManageBinding>inflateInternal(inflater, R.layout.activity_custom_emoji_manage, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomEmojiManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCustomEmojiManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the returned root is not added to any
    // container.
    return ViewDataBinding.<ActivityCustomEmojiManageBinding>inflateInternal(inflater, R.layout.activity_custom_emoji_manage, null, false, component);
  }

  public static ActivityCustomEmojiManageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCustomEmojiManageBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view inflated from activity_custom_emoji_manage, using the layout id to
    // choose the binding class.
    return (ActivityCustomEmojiManageBinding)bind(component, view, R.layout.activity_custom_emoji_manage);
  }
}
