/*
 * Wraps the dialog_password_setup_success layout so callers get its five child views as typed
 * fields instead of repeated id lookups. Both inflate overloads end in bind. bind checks the
 * children in a fixed alphabetical id order, mixing two TextViews and two ImageViews with the
 * final TextView, and builds the binding only when all five are present. If any child is absent it
 * throws a NullPointerException carrying the resource name of the first missing id. A root that is
 * not a MaterialCardView fails at the cast instead.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.openim.android.demo.R;

public final class DialogPasswordSetupSuccessBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView passwordSuccessConfirm;

  @NonNull
  public final ImageView passwordSuccessCopyId;

  @NonNull
  public final ImageView passwordSuccessCopyPassword;

  @NonNull
  public final TextView passwordSuccessId;

  @NonNull
  public final TextView passwordSuccessPassword;

  /**
   * Receives views that bind has already checked for null; the constructor stores them without
   * further checks.
   */
  private DialogPasswordSetupSuccessBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView passwordSuccessConfirm, @NonNull ImageView passwordSuccessCopyId,
      @NonNull ImageView passwordSuccessCopyPassword, @NonNull TextView passwordSuccessId,
      @NonNull TextView passwordSuccessPassword) {
    this.rootView = rootView;
    this.passwordSuccessConfirm = passwordSuccessConfirm;
    this.passwordSuccessCopyId = passwordSuccessCopyId;
    this.passwordSuccessCopyPassword = passwordSuccessCopyPassword;
    this.passwordSuccessId = passwordSuccessId;
    this.passwordSuccessPassword = passwordSuccessPassword;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordSetupSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordSetupSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root, not parent; when attachToParent
    // is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_password_setup_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordSetupSuccessBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.passwordSuccessConfirm;
      TextView passwordSuccessConfirm = ViewBindings.findChildViewById(rootView, id);
      if (passwordSuccessConfirm == null) {
        break missingId;
      }

      id = R.id.passwordSuccessCopyId;
      ImageView passwordSuccessCopyId = ViewBindings.findChildViewById(rootView, id);
      if (passwordSuccessCopyId == null) {
        break missingId;
      }

      id = R.id.passwordSuccessCopyPassword;
      ImageView passwordSuccessCopyPassword = ViewBindings.findChildViewById(rootView, id);
      if (passwordSuccessCopyPassword == null) {
        break missingId;
      }

      id = R.id.passwordSuccessId;
      TextView passwordSuccessId = ViewBindings.findChildViewById(rootView, id);
      if (passwordSuccessId == null) {
        break missingId;
      }

      id = R.id.passwordSuccessPassword;
      TextView passwordSuccessPassword = ViewBindings.findChildViewById(rootView, id);
      if (passwordSuccessPassword == null) {
        break missingId;
      }

      return new DialogPasswordSetupSuccessBinding((MaterialCardView) rootView,
          passwordSuccessConfirm, passwordSuccessCopyId, passwordSuccessCopyPassword,
          passwordSuccessId, passwordSuccessPassword);
    }
    // Reached only through a break, with id holding the first lookup that returned null. For
    // example, if the confirm and both copy views are found but passwordSuccessId is not, the
    // message names that id. getResourceName yields the full package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
