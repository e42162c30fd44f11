/*
 * Binds view_audit_page_loading: a LinearLayout root, also exposed as auditEntryLoading,
 * containing a ProgressBar, a title text and a back bar. Both inflate overloads finish in bind.
 * bind wraps the back view in a ViewBackBinding and returns an instance only after all three
 * lookups succeed.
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

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBackBinding;

public final class ViewAuditPageLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout auditEntryLoading;

  @NonNull
  public final ProgressBar auditEntryProgress;

  @NonNull
  public final TextView auditLoadingTitle;

  @NonNull
  public final ViewBackBinding back;

  private ViewAuditPageLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout auditEntryLoading, @NonNull ProgressBar auditEntryProgress,
      @NonNull TextView auditLoadingTitle, @NonNull ViewBackBinding back) {
    this.rootView = rootView;
    this.auditEntryLoading = auditEntryLoading;
    this.auditEntryProgress = auditEntryProgress;
    this.auditLoadingTitle = auditLoadingTitle;
    this.back = back;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditPageLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditPageLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only provides layout params. A true flag attaches here
    // through addView, which needs parent non-null.
    View root = inflater.inflate(R.layout.view_audit_page_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditPageLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast once here as auditEntryLoading and again for the constructor, so both
      // fields hold the same view. A root that is not a LinearLayout throws ClassCastException at
      // this first cast.
      LinearLayout auditEntryLoading = (LinearLayout) rootView;

      id = R.id.auditEntryProgress;
      ProgressBar auditEntryProgress = ViewBindings.findChildViewById(rootView, id);
      if (auditEntryProgress == null) {
        break missingId;
      }

      id = R.id.auditLoadingTitle;
      TextView auditLoadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (auditLoadingTitle == null) {
        break missingId;
      }

      id = R.id.back;
      // Kept as a plain View since only ViewBackBinding.bind needs it; the stored field is that
      // nested binding.
      View back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }
      ViewBackBinding backBinding = ViewBackBinding.bind(back);

      return new ViewAuditPageLoadingBinding((LinearLayout) rootView, auditEntryLoading,
          auditEntryProgress, auditLoadingTitle, backBinding);
    }
    // Reached with id on the first absent child; for example, R.id.auditLoadingTitle when the
    // progress bar is present but the title is not. Its resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
