/*
 * Binds the emoji panel layout to typed fields: a divider view, a ViewPager and a LinearLayout tab
 * strip. inflate adds the layout's views straight into the given parent and then binds that
 * parent, so the binding's root is the caller's container, not a new view. bind finds each child
 * by ID and throws as soon as one is missing.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import io.openim.android.ouiconversation.R;

public final class EmojiViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View emojiViewDivider;

  @NonNull
  public final ViewPager emojiViewPager;

  @NonNull
  public final LinearLayout emojiViewTab;

  private EmojiViewBinding(@NonNull View rootView, @NonNull View emojiViewDivider,
      @NonNull ViewPager emojiViewPager, @NonNull LinearLayout emojiViewTab) {
    this.rootView = rootView;
    this.emojiViewDivider = emojiViewDivider;
    this.emojiViewPager = emojiViewPager;
    this.emojiViewTab = emojiViewTab;
  }

  @NonNull
  public static EmojiViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A parent is required because the inflated children go into it and it becomes the root
    // returned by getRoot.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.emoji_view, parent);
    return bind(parent);
  }

  @NonNull
  public static EmojiViewBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block while id still holds the ID just tried, so the
    // exception below names that view; e.g. if emojiViewPager is absent, the message ends with its
    // resource name and emojiViewTab is never looked up.
    missingId: {
      id = R.id.emojiViewDivider;
      View emojiViewDivider = ViewBindings.findChildViewById(rootView, id);
      if (emojiViewDivider == null) {
        break missingId;
      }

      id = R.id.emojiViewPager;
      ViewPager emojiViewPager = ViewBindings.findChildViewById(rootView, id);
      if (emojiViewPager == null) {
        break missingId;
      }

      id = R.id.emojiViewTab;
      LinearLayout emojiViewTab = ViewBindings.findChildViewById(rootView, id);
      if (emojiViewTab == null) {
        break missingId;
      }

      return new EmojiViewBinding((View) rootView, emojiViewDivider, emojiViewPager, emojiViewTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  @Override
  public View getRoot() {
    return rootView;
  }
}
