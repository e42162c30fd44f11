/*
 * Binds the pinned-message preview layout, a LinearLayout root with one required EmojiTextView.
 * inflate passes the tree to bind, which looks up that child and throws if it is absent.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouiconversation.R;

public final class LayoutPrivateMessagePinBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final EmojiTextView pinnedMessagePreview;

  private LayoutPrivateMessagePinBinding(LinearLayout rootView, EmojiTextView pinnedMessagePreview) {
    this.rootView = rootView;
    this.pinnedMessagePreview = pinnedMessagePreview;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutPrivateMessagePinBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so that the inflated root, not the parent, reaches bind.
   * attachToParent true with a null parent fails at parent.addView.
   */
  public static LayoutPrivateMessagePinBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_private_message_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With a single lookup, the exception can only name pinnedMessagePreview. The root must also be
   * a LinearLayout, or the cast in the return fails with ClassCastException.
   */
  public static LayoutPrivateMessagePinBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.pinnedMessagePreview;
      EmojiTextView pinnedMessagePreview = ViewBindings.findChildViewById(rootView, id);
      if (pinnedMessagePreview == null) {
        break missingId;
      }

      return new LayoutPrivateMessagePinBinding((LinearLayout) rootView, pinnedMessagePreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
