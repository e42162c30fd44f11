/*
 * Binds a dialog layout with a LinearLayout root holding a cancel text, an input field and a save
 * text. inflate always inflates with attach set to false and adds the view itself when asked. The
 * returned root is therefore the inflated view rather than the parent. bind looks up each child by
 * id in a fixed order and throws on the first one missing.
 */
package io.openim.android.ouigroup.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouigroup.R;

public final class DialogChannelIntroductionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelIntroductionCancel;

  @NonNull
  public final EditText channelIntroductionInput;

  @NonNull
  public final TextView channelIntroductionSave;

  private DialogChannelIntroductionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView channelIntroductionCancel, @NonNull EditText channelIntroductionInput,
      @NonNull TextView channelIntroductionSave) {
    this.rootView = rootView;
    this.channelIntroductionCancel = channelIntroductionCancel;
    this.channelIntroductionInput = channelIntroductionInput;
    this.channelIntroductionSave = channelIntroductionSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChannelIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root element's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChannelIntroductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from returning the parent, while parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.dialog_channel_introduction, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChannelIntroductionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so after a break, id names the view that was not
    // found.
    missingId: {
      id = R.id.channelIntroductionCancel;
      TextView channelIntroductionCancel = ViewBindings.findChildViewById(rootView, id);
      if (channelIntroductionCancel == null) {
        break missingId;
      }

      id = R.id.channelIntroductionInput;
      EditText channelIntroductionInput = ViewBindings.findChildViewById(rootView, id);
      if (channelIntroductionInput == null) {
        break missingId;
      }

      id = R.id.channelIntroductionSave;
      TextView channelIntroductionSave = ViewBindings.findChildViewById(rootView, id);
      if (channelIntroductionSave == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout.
      return new DialogChannelIntroductionBinding((LinearLayout) rootView, channelIntroductionCancel,
          channelIntroductionInput, channelIntroductionSave);
    }
    // The error message carries the full resource name of the first missing id, in the order
    // cancel, input, save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
