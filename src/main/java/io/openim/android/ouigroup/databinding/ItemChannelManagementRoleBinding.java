/*
 * Binds a list row layout with a LinearLayout root holding an avatar, a name, an id text, a badge
 * and an action text. inflate inflates without attaching and then adds the row to parent only when
 * asked, so the row view itself is returned. bind resolves the five children by id in a fixed
 * order and fails with a NullPointerException naming the first one missing. A successful bind
 * keeps the references for callers, such as list adapters, to fill in.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouigroup.R;

public final class ItemChannelManagementRoleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelRoleAction;

  @NonNull
  public final AvatarImage channelRoleAvatar;

  @NonNull
  public final TextView channelRoleBadge;

  @NonNull
  public final TextView channelRoleId;

  @NonNull
  public final TextView channelRoleName;

  private ItemChannelManagementRoleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView channelRoleAction, @NonNull AvatarImage channelRoleAvatar,
      @NonNull TextView channelRoleBadge, @NonNull TextView channelRoleId,
      @NonNull TextView channelRoleName) {
    this.rootView = rootView;
    this.channelRoleAction = channelRoleAction;
    this.channelRoleAvatar = channelRoleAvatar;
    this.channelRoleBadge = channelRoleBadge;
    this.channelRoleId = channelRoleId;
    this.channelRoleName = channelRoleName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelManagementRoleBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout params such as match_parent on the row root are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelManagementRoleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false here, so the inflater returns the row rather than the parent; attaching is done
    // below.
    View root = inflater.inflate(R.layout.item_channel_management_role, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelManagementRoleBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so on a break it identifies the missing view. The lookup
    // order is action, avatar, badge, id, name.
    missingId: {
      id = R.id.channelRoleAction;
      TextView channelRoleAction = ViewBindings.findChildViewById(rootView, id);
      if (channelRoleAction == null) {
        break missingId;
      }

      id = R.id.channelRoleAvatar;
      AvatarImage channelRoleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (channelRoleAvatar == null) {
        break missingId;
      }

      id = R.id.channelRoleBadge;
      TextView channelRoleBadge = ViewBindings.findChildViewById(rootView, id);
      if (channelRoleBadge == null) {
        break missingId;
      }

      id = R.id.channelRoleId;
      TextView channelRoleId = ViewBindings.findChildViewById(rootView, id);
      if (channelRoleId == null) {
        break missingId;
      }

      id = R.id.channelRoleName;
      TextView channelRoleName = ViewBindings.findChildViewById(rootView, id);
      if (channelRoleName == null) {
        break missingId;
      }

      // Reached only when all five children were found; the cast requires the layout root to be a
      // LinearLayout.
      return new ItemChannelManagementRoleBinding((LinearLayout) rootView, channelRoleAction,
          channelRoleAvatar, channelRoleBadge, channelRoleId, channelRoleName);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
