/*
 * Binds the dialog_delete_message layout and holds six required child views, including one
 * CheckBox, as typed fields. The inflate overloads inflate the layout without attaching it, attach
 * it separately if asked, and then call bind. bind resolves each ID in turn and constructs the
 * binding only when none is null. If an ID is missing, it throws a NullPointerException naming
 * that ID.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class DialogDeleteMessageBinding implements ViewBinding {
  /**
   * The root is kept private and returned by getRoot, which is the view a caller sets as the
   * dialog's content.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deleteDialogCancel;

  @NonNull
  public final TextView deleteDialogConfirm;

  @NonNull
  public final TextView deleteDialogTitle;

  @NonNull
  public final CheckBox deleteForPeer;

  @NonNull
  public final TextView deleteForPeerHint;

  @NonNull
  public final LinearLayout deleteForPeerOption;

  /**
   * Callers cannot construct this directly; bind is the only caller and has already checked every
   * argument for null.
   */
  private DialogDeleteMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deleteDialogCancel, @NonNull TextView deleteDialogConfirm,
      @NonNull TextView deleteDialogTitle, @NonNull CheckBox deleteForPeer,
      @NonNull TextView deleteForPeerHint, @NonNull LinearLayout deleteForPeerOption) {
    this.rootView = rootView;
    this.deleteDialogCancel = deleteDialogCancel;
    this.deleteDialogConfirm = deleteDialogConfirm;
    this.deleteDialogTitle = deleteDialogTitle;
    this.deleteForPeer = deleteForPeer;
    this.deleteForPeerHint = deleteForPeerHint;
    this.deleteForPeerOption = deleteForPeerOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to build layout params during inflation. When attachToParent is true,
   * the parent must be non-null because addView is called on it directly.
   */
  @NonNull
  public static DialogDeleteMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_delete_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed check breaks to the throw below, and id still holds the ID that just failed. For
    // example, a layout without deleteForPeerHint passes the first four checks and is then
    // reported as missing that one.
    missingId: {
      id = R.id.deleteDialogCancel;
      TextView deleteDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (deleteDialogCancel == null) {
        break missingId;
      }

      id = R.id.deleteDialogConfirm;
      TextView deleteDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (deleteDialogConfirm == null) {
        break missingId;
      }

      id = R.id.deleteDialogTitle;
      TextView deleteDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (deleteDialogTitle == null) {
        break missingId;
      }

      id = R.id.deleteForPeer;
      // The generic lookup casts on assignment, so a view with this ID that is not a CheckBox
      // throws ClassCastException instead of the missing-view error.
      CheckBox deleteForPeer = ViewBindings.findChildViewById(rootView, id);
      if (deleteForPeer == null) {
        break missingId;
      }

      id = R.id.deleteForPeerHint;
      TextView deleteForPeerHint = ViewBindings.findChildViewById(rootView, id);
      if (deleteForPeerHint == null) {
        break missingId;
      }

      id = R.id.deleteForPeerOption;
      LinearLayout deleteForPeerOption = ViewBindings.findChildViewById(rootView, id);
      if (deleteForPeerOption == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogDeleteMessageBinding((LinearLayout) rootView, deleteDialogCancel,
          deleteDialogConfirm, deleteDialogTitle, deleteForPeer, deleteForPeerHint,
          deleteForPeerOption);
    }
    // getResourceName yields the package:type/name form of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
