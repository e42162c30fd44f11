/*
 * Holds direct references to the views of the audit conversation row: two user blocks with avatar,
 * name, id and online marker, plus preview text, time, a count and several badges. Callers get an
 * instance from inflate, which builds the layout and hands its root to bind. bind looks up each
 * required child by id and either builds the holder or throws an error naming the first id it
 * could not find. All fields are final, so one holder can stay with its row and be reused instead
 * of repeating findViewById calls.
 */
package io.openim.android.demo.databinding;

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

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.audit.AuditFriendshipBadge;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * Instances come only from bind, because the constructor is private and every field is final.
 */
public final class ItemMessageAuditConversationBinding implements ViewBinding {
  /**
   * This is the row's root view. bind casts the root to LinearLayout, so the layout root must be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage avatarA;

  @NonNull
  public final AvatarImage avatarB;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView count;

  @NonNull
  public final AuditFriendshipBadge friendshipBadge;

  @NonNull
  public final TextView idA;

  @NonNull
  public final TextView idB;

  @NonNull
  public final TextView interceptOwner;

  @NonNull
  public final TextView nameA;

  @NonNull
  public final TextView nameB;

  @NonNull
  public final View onlineA;

  @NonNull
  public final View onlineB;

  @NonNull
  public final ImageView pinnedIcon;

  @NonNull
  public final EmojiTextView preview;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView unreadBadge;

  @NonNull
  public final LinearLayout userA;

  @NonNull
  public final LinearLayout userB;

  @NonNull
  public final TextView userMarkBadge;

  /**
   * Receives views that bind has already checked for null. It only stores them.
   */
  private ItemMessageAuditConversationBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarImage avatarA, @NonNull AvatarImage avatarB, @NonNull TextView badge,
      @NonNull TextView count, @NonNull AuditFriendshipBadge friendshipBadge, @NonNull TextView idA,
      @NonNull TextView idB, @NonNull TextView interceptOwner, @NonNull TextView nameA,
      @NonNull TextView nameB, @NonNull View onlineA, @NonNull View onlineB,
      @NonNull ImageView pinnedIcon, @NonNull EmojiTextView preview, @NonNull TextView time,
      @NonNull TextView unreadBadge, @NonNull LinearLayout userA, @NonNull LinearLayout userB,
      @NonNull TextView userMarkBadge) {
    this.rootView = rootView;
    this.avatarA = avatarA;
    this.avatarB = avatarB;
    this.badge = badge;
    this.count = count;
    this.friendshipBadge = friendshipBadge;
    this.idA = idA;
    this.idB = idB;
    this.interceptOwner = interceptOwner;
    this.nameA = nameA;
    this.nameB = nameB;
    this.onlineA = onlineA;
    this.onlineB = onlineB;
    this.pinnedIcon = pinnedIcon;
    this.preview = preview;
    this.time = time;
    this.unreadBadge = unreadBadge;
    this.userA = userA;
    this.userB = userB;
    this.userMarkBadge = userMarkBadge;
  }

  /**
   * Returns the view that bind was called with, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to anything.
   */
  @NonNull
  public static ItemMessageAuditConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root gets matching layout params;
   * attachToRoot is always false there. Attaching through the inflater would return the parent
   * instead of the layout root, so the root is added by hand and bind still receives it. When
   * attachToParent is true the parent must not be null, because parent.addView is called on it.
   */
  @NonNull
  public static ItemMessageAuditConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_message_audit_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the nineteen views in field order. The cast to LinearLayout happens only after every
   * lookup succeeds. A wrong root type therefore fails with ClassCastException, not with the
   * missing-view message.
   */
  @NonNull
  public static ItemMessageAuditConversationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id.
    int id;
    // Each step sets id before searching, so a break leaves id at the view that was not found. For
    // example, if avatarA and avatarB exist but badge does not, the block exits with id equal to
    // R.id.badge.
    missingId: {
      id = R.id.avatarA;
      // findChildViewById searches the views under rootView and yields null when none of them has
      // the id. The result is cast to the declared type on assignment.
      AvatarImage avatarA = ViewBindings.findChildViewById(rootView, id);
      if (avatarA == null) {
        break missingId;
      }

      id = R.id.avatarB;
      AvatarImage avatarB = ViewBindings.findChildViewById(rootView, id);
      if (avatarB == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.friendshipBadge;
      AuditFriendshipBadge friendshipBadge = ViewBindings.findChildViewById(rootView, id);
      if (friendshipBadge == null) {
        break missingId;
      }

      id = R.id.idA;
      TextView idA = ViewBindings.findChildViewById(rootView, id);
      if (idA == null) {
        break missingId;
      }

      id = R.id.idB;
      TextView idB = ViewBindings.findChildViewById(rootView, id);
      if (idB == null) {
        break missingId;
      }

      id = R.id.interceptOwner;
      TextView interceptOwner = ViewBindings.findChildViewById(rootView, id);
      if (interceptOwner == null) {
        break missingId;
      }

      id = R.id.nameA;
      TextView nameA = ViewBindings.findChildViewById(rootView, id);
      if (nameA == null) {
        break missingId;
      }

      id = R.id.nameB;
      TextView nameB = ViewBindings.findChildViewById(rootView, id);
      if (nameB == null) {
        break missingId;
      }

      id = R.id.onlineA;
      View onlineA = ViewBindings.findChildViewById(rootView, id);
      if (onlineA == null) {
        break missingId;
      }

      id = R.id.onlineB;
      View onlineB = ViewBindings.findChildViewById(rootView, id);
      if (onlineB == null) {
        break missingId;
      }

      id = R.id.pinnedIcon;
      ImageView pinnedIcon = ViewBindings.findChildViewById(rootView, id);
      if (pinnedIcon == null) {
        break missingId;
      }

      id = R.id.preview;
      EmojiTextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      TextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      id = R.id.userA;
      LinearLayout userA = ViewBindings.findChildViewById(rootView, id);
      if (userA == null) {
        break missingId;
      }

      id = R.id.userB;
      LinearLayout userB = ViewBindings.findChildViewById(rootView, id);
      if (userB == null) {
        break missingId;
      }

      id = R.id.userMarkBadge;
      TextView userMarkBadge = ViewBindings.findChildViewById(rootView, id);
      if (userMarkBadge == null) {
        break missingId;
      }

      // This line runs only when all lookups succeeded. Code after the block runs only after a
      // break.
      return new ItemMessageAuditConversationBinding((LinearLayout) rootView, avatarA, avatarB,
          badge, count, friendshipBadge, idA, idB, interceptOwner, nameA, nameB, onlineA, onlineB,
          pinnedIcon, preview, time, unreadBadge, userA, userB, userMarkBadge);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the layout id rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller never receives a partly filled binding; a layout that lacks a required view
    // always ends here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
