/*
 * Binds a layout whose root is a SwipeRecyclerView. inflate passes the inflated root to bind,
 * which casts it and uses that single view as both the root and the exposed recyclerView.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.openim.android.ouicore.R;

public final class ViewSwipeRecyclerViewBinding implements ViewBinding {
  @NonNull
  private final SwipeRecyclerView rootView;

  @NonNull
  public final SwipeRecyclerView recyclerView;

  private ViewSwipeRecyclerViewBinding(@NonNull SwipeRecyclerView rootView,
      @NonNull SwipeRecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public SwipeRecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSwipeRecyclerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSwipeRecyclerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view itself. Attaching is done by addView only when requested,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_swipe_recycler_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSwipeRecyclerViewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This single-view layout has no child lookup. A root that is not a SwipeRecyclerView throws
    // ClassCastException here.
    SwipeRecyclerView recyclerView = (SwipeRecyclerView) rootView;

    return new ViewSwipeRecyclerViewBinding((SwipeRecyclerView) rootView, recyclerView);
  }
}
