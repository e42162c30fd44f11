/*
 * Binds the view_audit_contact_policy layout: a LinearLayout root with a title, a status text, a
 * ProgressBar and a SwitchMaterial. bind is the single place instances are made; both inflate
 * overloads inflate the layout and then call it. It throws instead of returning a partly filled
 * binding.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;

public final class ViewAuditContactPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar auditContactLoading;

  @NonNull
  public final TextView auditContactStatus;

  @NonNull
  public final SwitchMaterial auditContactSwitch;

  @NonNull
  public final TextView auditContactTitle;

  private ViewAuditContactPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar auditContactLoading, @NonNull TextView auditContactStatus,
      @NonNull SwitchMaterial auditContactSwitch, @NonNull TextView auditContactTitle) {
    this.rootView = rootView;
    this.auditContactLoading = auditContactLoading;
    this.auditContactStatus = auditContactStatus;
    this.auditContactSwitch = auditContactSwitch;
    this.auditContactTitle = auditContactTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditContactPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditContactPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed for layout params only; the attachToParent branch attaches by hand and
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.view_audit_contact_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditContactPolicyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go loading, status, switch, title. The first null breaks the block with id left on
    // that child, and the code after the block reports it.
    missingId: {
      id = R.id.auditContactLoading;
      ProgressBar auditContactLoading = ViewBindings.findChildViewById(rootView, id);
      if (auditContactLoading == null) {
        break missingId;
      }

      id = R.id.auditContactStatus;
      TextView auditContactStatus = ViewBindings.findChildViewById(rootView, id);
      if (auditContactStatus == null) {
        break missingId;
      }

      id = R.id.auditContactSwitch;
      // The generic lookup takes SwitchMaterial from the variable's type, so a view with this id
      // of another class throws ClassCastException here instead of reaching the missing-view path.
      SwitchMaterial auditContactSwitch = ViewBindings.findChildViewById(rootView, id);
      if (auditContactSwitch == null) {
        break missingId;
      }

      id = R.id.auditContactTitle;
      TextView auditContactTitle = ViewBindings.findChildViewById(rootView, id);
      if (auditContactTitle == null) {
        break missingId;
      }

      return new ViewAuditContactPolicyBinding((LinearLayout) rootView, auditContactLoading,
          auditContactStatus, auditContactSwitch, auditContactTitle);
    }
    // getResourceName resolves the stored id to its package:type/entry name. If the root's
    // resources cannot resolve it, that call throws Resources.NotFoundException before the message
    // is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
