/*
 * Ties the activity_chat layout to typed view references and one ChatVM layout variable using the
 * androidx data binding library. The static inflate and bind factories all end in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with R.layout.activity_chat. The library
 * then builds an implementing subclass, and that subclass hands every view to the protected
 * constructor, which stores each one in a final field. The ChatVM lives in mChatVM. setChatVM is
 * abstract, so the subclass decides how setting it reaches the views, while getChatVM only reads
 * the field. The usual order of calls is to inflate or bind first, then set the view model, then
 * read the fields.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.vm.ChatVM;

/**
 * Silences the this-escape lint, which flags constructors that may expose the object before
 * construction finishes. ViewDataBinding's constructor runs before any field of this class is
 * assigned, so code reached from that super call would see every view field still null.
 */
@SuppressWarnings("this-escape")
public abstract class ActivityChatBinding extends androidx.databinding.ViewDataBinding {
  /**
   * Each view field is final and assigned exactly once in the constructor, so it cannot be
   * replaced later. The data binding library names it after a view's android:id in camelCase, so
   * renaming an id in the layout renames the field and breaks every caller that uses it.
   */
  @NonNull
  public final ImageView back;

  @NonNull
  public final FrameLayout backWrap;

  @NonNull
  public final FrameLayout bottomBarHost;

  @NonNull
  public final ImageView call;

  @NonNull
  public final TextView cancel;

  /**
   * CardView comes from the androidx cardview library, not the platform widget set. Callers use
   * its card-specific setters, such as corner radius and elevation, on this reference.
   */
  @NonNull
  public final CardView card;

  @NonNull
  public final CardView channelActionCapsule;

  @NonNull
  public final LinearLayout channelCityContainer;

  @NonNull
  public final TextView channelClearFilters;

  @NonNull
  public final LinearLayout channelConditionBar;

  @NonNull
  public final LinearLayout channelConditionChipContainer;

  /**
   * A HorizontalScrollView holds exactly one direct child. Chips added at runtime are therefore
   * expected to go into a container inside it, not into the scroll view itself.
   */
  @NonNull
  public final HorizontalScrollView channelConditionChipScroll;

  @NonNull
  public final TextView channelConditionSummary;

  @NonNull
  public final TextView channelEmptyClear;

  @NonNull
  public final TextView channelEmptyDesc;

  @NonNull
  public final LinearLayout channelEmptyState;

  @NonNull
  public final TextView channelEmptyTitle;

  @NonNull
  public final LinearLayout channelFloatingHost;

  @NonNull
  public final TextView channelInitialDesc;

  @NonNull
  public final ProgressBar channelInitialProgress;

  @NonNull
  public final TextView channelInitialRetry;

  @NonNull
  public final LinearLayout channelInitialState;

  @NonNull
  public final TextView channelInitialTitle;

  @NonNull
  public final TextView channelKeywordAction;

  @NonNull
  public final CardView channelKeywordBar;

  @NonNull
  public final ImageView channelKeywordClose;

  @NonNull
  public final TextView channelKeywordEntry;

  /**
   * The only EditText held directly by this class. Text typed into it is not tied to ChatVM by
   * anything in this class; any link must come from the implementing subclass or from callers.
   */
  @NonNull
  public final EditText channelKeywordInput;

  @NonNull
  public final FrameLayout channelKeywordSearchAction;

  @NonNull
  public final TextView channelKeywordSearchLabel;

  @NonNull
  public final ProgressBar channelKeywordSearchLoading;

  @NonNull
  public final LinearLayout channelLoadingState;

  @NonNull
  public final TextView channelManage;

  @NonNull
  public final TextView channelMedia;

  /**
   * Typed as plain View, so only base View operations such as visibility, alpha, background and
   * click listeners are available without a cast.
   */
  @NonNull
  public final View channelModeScrim;

  @NonNull
  public final LinearLayout channelProvinceContainer;

  @NonNull
  public final TextView channelPublish;

  @NonNull
  public final TextView channelQuit;

  @NonNull
  public final LinearLayout channelRefreshIndicator;

  @NonNull
  public final ImageView channelRefreshIndicatorIcon;

  @NonNull
  public final TextView channelRefreshIndicatorText;

  @NonNull
  public final TextView channelRegionAction;

  @NonNull
  public final CardView channelRegionPanel;

  @NonNull
  public final TextView channelResultCount;

  @NonNull
  public final TextView channelSearchStatus;

  @NonNull
  public final TextView channelSubTitle;

  /**
   * A custom widget from this conversation module. Its type is fixed by the layout tag, so
   * changing that tag also changes this field's type and the matching constructor parameter.
   */
  @NonNull
  public final io.openim.android.ouiconversation.widget.ChatActivityRow chatActivityRow;

  @NonNull
  public final ImageView chatBg;

  @NonNull
  public final FrameLayout chatMessageViewport;

  @NonNull
  public final LinearLayout choiceMenu;

  @NonNull
  public final LinearLayout delete;

  @NonNull
  public final LinearLayout favorite;

  @NonNull
  public final LinearLayout forward;

  @NonNull
  public final TextView groupMemberJoinHint;

  @NonNull
  public final FrameLayout groupSearchAction;

  @NonNull
  public final TextView groupSearchActionLabel;

  @NonNull
  public final ProgressBar groupSearchActionLoading;

  @NonNull
  public final LinearLayout groupSearchBar;

  @NonNull
  public final TextView groupSearchSummary;

  /**
   * This SearchView is the ouicore module's widget, not android.widget.SearchView, so the platform
   * SearchView API does not apply to it. The same is true of inlineSearchView.
   */
  @NonNull
  public final io.openim.android.ouicore.widget.SearchView groupSearchView;

  @NonNull
  public final LinearLayout headerActions;

  @NonNull
  public final io.openim.android.ouicore.widget.AvatarImage headerAvatar;

  @NonNull
  public final FrameLayout headerAvatarWrap;

  @NonNull
  public final TextView headerBadge;

  /**
   * Declared as plain View like channelModeScrim, so anything more specific, such as a custom
   * drawable, must be set through generic View methods.
   */
  @NonNull
  public final View headerOnlineDot;

  @NonNull
  public final TextView headerStatus;

  @NonNull
  public final io.openim.android.ouiconversation.widget.ClockwiseStatusSpinner headerStatusSpinner;

  @NonNull
  public final LinearLayout headerStatusWrap;

  @NonNull
  public final LinearLayout headerTextBlock;

  @NonNull
  public final LinearLayout headerTitle;

  @NonNull
  public final LinearLayout inlineSearchBar;

  @NonNull
  public final TextView inlineSearchClose;

  @NonNull
  public final TextView inlineSearchEmpty;

  @NonNull
  public final ProgressBar inlineSearchLoadingMore;

  /**
   * A second RecyclerView, separate from recyclerView below. Each one needs its own adapter and
   * layout manager from outside this class.
   */
  @NonNull
  public final RecyclerView inlineSearchRecyclerView;

  @NonNull
  public final LinearLayout inlineSearchResultContainer;

  @NonNull
  public final TextView inlineSearchSummary;

  @NonNull
  public final io.openim.android.ouicore.widget.SearchView inlineSearchView;

  /**
   * Typed as another binding class, not a view, which is how the library exposes an included
   * layout that has an id. Reach that layout's views through this object's own fields, and its
   * root through getRoot().
   */
  @NonNull
  public final LayoutInputCoteBinding layoutInputCote;

  @NonNull
  public final io.openim.android.ouiconversation.widget.LiveLocationBarView liveLocationBar;

  @NonNull
  public final ImageView more;

  @NonNull
  public final LinearLayout multiReply;

  @NonNull
  public final TextView multiRevoke;

  @NonNull
  public final TextView multiSelectTitle;

  @NonNull
  public final LinearLayout newMessageCompactIndicator;

  @NonNull
  public final TextView newMessageCompactIndicatorCount;

  @NonNull
  public final ImageView newMessageCompactIndicatorIcon;

  @NonNull
  public final TextView newMessageCompactIndicatorLabel;

  @NonNull
  public final FrameLayout newMessageIndicator;

  @NonNull
  public final ImageView newMessageIndicatorIcon;

  @NonNull
  public final TextView newMessageIndicatorText;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final LinearLayout notificationRecoveryStatus;

  @NonNull
  public final TextView notificationRecoveryText;

  @NonNull
  public final io.openim.android.ouicore.widget.OngoingCallCapsuleView ongoingCallCapsule;

  @NonNull
  public final ImageView recentScreenshotPreview;

  @NonNull
  public final io.openim.android.ouiconversation.widget.RecentScreenshotShortcutView recentScreenshotShortcut;

  /**
   * No adapter or layout manager is attached here. A RecyclerView draws nothing until callers
   * supply both.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final io.openim.android.ouiconversation.widget.RetentionNoticeView retentionNotice;

  @NonNull
  public final ImageView search;

  @NonNull
  public final LinearLayout smartCopy;

  @NonNull
  public final FrameLayout startupLoadingState;

  @NonNull
  public final io.openim.android.ouiconversation.widget.TelegramDefaultWallpaperView telegramWallpaper;

  @NonNull
  public final LinearLayout topDynamicHost;

  @NonNull
  public final me.aurelion.x.ui.view.watermark.WaterMarkView waterMark;

  @Bindable
  protected ChatVM mChatVM;

  /**
   * Only subclasses can call this constructor. The long parameter list must match, one by one in
   * this exact order, the views the implementing subclass finds in the layout. _localFieldCount is
   * handed to ViewDataBinding to size its tracking of observable fields, and _bindingComponent may
   * be null when no default component was set.
   */
  protected ActivityChatBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView back, FrameLayout backWrap, FrameLayout bottomBarHost, ImageView call,
      TextView cancel, CardView card, CardView channelActionCapsule,
      LinearLayout channelCityContainer, TextView channelClearFilters,
      LinearLayout channelConditionBar, LinearLayout channelConditionChipContainer,
      HorizontalScrollView channelConditionChipScroll, TextView channelConditionSummary,
      TextView channelEmptyClear, TextView channelEmptyDesc, LinearLayout channelEmptyState,
      TextView channelEmptyTitle, LinearLayout channelFloatingHost, TextView channelInitialDesc,
      ProgressBar channelInitialProgress, TextView channelInitialRetry,
      LinearLayout channelInitialState, TextView channelInitialTitle, TextView channelKeywordAction,
      CardView channelKeywordBar, ImageView channelKeywordClose, TextView channelKeywordEntry,
      EditText channelKeywordInput, FrameLayout channelKeywordSearchAction,
      TextView channelKeywordSearchLabel, ProgressBar channelKeywordSearchLoading,
      LinearLayout channelLoadingState, TextView channelManage, TextView channelMedia,
      View channelModeScrim, LinearLayout channelProvinceContainer, TextView channelPublish,
      TextView channelQuit, LinearLayout channelRefreshIndicator,
      ImageView channelRefreshIndicatorIcon, TextView channelRefreshIndicatorText,
      TextView channelRegionAction, CardView channelRegionPanel, TextView channelResultCount,
      TextView channelSearchStatus, TextView channelSubTitle,
      io.openim.android.ouiconversation.widget.ChatActivityRow chatActivityRow, ImageView chatBg,
      FrameLayout chatMessageViewport, LinearLayout choiceMenu, LinearLayout delete,
      LinearLayout favorite, LinearLayout forward, TextView groupMemberJoinHint,
      FrameLayout groupSearchAction, TextView groupSearchActionLabel,
      ProgressBar groupSearchActionLoading, LinearLayout groupSearchBar,
      TextView groupSearchSummary,
      io.openim.android.ouicore.widget.SearchView groupSearchView, LinearLayout headerActions,
      io.openim.android.ouicore.widget.AvatarImage headerAvatar, FrameLayout headerAvatarWrap,
      TextView headerBadge, View headerOnlineDot, TextView headerStatus,
      io.openim.android.ouiconversation.widget.ClockwiseStatusSpinner headerStatusSpinner,
      LinearLayout headerStatusWrap, LinearLayout headerTextBlock, LinearLayout headerTitle,
      LinearLayout inlineSearchBar, TextView inlineSearchClose, TextView inlineSearchEmpty,
      ProgressBar inlineSearchLoadingMore, RecyclerView inlineSearchRecyclerView,
      LinearLayout inlineSearchResultContainer, TextView inlineSearchSummary,
      io.openim.android.ouicore.widget.SearchView inlineSearchView,
      LayoutInputCoteBinding layoutInputCote,
      io.openim.android.ouiconversation.widget.LiveLocationBarView liveLocationBar, ImageView more,
      LinearLayout multiReply, TextView multiRevoke, TextView multiSelectTitle,
      LinearLayout newMessageCompactIndicator, TextView newMessageCompactIndicatorCount,
      ImageView newMessageCompactIndicatorIcon, TextView newMessageCompactIndicatorLabel,
      FrameLayout newMessageIndicator, ImageView newMessageIndicatorIcon,
      TextView newMessageIndicatorText, TextView nickName, LinearLayout notificationRecoveryStatus,
      TextView notificationRecoveryText,
      io.openim.android.ouicore.widget.OngoingCallCapsuleView ongoingCallCapsule,
      ImageView recentScreenshotPreview,
      io.openim.android.ouiconversation.widget.RecentScreenshotShortcutView recentScreenshotShortcut,
      RecyclerView recyclerView,
      io.openim.android.ouiconversation.widget.RetentionNoticeView retentionNotice, ImageView search,
      LinearLayout smartCopy, FrameLayout startupLoadingState,
      io.openim.android.ouiconversation.widget.TelegramDefaultWallpaperView telegramWallpaper,
      LinearLayout topDynamicHost, me.aurelion.x.ui.view.watermark.WaterMarkView waterMark) {
    // Java requires the super call first. This is also why the view fields are still unset while
    // ViewDataBinding's constructor runs.
    super(_bindingComponent, _root, _localFieldCount);
    // Each assignment copies the reference straight through with no check. The @NonNull promise on
    // the fields rests entirely on the caller passing a real view for every parameter.
    this.back = back;
    this.backWrap = backWrap;
    this.bottomBarHost = bottomBarHost;
    this.call = call;
    this.cancel = cancel;
    this.card = card;
    this.channelActionCapsule = channelActionCapsule;
    this.channelCityContainer = channelCityContainer;
    this.channelClearFilters = channelClearFilters;
    this.channelConditionBar = channelConditionBar;
    this.channelConditionChipContainer = channelConditionChipContainer;
    this.channelConditionChipScroll = channelConditionChipScroll;
    this.channelConditionSummary = channelConditionSummary;
    this.channelEmptyClear = channelEmptyClear;
    this.channelEmptyDesc = channelEmptyDesc;
    this.channelEmptyState = channelEmptyState;
    this.channelEmptyTitle = channelEmptyTitle;
    this.channelFloatingHost = channelFloatingHost;
    this.channelInitialDesc = channelInitialDesc;
    this.channelInitialProgress = channelInitialProgress;
    this.channelInitialRetry = channelInitialRetry;
    this.channelInitialState = channelInitialState;
    this.channelInitialTitle = channelInitialTitle;
    this.channelKeywordAction = channelKeywordAction;
    this.channelKeywordBar = channelKeywordBar;
    this.channelKeywordClose = channelKeywordClose;
    this.channelKeywordEntry = channelKeywordEntry;
    this.channelKeywordInput = channelKeywordInput;
    this.channelKeywordSearchAction = channelKeywordSearchAction;
    this.channelKeywordSearchLabel = channelKeywordSearchLabel;
    this.channelKeywordSearchLoading = channelKeywordSearchLoading;
    this.channelLoadingState = channelLoadingState;
    this.channelManage = channelManage;
    this.channelMedia = channelMedia;
    this.channelModeScrim = channelModeScrim;
    this.channelProvinceContainer = channelProvinceContainer;
    this.channelPublish = channelPublish;
    this.channelQuit = channelQuit;
    this.channelRefreshIndicator = channelRefreshIndicator;
    this.channelRefreshIndicatorIcon = channelRefreshIndicatorIcon;
    this.channelRefreshIndicatorText = channelRefreshIndicatorText;
    this.channelRegionAction = channelRegionAction;
    this.channelRegionPanel = channelRegionPanel;
    this.channelResultCount = channelResultCount;
    this.channelSearchStatus = channelSearchStatus;
    this.channelSubTitle = channelSubTitle;
    this.chatActivityRow = chatActivityRow;
    this.chatBg = chatBg;
    this.chatMessageViewport = chatMessageViewport;
    this.choiceMenu = choiceMenu;
    this.delete = delete;
    this.favorite = favorite;
    this.forward = forward;
    this.groupMemberJoinHint = groupMemberJoinHint;
    this.groupSearchAction = groupSearchAction;
    this.groupSearchActionLabel = groupSearchActionLabel;
    this.groupSearchActionLoading = groupSearchActionLoading;
    this.groupSearchBar = groupSearchBar;
    this.groupSearchSummary = groupSearchSummary;
    this.groupSearchView = groupSearchView;
    this.headerActions = headerActions;
    this.headerAvatar = headerAvatar;
    this.headerAvatarWrap = headerAvatarWrap;
    this.headerBadge = headerBadge;
    this.headerOnlineDot = headerOnlineDot;
    this.headerStatus = headerStatus;
    this.headerStatusSpinner = headerStatusSpinner;
    this.headerStatusWrap = headerStatusWrap;
    this.headerTextBlock = headerTextBlock;
    this.headerTitle = headerTitle;
    this.inlineSearchBar = inlineSearchBar;
    this.inlineSearchClose = inlineSearchClose;
    this.inlineSearchEmpty = inlineSearchEmpty;
    this.inlineSearchLoadingMore = inlineSearchLoadingMore;
    this.inlineSearchRecyclerView = inlineSearchRecyclerView;
    this.inlineSearchResultContainer = inlineSearchResultContainer;
    this.inlineSearchSummary = inlineSearchSummary;
    this.inlineSearchView = inlineSearchView;
    // Stores the included layout's binding object itself, not its root view. Rebinding or changing
    // visibility of the included layout therefore goes through this object.
    this.layoutInputCote = layoutInputCote;
    this.liveLocationBar = liveLocationBar;
    this.more = more;
    this.multiReply = multiReply;
    this.multiRevoke = multiRevoke;
    this.multiSelectTitle = multiSelectTitle;
    this.newMessageCompactIndicator = newMessageCompactIndicator;
    this.newMessageCompactIndicatorCount = newMessageCompactIndicatorCount;
    this.newMessageCompactIndicatorIcon = newMessageCompactIndicatorIcon;
    this.newMessageCompactIndicatorLabel = newMessageCompactIndicatorLabel;
    this.newMessageIndicator = newMessageIndicator;
    this.newMessageIndicatorIcon = newMessageIndicatorIcon;
    this.newMessageIndicatorText = newMessageIndicatorText;
    this.nickName = nickName;
    this.notificationRecoveryStatus = notificationRecoveryStatus;
    this.notificationRecoveryText = notificationRecoveryText;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.recentScreenshotPreview = recentScreenshotPreview;
    this.recentScreenshotShortcut = recentScreenshotShortcut;
    this.recyclerView = recyclerView;
    this.retentionNotice = retentionNotice;
    this.search = search;
    this.smartCopy = smartCopy;
    this.startupLoadingState = startupLoadingState;
    this.telegramWallpaper = telegramWallpaper;
    this.topDynamicHost = topDynamicHost;
    this.waterMark = waterMark;
  }

  /**
   * Accepts null, which clears the variable. The implementing subclass decides how the value is
   * stored in mChatVM and when the views update. Setting it before the first frame lets the first
   * layout pass use the view model's values.
   */
  public abstract void setChatVM(@Nullable ChatVM chatVM);

  /**
   * Returns the field without copying it or checking it. It returns null before any setChatVM call
   * and after setChatVM(null).
   */
  public @Nullable ChatVM getChatVM() {
    return mChatVM;
  }

  /**
   * Delegates to the four-argument overload with the library's default component. For example,
   * inflate(inflater, parent, false) gives the root view layout params resolved against parent but
   * leaves it unattached, so the caller adds it later. Passing true attaches it to parent straight
   * away.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // getDefaultComponent returns whatever was last registered through
    // DataBindingUtil.setDefaultComponent, which may be null. That value is passed on unchanged as
    // the component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_chat and returns the binding the library maps to
    // that layout id. The type argument only lets the result come back as this class without a
    // cast at the call site.
    return ViewDataBinding.<ActivityChatBinding>inflateInternal(inflater, R.layout.activity_chat, root, attachToRoot, component);
  }

  /**
   * The simplest entry point. It has no parent and never attaches, so the caller must put
   * getRoot() into the window itself, for example with setContentView.
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Passes a null root and false for attach. LayoutInflater then ignores the layout_ attributes
    // on the layout's top-level element, because there is no parent to resolve them against until
    // the view is added somewhere.
    return ViewDataBinding.<ActivityChatBinding>inflateInternal(inflater, R.layout.activity_chat, null, false, component);
  }

  /**
   * Use this for a view that is already inflated from activity_chat, such as the content view
   * after setContentView with that layout id. The view must be that layout's root, not one of its
   * children.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityChatBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns the base type. The cast holds because the library pairs
    // R.layout.activity_chat with a subclass of this class. Passing a view from a different layout
    // breaks that pairing, and the call does not produce a usable binding of this type.
    return (ActivityChatBinding)bind(component, view, R.layout.activity_chat);
  }
}
