/*
 * Binds the item_expand_menu layout, looking up three child views by id and exposing the root a
 * second time as the menu field. Instances are built through inflate or bind, and bind throws a
 * NullPointerException naming the first id it cannot find.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class ItemExpandMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconPlate;

  @NonNull
  public final TextView label;

  /**
   * The same object as rootView and getRoot, not a separate child; bind takes it from the root
   * rather than looking it up by id.
   */
  @NonNull
  public final LinearLayout menu;

  private ItemExpandMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull FrameLayout iconPlate, @NonNull TextView label, @NonNull LinearLayout menu) {
    this.rootView = rootView;
    this.icon = icon;
    this.iconPlate = iconPlate;
    this.label = label;
    this.menu = menu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExpandMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExpandMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the layout root is what gets returned. The attach happens
    // below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_expand_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExpandMenuBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so after a break out of this block it names the view that
    // was missing. Lookups run icon, then iconPlate, then label.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconPlate;
      FrameLayout iconPlate = ViewBindings.findChildViewById(rootView, id);
      if (iconPlate == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root is cast directly, with no lookup. A root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-id error.
      LinearLayout menu = (LinearLayout) rootView;

      return new ItemExpandMenuBinding((LinearLayout) rootView, icon, iconPlate, label, menu);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
