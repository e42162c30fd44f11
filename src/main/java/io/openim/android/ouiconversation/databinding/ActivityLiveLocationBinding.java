/*
 * Declares the typed view fields of the live-location layout and the static entry points that
 * create or attach a data binding for it. Every inflate and bind overload passes the layout id to
 * ViewDataBinding's inflateInternal or bind, which return the concrete binding for that layout;
 * the result is cast to this type. Overloads without a component argument pass DataBindingUtil's
 * default component, so only the deprecated overloads let a caller choose one.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.amap.api.maps.MapView;

import io.openim.android.ouiconversation.R;

/**
 * Abstract, so objects of this type come from the static factory methods, which build the concrete
 * subclass that fills these fields.
 */
public abstract class ActivityLiveLocationBinding extends ViewDataBinding {
  @NonNull
  public final ImageView back;

  @NonNull
  public final CardView bottomInfoCard;

  @NonNull
  public final CardView infoPeekCard;

  @NonNull
  public final TextView infoPeekHint;

  @NonNull
  public final TextView infoPeekText;

  @NonNull
  public final ImageView locationAction;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView moreAction;

  @NonNull
  public final LinearLayout participantList;

  @NonNull
  public final TextView primaryAction;

  @NonNull
  public final TextView secondaryAction;

  @NonNull
  public final TextView shareSubtitle;

  @NonNull
  public final TextView shareTitle;

  /**
   * _localFieldCount tells the base class how many observable fields to track; the concrete
   * subclass passes zero.
   */
  protected ActivityLiveLocationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView back, CardView bottomInfoCard, CardView infoPeekCard, TextView infoPeekHint,
      TextView infoPeekText, ImageView locationAction, MapView mapView, TextView moreAction,
      LinearLayout participantList, TextView primaryAction, TextView secondaryAction,
      TextView shareSubtitle, TextView shareTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.bottomInfoCard = bottomInfoCard;
    this.infoPeekCard = infoPeekCard;
    this.infoPeekHint = infoPeekHint;
    this.infoPeekText = infoPeekText;
    this.locationAction = locationAction;
    this.mapView = mapView;
    this.moreAction = moreAction;
    this.participantList = participantList;
    this.primaryAction = primaryAction;
    this.secondaryAction = secondaryAction;
    this.shareSubtitle = shareSubtitle;
    this.shareTitle = shareTitle;
  }

  /**
   * With attachToRoot true the inflated view is added to root; in either case root supplies the
   * layout params for the inflated view.
   */
  @NonNull
  public static ActivityLiveLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLiveLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and binds the result in one step, so the returned object
    // already holds every view field.
    return ViewDataBinding.<ActivityLiveLocationBinding>inflateInternal(inflater, R.layout.activity_live_location, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLiveLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLiveLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attaching, so the root keeps no layout params from a container and the
    // caller must add it to a view tree.
    return ViewDataBinding.<ActivityLiveLocationBinding>inflateInternal(inflater, R.layout.activity_live_location, null, false, component);
  }

  /**
   * Does not inflate. view must be the root of an already inflated activity_live_location layout,
   * because the layout id passed along decides which binding class is built.
   */
  public static ActivityLiveLocationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLiveLocationBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns the common ViewDataBinding type.
    return (ActivityLiveLocationBinding)bind(component, view, R.layout.activity_live_location);
  }
}
