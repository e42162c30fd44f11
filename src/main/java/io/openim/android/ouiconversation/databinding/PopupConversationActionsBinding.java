/*
 * Binds the conversation action popup: a FrameLayout root containing an action panel, four
 * AppCompatTextView entries and two plain View children, pointer and scrim. inflate always defers
 * to bind. bind resolves the seven children in declaration order and throws on the first one not
 * found, so an instance exists only when the layout supplies all of them. The constructor just
 * stores what bind found.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class PopupConversationActionsBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final LinearLayout actionPanel;

  public final AppCompatTextView delete;

  public final AppCompatTextView markRead;

  public final AppCompatTextView moveToFolder;

  public final AppCompatTextView pin;

  /**
   * pointer and scrim are typed as plain View, so any view class under these ids passes the lookup
   * without a ClassCastException.
   */
  public final View pointer;

  public final View scrim;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private PopupConversationActionsBinding(FrameLayout rootView, LinearLayout actionPanel,
      AppCompatTextView delete, AppCompatTextView markRead, AppCompatTextView moveToFolder,
      AppCompatTextView pin, View pointer, View scrim) {
    this.rootView = rootView;
    this.actionPanel = actionPanel;
    this.delete = delete;
    this.markRead = markRead;
    this.moveToFolder = moveToFolder;
    this.pin = pin;
    this.pointer = pointer;
    this.scrim = scrim;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static PopupConversationActionsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and attaches by hand, so bind gets the popup root rather than
   * the parent. A null parent with attachToParent true fails at addView.
   */
  public static PopupConversationActionsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_conversation_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order fixes which id is reported. For example, if both markRead and pin are absent,
   * markRead is checked first, so the break happens there with id equal to R.id.markRead, and pin
   * is never looked up.
   */
  public static PopupConversationActionsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.actionPanel;
      LinearLayout actionPanel = ViewBindings.findChildViewById(rootView, id);
      if (actionPanel == null) {
        break missingId;
      }

      id = R.id.delete;
      AppCompatTextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.markRead;
      AppCompatTextView markRead = ViewBindings.findChildViewById(rootView, id);
      if (markRead == null) {
        break missingId;
      }

      id = R.id.moveToFolder;
      AppCompatTextView moveToFolder = ViewBindings.findChildViewById(rootView, id);
      if (moveToFolder == null) {
        break missingId;
      }

      id = R.id.pin;
      AppCompatTextView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.pointer;
      View pointer = ViewBindings.findChildViewById(rootView, id);
      if (pointer == null) {
        break missingId;
      }

      id = R.id.scrim;
      View scrim = ViewBindings.findChildViewById(rootView, id);
      if (scrim == null) {
        break missingId;
      }

      // All seven views were found. The cast fails with ClassCastException if the layout root is
      // not a FrameLayout.
      return new PopupConversationActionsBinding((FrameLayout) rootView, actionPanel, delete,
          markRead, moveToFolder, pin, pointer, scrim);
    }
    // Reached only through a break, with id still holding the failed lookup's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
