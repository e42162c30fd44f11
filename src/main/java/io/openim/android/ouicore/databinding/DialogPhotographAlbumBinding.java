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

/**
 * Bottom action sheet: a card with two actions (menu1, menu2) and a separate cancel action
 * (menu3) below it.
 */
public final class DialogPhotographAlbumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout albumActionCard;

  @NonNull
  public final TextView menu1;

  @NonNull
  public final TextView menu2;

  @NonNull
  public final TextView menu3;

  private DialogPhotographAlbumBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout albumActionCard, @NonNull TextView menu1, @NonNull TextView menu2,
      @NonNull TextView menu3) {
    this.rootView = rootView;
    this.albumActionCard = albumActionCard;
    this.menu1 = menu1;
    this.menu2 = menu2;
    this.menu3 = menu3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotographAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotographAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_photograph_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotographAlbumBinding bind(@NonNull View rootView) {
    // The first missing view stops the lookups; its id names it in the message.
    int id;
    missingId: {
      id = R.id.albumActionCard;
      LinearLayout albumActionCard = ViewBindings.findChildViewById(rootView, id);
      if (albumActionCard == null) {
        break missingId;
      }

      id = R.id.menu1;
      TextView menu1 = ViewBindings.findChildViewById(rootView, id);
      if (menu1 == null) {
        break missingId;
      }

      id = R.id.menu2;
      TextView menu2 = ViewBindings.findChildViewById(rootView, id);
      if (menu2 == null) {
        break missingId;
      }

      id = R.id.menu3;
      TextView menu3 = ViewBindings.findChildViewById(rootView, id);
      if (menu3 == null) {
        break missingId;
      }

      return new DialogPhotographAlbumBinding((LinearLayout) rootView, albumActionCard, menu1,
          menu2, menu3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
