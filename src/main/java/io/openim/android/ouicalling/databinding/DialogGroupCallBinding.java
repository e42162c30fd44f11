/*
 * Typed view holder for the dialog_group_call layout, using the same factory pattern as
 * DialogCallBinding. The overloads without a component fill in DataBindingUtil's default and
 * delegate to inflateInternal or ViewDataBinding.bind with R.layout.dialog_group_call. The runtime
 * returns a concrete subclass, DialogGroupCallBindingImpl here, which collects the views and
 * passes them to the protected constructor. Compared with DialogCallBinding, it adds two
 * RecyclerViews and holds micIsOn and speakerIsOn as CheckBoxes instead of ImageViews.
 */
package io.openim.android.ouicalling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicalling.R;
import io.openim.android.ouicore.widget.AvatarImage;

public abstract class DialogGroupCallBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout answer;

  @NonNull
  public final LinearLayout ask;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final LinearLayout callingMenu;

  @NonNull
  public final LinearLayout cameraControl;

  @NonNull
  public final CheckBox closeCamera;

  @NonNull
  public final LinearLayout hangUp;

  @NonNull
  public final LinearLayout headTips;

  @NonNull
  public final RelativeLayout home;

  @NonNull
  public final View localSpeakerVideoView;

  /**
   * Only the view is held; nothing here sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView memberRecyclerView;

  /**
   * A CheckBox, so callers read and set a checked state on it; the field of the same name in
   * DialogCallBinding is an ImageView, so code cannot treat the two alike.
   */
  @NonNull
  public final CheckBox micIsOn;

  @NonNull
  public final LinearLayout reject;

  @NonNull
  public final AvatarImage sAvatar;

  @NonNull
  public final TextView sTips;

  @NonNull
  public final RelativeLayout shrink;

  @NonNull
  public final CheckBox speakerIsOn;

  @NonNull
  public final CheckBox switchCamera;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final TextView tips1;

  @NonNull
  public final TextView tips2;

  @NonNull
  public final RecyclerView viewRenderers;

  @NonNull
  public final LinearLayout waiting;

  @NonNull
  public final ImageView zoomOut;

  /**
   * Parameters follow the field names in character-code order, so capitals sort first: sAvatar and
   * sTips come before shrink. A subclass must pass views in exactly this order, since swapping
   * same-typed neighbours such as tips1 and tips2 compiles and runs without error.
   */
  protected DialogGroupCallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout answer, LinearLayout ask, AvatarImage avatar, LinearLayout callingMenu,
      LinearLayout cameraControl, CheckBox closeCamera, LinearLayout hangUp,
      LinearLayout headTips, RelativeLayout home, View localSpeakerVideoView,
      RecyclerView memberRecyclerView, CheckBox micIsOn, LinearLayout reject,
      AvatarImage sAvatar, TextView sTips, RelativeLayout shrink, CheckBox speakerIsOn,
      CheckBox switchCamera, TextView timeTv, TextView tips1, TextView tips2,
      RecyclerView viewRenderers, LinearLayout waiting, ImageView zoomOut) {
    super(_bindingComponent, _root, _localFieldCount);
    this.answer = answer;
    this.ask = ask;
    this.avatar = avatar;
    this.callingMenu = callingMenu;
    this.cameraControl = cameraControl;
    this.closeCamera = closeCamera;
    this.hangUp = hangUp;
    this.headTips = headTips;
    this.home = home;
    this.localSpeakerVideoView = localSpeakerVideoView;
    this.memberRecyclerView = memberRecyclerView;
    this.micIsOn = micIsOn;
    this.reject = reject;
    this.sAvatar = sAvatar;
    this.sTips = sTips;
    this.shrink = shrink;
    this.speakerIsOn = speakerIsOn;
    this.switchCamera = switchCamera;
    this.timeTv = timeTv;
    this.tips1 = tips1;
    this.tips2 = tips2;
    this.viewRenderers = viewRenderers;
    this.waiting = waiting;
    this.zoomOut = zoomOut;
  }

  @NonNull
  public static DialogGroupCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes DataBindingUtil's default component, which is null unless one was registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogGroupCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, a non-null root only supplies layout parameters for the new
    // view.
    return ViewDataBinding.<DialogGroupCallBinding>inflateInternal(inflater, R.layout.dialog_group_call, root, attachToRoot, component);
  }

  @NonNull
  public static DialogGroupCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogGroupCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent means the caller must add the returned root to a container itself.
    return ViewDataBinding.<DialogGroupCallBinding>inflateInternal(inflater, R.layout.dialog_group_call, null, false, component);
  }

  public static DialogGroupCallBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogGroupCallBinding bind(@NonNull View view, @Nullable Object component) {
    // The runtime picks the binding class by layout id, so the cast assumes the view came from
    // dialog_group_call.
    return (DialogGroupCallBinding)bind(component, view, R.layout.dialog_group_call);
  }
}
