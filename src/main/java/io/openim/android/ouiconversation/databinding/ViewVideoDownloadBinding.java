/*
 * Binds the video download layout: a FrameLayout root with an ImageView, a ProgressBar and a
 * TextView. inflate always passes the tree to bind, which requires all three children and throws
 * NullPointerException naming the first one it cannot find. The constructor stores what bind
 * found, so the three public fields are never null.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class ViewVideoDownloadBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ImageView videoDownloadIcon;

  public final ProgressBar videoDownloadProgressBar;

  public final TextView videoDownloadProgressText;

  /**
   * Only bind calls this, after every argument has been null-checked.
   */
  private ViewVideoDownloadBinding(FrameLayout rootView, ImageView videoDownloadIcon,
      ProgressBar videoDownloadProgressBar, TextView videoDownloadProgressText) {
    this.rootView = rootView;
    this.videoDownloadIcon = videoDownloadIcon;
    this.videoDownloadProgressBar = videoDownloadProgressBar;
    this.videoDownloadProgressText = videoDownloadProgressText;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ViewVideoDownloadBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so bind receives the inflated root instead of the parent,
   * then attaches if asked. A null parent with attachToParent true fails at addView.
   */
  public static ViewVideoDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_video_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks videoDownloadIcon, then videoDownloadProgressBar, then videoDownloadProgressText. If
   * the icon is present but the progress bar is missing, id is R.id.videoDownloadProgressBar at
   * the break, and the text view is never looked up.
   */
  public static ViewVideoDownloadBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.videoDownloadIcon;
      ImageView videoDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (videoDownloadIcon == null) {
        break missingId;
      }

      id = R.id.videoDownloadProgressBar;
      ProgressBar videoDownloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (videoDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.videoDownloadProgressText;
      TextView videoDownloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (videoDownloadProgressText == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root and throws ClassCastException otherwise.
      return new ViewVideoDownloadBinding((FrameLayout) rootView, videoDownloadIcon,
          videoDownloadProgressBar, videoDownloadProgressText);
    }
    // Reached only through a break, so id holds the id of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
