/*
 * Binds the dialog_message_confirmation layout, a LinearLayout holding four required TextViews
 * exposed as fields. The inflate overloads inflate the layout and pass its root to bind, which can
 * also wrap a tree built elsewhere. bind creates an instance only after every ID resolves.
 * Otherwise it throws a NullPointerException carrying the resource name of the first ID that did
 * not resolve.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class DialogMessageConfirmationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView confirmDialogCancel;

  @NonNull
  public final TextView confirmDialogConfirm;

  @NonNull
  public final TextView confirmDialogMessage;

  @NonNull
  public final TextView confirmDialogTitle;

  /**
   * Only bind calls this, so the four TextView fields are always non-null.
   */
  private DialogMessageConfirmationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView confirmDialogCancel, @NonNull TextView confirmDialogConfirm,
      @NonNull TextView confirmDialogMessage, @NonNull TextView confirmDialogTitle) {
    this.rootView = rootView;
    this.confirmDialogCancel = confirmDialogCancel;
    this.confirmDialogConfirm = confirmDialogConfirm;
    this.confirmDialogMessage = confirmDialogMessage;
    this.confirmDialogTitle = confirmDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view itself; the parent only shapes layout params. A true
   * attachToParent with a null parent fails at addView.
   */
  @NonNull
  public static DialogMessageConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_message_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageConfirmationBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The block exits either by returning the finished binding or by a break to the throw, which
    // reads id to report the failing view. For example, if confirmDialogMessage is absent, the
    // first two checks pass and the third breaks.
    missingId: {
      id = R.id.confirmDialogCancel;
      TextView confirmDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (confirmDialogCancel == null) {
        break missingId;
      }

      id = R.id.confirmDialogConfirm;
      TextView confirmDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (confirmDialogConfirm == null) {
        break missingId;
      }

      id = R.id.confirmDialogMessage;
      TextView confirmDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (confirmDialogMessage == null) {
        break missingId;
      }

      id = R.id.confirmDialogTitle;
      TextView confirmDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (confirmDialogTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout.
      return new DialogMessageConfirmationBinding((LinearLayout) rootView, confirmDialogCancel,
          confirmDialogConfirm, confirmDialogMessage, confirmDialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
