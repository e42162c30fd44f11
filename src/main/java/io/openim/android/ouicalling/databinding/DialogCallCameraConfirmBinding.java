/*
 * View binding for dialog_call_camera_confirm: inflate builds the view tree, bind looks up the two
 * required TextViews by id, and the result keeps direct references to them and to the root. The
 * root LinearLayout is stored twice, as rootView for getRoot and as cameraConfirmCard, since the
 * code treats the root itself as the card.
 */
package io.openim.android.ouicalling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicalling.R;

public final class DialogCallCameraConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cameraConfirmAction;

  @NonNull
  public final TextView cameraConfirmCancel;

  @NonNull
  public final LinearLayout cameraConfirmCard;

  private DialogCallCameraConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cameraConfirmAction, @NonNull TextView cameraConfirmCancel,
      @NonNull LinearLayout cameraConfirmCard) {
    this.rootView = rootView;
    this.cameraConfirmAction = cameraConfirmAction;
    this.cameraConfirmCancel = cameraConfirmCancel;
    this.cameraConfirmCard = cameraConfirmCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCallCameraConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCallCameraConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the call returns the new view rather than the parent;
    // attaching is then done by hand.
    View root = inflater.inflate(R.layout.dialog_call_camera_confirm, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCallCameraConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so breaking out leaves id at the first missing view for the
    // message below.
    missingId: {
      id = R.id.cameraConfirmAction;
      TextView cameraConfirmAction = ViewBindings.findChildViewById(rootView, id);
      if (cameraConfirmAction == null) {
        break missingId;
      }

      id = R.id.cameraConfirmCancel;
      TextView cameraConfirmCancel = ViewBindings.findChildViewById(rootView, id);
      if (cameraConfirmCancel == null) {
        break missingId;
      }

      // No lookup for the card: the root view is cast and used as it.
      LinearLayout cameraConfirmCard = (LinearLayout) rootView;

      return new DialogCallCameraConfirmBinding((LinearLayout) rootView, cameraConfirmAction,
          cameraConfirmCancel, cameraConfirmCard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with cameraConfirmCancel absent, the message ends in that id's resource name, in
    // the form package:id/cameraConfirmCancel.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
