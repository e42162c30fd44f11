/*
 * Gives typed access to the view_often_title layout: a LinearLayout root holding a back view and a
 * title TextView. bind finds back first and wraps it in a nested ViewBackBinding, then finds
 * title. It throws with the first missing id's name if either is absent. Both inflate overloads
 * end in bind.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicore.R;

public final class ViewOftenTitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewBackBinding back;

  @NonNull
  public final TextView title;

  private ViewOftenTitleBinding(@NonNull LinearLayout rootView, @NonNull ViewBackBinding back,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOftenTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOftenTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets the layout's root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.view_often_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOftenTitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.back;
      // The lookup type is plain View because the found view is handed on to ViewBackBinding.bind
      // rather than stored directly.
      View back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }
      // ViewBackBinding.bind casts the view to ImageView, so a back view of another type throws
      // ClassCastException here instead of reaching the missing-id path.
      ViewBackBinding binding_back = ViewBackBinding.bind(back);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast requires the layout's root to be a LinearLayout.
      return new ViewOftenTitleBinding((LinearLayout) rootView, binding_back, title);
    }
    // Builds the exception text from the id that was being looked up when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
