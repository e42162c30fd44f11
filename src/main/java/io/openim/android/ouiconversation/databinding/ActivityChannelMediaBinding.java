/*
 * Holds typed references to the ten views of the activity_channel_media layout: the top bar with
 * back button, title and subtitle, a loading spinner, a RecyclerView and an empty-state panel.
 * Static inflate and bind methods create instances, either by inflating the layout or by attaching
 * to an existing view. Every factory funnels into ViewDataBinding's internal inflate or bind, and
 * the no-component overloads supply DataBindingUtil's default component. The view fields are final
 * and set once in the constructor, so a binding always refers to the views of a single inflation.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;

public abstract class ActivityChannelMediaBinding extends ViewDataBinding {
  @NonNull
  public final ImageView back;

  @NonNull
  public final FrameLayout backWrap;

  @NonNull
  public final TextView emptyDesc;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout topBar;

  /**
   * Subclasses pass in views already located in the inflated tree. The argument order here must
   * match the order in which the subclass passes them.
   */
  protected ActivityChannelMediaBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView back, FrameLayout backWrap, TextView emptyDesc, TextView emptyTitle,
      LinearLayout emptyView, ProgressBar loading, RecyclerView recyclerView, TextView subtitle,
      TextView title, RelativeLayout topBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.backWrap = backWrap;
    this.emptyDesc = emptyDesc;
    this.emptyTitle = emptyTitle;
    this.emptyView = emptyView;
    this.loading = loading;
    this.recyclerView = recyclerView;
    this.subtitle = subtitle;
    this.title = title;
    this.topBar = topBar;
  }

  /**
   * Convenience overload that uses the process-wide default binding component.
   */
  @NonNull
  public static ActivityChannelMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChannelMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.activity_channel_media under root. The view is attached only when
    // attachToRoot is true, and the binding is returned typed to this class.
    return ViewDataBinding.<ActivityChannelMediaBinding>inflateInternal(inflater, R.layout.activity_channel_media, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityChannelMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChannelMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null root and no attachment, so the caller must add getRoot() to a parent
    // itself.
    return ViewDataBinding.<ActivityChannelMediaBinding>inflateInternal(inflater, R.layout.activity_channel_media, null, false, component);
  }

  @NonNull
  public static ActivityChannelMediaBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChannelMediaBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to a view that must be the root of an already inflated activity_channel_media layout;
    // the cast assumes that layout.
    return (ActivityChannelMediaBinding)bind(component, view, R.layout.activity_channel_media);
  }
}
