/*
 * Binds the dialog_password_setup_hint layout to typed fields. Either inflate overload builds the
 * view tree and passes its root to bind. bind looks up two TextView children by id. It either
 * returns a binding holding both or throws, naming the first id it could not find. getRoot hands
 * back the MaterialCardView root.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.openim.android.demo.R;

public final class DialogPasswordSetupHintBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView passwordHintAction;

  @NonNull
  public final TextView passwordHintLater;

  /**
   * Private, so every instance comes from bind, which passes only views it has already found under
   * the given root.
   */
  private DialogPasswordSetupHintBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView passwordHintAction, @NonNull TextView passwordHintLater) {
    this.rootView = rootView;
    this.passwordHintAction = passwordHintAction;
    this.passwordHintLater = passwordHintLater;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordSetupHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordSetupHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent, so
    // bind receives the card itself. parent still supplies layout params, and the addView below
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_password_setup_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordSetupHintBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.passwordHintAction;
      TextView passwordHintAction = ViewBindings.findChildViewById(rootView, id);
      if (passwordHintAction == null) {
        break missingId;
      }

      id = R.id.passwordHintLater;
      TextView passwordHintLater = ViewBindings.findChildViewById(rootView, id);
      if (passwordHintLater == null) {
        break missingId;
      }

      return new DialogPasswordSetupHintBinding((MaterialCardView) rootView, passwordHintAction,
          passwordHintLater);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
