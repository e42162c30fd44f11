/*
 * Binds the item_smart_copy layout, exposing its LinearLayout root and one TextView,
 * smartCopyValue, found by id. inflate always inflates detached and hands the layout root to bind.
 * bind throws a NullPointerException carrying the resource name if that view is absent.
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

public final class ItemSmartCopyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView smartCopyValue;

  private ItemSmartCopyBinding(@NonNull LinearLayout rootView, @NonNull TextView smartCopyValue) {
    this.rootView = rootView;
    this.smartCopyValue = smartCopyValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSmartCopyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSmartCopyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. Attaching to it, when requested, is done by the
    // addView call below and needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_smart_copy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSmartCopyBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break here always means smartCopyValue was missing, and id still
    // holds its value for the message.
    missingId: {
      id = R.id.smartCopyValue;
      TextView smartCopyValue = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyValue == null) {
        break missingId;
      }

      return new ItemSmartCopyBinding((LinearLayout) rootView, smartCopyValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
