/*
 * Gives typed access to the three text views of the view_audit_history_action layout, a clear
 * action, a scope label and a status label, under a LinearLayout root. Instances are built only by
 * bind, whether it is called directly on an existing tree or through an inflate overload.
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

public final class ViewAuditHistoryActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView auditHistoryClear;

  @NonNull
  public final TextView auditHistoryScope;

  @NonNull
  public final TextView auditHistoryStatus;

  private ViewAuditHistoryActionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView auditHistoryClear, @NonNull TextView auditHistoryScope,
      @NonNull TextView auditHistoryStatus) {
    this.rootView = rootView;
    this.auditHistoryClear = auditHistoryClear;
    this.auditHistoryScope = auditHistoryScope;
    this.auditHistoryStatus = auditHistoryStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditHistoryActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditHistoryActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; parent, if given, only sets layout params. A true flag
    // calls addView on parent below, so parent must then be non-null.
    View root = inflater.inflate(R.layout.view_audit_history_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditHistoryActionBinding bind(@NonNull View rootView) {
    int id;
    // Checks clear, then scope, then status. Because id is updated before each lookup, a missing
    // auditHistoryScope breaks out with id equal to R.id.auditHistoryScope, and the status lookup
    // never runs.
    missingId: {
      id = R.id.auditHistoryClear;
      TextView auditHistoryClear = ViewBindings.findChildViewById(rootView, id);
      if (auditHistoryClear == null) {
        break missingId;
      }

      id = R.id.auditHistoryScope;
      TextView auditHistoryScope = ViewBindings.findChildViewById(rootView, id);
      if (auditHistoryScope == null) {
        break missingId;
      }

      id = R.id.auditHistoryStatus;
      TextView auditHistoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (auditHistoryStatus == null) {
        break missingId;
      }

      return new ViewAuditHistoryActionBinding((LinearLayout) rootView, auditHistoryClear,
          auditHistoryScope, auditHistoryStatus);
    }
    // The message carries the resource name of that first missing id, and the failure is raised as
    // a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
