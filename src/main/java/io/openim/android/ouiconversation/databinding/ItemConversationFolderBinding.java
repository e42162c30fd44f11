/*
 * Binds a conversation folder card: a CardView root with an arrow, an icon container, a name, an
 * EmojiTextView summary and an unread badge. inflate creates the card detached, adds it to the
 * parent only on request, then calls bind. bind finds all five children by ID and throws a
 * NullPointerException naming the first one it cannot find.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouiconversation.R;

public final class ItemConversationFolderBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView folderArrow;

  @NonNull
  public final FrameLayout iconSurface;

  @NonNull
  public final TextView name;

  /**
   * summary is an EmojiTextView from the com.vanniktech.emoji package, not a plain TextView, so
   * the view with this ID must be of that class or the assignment from the lookup fails its cast.
   */
  @NonNull
  public final EmojiTextView summary;

  @NonNull
  public final TextView unreadBadge;

  private ItemConversationFolderBinding(@NonNull CardView rootView,
      @NonNull ImageView folderArrow, @NonNull FrameLayout iconSurface, @NonNull TextView name,
      @NonNull EmojiTextView summary, @NonNull TextView unreadBadge) {
    this.rootView = rootView;
    this.folderArrow = folderArrow;
    this.iconSurface = iconSurface;
    this.name = name;
    this.summary = summary;
    this.unreadBadge = unreadBadge;
  }

  @NonNull
  public static ItemConversationFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conversation_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationFolderBinding bind(@NonNull View rootView) {
    int id;
    // Five lookups run in field order; e.g. if name is absent, the block exits after folderArrow
    // and iconSurface succeed, id equals R.id.name, and summary and unreadBadge are not searched.
    missingId: {
      id = R.id.folderArrow;
      ImageView folderArrow = ViewBindings.findChildViewById(rootView, id);
      if (folderArrow == null) {
        break missingId;
      }

      id = R.id.iconSurface;
      FrameLayout iconSurface = ViewBindings.findChildViewById(rootView, id);
      if (iconSurface == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.summary;
      EmojiTextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      TextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      // The root must be a CardView; binding any other root type throws ClassCastException here.
      return new ItemConversationFolderBinding((CardView) rootView, folderArrow, iconSurface, name,
          summary, unreadBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  @Override
  public CardView getRoot() {
    return rootView;
  }
}
