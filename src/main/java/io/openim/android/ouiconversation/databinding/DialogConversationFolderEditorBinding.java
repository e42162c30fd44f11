/*
 * Wraps the dialog_conversation_folder_editor layout and exposes its seven child views as typed
 * final fields. An inflate overload builds the tree and hands it to bind, or a caller passes an
 * existing tree to bind directly. bind resolves each ID in declaration order and constructs the
 * binding only when all of them are found; otherwise it throws a NullPointerException that names
 * the first missing ID. The root must be a LinearLayout.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class DialogConversationFolderEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderEditorCancel;

  @NonNull
  public final TextView folderEditorConfirm;

  @NonNull
  public final TextView folderEditorDescription;

  @NonNull
  public final TextView folderEditorError;

  @NonNull
  public final TextView folderEditorTitle;

  @NonNull
  public final TextView folderNameCounter;

  @NonNull
  public final EditText folderNameInput;

  /**
   * Only bind calls this, and only with views it has already checked for null.
   */
  private DialogConversationFolderEditorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView folderEditorCancel, @NonNull TextView folderEditorConfirm,
      @NonNull TextView folderEditorDescription, @NonNull TextView folderEditorError,
      @NonNull TextView folderEditorTitle, @NonNull TextView folderNameCounter,
      @NonNull EditText folderNameInput) {
    this.rootView = rootView;
    this.folderEditorCancel = folderEditorCancel;
    this.folderEditorConfirm = folderEditorConfirm;
    this.folderEditorDescription = folderEditorDescription;
    this.folderEditorError = folderEditorError;
    this.folderEditorTitle = folderEditorTitle;
    this.folderNameCounter = folderNameCounter;
    this.folderNameInput = folderNameInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConversationFolderEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater only for layout params, because attach is always false
   * there. The root is added afterwards with addView when attachToParent is set, and parent must
   * then be non-null.
   */
  @NonNull
  public static DialogConversationFolderEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_conversation_folder_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConversationFolderEditorBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The shared id variable records which lookup is in progress, so a break from any check leaves
    // the failing ID behind for the message below the block.
    missingId: {
      id = R.id.folderEditorCancel;
      TextView folderEditorCancel = ViewBindings.findChildViewById(rootView, id);
      if (folderEditorCancel == null) {
        break missingId;
      }

      id = R.id.folderEditorConfirm;
      TextView folderEditorConfirm = ViewBindings.findChildViewById(rootView, id);
      if (folderEditorConfirm == null) {
        break missingId;
      }

      id = R.id.folderEditorDescription;
      TextView folderEditorDescription = ViewBindings.findChildViewById(rootView, id);
      if (folderEditorDescription == null) {
        break missingId;
      }

      id = R.id.folderEditorError;
      TextView folderEditorError = ViewBindings.findChildViewById(rootView, id);
      if (folderEditorError == null) {
        break missingId;
      }

      id = R.id.folderEditorTitle;
      TextView folderEditorTitle = ViewBindings.findChildViewById(rootView, id);
      if (folderEditorTitle == null) {
        break missingId;
      }

      id = R.id.folderNameCounter;
      TextView folderNameCounter = ViewBindings.findChildViewById(rootView, id);
      if (folderNameCounter == null) {
        break missingId;
      }

      id = R.id.folderNameInput;
      // The lookup is generic, so the cast to EditText happens on this assignment. A view with
      // this ID of another type throws ClassCastException rather than the missing-view error.
      EditText folderNameInput = ViewBindings.findChildViewById(rootView, id);
      if (folderNameInput == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout and throws ClassCastException
      // otherwise.
      return new DialogConversationFolderEditorBinding((LinearLayout) rootView, folderEditorCancel,
          folderEditorConfirm, folderEditorDescription, folderEditorError, folderEditorTitle,
          folderNameCounter, folderNameInput);
    }
    // Reached only through a break, never after a successful construction.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
