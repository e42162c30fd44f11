/*
 * Binds the send-state layout, a RelativeLayout root holding an ImageView and an
 * AVLoadingIndicatorView. inflate always hands the tree to bind, which requires both children
 * before building an instance. Both fields are therefore non-null for the binding's whole life.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.wang.avi.AVLoadingIndicatorView;

import io.openim.android.ouiconversation.R;

public final class LayoutSendStateBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView failedSend;

  public final AVLoadingIndicatorView loading;

  /**
   * bind is the only caller and has already null-checked both views.
   */
  private LayoutSendStateBinding(RelativeLayout rootView, ImageView failedSend,
      AVLoadingIndicatorView loading) {
    this.rootView = rootView;
    this.failedSend = failedSend;
    this.loading = loading;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static LayoutSendStateBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and attaches afterwards, so bind sees the layout root. A null parent with
   * attachToParent true fails at addView.
   */
  public static LayoutSendStateBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_send_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * failedSend is looked up before loading, so when both are missing the exception names
   * failedSend. Because id is reassigned before each lookup, the error path always reports the
   * view that actually failed.
   */
  public static LayoutSendStateBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.failedSend;
      ImageView failedSend = ViewBindings.findChildViewById(rootView, id);
      if (failedSend == null) {
        break missingId;
      }

      id = R.id.loading;
      AVLoadingIndicatorView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      return new LayoutSendStateBinding((RelativeLayout) rootView, failedSend, loading);
    }
    // Converts the failing id to its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
