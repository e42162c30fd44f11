/*
 * Exposes the children of the popup_audit_conversation_actions layout as typed fields: a title and
 * subtitle plus four action text views for group, mark, notification and pin. Inflating through
 * either overload, or binding an existing root, runs through bind. bind resolves the six ids in
 * order and returns an instance only when each is found; otherwise it throws, naming the first id
 * that was not.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

public final class PopupAuditConversationActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView groupAction;

  @NonNull
  public final TextView markAction;

  @NonNull
  public final TextView menuSubtitle;

  @NonNull
  public final TextView menuTitle;

  @NonNull
  public final TextView notificationAction;

  @NonNull
  public final TextView pinAction;

  private PopupAuditConversationActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView groupAction, @NonNull TextView markAction, @NonNull TextView menuSubtitle,
      @NonNull TextView menuTitle, @NonNull TextView notificationAction,
      @NonNull TextView pinAction) {
    this.rootView = rootView;
    this.groupAction = groupAction;
    this.markAction = markAction;
    this.menuSubtitle = menuSubtitle;
    this.menuTitle = menuTitle;
    this.notificationAction = notificationAction;
    this.pinAction = pinAction;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupAuditConversationActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the returned root gets no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupAuditConversationActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; a true flag adds the root to parent here, so
    // parent must not be null.
    View root = inflater.inflate(R.layout.popup_audit_conversation_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupAuditConversationActionsBinding bind(@NonNull View rootView) {
    int id;
    // The break label lets the six checks share one failure path. Because id is reassigned before
    // each lookup, that path reports the lookup that returned null; for example, a missing
    // pinAction after five successes reports pinAction.
    missingId: {
      id = R.id.groupAction;
      TextView groupAction = ViewBindings.findChildViewById(rootView, id);
      if (groupAction == null) {
        break missingId;
      }

      id = R.id.markAction;
      TextView markAction = ViewBindings.findChildViewById(rootView, id);
      if (markAction == null) {
        break missingId;
      }

      id = R.id.menuSubtitle;
      TextView menuSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (menuSubtitle == null) {
        break missingId;
      }

      id = R.id.menuTitle;
      TextView menuTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuTitle == null) {
        break missingId;
      }

      id = R.id.notificationAction;
      TextView notificationAction = ViewBindings.findChildViewById(rootView, id);
      if (notificationAction == null) {
        break missingId;
      }

      id = R.id.pinAction;
      TextView pinAction = ViewBindings.findChildViewById(rootView, id);
      if (pinAction == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; the six found children are stored as they are,
      // with no further checks.
      return new PopupAuditConversationActionsBinding((LinearLayout) rootView, groupAction, markAction,
          menuSubtitle, menuTitle, notificationAction, pinAction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
