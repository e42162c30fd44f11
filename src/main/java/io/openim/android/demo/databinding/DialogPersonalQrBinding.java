/*
 * Gives typed access to the dialog_personal_qr layout, whose root is a LinearLayout holding two
 * ImageViews, a ProgressBar and a TextView. inflate creates the tree and delegates to bind. bind
 * must find all four children or it throws with the first missing id's resource name.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

public final class DialogPersonalQrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView publicId;

  @NonNull
  public final ImageView qrImage;

  /**
   * Only bind calls this, after every lookup has succeeded, so each public field is non-null for
   * the life of the binding.
   */
  private DialogPersonalQrBinding(@NonNull LinearLayout rootView, @NonNull ImageView close,
      @NonNull ProgressBar loading, @NonNull TextView publicId, @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.close = close;
    this.loading = loading;
    this.publicId = publicId;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPersonalQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPersonalQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps inflate returning the inflated LinearLayout itself; a null parent is
    // accepted only when attachToParent is false.
    View root = inflater.inflate(R.layout.dialog_personal_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPersonalQrBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.publicId;
      TextView publicId = ViewBindings.findChildViewById(rootView, id);
      if (publicId == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; binding any other view type throws
      // ClassCastException here, after all four children were found.
      return new DialogPersonalQrBinding((LinearLayout) rootView, close, loading, publicId, qrImage);
    }
    // id still holds the lookup that failed, for example R.id.loading when close exists but the
    // progress bar does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
