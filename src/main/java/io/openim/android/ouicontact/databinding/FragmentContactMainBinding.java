package io.openim.android.ouicontact.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicontact.R;
import io.openim.android.ouicontact.widget.SortView;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

/**
 * View binding for R.layout.fragment_contact_main: the contacts tab with its top bar, list and index bar.
 */
public final class FragmentContactMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView addFriend;

  @NonNull
  public final RecyclerView friendRecyclerView;

  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  @NonNull
  public final SortView sortView;

  @NonNull
  public final LinearLayout title;

  private FragmentContactMainBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView addFriend,
      @NonNull RecyclerView friendRecyclerView,
      @NonNull OngoingCallCapsuleView ongoingCallCapsule,
      @NonNull SortView sortView,
      @NonNull LinearLayout title) {
    this.rootView = rootView;
    this.addFriend = addFriend;
    this.friendRecyclerView = friendRecyclerView;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.sortView = sortView;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_contact_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.addFriend;
      ImageView addFriend = ViewBindings.findChildViewById(rootView, id);
      if (addFriend == null) {
        break missingId;
      }

      id = R.id.friendRecyclerView;
      RecyclerView friendRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (friendRecyclerView == null) {
        break missingId;
      }

      id = R.id.ongoingCallCapsule;
      OngoingCallCapsuleView ongoingCallCapsule = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallCapsule == null) {
        break missingId;
      }

      id = R.id.sortView;
      SortView sortView = ViewBindings.findChildViewById(rootView, id);
      if (sortView == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentContactMainBinding((FrameLayout) rootView, addFriend, friendRecyclerView, ongoingCallCapsule, sortView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
