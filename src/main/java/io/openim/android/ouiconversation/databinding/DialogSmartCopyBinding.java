/*
 * Binds the dialog_smart_copy layout and exposes its five required children, including a
 * ScrollView and a LinearLayout, as typed fields. The inflate overloads inflate the layout
 * detached, attach it only when asked, and hand the root to bind. bind resolves the IDs in a fixed
 * order and constructs the binding only when none is missing, otherwise it throws a
 * NullPointerException naming the first ID that failed.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class DialogSmartCopyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView smartCopyAll;

  @NonNull
  public final TextView smartCopyCancel;

  @NonNull
  public final TextView smartCopyCount;

  @NonNull
  public final LinearLayout smartCopyItems;

  @NonNull
  public final ScrollView smartCopyScroll;

  /**
   * Private constructor; bind passes it only views that have already passed their null checks.
   */
  private DialogSmartCopyBinding(@NonNull LinearLayout rootView, @NonNull TextView smartCopyAll,
      @NonNull TextView smartCopyCancel, @NonNull TextView smartCopyCount,
      @NonNull LinearLayout smartCopyItems, @NonNull ScrollView smartCopyScroll) {
    this.rootView = rootView;
    this.smartCopyAll = smartCopyAll;
    this.smartCopyCancel = smartCopyCancel;
    this.smartCopyCount = smartCopyCount;
    this.smartCopyItems = smartCopyItems;
    this.smartCopyScroll = smartCopyScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmartCopyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only when attachToParent is false, because addView is called on
   * parent directly when it is true.
   */
  @NonNull
  public static DialogSmartCopyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_smart_copy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmartCopyBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each failed check breaks out with id set to the ID being looked up. A layout missing both
    // smartCopyCount and smartCopyScroll is reported as missing smartCopyCount, because that
    // lookup runs first.
    missingId: {
      id = R.id.smartCopyAll;
      TextView smartCopyAll = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyAll == null) {
        break missingId;
      }

      id = R.id.smartCopyCancel;
      TextView smartCopyCancel = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyCancel == null) {
        break missingId;
      }

      id = R.id.smartCopyCount;
      TextView smartCopyCount = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyCount == null) {
        break missingId;
      }

      id = R.id.smartCopyItems;
      LinearLayout smartCopyItems = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyItems == null) {
        break missingId;
      }

      id = R.id.smartCopyScroll;
      // The generic lookup casts on assignment, so a view with this ID of another type throws
      // ClassCastException rather than the missing-view error.
      ScrollView smartCopyScroll = ViewBindings.findChildViewById(rootView, id);
      if (smartCopyScroll == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise.
      return new DialogSmartCopyBinding((LinearLayout) rootView, smartCopyAll, smartCopyCancel,
          smartCopyCount, smartCopyItems, smartCopyScroll);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
