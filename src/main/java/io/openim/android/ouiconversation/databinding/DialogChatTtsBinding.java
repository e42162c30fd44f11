/*
 * Gives typed access to the children of the dialog_chat_tts layout, so callers need no per-view
 * lookups. Both inflate overloads build the view tree and pass it to bind. bind can also wrap a
 * tree that was inflated elsewhere. It resolves fifteen child IDs in a fixed order and only then
 * calls the private constructor, so a binding exists only when every field holds a real view.
 * Nothing is cached between calls, and each inflate builds a new tree and a new binding.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class DialogChatTtsBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns NestedScrollView rather than View, so callers can
   * use scroll-specific methods without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView charCount;

  @NonNull
  public final EditText input;

  @NonNull
  public final TextView previewAction;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView sendAction;

  @NonNull
  public final TextView speedLabel;

  @NonNull
  public final LinearLayout speedOptions;

  @NonNull
  public final LinearLayout statusRow;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView styleLabel;

  @NonNull
  public final LinearLayout styleOptions;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView voiceLabel;

  @NonNull
  public final LinearLayout voiceOptions;

  private DialogChatTtsBinding(@NonNull NestedScrollView rootView, @NonNull TextView charCount,
      @NonNull EditText input, @NonNull TextView previewAction, @NonNull ProgressBar progress,
      @NonNull TextView sendAction, @NonNull TextView speedLabel,
      @NonNull LinearLayout speedOptions, @NonNull LinearLayout statusRow,
      @NonNull TextView statusText, @NonNull TextView styleLabel,
      @NonNull LinearLayout styleOptions, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull TextView voiceLabel, @NonNull LinearLayout voiceOptions) {
    this.rootView = rootView;
    this.charCount = charCount;
    this.input = input;
    this.previewAction = previewAction;
    this.progress = progress;
    this.sendAction = sendAction;
    this.speedLabel = speedLabel;
    this.speedOptions = speedOptions;
    this.statusRow = statusRow;
    this.statusText = statusText;
    this.styleLabel = styleLabel;
    this.styleOptions = styleOptions;
    this.subtitle = subtitle;
    this.title = title;
    this.voiceLabel = voiceLabel;
    this.voiceOptions = voiceOptions;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from, so the root's own
   * layout_ attributes are dropped; the caller must attach the returned root itself.
   */
  @NonNull
  public static DialogChatTtsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * False is always passed to the inflater, so the parent only supplies layout params and the
   * attach is done separately with addView. This keeps the returned root as the layout's own root
   * instead of the parent.
   */
  @NonNull
  public static DialogChatTtsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_chat_tts, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups search the children of rootView, not rootView itself. If rootView is not a
   * ViewGroup, the first lookup fails and the error names charCount.
   */
  @NonNull
  public static DialogChatTtsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Every failed lookup breaks out of this block, skipping the constructor and landing on the
    // throw with id still holding the failed ID. For example, if both input and title are absent,
    // the break after the input lookup fires first and the message names input.
    missingId: {
      id = R.id.charCount;
      TextView charCount = ViewBindings.findChildViewById(rootView, id);
      if (charCount == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.previewAction;
      TextView previewAction = ViewBindings.findChildViewById(rootView, id);
      if (previewAction == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.sendAction;
      TextView sendAction = ViewBindings.findChildViewById(rootView, id);
      if (sendAction == null) {
        break missingId;
      }

      id = R.id.speedLabel;
      TextView speedLabel = ViewBindings.findChildViewById(rootView, id);
      if (speedLabel == null) {
        break missingId;
      }

      id = R.id.speedOptions;
      LinearLayout speedOptions = ViewBindings.findChildViewById(rootView, id);
      if (speedOptions == null) {
        break missingId;
      }

      id = R.id.statusRow;
      LinearLayout statusRow = ViewBindings.findChildViewById(rootView, id);
      if (statusRow == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.styleLabel;
      TextView styleLabel = ViewBindings.findChildViewById(rootView, id);
      if (styleLabel == null) {
        break missingId;
      }

      id = R.id.styleOptions;
      LinearLayout styleOptions = ViewBindings.findChildViewById(rootView, id);
      if (styleOptions == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.voiceLabel;
      TextView voiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (voiceLabel == null) {
        break missingId;
      }

      id = R.id.voiceOptions;
      LinearLayout voiceOptions = ViewBindings.findChildViewById(rootView, id);
      if (voiceOptions == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The cast throws ClassCastException if the
      // layout's root is not a NestedScrollView, even when every child was found.
      return new DialogChatTtsBinding((NestedScrollView) rootView, charCount, input, previewAction,
          progress, sendAction, speedLabel, speedOptions, statusRow, statusText, styleLabel,
          styleOptions, subtitle, title, voiceLabel, voiceOptions);
    }
    // getResourceName turns the numeric ID back into its package:type/name text so the message can
    // be read.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
