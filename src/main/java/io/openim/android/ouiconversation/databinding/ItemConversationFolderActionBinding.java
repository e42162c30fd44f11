/*
 * Binds one row of the conversation folder action list: a LinearLayout root with an action icon, a
 * check ImageView and a folder name TextView. Rows are inflated detached, optionally added to a
 * parent, then bound by finding the three children by ID.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class ItemConversationFolderActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * actionIcon and folderCheck are both ImageViews, told apart only by their IDs.
   */
  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final ImageView folderCheck;

  @NonNull
  public final TextView folderName;

  private ItemConversationFolderActionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView actionIcon, @NonNull ImageView folderCheck, @NonNull TextView folderName) {
    this.rootView = rootView;
    this.actionIcon = actionIcon;
    this.folderCheck = folderCheck;
    this.folderName = folderName;
  }

  @NonNull
  public static ItemConversationFolderActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationFolderActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conversation_folder_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationFolderActionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order actionIcon, folderCheck, folderName and stop at the first miss with
    // id still holding that ID; e.g. a row without folderCheck reports folderCheck, and folderName
    // is never searched.
    missingId: {
      id = R.id.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.folderCheck;
      ImageView folderCheck = ViewBindings.findChildViewById(rootView, id);
      if (folderCheck == null) {
        break missingId;
      }

      id = R.id.folderName;
      TextView folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a LinearLayout.
      return new ItemConversationFolderActionBinding((LinearLayout) rootView, actionIcon,
          folderCheck, folderName);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }
}
