/*
 * Binds the dialog_image_actions layout and exposes its five required TextView children as fields.
 * The inflate overloads create the view tree and delegate to bind. bind checks each ID in a fixed
 * order, builds the binding only when all five are found, and otherwise throws a
 * NullPointerException naming the missing one. The root must be a LinearLayout.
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

public final class DialogImageActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView imageActionCancel;

  @NonNull
  public final TextView imageActionPrimary;

  @NonNull
  public final TextView imageActionSecondary;

  @NonNull
  public final TextView imageActionSubtitle;

  @NonNull
  public final TextView imageActionTitle;

  /**
   * Private, so every instance comes from bind with all five views already found.
   */
  private DialogImageActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView imageActionCancel, @NonNull TextView imageActionPrimary,
      @NonNull TextView imageActionSecondary, @NonNull TextView imageActionSubtitle,
      @NonNull TextView imageActionTitle) {
    this.rootView = rootView;
    this.imageActionCancel = imageActionCancel;
    this.imageActionPrimary = imageActionPrimary;
    this.imageActionSecondary = imageActionSecondary;
    this.imageActionSubtitle = imageActionSubtitle;
    this.imageActionTitle = imageActionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater keeps the returned root as the layout's own root. Attachment, if
   * requested, is done with addView on a parent that must not be null.
   */
  @NonNull
  public static DialogImageActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_image_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageActionsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The lookups search only the children of rootView. A rootView that is not a ViewGroup
    // therefore fails the first check, and the error names imageActionCancel.
    missingId: {
      id = R.id.imageActionCancel;
      TextView imageActionCancel = ViewBindings.findChildViewById(rootView, id);
      if (imageActionCancel == null) {
        break missingId;
      }

      id = R.id.imageActionPrimary;
      TextView imageActionPrimary = ViewBindings.findChildViewById(rootView, id);
      if (imageActionPrimary == null) {
        break missingId;
      }

      id = R.id.imageActionSecondary;
      TextView imageActionSecondary = ViewBindings.findChildViewById(rootView, id);
      if (imageActionSecondary == null) {
        break missingId;
      }

      id = R.id.imageActionSubtitle;
      TextView imageActionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (imageActionSubtitle == null) {
        break missingId;
      }

      id = R.id.imageActionTitle;
      TextView imageActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageActionTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups returned a view. The cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new DialogImageActionsBinding((LinearLayout) rootView, imageActionCancel,
          imageActionPrimary, imageActionSecondary, imageActionSubtitle, imageActionTitle);
    }
    // Runs only after a break, with id holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
