/*
 * Gives typed access to the eleven required views of the view_in_app_message_banner layout: a
 * header area, a close button, a preview line and a reply composer with its input, send button and
 * status text. Both inflate overloads end in bind, which also accepts a root that was inflated
 * elsewhere. bind looks up the children in a fixed order and constructs the binding only if all
 * eleven exist. Otherwise it throws with the name of the first missing id. The root must be a
 * LinearLayout because bind casts it.
 */
package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ViewInAppMessageBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage inAppMessageAvatar;

  @NonNull
  public final ImageButton inAppMessageClose;

  @NonNull
  public final LinearLayout inAppMessageHeader;

  @NonNull
  public final EmojiTextView inAppMessagePreview;

  @NonNull
  public final TextView inAppMessageReply;

  @NonNull
  public final TextView inAppMessageTime;

  @NonNull
  public final TextView inAppMessageTitle;

  @NonNull
  public final LinearLayout inAppReplyComposer;

  @NonNull
  public final EditText inAppReplyInput;

  @NonNull
  public final ImageButton inAppReplySend;

  @NonNull
  public final TextView inAppReplyStatus;

  private ViewInAppMessageBannerBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarImage inAppMessageAvatar, @NonNull ImageButton inAppMessageClose,
      @NonNull LinearLayout inAppMessageHeader, @NonNull EmojiTextView inAppMessagePreview,
      @NonNull TextView inAppMessageReply, @NonNull TextView inAppMessageTime,
      @NonNull TextView inAppMessageTitle, @NonNull LinearLayout inAppReplyComposer,
      @NonNull EditText inAppReplyInput, @NonNull ImageButton inAppReplySend,
      @NonNull TextView inAppReplyStatus) {
    this.rootView = rootView;
    this.inAppMessageAvatar = inAppMessageAvatar;
    this.inAppMessageClose = inAppMessageClose;
    this.inAppMessageHeader = inAppMessageHeader;
    this.inAppMessagePreview = inAppMessagePreview;
    this.inAppMessageReply = inAppMessageReply;
    this.inAppMessageTime = inAppMessageTime;
    this.inAppMessageTitle = inAppMessageTitle;
    this.inAppReplyComposer = inAppReplyComposer;
    this.inAppReplyInput = inAppReplyInput;
    this.inAppReplySend = inAppReplySend;
    this.inAppReplyStatus = inAppReplyStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewInAppMessageBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the banner gets no parent layout params and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewInAppMessageBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the layout's own root comes back. Attaching is done
    // below, so bind always gets that root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_in_app_message_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewInAppMessageBannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.inAppMessageAvatar;
      // findChildViewById searches every view under rootView but not rootView itself. A null
      // result ends the block with id still holding the id just tried.
      AvatarImage inAppMessageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageAvatar == null) {
        break missingId;
      }

      id = R.id.inAppMessageClose;
      ImageButton inAppMessageClose = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageClose == null) {
        break missingId;
      }

      id = R.id.inAppMessageHeader;
      LinearLayout inAppMessageHeader = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageHeader == null) {
        break missingId;
      }

      id = R.id.inAppMessagePreview;
      // The preview must be an EmojiTextView from the emoji library; if a view with this id has a
      // different type, the assignment throws ClassCastException rather than counting it as
      // missing.
      EmojiTextView inAppMessagePreview = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessagePreview == null) {
        break missingId;
      }

      id = R.id.inAppMessageReply;
      TextView inAppMessageReply = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageReply == null) {
        break missingId;
      }

      id = R.id.inAppMessageTime;
      TextView inAppMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageTime == null) {
        break missingId;
      }

      id = R.id.inAppMessageTitle;
      TextView inAppMessageTitle = ViewBindings.findChildViewById(rootView, id);
      if (inAppMessageTitle == null) {
        break missingId;
      }

      id = R.id.inAppReplyComposer;
      // Both the header and the composer are LinearLayout containers. Their own children are
      // looked up from rootView as well, so nesting inside them does not matter.
      LinearLayout inAppReplyComposer = ViewBindings.findChildViewById(rootView, id);
      if (inAppReplyComposer == null) {
        break missingId;
      }

      id = R.id.inAppReplyInput;
      EditText inAppReplyInput = ViewBindings.findChildViewById(rootView, id);
      if (inAppReplyInput == null) {
        break missingId;
      }

      id = R.id.inAppReplySend;
      ImageButton inAppReplySend = ViewBindings.findChildViewById(rootView, id);
      if (inAppReplySend == null) {
        break missingId;
      }

      id = R.id.inAppReplyStatus;
      TextView inAppReplyStatus = ViewBindings.findChildViewById(rootView, id);
      if (inAppReplyStatus == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed. For example, if both inAppMessageClose and
      // inAppReplySend are absent, the block breaks at inAppMessageClose because it is checked
      // second, so only that name appears in the message.
      return new ViewInAppMessageBannerBinding((LinearLayout) rootView, inAppMessageAvatar,
          inAppMessageClose, inAppMessageHeader, inAppMessagePreview, inAppMessageReply,
          inAppMessageTime, inAppMessageTitle, inAppReplyComposer, inAppReplyInput, inAppReplySend,
          inAppReplyStatus);
    }
    // Converts the int id held at the break into its package:type/entry name for the exception
    // text. An id unknown to the resources makes this throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
