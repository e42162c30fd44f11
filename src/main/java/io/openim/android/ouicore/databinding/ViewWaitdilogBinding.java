/*
 * Binds a FrameLayout-rooted waiting overlay that holds a circular progress indicator and a shadow
 * view. inflate creates the layout and delegates to bind. bind looks up both children by ID and
 * throws a NullPointerException naming the first one it cannot find.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import io.openim.android.ouicore.R;

public final class ViewWaitdilogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressBar indicator;

  @NonNull
  public final View loadingShadow;

  private ViewWaitdilogBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressBar indicator, @NonNull View loadingShadow) {
    this.rootView = rootView;
    this.indicator = indicator;
    this.loadingShadow = loadingShadow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaitdilogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaitdilogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds to parent only on request, so the returned binding always
    // wraps the layout's own root. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_waitdilog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaitdilogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of the block leaves the failing ID
    // available for the message below.
    missingId: {
      id = R.id.indicator;
      CircularProgressBar indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.loading_shadow;
      View loadingShadow = ViewBindings.findChildViewById(rootView, id);
      if (loadingShadow == null) {
        break missingId;
      }

      // Both children exist at this point. The root must be a FrameLayout, or the cast throws.
      return new ViewWaitdilogBinding((FrameLayout) rootView, indicator, loadingShadow);
    }
    // Resolves the failing ID to its resource name, so the exception message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
