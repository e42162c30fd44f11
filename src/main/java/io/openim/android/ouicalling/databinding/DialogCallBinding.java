/*
 * Holds typed references to the views with ids in the dialog_call layout and offers static
 * factories that inflate that layout or wrap a view already inflated from it. The overloads
 * without a component fill in DataBindingUtil's default component and delegate to the deprecated
 * overloads. Those reach the data binding runtime through ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with R.layout.dialog_call. The runtime resolves that layout to a concrete
 * subclass, DialogCallBindingImpl here, whose constructor finds the views and passes them to this
 * class's protected constructor.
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

import io.openim.android.ouicalling.R;
import io.openim.android.ouicore.widget.AvatarImage;

public abstract class DialogCallBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout answer;

  @NonNull
  public final LinearLayout ask;

  @NonNull
  public final LinearLayout audioCall;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final AvatarImage avatar2;

  @NonNull
  public final LinearLayout callingMenu;

  @NonNull
  public final TextView callingTips;

  @NonNull
  public final TextView callingTips2;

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

  /**
   * Typed as plain View rather than a widget class, so whatever view the layout declares for it
   * fits; callers must cast it themselves to use type-specific methods.
   */
  @NonNull
  public final View localSpeakerVideoView;

  @NonNull
  public final ImageView micIsOn;

  @NonNull
  public final TextView micLabel;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView name2;

  @NonNull
  public final LinearLayout reject;

  @NonNull
  public final View remoteSpeakerVideoView;

  @NonNull
  public final View remoteSpeakerVideoView2;

  @NonNull
  public final AvatarImage sAvatar;

  @NonNull
  public final TextView sTips;

  @NonNull
  public final RelativeLayout shrink;

  @NonNull
  public final ImageView speakerIsOn;

  @NonNull
  public final TextView speakerLabel;

  @NonNull
  public final CheckBox switchCamera;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final LinearLayout waiting;

  @NonNull
  public final ImageView zoomOut;

  /**
   * Parameters follow the field names in character-code order, not their position in the layout. A
   * subclass must pass each view in exactly its slot, since swapping same-typed neighbours such as
   * name and name2 raises no error. _localFieldCount is the number of observable fields tracked,
   * which the subclass sets to 0.
   */
  protected DialogCallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout answer, LinearLayout ask, LinearLayout audioCall, AvatarImage avatar,
      AvatarImage avatar2, LinearLayout callingMenu, TextView callingTips,
      TextView callingTips2, LinearLayout cameraControl, CheckBox closeCamera,
      LinearLayout hangUp, LinearLayout headTips, RelativeLayout home,
      View localSpeakerVideoView, ImageView micIsOn, TextView micLabel, TextView name,
      TextView name2, LinearLayout reject, View remoteSpeakerVideoView,
      View remoteSpeakerVideoView2, AvatarImage sAvatar, TextView sTips, RelativeLayout shrink,
      ImageView speakerIsOn, TextView speakerLabel, CheckBox switchCamera, TextView timeTv,
      LinearLayout waiting, ImageView zoomOut) {
    super(_bindingComponent, _root, _localFieldCount);
    this.answer = answer;
    this.ask = ask;
    this.audioCall = audioCall;
    this.avatar = avatar;
    this.avatar2 = avatar2;
    this.callingMenu = callingMenu;
    this.callingTips = callingTips;
    this.callingTips2 = callingTips2;
    this.cameraControl = cameraControl;
    this.closeCamera = closeCamera;
    this.hangUp = hangUp;
    this.headTips = headTips;
    this.home = home;
    this.localSpeakerVideoView = localSpeakerVideoView;
    this.micIsOn = micIsOn;
    this.micLabel = micLabel;
    this.name = name;
    this.name2 = name2;
    this.reject = reject;
    this.remoteSpeakerVideoView = remoteSpeakerVideoView;
    this.remoteSpeakerVideoView2 = remoteSpeakerVideoView2;
    this.sAvatar = sAvatar;
    this.sTips = sTips;
    this.shrink = shrink;
    this.speakerIsOn = speakerIsOn;
    this.speakerLabel = speakerLabel;
    this.switchCamera = switchCamera;
    this.timeTv = timeTv;
    this.waiting = waiting;
    this.zoomOut = zoomOut;
  }

  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // getDefaultComponent returns whatever was set with DataBindingUtil.setDefaultComponent, or
    // null if nothing was.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the new view is added to root; when false, root, if given, only
    // supplies layout parameters.
    return ViewDataBinding.<DialogCallBinding>inflateInternal(inflater, R.layout.dialog_call, root, attachToRoot, component);
  }

  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The returned view has no parent, so the caller must place it, for example as a dialog's
    // content view.
    return ViewDataBinding.<DialogCallBinding>inflateInternal(inflater, R.layout.dialog_call, null, false, component);
  }

  public static DialogCallBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogCallBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from dialog_call, since the runtime picks the binding
    // class from that layout id.
    return (DialogCallBinding)bind(component, view, R.layout.dialog_call);
  }
}
