/*
 * Binds the item_live_location_participant layout to typed fields for four child views, three
 * TextViews and an AvatarImage, found by id under a LinearLayout root. Both inflate overloads end
 * in bind. bind reports the first missing id by its resource name in a NullPointerException, so
 * only a fully resolved binding is returned.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ItemLiveLocationParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView role;

  /**
   * Private, so only bind can build an instance, and only after all four lookups succeed.
   */
  private ItemLiveLocationParticipantBinding(@NonNull LinearLayout rootView,
      @NonNull TextView address, @NonNull AvatarImage avatar, @NonNull TextView name,
      @NonNull TextView role) {
    this.rootView = rootView;
    this.address = address;
    this.avatar = avatar;
    this.name = name;
    this.role = role;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveLocationParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveLocationParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached so that bind gets the layout root. Attaching is done
    // separately, and a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_live_location_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveLocationParticipantBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run address, avatar, name, then role. id is set before each one, so after a break it
    // holds the first view not found.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.role;
      TextView role = ViewBindings.findChildViewById(rootView, id);
      if (role == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a differently typed root throws ClassCastException, not
      // the missing-view error.
      return new ItemLiveLocationParticipantBinding((LinearLayout) rootView, address, avatar, name,
          role);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
