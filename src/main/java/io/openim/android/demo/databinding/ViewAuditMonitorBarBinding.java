/*
 * Binds the view_audit_monitor_bar layout, a LinearLayout with an action image and a hint text, to
 * two final fields. The inflate overloads and direct calls all end in bind, which returns an
 * instance only if both children are found.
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

import io.openim.android.demo.R;

public final class ViewAuditMonitorBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView monitorAction;

  @NonNull
  public final TextView monitorHint;

  private ViewAuditMonitorBarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView monitorAction, @NonNull TextView monitorHint) {
    this.rootView = rootView;
    this.monitorAction = monitorAction;
    this.monitorHint = monitorHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditMonitorBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditMonitorBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView after inflation, never by the inflater, so a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_audit_monitor_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditMonitorBarBinding bind(@NonNull View rootView) {
    int id;
    // With two lookups there are three outcomes: both found; monitorAction missing, so monitorHint
    // is never looked up; or only monitorHint missing. The id left in place decides which name the
    // exception reports.
    missingId: {
      id = R.id.monitorAction;
      ImageView monitorAction = ViewBindings.findChildViewById(rootView, id);
      if (monitorAction == null) {
        break missingId;
      }

      id = R.id.monitorHint;
      TextView monitorHint = ViewBindings.findChildViewById(rootView, id);
      if (monitorHint == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new ViewAuditMonitorBarBinding((LinearLayout) rootView, monitorAction, monitorHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
