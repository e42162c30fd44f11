/*
 * Binds the message row layout: bind resolves seven required children in a fixed order and stops
 * at the first one missing. The exception then names that id, and no binding is created. inflate
 * builds the tree detached, optionally attaches it, then calls bind, so every instance holds all
 * seven views. The two ViewStub fields keep the stub objects themselves, not any content inflated
 * from them later.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;

public final class LayoutMsgBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox choose;

  @NonNull
  public final ViewStub left;

  @NonNull
  public final LinearLayout messageActionsFooter;

  @NonNull
  public final TextView messageNotice;

  @NonNull
  public final TextView notice;

  @NonNull
  public final ViewStub right;

  /**
   * A LinearLayout child with the id root; it is separate from rootView, which getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  private LayoutMsgBinding(@NonNull FrameLayout rootView, @NonNull CheckBox choose,
      @NonNull ViewStub left, @NonNull LinearLayout messageActionsFooter,
      @NonNull TextView messageNotice, @NonNull TextView notice, @NonNull ViewStub right,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.choose = choose;
    this.left = left;
    this.messageActionsFooter = messageActionsFooter;
    this.messageNotice = messageNotice;
    this.notice = notice;
    this.right = right;
    this.root = root;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMsgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMsgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching is a separate, optional step, and a
    // null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.layout_msg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMsgBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order from choose to root, and id always holds the id being
    // searched. If choose and left are found but messageActionsFooter is not, the error names
    // messageActionsFooter.
    missingId: {
      id = R.id.choose;
      CheckBox choose = ViewBindings.findChildViewById(rootView, id);
      if (choose == null) {
        break missingId;
      }

      id = R.id.left;
      ViewStub left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.messageActionsFooter;
      LinearLayout messageActionsFooter = ViewBindings.findChildViewById(rootView, id);
      if (messageActionsFooter == null) {
        break missingId;
      }

      id = R.id.messageNotice;
      TextView messageNotice = ViewBindings.findChildViewById(rootView, id);
      if (messageNotice == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.right;
      ViewStub right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the outer view must be a FrameLayout, or the
      // cast throws ClassCastException.
      return new LayoutMsgBinding((FrameLayout) rootView, choose, left, messageActionsFooter,
          messageNotice, notice, right, root);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
