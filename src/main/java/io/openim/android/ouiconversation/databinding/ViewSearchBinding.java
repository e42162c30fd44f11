/*
 * Binds a layout whose root is itself a SearchView, so bind does no child lookups and both
 * rootView and searchView hold the same object.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.widget.SearchView;

public final class ViewSearchBinding implements ViewBinding {
  private final SearchView rootView;

  public final SearchView searchView;

  private ViewSearchBinding(SearchView rootView, SearchView searchView) {
    this.rootView = rootView;
    this.searchView = searchView;
  }

  @Override
  public SearchView getRoot() {
    return rootView;
  }

  public static ViewSearchBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewSearchBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With no findChildViewById call that could fail, the explicit null check is the only guard. A
   * root of any other class fails the cast with ClassCastException.
   */
  public static ViewSearchBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as the searchView field, so the same instance is stored twice.
    SearchView searchView = (SearchView) rootView;

    return new ViewSearchBinding((SearchView) rootView, searchView);
  }
}
