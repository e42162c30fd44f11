package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

/**
 * Typed references to the views of R.layout.dialog_channel_publish (the channel post composer of
 * BottomInputCote) under its LinearLayout root. None is null once bind() returns.
 */
public final class DialogChannelPublishBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelPublishAddMedia;

  @NonNull
  public final TextView channelPublishCancel;

  @NonNull
  public final EditText channelPublishInput;

  @NonNull
  public final HorizontalScrollView channelPublishPreview;

  @NonNull
  public final LinearLayout channelPublishPreviewItems;

  @NonNull
  public final TextView channelPublishSubmit;

  private DialogChannelPublishBinding(@NonNull LinearLayout rootView,
      @NonNull TextView channelPublishAddMedia, @NonNull TextView channelPublishCancel,
      @NonNull EditText channelPublishInput, @NonNull HorizontalScrollView channelPublishPreview,
      @NonNull LinearLayout channelPublishPreviewItems, @NonNull TextView channelPublishSubmit) {
    this.rootView = rootView;
    this.channelPublishAddMedia = channelPublishAddMedia;
    this.channelPublishCancel = channelPublishCancel;
    this.channelPublishInput = channelPublishInput;
    this.channelPublishPreview = channelPublishPreview;
    this.channelPublishPreviewItems = channelPublishPreviewItems;
    this.channelPublishSubmit = channelPublishSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChannelPublishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChannelPublishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_channel_publish, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChannelPublishBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.channelPublishAddMedia;
      TextView channelPublishAddMedia = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishAddMedia == null) {
        break missingId;
      }

      id = R.id.channelPublishCancel;
      TextView channelPublishCancel = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishCancel == null) {
        break missingId;
      }

      id = R.id.channelPublishInput;
      EditText channelPublishInput = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishInput == null) {
        break missingId;
      }

      id = R.id.channelPublishPreview;
      HorizontalScrollView channelPublishPreview = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishPreview == null) {
        break missingId;
      }

      id = R.id.channelPublishPreviewItems;
      LinearLayout channelPublishPreviewItems = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishPreviewItems == null) {
        break missingId;
      }

      id = R.id.channelPublishSubmit;
      TextView channelPublishSubmit = ViewBindings.findChildViewById(rootView, id);
      if (channelPublishSubmit == null) {
        break missingId;
      }

      return new DialogChannelPublishBinding((LinearLayout) rootView, channelPublishAddMedia,
          channelPublishCancel, channelPublishInput, channelPublishPreview,
          channelPublishPreviewItems, channelPublishSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
