/*
 * Gives typed access to the views of the layout_selected_friends layout, so callers read fields
 * instead of looking views up by id. Both inflate overloads end in bind, which also accepts a root
 * that was inflated elsewhere. bind looks up five required children in a fixed order and builds
 * the binding only when it finds all of them. Otherwise it throws and names the first missing id.
 * The root must be a LinearLayout because bind casts it.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicore.R;

public final class LayoutSelectedFriendsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView more2;

  @NonNull
  public final LinearLayout selectLy;

  @NonNull
  public final TextView selectNum;

  @NonNull
  public final Button submit;

  private LayoutSelectedFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView content, @NonNull ImageView more2, @NonNull LinearLayout selectLy,
      @NonNull TextView selectNum, @NonNull Button submit) {
    this.rootView = rootView;
    this.content = content;
    this.more2 = more2;
    this.selectLy = selectLy;
    this.selectNum = selectNum;
    this.submit = submit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSelectedFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a parent and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSelectedFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the call returns the layout's own root rather than the
    // parent, while parent still supplies layout params. Attaching happens separately below, so
    // bind always receives that root.
    View root = inflater.inflate(R.layout.layout_selected_friends, parent, false);
    if (attachToParent) {
      // The caller must pass a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSelectedFriendsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.content;
      // findChildViewById searches the views below rootView but not rootView itself, so a required
      // id placed on the root is reported as missing.
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.more2;
      ImageView more2 = ViewBindings.findChildViewById(rootView, id);
      if (more2 == null) {
        break missingId;
      }

      id = R.id.selectLy;
      LinearLayout selectLy = ViewBindings.findChildViewById(rootView, id);
      if (selectLy == null) {
        break missingId;
      }

      id = R.id.selectNum;
      TextView selectNum = ViewBindings.findChildViewById(rootView, id);
      if (selectNum == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      // Runs only after every lookup succeeds. The cast throws ClassCastException if the layout's
      // root is not a LinearLayout.
      return new LayoutSelectedFriendsBinding((LinearLayout) rootView, content, more2, selectLy,
          selectNum, submit);
    }
    // getResourceName turns the int id into its package:type/entry name so the message is
    // readable. It throws Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
