/*
 * Binds the card message layout: a LinearLayout root with an AvatarImage, a MessageMetaView and
 * three TextViews. inflate hands the tree to bind, which resolves the five children in order and
 * throws NullPointerException naming the first absent one. An instance therefore always holds five
 * non-null views.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ViewCardMessageBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final AvatarImage cardAvatar;

  public final MessageMetaView cardMessageMeta;

  public final TextView displayName;

  public final TextView footer;

  public final TextView userId;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private ViewCardMessageBinding(LinearLayout rootView, AvatarImage cardAvatar,
      MessageMetaView cardMessageMeta, TextView displayName, TextView footer, TextView userId) {
    this.rootView = rootView;
    this.cardAvatar = cardAvatar;
    this.cardMessageMeta = cardMessageMeta;
    this.displayName = displayName;
    this.footer = footer;
    this.userId = userId;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ViewCardMessageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached so that the inflated root reaches bind, then attaches it if asked. A null
   * parent with attachToParent true fails at addView.
   */
  public static ViewCardMessageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_card_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run cardAvatar, cardMessageMeta, displayName, footer, userId. The exception names the
   * first missing one in that order, since id is set just before each lookup.
   */
  public static ViewCardMessageBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.cardAvatar;
      AvatarImage cardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatar == null) {
        break missingId;
      }

      id = R.id.cardMessageMeta;
      MessageMetaView cardMessageMeta = ViewBindings.findChildViewById(rootView, id);
      if (cardMessageMeta == null) {
        break missingId;
      }

      id = R.id.displayName;
      TextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.userId;
      TextView userId = ViewBindings.findChildViewById(rootView, id);
      if (userId == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and otherwise throws ClassCastException.
      return new ViewCardMessageBinding((LinearLayout) rootView, cardAvatar, cardMessageMeta,
          displayName, footer, userId);
    }
    // Turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
