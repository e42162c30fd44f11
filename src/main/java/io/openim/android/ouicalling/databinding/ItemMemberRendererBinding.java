/*
 * View binding for item_member_renderer: bind finds five required child views by id, in a fixed
 * order, and wraps them with the root RelativeLayout; inflate builds the view from the layout and
 * then calls bind. The first id not found stops the lookup and a NullPointerException names it, so
 * a holder is only built when all five exist.
 */
package io.openim.android.ouicalling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicalling.R;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ItemMemberRendererBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final RelativeLayout avatarRl;

  @NonNull
  public final ImageView micOn;

  @NonNull
  public final TextView name;

  @NonNull
  public final View remoteSpeakerVideoView;

  private ItemMemberRendererBinding(@NonNull RelativeLayout rootView, @NonNull AvatarImage avatar,
      @NonNull RelativeLayout avatarRl, @NonNull ImageView micOn, @NonNull TextView name,
      @NonNull View remoteSpeakerVideoView) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarRl = avatarRl;
    this.micOn = micOn;
    this.name = name;
    this.remoteSpeakerVideoView = remoteSpeakerVideoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemberRendererBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemberRendererBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed even when not attaching, so the root gets layout parameters suited to that
    // parent, such as a RecyclerView; attaching inside inflate would return the parent instead of
    // the item view.
    View root = inflater.inflate(R.layout.item_member_renderer, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemberRendererBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it at the missing view for the message.
    missingId: {
      id = R.id.avatar;
      AvatarImage avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatarRl;
      RelativeLayout avatarRl = ViewBindings.findChildViewById(rootView, id);
      if (avatarRl == null) {
        break missingId;
      }

      id = R.id.micOn;
      ImageView micOn = ViewBindings.findChildViewById(rootView, id);
      if (micOn == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.remoteSpeakerVideoView;
      View remoteSpeakerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteSpeakerVideoView == null) {
        break missingId;
      }

      // The root is cast without a check; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new ItemMemberRendererBinding((RelativeLayout) rootView, avatar, avatarRl, micOn, name,
          remoteSpeakerVideoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with micOn absent, avatar and avatarRl pass, the block breaks at micOn and the
    // message names that id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
