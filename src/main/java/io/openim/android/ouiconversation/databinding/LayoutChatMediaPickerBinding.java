/*
 * Binds the layout_chat_media_picker layout, whose root is a BottomSheetMediaPickerLayout, to
 * seven child views looked up by id. Several of these views use widget types from the
 * com.luck.picture.lib package. Field names are camel-case forms of the snake_case resource ids;
 * for example, R.id.bottom_nar_bar fills bottomNarBar. Both inflate overloads end in bind, which
 * returns only when every lookup succeeds. Otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.luck.picture.lib.widget.CompleteSelectView;
import com.luck.picture.lib.widget.MediumBoldTextView;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.luck.picture.lib.widget.TitleBar;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.BottomSheetMediaPickerLayout;
import io.openim.android.ouiconversation.widget.ChatMediaPickerBottomBar;

public final class LayoutChatMediaPickerBinding implements ViewBinding {
  /**
   * getRoot returns this with its own type rather than a plain View, so callers reach
   * BottomSheetMediaPickerLayout members without a cast.
   */
  @NonNull
  private final BottomSheetMediaPickerLayout rootView;

  @NonNull
  public final ChatMediaPickerBottomBar bottomNarBar;

  @NonNull
  public final CompleteSelectView psCompleteSelect;

  @NonNull
  public final RecyclerPreloadView recycler;

  /**
   * Held as a plain View, so only View members are available on it without a cast.
   */
  @NonNull
  public final View sheetHandle;

  @NonNull
  public final TitleBar titleBar;

  @NonNull
  public final MediumBoldTextView tvCurrentDataTime;

  @NonNull
  public final MediumBoldTextView tvDataEmpty;

  /**
   * Private, and reached only from bind after all seven lookups have succeeded.
   */
  private LayoutChatMediaPickerBinding(@NonNull BottomSheetMediaPickerLayout rootView,
      @NonNull ChatMediaPickerBottomBar bottomNarBar,
      @NonNull CompleteSelectView psCompleteSelect, @NonNull RecyclerPreloadView recycler,
      @NonNull View sheetHandle, @NonNull TitleBar titleBar,
      @NonNull MediumBoldTextView tvCurrentDataTime, @NonNull MediumBoldTextView tvDataEmpty) {
    this.rootView = rootView;
    this.bottomNarBar = bottomNarBar;
    this.psCompleteSelect = psCompleteSelect;
    this.recycler = recycler;
    this.sheetHandle = sheetHandle;
    this.titleBar = titleBar;
    this.tvCurrentDataTime = tvCurrentDataTime;
    this.tvDataEmpty = tvDataEmpty;
  }

  @Override
  @NonNull
  public BottomSheetMediaPickerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root's layout params are not built for any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatMediaPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, so the returned view is always the layout
    // root that bind casts. Attaching follows by hand and needs parent to be non-null when
    // requested.
    View root = inflater.inflate(R.layout.layout_chat_media_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutChatMediaPickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, from bottom_nar_bar through tv_data_empty, and id is set before
    // each one, so a break leaves it at the first missing view. For example, if title_bar and
    // tv_data_empty are both absent, title_bar is reported.
    missingId: {
      id = R.id.bottom_nar_bar;
      ChatMediaPickerBottomBar bottomNarBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNarBar == null) {
        break missingId;
      }

      id = R.id.ps_complete_select;
      CompleteSelectView psCompleteSelect = ViewBindings.findChildViewById(rootView, id);
      if (psCompleteSelect == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerPreloadView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.sheet_handle;
      View sheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (sheetHandle == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TitleBar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tv_current_data_time;
      MediumBoldTextView tvCurrentDataTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDataTime == null) {
        break missingId;
      }

      id = R.id.tv_data_empty;
      MediumBoldTextView tvDataEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDataEmpty == null) {
        break missingId;
      }

      // The root must be a BottomSheetMediaPickerLayout; any other root type throws
      // ClassCastException here rather than the missing-id error.
      return new LayoutChatMediaPickerBinding((BottomSheetMediaPickerLayout) rootView,
          bottomNarBar, psCompleteSelect, recycler, sheetHandle, titleBar, tvCurrentDataTime,
          tvDataEmpty);
    }
    // getResourceName resolves the numeric id to its full resource name, so the exception says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
