/*
 * Binds view_audit_conversation_loading, whose LinearLayout root also serves as the
 * auditEntryLoading field and holds a ProgressBar and a back bar. Both inflate overloads call
 * bind. bind wraps the back view in its own ViewBackBinding, so callers reach it through back.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public final class ViewAuditConversationLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout auditEntryLoading;

  @NonNull
  public final ProgressBar auditEntryProgress;

  @NonNull
  public final ViewBackBinding back;

  private ViewAuditConversationLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout auditEntryLoading, @NonNull ProgressBar auditEntryProgress,
      @NonNull ViewBackBinding back) {
    this.rootView = rootView;
    this.auditEntryLoading = auditEntryLoading;
    this.auditEntryProgress = auditEntryProgress;
    this.back = back;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditConversationLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditConversationLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, using parent only for layout params, then attaches by hand when asked,
    // which needs parent non-null.
    View root = inflater.inflate(R.layout.view_audit_conversation_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditConversationLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No lookup is needed for auditEntryLoading because it is the root itself, so
      // auditEntryLoading and getRoot return the same view. A root that is not a LinearLayout
      // throws ClassCastException here before any id is checked.
      LinearLayout auditEntryLoading = (LinearLayout) rootView;

      id = R.id.auditEntryProgress;
      ProgressBar auditEntryProgress = ViewBindings.findChildViewById(rootView, id);
      if (auditEntryProgress == null) {
        break missingId;
      }

      id = R.id.back;
      // Fetched as a plain View because only ViewBackBinding.bind needs it; this binding stores
      // the result of that call, not the View.
      View back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }
      ViewBackBinding backBinding = ViewBackBinding.bind(back);

      return new ViewAuditConversationLoadingBinding((LinearLayout) rootView, auditEntryLoading,
          auditEntryProgress, backBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
