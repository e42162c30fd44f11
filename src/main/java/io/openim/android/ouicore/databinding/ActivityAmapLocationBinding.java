package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.R;

/**
 * Typed handles for the activity_amap_location views (the location picker). Each field is
 * assigned once in the constructor.
 */
public abstract class ActivityAmapLocationBinding extends ViewDataBinding {
  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final ImageView centerTarget;

  @NonNull
  public final TextView locationAction;

  @NonNull
  public final TextView locationManual;

  @NonNull
  public final LinearLayout locationPlaceholder;

  @NonNull
  public final ProgressBar locationProgress;

  @NonNull
  public final TextView locationRetry;

  @NonNull
  public final TextView locationStatusDetail;

  @NonNull
  public final TextView locationStatusTitle;

  @NonNull
  public final FrameLayout mapPane;

  @NonNull
  public final FrameLayout mapView;

  @NonNull
  public final LinearLayout searchCard;

  @NonNull
  public final ImageView searchClear;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageView selectedCheck;

  @NonNull
  public final LinearLayout selectionCard;

  @NonNull
  public final TextView selectionCoordinate;

  @NonNull
  public final LinearLayout selectionRow;

  @NonNull
  public final TextView selectionTitle;

  @NonNull
  public final View sheetDrag;

  @NonNull
  public final TextView title;

  /**
   * Parameter order defines the order in which the subclass must pass the views.
   */
  protected ActivityAmapLocationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBackBinding back,
      ImageView centerTarget,
      TextView locationAction,
      TextView locationManual,
      LinearLayout locationPlaceholder,
      ProgressBar locationProgress,
      TextView locationRetry,
      TextView locationStatusDetail,
      TextView locationStatusTitle,
      FrameLayout mapPane,
      FrameLayout mapView,
      LinearLayout searchCard,
      ImageView searchClear,
      EditText searchInput,
      ImageView selectedCheck,
      LinearLayout selectionCard,
      TextView selectionCoordinate,
      LinearLayout selectionRow,
      TextView selectionTitle,
      View sheetDrag,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.centerTarget = centerTarget;
    this.locationAction = locationAction;
    this.locationManual = locationManual;
    this.locationPlaceholder = locationPlaceholder;
    this.locationProgress = locationProgress;
    this.locationRetry = locationRetry;
    this.locationStatusDetail = locationStatusDetail;
    this.locationStatusTitle = locationStatusTitle;
    this.mapPane = mapPane;
    this.mapView = mapView;
    this.searchCard = searchCard;
    this.searchClear = searchClear;
    this.searchInput = searchInput;
    this.selectedCheck = selectedCheck;
    this.selectionCard = selectionCard;
    this.selectionCoordinate = selectionCoordinate;
    this.selectionRow = selectionRow;
    this.selectionTitle = selectionTitle;
    this.sheetDrag = sheetDrag;
    this.title = title;
  }

  @NonNull
  public static ActivityAmapLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAmapLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAmapLocationBinding>inflateInternal(inflater, R.layout.activity_amap_location, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAmapLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAmapLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAmapLocationBinding>inflateInternal(inflater, R.layout.activity_amap_location, null, false, component);
  }

  /**
   * The view must be the root of an activity_amap_location layout, because the result is cast to
   * this type.
   */
  public static ActivityAmapLocationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAmapLocationBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAmapLocationBinding)bind(component, view, R.layout.activity_amap_location);
  }
}
