/*
 * Gives the audit-user-conversations screen typed access to its list container, included back bar
 * and title, so callers avoid repeated findViewById calls. Both inflate methods end in bind, and a
 * caller holding an already inflated tree can call bind directly. bind resolves every view or
 * throws, then builds a holder whose fields never change.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public final class ActivityMessageAuditUserConversationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout auditUserList;

  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final TextView title;

  private ActivityMessageAuditUserConversationsBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout auditUserList, @NonNull ViewBackBinding back,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.auditUserList = auditUserList;
    this.back = back;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageAuditUserConversationsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageAuditUserConversationsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params can be resolved; attaching happens by
    // hand below, so parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_message_audit_user_conversations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageAuditUserConversationsBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so a break out of the labeled block lets the error
    // name exactly that view; lookups run top to bottom, so the first missing view is the one
    // reported.
    int id;
    missingId: {
      id = R.id.auditUserList;
      FrameLayout auditUserList = ViewBindings.findChildViewById(rootView, id);
      if (auditUserList == null) {
        break missingId;
      }

      id = R.id.back;
      View back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }
      // The back bar is an included layout, so its view is wrapped in its own binding class
      // instead of being stored raw.
      ViewBackBinding backBinding = ViewBackBinding.bind(back);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root fails here with
      // ClassCastException.
      return new ActivityMessageAuditUserConversationsBinding((LinearLayout) rootView,
          auditUserList, backBinding, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
