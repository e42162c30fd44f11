/*
 * Binds the view_dividing_line_verticle layout, whose root is the single View exposed as divider,
 * so rootView and divider are one object. bind only null-checks the root and does no cast or child
 * lookup, which means it accepts a view of any type. Both inflate overloads end in bind.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouicore.R;

public final class ViewDividingLineVerticleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View divider;

  private ViewDividingLineVerticleBinding(@NonNull View rootView, @NonNull View divider) {
    this.rootView = rootView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDividingLineVerticleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDividingLineVerticleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout's root; a non-null parent is needed
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.view_dividing_line_verticle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDividingLineVerticleBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      // Rejects a null argument explicitly because the @NonNull annotation is not enforced when
      // the method runs.
      throw new NullPointerException("rootView");
    }

    // Holds any View type, since no cast is made.
    View divider = rootView;

    return new ViewDividingLineVerticleBinding(rootView, divider);
  }
}
