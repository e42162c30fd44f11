/*
 * Binds the item_conversation_list layout to typed fields, so callers reach its child views
 * without doing their own lookups. Callers get an instance from one of the two inflate methods, or
 * from bind for a view that is already inflated. Both inflate paths end in bind, which is the only
 * caller of the private constructor. bind looks up each required id under the root and wraps the
 * badge view in its own ViewBadgeBinding. If any id is absent it throws a NullPointerException
 * naming the first one it could not find. Every field is final and set once, so a binding stays
 * tied to the one view tree it was built from.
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

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.databinding.ViewBadgeBinding;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ItemConversationListBinding implements ViewBinding {
  /**
   * The inflated root itself, kept private and exposed only through getRoot. bind casts the passed
   * view to LinearLayout, so a layout whose root is another type fails with ClassCastException
   * rather than the missing-id error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  /**
   * This is not a plain view but the nested binding that ViewBadgeBinding.bind builds over the
   * view with id badge, so the badge's own children are reached through this object.
   */
  @NonNull
  public final ViewBadgeBinding badge;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final LinearLayout conversationContent;

  @NonNull
  public final View conversationDivider;

  @NonNull
  public final ImageView deliveryReceipt;

  @NonNull
  public final EmojiTextView lastMsg;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final ImageView noDisturbIc;

  @NonNull
  public final View noDisturbTips;

  @NonNull
  public final TextView officialBadge;

  @NonNull
  public final TextView onlineBadge;

  @NonNull
  public final ImageView setTop;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView time;

  private ItemConversationListBinding(@NonNull LinearLayout rootView, @NonNull AvatarImage avatar,
      @NonNull ViewBadgeBinding badge, @NonNull LinearLayout bottom,
      @NonNull LinearLayout conversationContent, @NonNull View conversationDivider,
      @NonNull ImageView deliveryReceipt, @NonNull EmojiTextView lastMsg,
      @NonNull TextView nickName, @NonNull ImageView noDisturbIc, @NonNull View noDisturbTips,
      @NonNull TextView officialBadge, @NonNull TextView onlineBadge, @NonNull ImageView setTop,
      @NonNull View statusDot, @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.bottom = bottom;
    this.conversationContent = conversationContent;
    this.conversationDivider = conversationDivider;
    this.deliveryReceipt = deliveryReceipt;
    this.lastMsg = lastMsg;
    this.nickName = nickName;
    this.noDisturbIc = noDisturbIc;
    this.noDisturbTips = noDisturbTips;
    this.officialBadge = officialBadge;
    this.onlineBadge = onlineBadge;
    this.setTop = setTop;
    this.statusDot = statusDot;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form with no parent: the root's layout params are not resolved against any container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, so the returned view is always the layout root
    // that bind needs. parent is passed only so the root's layout params are built for it, and the
    // requested attach is done by hand below.
    View root = inflater.inflate(R.layout.item_conversation_list, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationListBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after any break, it still holds the id of
    // the lookup that failed; the error message below resolves it to a name.
    int id;
    missingId: {
      // Each step sets id before its lookup, so the order of lookups decides which id is reported.
      // For example, if both avatar and time are absent, the message names avatar.
      id = R.id.avatar;
      // findChildViewById searches the children of rootView, not rootView itself.
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.badge;
      View badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }
      // The badge view is bound only after its null check, so ViewBadgeBinding.bind never receives
      // null. Any failure inside it comes from that nested binding's own lookups.
      ViewBadgeBinding binding_badge = ViewBadgeBinding.bind(badge);

      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.conversationContent;
      LinearLayout conversationContent = ViewBindings.findChildViewById(rootView, id);
      if (conversationContent == null) {
        break missingId;
      }

      id = R.id.conversationDivider;
      View conversationDivider = ViewBindings.findChildViewById(rootView, id);
      if (conversationDivider == null) {
        break missingId;
      }

      id = R.id.deliveryReceipt;
      ImageView deliveryReceipt = ViewBindings.findChildViewById(rootView, id);
      if (deliveryReceipt == null) {
        break missingId;
      }

      id = R.id.lastMsg;
      EmojiTextView lastMsg = ViewBindings.findChildViewById(rootView, id);
      if (lastMsg == null) {
        break missingId;
      }

      id = R.id.nickName;
      TextView nickName = ViewBindings.findChildViewById(rootView, id);
      if (nickName == null) {
        break missingId;
      }

      id = R.id.noDisturbIc;
      ImageView noDisturbIc = ViewBindings.findChildViewById(rootView, id);
      if (noDisturbIc == null) {
        break missingId;
      }

      id = R.id.noDisturbTips;
      View noDisturbTips = ViewBindings.findChildViewById(rootView, id);
      if (noDisturbTips == null) {
        break missingId;
      }

      id = R.id.officialBadge;
      TextView officialBadge = ViewBindings.findChildViewById(rootView, id);
      if (officialBadge == null) {
        break missingId;
      }

      id = R.id.onlineBadge;
      TextView onlineBadge = ViewBindings.findChildViewById(rootView, id);
      if (onlineBadge == null) {
        break missingId;
      }

      id = R.id.setTop;
      ImageView setTop = ViewBindings.findChildViewById(rootView, id);
      if (setTop == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups have succeeded.
      return new ItemConversationListBinding((LinearLayout) rootView, avatar, binding_badge, bottom,
          conversationContent, conversationDivider, deliveryReceipt, lastMsg, nickName, noDisturbIc,
          noDisturbTips, officialBadge, onlineBadge, setTop, statusDot, time);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception names the
    // missing view; for example, an absent time view is reported under R.id.time's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
