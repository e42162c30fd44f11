/*
 * Binds the message-link dialog layout to five typed TextView fields so callers skip repeated
 * lookups. The inflate methods read the layout and hand its root to bind. bind looks up each child
 * id in a fixed order and either builds the binding or throws, naming the first id it could not
 * find. All fields are final and set once in the private constructor, so a binding only exists
 * after every view has been found.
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

public final class DialogMessageLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageLinkCancel;

  @NonNull
  public final TextView messageLinkCopy;

  @NonNull
  public final TextView messageLinkHost;

  @NonNull
  public final TextView messageLinkOpen;

  @NonNull
  public final TextView messageLinkValue;

  private DialogMessageLinkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageLinkCancel, @NonNull TextView messageLinkCopy,
      @NonNull TextView messageLinkHost, @NonNull TextView messageLinkOpen,
      @NonNull TextView messageLinkValue) {
    this.rootView = rootView;
    this.messageLinkCancel = messageLinkCancel;
    this.messageLinkCopy = messageLinkCopy;
    this.messageLinkHost = messageLinkHost;
    this.messageLinkOpen = messageLinkOpen;
    this.messageLinkValue = messageLinkValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the layout root's layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the view by hand, so bind always gets the layout root
    // rather than the parent. Inflating with attach true would return the parent instead. When
    // attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.dialog_message_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageLinkBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before the null check, so after a break the id still holds the
    // view that failed. Views are checked in the order Cancel, Copy, Host, Open, Value, and only
    // the first missing one is reported.
    missingId: {
      id = R.id.messageLinkCancel;
      TextView messageLinkCancel = ViewBindings.findChildViewById(rootView, id);
      if (messageLinkCancel == null) {
        break missingId;
      }

      id = R.id.messageLinkCopy;
      TextView messageLinkCopy = ViewBindings.findChildViewById(rootView, id);
      if (messageLinkCopy == null) {
        break missingId;
      }

      id = R.id.messageLinkHost;
      TextView messageLinkHost = ViewBindings.findChildViewById(rootView, id);
      if (messageLinkHost == null) {
        break missingId;
      }

      id = R.id.messageLinkOpen;
      TextView messageLinkOpen = ViewBindings.findChildViewById(rootView, id);
      if (messageLinkOpen == null) {
        break missingId;
      }

      id = R.id.messageLinkValue;
      TextView messageLinkValue = ViewBindings.findChildViewById(rootView, id);
      if (messageLinkValue == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; any other root type throws
      // ClassCastException here rather than the missing-view error.
      return new DialogMessageLinkBinding((LinearLayout) rootView, messageLinkCancel,
          messageLinkCopy, messageLinkHost, messageLinkOpen, messageLinkValue);
    }
    // getResourceName gives the full package:type/entry name, so the exception message identifies
    // the exact layout id that is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
