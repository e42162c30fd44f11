package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;

/**
 * View binding of R.layout.activity_external_share: the back button and the state panel (progress,
 * title, status text, primary and cancel actions).
 */
public final class ActivityExternalShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView cancelAction;

  @NonNull
  public final TextView primaryAction;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView stateTitle;

  @NonNull
  public final TextView status;

  private ActivityExternalShareBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull TextView cancelAction, @NonNull TextView primaryAction,
      @NonNull ProgressBar progress, @NonNull TextView stateTitle, @NonNull TextView status) {
    this.rootView = rootView;
    this.back = back;
    this.cancelAction = cancelAction;
    this.primaryAction = primaryAction;
    this.progress = progress;
    this.stateTitle = stateTitle;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExternalShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExternalShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_external_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExternalShareBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.back;
      ImageView back = rootView.findViewById(id);
      if (back == null) {
        break missingId;
      }
      id = R.id.cancelAction;
      TextView cancelAction = rootView.findViewById(id);
      if (cancelAction == null) {
        break missingId;
      }
      id = R.id.primaryAction;
      TextView primaryAction = rootView.findViewById(id);
      if (primaryAction == null) {
        break missingId;
      }
      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }
      id = R.id.stateTitle;
      TextView stateTitle = rootView.findViewById(id);
      if (stateTitle == null) {
        break missingId;
      }
      id = R.id.status;
      TextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }
      return new ActivityExternalShareBinding((LinearLayout) rootView, back, cancelAction,
          primaryAction, progress, stateTitle, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
