/*
 * Binds the view_back layout, whose root is itself the ImageView exposed as back, so rootView and
 * back are the same object. Both inflate overloads end in bind, which does no child lookup and
 * only null-checks and casts the root.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouicore.R;

public final class ViewBackBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView back;

  private ViewBackBinding(@NonNull ImageView rootView, @NonNull ImageView back) {
    this.rootView = rootView;
    this.back = back;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind gets the layout's root; a non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBackBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at runtime, so a null from a Java caller is rejected
    // here with a named exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This cast throws ClassCastException if the view passed in is not an ImageView.
    ImageView back = (ImageView) rootView;

    return new ViewBackBinding((ImageView) rootView, back);
  }
}
