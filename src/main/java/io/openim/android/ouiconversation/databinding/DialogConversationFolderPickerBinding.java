/*
 * Binds the dialog_conversation_folder_picker layout, whose LinearLayout root holds three required
 * children exposed as typed fields. The inflate overloads build the tree and pass it to bind. bind
 * returns a binding only when all three IDs resolve, and otherwise throws with the resource name
 * of the first ID that failed.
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

public final class DialogConversationFolderPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView conversationName;

  @NonNull
  public final LinearLayout createFolder;

  @NonNull
  public final LinearLayout folderList;

  private DialogConversationFolderPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView conversationName, @NonNull LinearLayout createFolder,
      @NonNull LinearLayout folderList) {
    this.rootView = rootView;
    this.conversationName = conversationName;
    this.createFolder = createFolder;
    this.folderList = folderList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConversationFolderPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent with a null parent fails at addView. The inflater itself never attaches, so the
   * returned binding always wraps the layout's root.
   */
  @NonNull
  public static DialogConversationFolderPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_conversation_folder_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConversationFolderPickerBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in the order of the fields, so when several views are missing, conversationName
    // is reported before createFolder and createFolder before folderList.
    missingId: {
      id = R.id.conversationName;
      TextView conversationName = ViewBindings.findChildViewById(rootView, id);
      if (conversationName == null) {
        break missingId;
      }

      id = R.id.createFolder;
      LinearLayout createFolder = ViewBindings.findChildViewById(rootView, id);
      if (createFolder == null) {
        break missingId;
      }

      id = R.id.folderList;
      LinearLayout folderList = ViewBindings.findChildViewById(rootView, id);
      if (folderList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout must use that type at its top level.
      return new DialogConversationFolderPickerBinding((LinearLayout) rootView, conversationName,
          createFolder, folderList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
