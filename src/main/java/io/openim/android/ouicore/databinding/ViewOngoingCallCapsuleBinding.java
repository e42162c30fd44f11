/*
 * Binds the view_ongoing_call_capsule layout, which is inflated straight into a caller-supplied
 * parent. That parent then serves as the binding's root, so getRoot returns the caller's
 * container. bind needs ten child views, including the surface, avatar, name and status texts, the
 * microphone and speaker frames with their icons, and the pulse view. It looks them up in a fixed
 * order and throws, naming the first missing id, if any one is absent.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CallAudioPulseView;

public final class ViewOngoingCallCapsuleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AvatarImage callCapsuleAvatar;

  @NonNull
  public final LinearLayout callCapsuleDetails;

  @NonNull
  public final FrameLayout callCapsuleMicrophone;

  @NonNull
  public final ImageView callCapsuleMicrophoneIcon;

  @NonNull
  public final TextView callCapsulePeerName;

  @NonNull
  public final CallAudioPulseView callCapsulePulse;

  @NonNull
  public final FrameLayout callCapsuleSpeaker;

  @NonNull
  public final ImageView callCapsuleSpeakerIcon;

  @NonNull
  public final TextView callCapsuleStatus;

  @NonNull
  public final FrameLayout callCapsuleSurface;

  private ViewOngoingCallCapsuleBinding(@NonNull View rootView,
      @NonNull AvatarImage callCapsuleAvatar, @NonNull LinearLayout callCapsuleDetails,
      @NonNull FrameLayout callCapsuleMicrophone, @NonNull ImageView callCapsuleMicrophoneIcon,
      @NonNull TextView callCapsulePeerName, @NonNull CallAudioPulseView callCapsulePulse,
      @NonNull FrameLayout callCapsuleSpeaker, @NonNull ImageView callCapsuleSpeakerIcon,
      @NonNull TextView callCapsuleStatus, @NonNull FrameLayout callCapsuleSurface) {
    this.rootView = rootView;
    this.callCapsuleAvatar = callCapsuleAvatar;
    this.callCapsuleDetails = callCapsuleDetails;
    this.callCapsuleMicrophone = callCapsuleMicrophone;
    this.callCapsuleMicrophoneIcon = callCapsuleMicrophoneIcon;
    this.callCapsulePeerName = callCapsulePeerName;
    this.callCapsulePulse = callCapsulePulse;
    this.callCapsuleSpeaker = callCapsuleSpeaker;
    this.callCapsuleSpeakerIcon = callCapsuleSpeakerIcon;
    this.callCapsuleStatus = callCapsuleStatus;
    this.callCapsuleSurface = callCapsuleSurface;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOngoingCallCapsuleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout's views are added into it and the parent itself is
    // then bound. A null parent is rejected here since the annotation is not enforced at runtime.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload attaches, so the layout's views are added inside parent and no separate root
    // is returned. Calling this twice on the same parent adds two sets of views, and bind then
    // takes the first view found for each id.
    inflater.inflate(R.layout.view_ongoing_call_capsule, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewOngoingCallCapsuleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.callCapsuleAvatar;
      // Lookups search all views under rootView, excluding rootView itself. Any existing view in
      // the parent with the same id can therefore be returned instead of the newly inflated one.
      AvatarImage callCapsuleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleAvatar == null) {
        break missingId;
      }

      id = R.id.callCapsuleDetails;
      LinearLayout callCapsuleDetails = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleDetails == null) {
        break missingId;
      }

      id = R.id.callCapsuleMicrophone;
      FrameLayout callCapsuleMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleMicrophone == null) {
        break missingId;
      }

      id = R.id.callCapsuleMicrophoneIcon;
      ImageView callCapsuleMicrophoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleMicrophoneIcon == null) {
        break missingId;
      }

      id = R.id.callCapsulePeerName;
      TextView callCapsulePeerName = ViewBindings.findChildViewById(rootView, id);
      if (callCapsulePeerName == null) {
        break missingId;
      }

      id = R.id.callCapsulePulse;
      CallAudioPulseView callCapsulePulse = ViewBindings.findChildViewById(rootView, id);
      if (callCapsulePulse == null) {
        break missingId;
      }

      id = R.id.callCapsuleSpeaker;
      FrameLayout callCapsuleSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleSpeaker == null) {
        break missingId;
      }

      id = R.id.callCapsuleSpeakerIcon;
      ImageView callCapsuleSpeakerIcon = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleSpeakerIcon == null) {
        break missingId;
      }

      id = R.id.callCapsuleStatus;
      TextView callCapsuleStatus = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleStatus == null) {
        break missingId;
      }

      id = R.id.callCapsuleSurface;
      // The surface is the last required view checked, so its absence is only reported when the
      // nine earlier lookups succeed.
      FrameLayout callCapsuleSurface = ViewBindings.findChildViewById(rootView, id);
      if (callCapsuleSurface == null) {
        break missingId;
      }

      // No cast is applied to rootView, so any View, usually the parent passed to inflate, is
      // accepted as the root.
      return new ViewOngoingCallCapsuleBinding(rootView, callCapsuleAvatar, callCapsuleDetails,
          callCapsuleMicrophone, callCapsuleMicrophoneIcon, callCapsulePeerName, callCapsulePulse,
          callCapsuleSpeaker, callCapsuleSpeakerIcon, callCapsuleStatus, callCapsuleSurface);
    }
    // Turns the id that failed into its resource name for the exception message; an id unknown to
    // the resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
