/*
 * Binds the input expand layout, whose root is itself a RecyclerView, so the binding has no child
 * fields and getRoot returns the list directly.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouiconversation.R;

public final class FragmentInputExpandBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  private FragmentInputExpandBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public static FragmentInputExpandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInputExpandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the parent only supplies layout parameters; the view is added
    // to the parent separately when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_input_expand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInputExpandBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout root to be a RecyclerView; any other view type throws
    // ClassCastException.
    return new FragmentInputExpandBinding((RecyclerView) rootView);
  }

  @NonNull
  @Override
  public RecyclerView getRoot() {
    return rootView;
  }
}
