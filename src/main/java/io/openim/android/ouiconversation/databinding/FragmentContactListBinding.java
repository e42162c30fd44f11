/*
 * Declares the data binding for the contact list fragment layout: one final field per view with an
 * ID, plus two bindable variables, a ContactListVM and a UserLogic. A concrete subclass hands the
 * views in through the protected constructor and supplies the setters for both variables. The
 * static inflate and bind methods ask ViewDataBinding to inflate or attach the
 * fragment_contact_list layout and return the binding it produces. The overloads without a
 * component argument use DataBindingUtil's default component. Callers read views from the fields
 * and pass the view models in through setCLv and setUser.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.ClockwiseStatusSpinner;
import io.openim.android.ouicore.vm.ContactListVM;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.android.ouicore.widget.SearchView;

public abstract class FragmentContactListBinding extends ViewDataBinding {
  @NonNull
  public final ImageView addFriend;

  @NonNull
  public final LinearLayout connectStatus;

  @NonNull
  public final LinearLayout conversationSearchEmpty;

  @NonNull
  public final LinearLayout conversationSearchHost;

  @NonNull
  public final LinearLayout conversationSearchLoading;

  @NonNull
  public final RecyclerView conversationSearchRecyclerView;

  @NonNull
  public final FrameLayout conversationSearchResults;

  @NonNull
  public final SearchView conversationSearchView;

  @NonNull
  public final ImageView createConversationFolder;

  @NonNull
  public final LinearLayout feedbackState;

  @NonNull
  public final ImageView folderBack;

  @NonNull
  public final ImageView folderMore;

  @NonNull
  public final LinearLayout folderTabs;

  @NonNull
  public final HorizontalScrollView folderTabsScroll;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final LinearLayout headerActions;

  @NonNull
  public final LinearLayout headerCopy;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final LinearLayout notificationDisabledHint;

  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  /**
   * recyclerView is a SwipeRecyclerView, unlike conversationSearchRecyclerView, which is a plain
   * RecyclerView.
   */
  @NonNull
  public final SwipeRecyclerView recyclerView;

  @NonNull
  public final ImageView searchConversation;

  @NonNull
  public final TextView stateAction;

  @NonNull
  public final TextView stateDescription;

  @NonNull
  public final TextView stateTitle;

  @NonNull
  public final ClockwiseStatusSpinner status;

  @NonNull
  public final TextView statusTips;

  /**
   * Backing field for getCLv; it stays null until a subclass stores the value given to setCLv.
   */
  @Bindable
  protected ContactListVM mCLv;

  /**
   * Backing field for getUser; it stays null until a subclass stores the value given to setUser.
   */
  @Bindable
  protected UserLogic mUser;

  /**
   * _localFieldCount is the number of observed local fields, passed on to ViewDataBinding. The
   * view arguments must come from the inflated layout in this parameter order, and each is stored
   * in the field of the same name.
   */
  protected FragmentContactListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView addFriend, LinearLayout connectStatus, LinearLayout conversationSearchEmpty,
      LinearLayout conversationSearchHost, LinearLayout conversationSearchLoading,
      RecyclerView conversationSearchRecyclerView, FrameLayout conversationSearchResults,
      SearchView conversationSearchView, ImageView createConversationFolder,
      LinearLayout feedbackState, ImageView folderBack, ImageView folderMore,
      LinearLayout folderTabs, HorizontalScrollView folderTabsScroll, RelativeLayout header,
      LinearLayout headerActions, LinearLayout headerCopy, TextView headerTitle,
      LinearLayout notificationDisabledHint, OngoingCallCapsuleView ongoingCallCapsule,
      SwipeRecyclerView recyclerView, ImageView searchConversation, TextView stateAction,
      TextView stateDescription, TextView stateTitle, ClockwiseStatusSpinner status,
      TextView statusTips) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addFriend = addFriend;
    this.connectStatus = connectStatus;
    this.conversationSearchEmpty = conversationSearchEmpty;
    this.conversationSearchHost = conversationSearchHost;
    this.conversationSearchLoading = conversationSearchLoading;
    this.conversationSearchRecyclerView = conversationSearchRecyclerView;
    this.conversationSearchResults = conversationSearchResults;
    this.conversationSearchView = conversationSearchView;
    this.createConversationFolder = createConversationFolder;
    this.feedbackState = feedbackState;
    this.folderBack = folderBack;
    this.folderMore = folderMore;
    this.folderTabs = folderTabs;
    this.folderTabsScroll = folderTabsScroll;
    this.header = header;
    this.headerActions = headerActions;
    this.headerCopy = headerCopy;
    this.headerTitle = headerTitle;
    this.notificationDisabledHint = notificationDisabledHint;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.recyclerView = recyclerView;
    this.searchConversation = searchConversation;
    this.stateAction = stateAction;
    this.stateDescription = stateDescription;
    this.stateTitle = stateTitle;
    this.status = status;
    this.statusTips = statusTips;
  }

  /**
   * Implemented by the concrete binding; the value then becomes readable through getCLv.
   */
  public abstract void setCLv(@Nullable ContactListVM cLv);

  @Nullable
  public ContactListVM getCLv() {
    return mCLv;
  }

  public abstract void setUser(@Nullable UserLogic user);

  @Nullable
  public UserLogic getUser() {
    return mUser;
  }

  /**
   * Inflates fragment_contact_list with the default binding component; with attachToRoot true the
   * layout is added to root, with false root only supplies layout parameters.
   */
  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout through DataBindingUtil and returns the binding created
    // for its root view.
    return ViewDataBinding.<FragmentContactListBinding>inflateInternal(inflater, R.layout.fragment_contact_list, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the root view is not attached and gets no layout parameters from
   * a container.
   */
  @NonNull
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContactListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentContactListBinding>inflateInternal(inflater, R.layout.fragment_contact_list, null, false, component);
  }

  /**
   * Attaches to a view already inflated from fragment_contact_list, using the default component.
   */
  public static FragmentContactListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentContactListBinding bind(@NonNull View view, @Nullable Object component) {
    // The static bind inherited from ViewDataBinding looks up the binding for this layout ID; the
    // cast relies on that binding being of this type.
    return (FragmentContactListBinding)bind(component, view, R.layout.fragment_contact_list);
  }
}
