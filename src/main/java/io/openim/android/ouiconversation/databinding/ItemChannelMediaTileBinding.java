/*
 * Binds the channel media tile item: a FrameLayout root holding a thumbnail ImageView and a
 * videoBadge ImageView. inflate creates the view detached, adds it to the parent only on request,
 * then binds it. bind finds both children by ID and throws if either is missing.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class ItemChannelMediaTileBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final ImageView videoBadge;

  private ItemChannelMediaTileBinding(@NonNull FrameLayout rootView, @NonNull ImageView thumbnail,
      @NonNull ImageView videoBadge) {
    this.rootView = rootView;
    this.thumbnail = thumbnail;
    this.videoBadge = videoBadge;
  }

  @NonNull
  public static ItemChannelMediaTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelMediaTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout parameters, and the
    // view is added only once when attachToParent is true.
    View root = inflater.inflate(R.layout.item_channel_media_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelMediaTileBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks out of this block with id set to that child's ID, so the message
    // names it. thumbnail is checked first, so if both are absent, only thumbnail is reported.
    missingId: {
      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.videoBadge;
      ImageView videoBadge = ViewBindings.findChildViewById(rootView, id);
      if (videoBadge == null) {
        break missingId;
      }

      return new ItemChannelMediaTileBinding((FrameLayout) rootView, thumbnail, videoBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }
}
