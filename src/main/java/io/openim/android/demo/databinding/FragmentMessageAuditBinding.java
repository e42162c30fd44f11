/*
 * Binds the fragment_message_audit layout, whose LinearLayout root has fourteen required
 * descendants. They are a FrameLayout and a FragmentContainerView, an ImageButton, an EditText, a
 * RecyclerView, a ProgressBar, a call capsule view, two LinearLayouts and six TextViews. Both
 * inflate overloads funnel into bind, which resolves the ids one by one in a fixed order and stops
 * at the first one that is absent. Only when all fourteen resolve does it construct the binding,
 * so every public field is non-null afterwards.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

public final class FragmentMessageAuditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout auditConversationContent;

  /**
   * The lookup's assignment casts to FragmentContainerView, so a view of another class under this
   * id fails in bind with ClassCastException rather than the missing-view message.
   */
  @NonNull
  public final FragmentContainerView auditReviewContent;

  @NonNull
  public final ImageButton clearSearch;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout groupStrip;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView loadMore;

  @NonNull
  public final ProgressBar loading;

  /**
   * Custom view from the io.openim.android.ouicore.widget package; changing its class in the
   * layout means changing this field's type and the bind lookup together.
   */
  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView searchNotice;

  @NonNull
  public final TextView syncStatus;

  /**
   * Parameter order matches the bind call below; the two must change together whenever a view is
   * added or removed.
   */
  private FragmentMessageAuditBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout auditConversationContent,
      @NonNull FragmentContainerView auditReviewContent, @NonNull ImageButton clearSearch,
      @NonNull TextView empty, @NonNull LinearLayout groupStrip, @NonNull LinearLayout header,
      @NonNull RecyclerView list, @NonNull TextView loadMore, @NonNull ProgressBar loading,
      @NonNull OngoingCallCapsuleView ongoingCallCapsule, @NonNull TextView searchButton,
      @NonNull EditText searchInput, @NonNull TextView searchNotice, @NonNull TextView syncStatus) {
    this.rootView = rootView;
    this.auditConversationContent = auditConversationContent;
    this.auditReviewContent = auditReviewContent;
    this.clearSearch = clearSearch;
    this.empty = empty;
    this.groupStrip = groupStrip;
    this.header = header;
    this.list = list;
    this.loadMore = loadMore;
    this.loading = loading;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.searchNotice = searchNotice;
    this.syncStatus = syncStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageAuditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageAuditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the LinearLayout itself; attaching happens through
    // addView so bind still receives that root. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_message_audit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageAuditBinding bind(@NonNull View rootView) {
    // The first missing child leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Ids are checked in alphabetical order and the error reports only the first missing one, so
      // a layout lacking both header and list reports header.
      id = R.id.auditConversationContent;
      FrameLayout auditConversationContent = ViewBindings.findChildViewById(rootView, id);
      if (auditConversationContent == null) {
        break missingId;
      }

      id = R.id.auditReviewContent;
      FragmentContainerView auditReviewContent = ViewBindings.findChildViewById(rootView, id);
      if (auditReviewContent == null) {
        break missingId;
      }

      id = R.id.clearSearch;
      ImageButton clearSearch = ViewBindings.findChildViewById(rootView, id);
      if (clearSearch == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.groupStrip;
      LinearLayout groupStrip = ViewBindings.findChildViewById(rootView, id);
      if (groupStrip == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadMore;
      TextView loadMore = ViewBindings.findChildViewById(rootView, id);
      if (loadMore == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.ongoingCallCapsule;
      // Resolved like the platform views, so the layout must contain an OngoingCallCapsuleView or
      // a subclass under this id.
      OngoingCallCapsuleView ongoingCallCapsule = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallCapsule == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchNotice;
      TextView searchNotice = ViewBindings.findChildViewById(rootView, id);
      if (searchNotice == null) {
        break missingId;
      }

      id = R.id.syncStatus;
      TextView syncStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncStatus == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; it runs only after all fourteen
      // lookups succeed.
      return new FragmentMessageAuditBinding((LinearLayout) rootView, auditConversationContent,
          auditReviewContent, clearSearch, empty, groupStrip, header, list, loadMore, loading,
          ongoingCallCapsule, searchButton, searchInput, searchNotice, syncStatus);
    }
    // Only reached through a break. getResourceName turns the integer id into its
    // package:type/entry name for the message, and throws Resources.NotFoundException if those
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
