/*
 * Drives the conversation list screen: it observes the ContactListVM conversation list and the
 * folder repository, splits conversations into a main tab and per-folder tabs, and feeds the rows
 * of the selected tab into CustomAdapter. After each render it loads extras for the visible single
 * chats and channels (official badges from user ex data, online status by subscription plus
 * periodic queries, and channel introductions) and rebinds rows as results arrive. Long press and
 * swipe menus mark read, pin, move to a folder or delete through the view model and repository. An
 * inline search field matches single chats locally and, after a debounce, message history through
 * SearchVM. In selection mode the same screen hides its editing controls and reports tapped single
 * chats to a listener instead of opening the chat.
 */
package io.openim.android.ouiconversation.ui.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.vanniktech.emoji.EmojiTextView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.ouiconversation.databinding.FragmentContactListBinding;
import io.openim.android.ouiconversation.databinding.ItemConversationFolderBinding;
import io.openim.android.ouiconversation.databinding.LayoutAddActionBinding;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.PortraitQrCaptureActivity;
import io.openim.android.ouiconversation.utils.ConversationBadgeCache;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.adapter.ViewHol;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.ConversationFolder;
import io.openim.android.ouicore.entity.MsgConversation;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.im.OwnerVisibleUnreadState;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.repository.ConversationFolderRepository;
import io.openim.android.ouicore.repository.PersonalQrRepository;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.HasPermissions;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.utils.Obs;
import io.openim.android.ouicore.utils.OnDedrepClickListener;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.utils.TimeUtil;
import io.openim.android.ouicore.utils.UiMemoryStore;
import io.openim.android.ouicore.utils.UserExUtil;
import io.openim.android.ouicore.vm.ContactListVM;
import io.openim.android.ouicore.vm.GroupVM;
import io.openim.android.ouicore.vm.SearchVM;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.ConversationReq;
import io.openim.android.sdk.models.GroupApplicationInfo;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered with ARouter under a path. Besides the view-model callbacks it implements the Obs
 * observer, which rebuilds the header and merges official badge updates, and the SDK group
 * listener, which keeps channel introductions and group conversations in step with membership
 * changes.
 */
@Route(path = "/conversation/ContactListFragment")
public class ConversationListFragment extends BaseFragment<ContactListVM> implements ContactListVM.ViewAction, Observer, OnGroupListener {
    /**
     * Binding for the inflated layout, set in onCreateView. Several methods that can run from
     * callbacks or posted work check it for null before touching views.
     */
    private FragmentContactListBinding view;

    private HasPermissions hasScanPermission;


    /**
     * Shared UserLogic found through Easy; init binds it into the layout as the user variable.
     */
    private final UserLogic user = Easy.find(UserLogic.class);
    /**
     * Positions of unread conversations that clickSlideSet cycles through.
     */
    private final HashSet<Integer> slideSet = new HashSet<>();
    /**
     * Cache of user ex strings for single-chat peers. Rows parse the official badge from it, and
     * openConversation forwards an entry to the chat as user_ex. setAccount is called with the
     * current login user ID before each use, so the cache is scoped to the logged-in account and
     * is cleared to no account when the view or fragment is destroyed.
     */
    private final ConversationBadgeCache singleChatExMap = new ConversationBadgeCache();
    /**
     * Main-looper handler for badge retries and for delivering badge results onto the main thread;
     * all its callbacks are removed in onDestroyView and onDestroy.
     */
    private final Handler badgeHandler = new Handler(Looper.getMainLooper());
    /**
     * Peer user IDs of the single chats in the currently visible rows, rebuilt by
     * preloadSingleChatBadges and handed to the badge cache to decide what to request or retry.
     */
    private final ArrayList<String> visibleBadgeUserIDs = new ArrayList<>();
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the retry that was
     * posted.
     */
    private final Runnable badgeRetry = this::fetchSingleChatBadges;
    /**
     * Last known online status per user ID. Values above zero show the online dot; users first
     * seen in the list start at 0 through putIfAbsent, so a known status is not reset by a
     * re-render.
     */
    private final Map<String, Integer> onlineStatusMap = new HashMap<>();
    /**
     * User IDs whose status is of interest for the visible rows; rebuilt on every
     * preloadSingleChatStatuses call and used as the request list for both subscription and status
     * queries.
     */
    private final HashSet<String> visibleStatusUserIDs = new HashSet<>();
    /**
     * Users already subscribed on the current connection; cleared in onConnectSuccess because
     * subscriptions of a previous connection no longer apply.
     */
    private final HashSet<String> subscribedStatusUserIDs = new HashSet<>();
    /**
     * Users with a subscription request in flight, so repeated renders do not subscribe the same
     * user twice before the first request answers.
     */
    private final HashSet<String> pendingStatusSubscriptionUserIDs = new HashSet<>();
    /**
     * Normalized introduction per channel group ID. An empty string means the fetch finished
     * without text and stops further requests for that group.
     */
    private final Map<String, String> channelIntroductionMap = new HashMap<>();
    /**
     * Group IDs whose introduction request is in flight, so a render during the request does not
     * ask again.
     */
    private final HashSet<String> channelIntroductionFetchInFlight = new HashSet<>();
    private final ConversationFolderRepository folderRepository = ConversationFolderRepository.getInstance();
    private CustomAdapter adapter;
    private SearchVM conversationSearchVM;
    private RecyclerViewAdapter<Object, RecyclerView.ViewHolder> conversationSearchAdapter;
    /**
     * UiMemoryStore scope and key under which the selected folder tab and the per-folder scroll
     * positions are kept between visits.
     */
    private static final String UI_MEMORY_SCOPE = "conversation_list";
    private static final String UI_MEMORY_FOLDER = "selected_folder";
    /**
     * Argument key set by newSelectionInstance and read in onCreate.
     */
    private static final String ARG_SELECTION_MODE = "conversation_selection_mode";
    /**
     * "" means the main list.
     */
    private static final String MAIN_FOLDER_ID = "";
    /**
     * Row view types for CustomAdapter: positions below folderInfos.size() are folder rows, the
     * rest are conversation rows.
     */
    private static final int VIEW_TYPE_FOLDER = 1;
    private static final int VIEW_TYPE_CONVERSATION = 2;
    /**
     * Index into the array form of slideSet for the next clickSlideSet jump; wraps to 0 when it
     * passes the end.
     */
    private int slideNum = 0;
    /**
     * Last connection status seen from UserLogic, with null stored as DEFAULT; renderContentState
     * reads it to pick between list, error and empty states.
     */
    private UserLogic.ConnectStatus currentConnectStatus = UserLogic.ConnectStatus.DEFAULT;
    /**
     * ID of the selected tab; MAIN_FOLDER_ID selects the main tab, any other value a folder.
     */
    private String selectedFolderID = MAIN_FOLDER_ID;
    /**
     * Set once in onCreate from the fragment arguments and read by almost every setup step to hide
     * editing controls.
     */
    private boolean selectionMode;
    /**
     * The first render restores the saved per-folder scroll position; every later render keeps the
     * top visible conversation in place instead.
     */
    private boolean initialFolderScrollRestorePending = true;
    /**
     * In-memory scroll position per tab, keyed by folder ID with "" for the main tab. Outside
     * selection mode the same values are mirrored into UiMemoryStore so they survive the fragment.
     */
    private final Map<String, ScrollAnchor> folderScrollAnchors = new HashMap<>();
    private ConversationSelectionListener conversationSelectionListener;

    /**
     * Adapter position of the first visible row and its top offset below the list's top padding,
     * in the form scrollToPositionWithOffset takes.
     */
    private static final class ScrollAnchor {
        final int position;
        final int offset;

        ScrollAnchor(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /**
     * True when a folder tab rather than the main tab is selected; only the empty-state texts
     * depend on it.
     */
    private boolean isFolderMode() {
        return !TextUtils.isEmpty(selectedFolderID);
    }

    /**
     * Opens the chat for a row, or in selection mode reports the peer instead. The extras carry
     * what the chat screen needs for a first render: name, IDs, unread count and sequence, the
     * latest message and the cached user ex.
     */
    private void openConversation(MsgConversation conversation) {
        if (conversation == null || conversation.conversationInfo == null) return;
        // A retired conversation is not opened; the list is refreshed instead so the row can drop
        // or change.
        if (IdentityRetirementManager.getInstance().isRetiredConversation(
                conversation.conversationInfo.getConversationID())) {
            vm.updateConversation();
            return;
        }
        // In selection mode only single chats with a peer user ID are reported, and only when a
        // listener is set; other taps do nothing and nothing is opened.
        if (selectionMode) {
            ConversationInfo info = conversation.conversationInfo;
            if (info.getConversationType() == 1
                    && !TextUtils.isEmpty(info.getUserID())
                    && conversationSelectionListener != null) {
                conversationSelectionListener.onConversationSelected(info.getUserID(), info.getShowName());
            }
            return;
        }
        Intent intent = new Intent(getContext(), ChatActivity.class)
                .putExtra("name", conversation.conversationInfo.getShowName());
        intent.putExtra("conversation_id", conversation.conversationInfo.getConversationID());
        // A snapshot entry from the unread service wins over the live count and also supplies the
        // max sequence. Example: no snapshot and displayUnread returns 3, so the intent gets
        // initial_unread_count 3 and no initial_unread_max_seq; a negative count is not passed at
        // all.
        OwnerVisibleUnreadService visibleUnread = OwnerVisibleUnreadService.getInstance();
        OwnerVisibleUnreadState.Entry unreadEntry =
                visibleUnread.snapshot(conversation.conversationInfo.getConversationID());
        int firstLoadUnread = unreadEntry == null
                ? visibleUnread.displayUnread(conversation.conversationInfo)
                : unreadEntry.unreadCount;
        if (firstLoadUnread >= 0) {
            intent.putExtra("initial_unread_count", firstLoadUnread);
        }
        if (unreadEntry != null) {
            intent.putExtra("initial_unread_max_seq", unreadEntry.maxSeq);
        }
        if (!TextUtils.isEmpty(conversation.conversationInfo.getLatestMsg())) {
            intent.putExtra("latest_message", conversation.conversationInfo.getLatestMsg());
        }
        // Single chats pass the peer ID as "Id" and, when cached, the peer's ex string so the chat
        // can show the badge without fetching user info first.
        if (conversation.conversationInfo.getConversationType() == 1) {
            String peerUserID = conversation.conversationInfo.getUserID();
            intent.putExtra("Id", peerUserID);
            String cachedEx = singleChatExMap.get(peerUserID);
            if (!TextUtils.isEmpty(cachedEx)) {
                intent.putExtra("user_ex", cachedEx);
            }
        }

        // Types 2 and 3, the latter being channels per isChannelConversation, open by group ID.
        if (conversation.conversationInfo.getConversationType() == 2
                || conversation.conversationInfo.getConversationType() == 3) {
            intent.putExtra("group_id", conversation.conversationInfo.getGroupID());
        }
        // Only for group-at type 4 is the conversation's notification message forwarded as the
        // notice extra.
        if (conversation.conversationInfo.getGroupAtType() == 4) {
            intent.putExtra("notice", conversation.notificationMsg);
        }
        startActivity(intent);
        // After the chat starts, the conversation's group-at type is reset to 0 through the SDK
        // with no callback, so the marker clears without waiting for or checking the result.
        ConversationReq req = new ConversationReq();
        req.setGroupAtType(0);
        OpenIMClient.getInstance().conversationManager.setConversation(null,
                conversation.conversationInfo.getConversationID(), req);
    }


    /**
     * Plain list instance with empty arguments, so the selection-mode flag reads false.
     */
    public static ConversationListFragment newInstance() {
        Bundle args = new Bundle();
        ConversationListFragment fragment = new ConversationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Conversation picker that reports single-chat selections to the
     * ConversationSelectionListener instead of opening the chat.
     */
    public static ConversationListFragment newSelectionInstance() {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SELECTION_MODE, true);
        ConversationListFragment fragment = new ConversationListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * selectionMode is read first because the folder restore below depends on it. The VM, observer
     * and SDK listeners are registered here and removed in onDestroy, not onDestroyView, so they
     * outlive a view recreation. A picker always starts on the main tab; the normal list restores
     * the tab saved in UiMemoryStore.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        selectionMode = getArguments() != null && getArguments().getBoolean(ARG_SELECTION_MODE, false);
        bindVM(ContactListVM.class);
        // A named key keeps this inline-search SearchVM separate from any other SearchVM in this
        // fragment's ViewModelStore.
        conversationSearchVM = new ViewModelProvider(this).get("conversation_list_inline_search",
                SearchVM.class);
        conversationSearchVM.setContext(getContext());
        conversationSearchVM.setIView(this);
        // The list VM is registered with BaseApp and removed with removeCacheVM in onDestroy.
        BaseApp.inst().putVM(vm);
        Obs.inst().addObserver(this);
        IMEvent.getInstance().addUserListener(userListener);
        IMEvent.getInstance().addConnListener(connectionListener);
        IMEvent.getInstance().addGroupListener(this);
        // Load the cached folders of the current user.
        folderRepository.loadCacheForCurrentUser();
        selectedFolderID = selectionMode
                ? MAIN_FOLDER_ID
                : UiMemoryStore.getString(UI_MEMORY_SCOPE, UI_MEMORY_FOLDER, MAIN_FOLDER_ID);
        // Ensure the permission probe is executed on the main thread.
        Activity activity = getActivity();
        // HasPermissions is built through runOnUiThread; when the fragment has no activity yet it
        // is not built here.
        if (activity != null) {
            activity.runOnUiThread(() -> hasScanPermission = new HasPermissions(getContext(),
                    MediaPermissionCompat.scanPermissions()));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with the fragment's inflater, not the container, and returned as
        // this fragment's root.
        this.view = FragmentContactListBinding.inflate(getLayoutInflater());

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.header.getLayoutParams();
        // The header's top margin equals the status bar height so the header starts below the
        // status bar.
        layoutParams.setMargins(0, SinkHelper.getStatusBarHeight(),
                0,
                0);
        view.header.setLayoutParams(layoutParams);
        init();
        // The ongoing-call capsule is bound only outside selection mode, matching the unbind in
        // onDestroyView.
        if (!selectionMode) OngoingCallCapsuleManager.getInstance().bind(view.ongoingCallCapsule);

        return view.getRoot();
    }

    /**
     * The navigation host and the listener added to it are kept so onDestroyView can remove
     * exactly that listener.
     */
    private android.view.View bottomNavigationHost;
    private android.view.View.OnLayoutChangeListener bottomNavigationLayoutListener;

    @Override
    public void onDestroyView() {
        // Removes the host layout listener, which holds this fragment, before the view is dropped.
        if (bottomNavigationHost != null && bottomNavigationLayoutListener != null) {
            bottomNavigationHost.removeOnLayoutChangeListener(bottomNavigationLayoutListener);
        }
        bottomNavigationHost = null;
        bottomNavigationLayoutListener = null;
        // Pending badge retries and posted results are dropped with the view; finishBadgeRequest
        // also re-checks getView.
        badgeHandler.removeCallbacksAndMessages(null);
        singleChatExMap.setAccount(null);
        visibleBadgeUserIDs.clear();
        // The search debounce and reveal animation are cancelled so neither runs against a
        // destroyed view.
        conversationSearchHandler.removeCallbacksAndMessages(null);
        if (conversationSearchRevealAnimator != null) {
            conversationSearchRevealAnimator.cancel();
            conversationSearchRevealAnimator = null;
        }
        if (getActivity() != null && conversationSearchVM != null) {
            // messageInfo is observed with the activity as owner in initConversationSearch, so the
            // observer has to be removed by hand when the view goes away.
            conversationSearchVM.messageInfo.removeObservers(getActivity());
        }
        if (!selectionMode) OngoingCallCapsuleManager.getInstance().unbind(view.ongoingCallCapsule);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads conversations, badges, the notification hint and folders, so changes
        // made on other screens appear.
        vm.updateConversation();
        fetchSingleChatBadges();
        renderNotificationPermissionHint();
        folderRepository.refresh();
        // Removing first means repeated resumes never stack two reconcile loops; the list then
        // gets a forced status refresh now and again every 30 seconds until onPause.
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
        refreshVisibleSingleChatStatuses(true);
        onlineStatusHandler.postDelayed(onlineStatusReconcileRunnable,
                ONLINE_STATUS_RECONCILE_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        // Badge retries and the status reconcile loop only run while resumed; onResume starts them
        // again.
        badgeHandler.removeCallbacks(badgeRetry);
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
        if (!selectionMode) {
            // Outside selection mode the scroll position and selected tab are saved so the next
            // visit reopens at the same place.
            saveCurrentFolderScroll();
            UiMemoryStore.putString(UI_MEMORY_SCOPE, UI_MEMORY_FOLDER, selectedFolderID);
        }
        // Close an idle search field (and its keyboard) when leaving the page.
        collapseIdleConversationSearch();
        super.onPause();
    }

    private void renderNotificationPermissionHint() {
        // The hint is hidden in selection mode and otherwise follows NotificationUtil's check,
        // re-run on every resume.
        if (view == null) return;
        boolean visible = !selectionMode
                && NotificationUtil.shouldShowNotificationDisabledHint(requireContext());
        view.notificationDisabledHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Keeps the list content clear of the bottom navigation: follow the host's
    // height while it is laid out, otherwise fall back to the system bar inset.
    private void configureConversationBottomSpacing() {
        // The assignment inside the condition stores the host only when the activity implements
        // BottomNavigationHost and returns a view. The layout listener then tracks its height on
        // every layout, and the posted call applies the height once the host has been laid out.
        if (!selectionMode
                && getActivity() instanceof BottomNavigationHost
                && (bottomNavigationHost =
                ((BottomNavigationHost) getActivity()).conversationBottomNavigation()) != null) {
            bottomNavigationLayoutListener = (host, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) ->
                    applyConversationBottomPadding(host.getHeight());
            bottomNavigationHost.addOnLayoutChangeListener(bottomNavigationLayoutListener);
            bottomNavigationHost.post(() -> {
                if (view != null && bottomNavigationHost != null) {
                    applyConversationBottomPadding(bottomNavigationHost.getHeight());
                }
            });
        }
        // Insets fallback: when no host exists or it has no height yet, the spacing is the system
        // bar inset plus 64 dp, or 16 dp in selection mode. Example: a 48 px inset at density 3
        // gives 48 + 192 = 240 px.
        ViewCompat.setOnApplyWindowInsetsListener(view.getRoot(), (host, insets) -> {
            int navigationInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            applyConversationBottomPadding(bottomNavigationHost != null
                    && bottomNavigationHost.getHeight() > 0
                    ? bottomNavigationHost.getHeight()
                    : navigationInset + Common.dp2px(selectionMode ? 16.0F : 64.0F));
            return insets;
        });
        ViewCompat.requestApplyInsets(view.getRoot());
    }

    private void applyConversationBottomPadding(int bottomSpacing) {
        // A zero or negative value, such as the height of a host not yet laid out, is ignored so
        // existing padding is not collapsed.
        if (this.view == null || bottomSpacing <= 0) return;
        // All four scrolling or centered surfaces get the same bottom padding so their last
        // content stays above the navigation bar.
        for (View scrollable : new View[]{
                this.view.recyclerView,
                this.view.conversationSearchRecyclerView,
                this.view.feedbackState,
                this.view.conversationSearchEmpty
        }) {
            scrollable.setPadding(scrollable.getPaddingLeft(), scrollable.getPaddingTop(),
                    scrollable.getPaddingRight(), bottomSpacing);
        }
        // The loading indicator gets a bottom margin instead of padding, and its layout params are
        // set only when the value changes, avoiding an extra layout request per callback.
        ViewGroup.MarginLayoutParams loadingParams =
                (ViewGroup.MarginLayoutParams) this.view.conversationSearchLoading.getLayoutParams();
        if (loadingParams.bottomMargin != bottomSpacing) {
            loadingParams.bottomMargin = bottomSpacing;
            this.view.conversationSearchLoading.setLayoutParams(loadingParams);
        }
    }

    /**
     * Shows the read or delivered tick on a row. It is shown only for the latest message of a
     * single chat when the logged-in user sent it, and is hidden for content types of 1000 and
     * above and for statuses 1 and 3.
     */
    private void bindConversationDeliveryReceipt(ConversationListItemHolder holder,
                                                 MsgConversation item) {
        Message message = item == null ? null : item.latestMessage;
        boolean singleConversation = item != null
                && item.conversationInfo != null
                && item.conversationInfo.getConversationType() == 1;
        boolean outgoingMessage = message != null
                && BaseApp.inst().loginCertificate != null
                && TextUtils.equals(message.getSendID(), BaseApp.inst().loginCertificate.userID);
        if (!singleConversation
                || !outgoingMessage
                || message.getContentType() >= 1000
                || message.getStatus() == 1
                || message.getStatus() == 3) {
            holder.viewBinding.deliveryReceipt.setVisibility(View.GONE);
            return;
        }
        // isRead is checked first; for private-chat messages a positive read time in the attached
        // info also counts as read. Any exception from the attached info is ignored and the tick
        // stays delivered.
        boolean read = message.isRead();
        if (!read) {
            try {
                if (message.getAttachedInfoElem() != null
                        && message.getAttachedInfoElem().isPrivateChat()) {
                    read = message.getAttachedInfoElem().getHasReadTime() > 0;
                }
            } catch (Exception ignored) {
            }
        }
        holder.viewBinding.deliveryReceipt.setImageResource(read
                ? io.openim.android.ouicore.R.drawable.ic_receipt_read
                : io.openim.android.ouicore.R.drawable.ic_receipt_delivered);
        holder.viewBinding.deliveryReceipt.setColorFilter(ContextCompat.getColor(requireContext(),
                R.color.conversation_list_accent));
        holder.viewBinding.deliveryReceipt.setVisibility(View.VISIBLE);
    }

    private void setupSwipeMenu() {
        // The creator runs per position when a row is swiped, so the mark-read item appears only
        // while that conversation has unread messages; pin text follows its current pinned state.
        SwipeMenuCreator swipeMenuCreator = (leftMenu, rightMenu, position) -> {
            MsgConversation conversation = adapter == null ? null : adapter.getConversation(position);
            if (conversation == null || getContext() == null) {
                return;
            }
            if (OwnerVisibleUnreadService.getInstance().displayUnread(conversation.conversationInfo) > 0) {
                rightMenu.addMenuItem(buildSwipeAction(io.openim.android.ouicore.R.string.mark_read, "#29A36A"));
            }
            rightMenu.addMenuItem(buildSwipeAction(conversation.conversationInfo.isPinned() ?
                    io.openim.android.ouicore.R.string.cancel_top : io.openim.android.ouicore.R.string.top,
                    "#111111"));
            rightMenu.addMenuItem(buildSwipeAction(io.openim.android.ouicore.R.string.delete, "#FF5C5C"));
        };
        view.recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // The menu closes before the action runs. The tapped item index is turned into an action
        // by resolveAction, which must follow the same item order the creator used.
        view.recyclerView.setOnItemMenuClickListener((menuBridge, position) -> {
            menuBridge.closeMenu();
            MsgConversation conversation = adapter == null ? null : adapter.getConversation(position);
            if (conversation == null) {
                return;
            }
            handleMenuAction(conversation, resolveAction(conversation, menuBridge.getPosition()));
        });
    }

    private SwipeMenuItem buildSwipeAction(int stringResId, String color) {
        // Every swipe action is a 72 dp wide, full-height item with 14 sp white text on the given
        // color.
        SwipeMenuItem item = new SwipeMenuItem(requireContext());
        item.setText(stringResId);
        item.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        item.setWidth(Common.dp2px(72.0F));
        item.setTextSize(14);
        item.setTextColor(Color.WHITE);
        item.setBackgroundColor(Color.parseColor(color));
        return item;
    }

    /**
     * Maps a swipe item index to an action while the menu has the same items as the creator built.
     * With unread messages the items are mark read, pin, delete, so index 2 means delete; without
     * unread they are pin, delete, so index 1 means delete. Any index not matched falls to delete.
     */
    private int resolveAction(MsgConversation conversation, int menuPosition) {
        if (OwnerVisibleUnreadService.getInstance().displayUnread(conversation.conversationInfo) > 0) {
            if (menuPosition == 0) {
                return ACTION_MARK_READ;
            }
            if (menuPosition == 1) {
                return ACTION_PIN;
            }
            return ACTION_DELETE;
        }

        if (menuPosition == 0) {
            return ACTION_PIN;
        }
        return ACTION_DELETE;
    }

    private void handleMenuAction(MsgConversation conversation, int action) {
        // Any value other than mark read or pin goes to the delete confirmation.
        if (action == ACTION_MARK_READ) {
            markConversationAsRead(conversation);
        } else if (action == ACTION_PIN) {
            toggleConversationPinned(conversation);
        } else {
            confirmDeleteConversation(conversation);
        }
    }

    private void markConversationAsRead(MsgConversation conversation) {
        // Re-checks the unread count because the menu or popup may be older than the latest
        // update; nothing is sent once it is 0 or unknown.
        if (OwnerVisibleUnreadService.getInstance().displayUnread(conversation.conversationInfo) <= 0) {
            return;
        }
        vm.markConversationAsRead(conversation.conversationInfo.getConversationID());
    }

    private void toggleConversationPinned(MsgConversation conversation) {
        // Retired conversations cannot be pinned; otherwise the request asks for the opposite of
        // the current pinned flag.
        if (IdentityRetirementManager.getInstance().isRetiredConversation(
                conversation.conversationInfo.getConversationID())) return;
        vm.pinConversation(conversation.conversationInfo, !conversation.conversationInfo.isPinned());
    }

    /**
     * Set when the action popup is created and cleared by its dismiss listener, so a non-null
     * value means a popup has been shown and not yet dismissed.
     */
    private PopupWindow conversationActionPopupWindow;

    private void showConversationActions(View anchor, MsgConversation conversation) {
        // The anchor must be attached to a window because its on-screen location positions the
        // popup.
        if (getContext() == null || anchor == null || !anchor.isAttachedToWindow()) return;
        if (conversationActionPopupWindow != null && conversationActionPopupWindow.isShowing()) {
            conversationActionPopupWindow.dismiss();
        }
        // Scrim, pointer and panel live in one FrameLayout so their offsets are absolute.
        View content = LayoutInflater.from(requireContext()).inflate(
                R.layout.popup_conversation_actions, new FrameLayout(requireContext()), false);
        View scrim = content.findViewById(R.id.scrim);
        LinearLayout panel = content.findViewById(R.id.actionPanel);
        View pointer = content.findViewById(R.id.pointer);
        View markRead = content.findViewById(R.id.markRead);
        TextView pin = content.findViewById(R.id.pin);
        View moveToFolder = content.findViewById(R.id.moveToFolder);
        View delete = content.findViewById(R.id.delete);
        // Mark read appears only with unread messages, move to folder only for single chats
        // (folders hold only single chats), and delete is hidden for channels.
        markRead.setVisibility(OwnerVisibleUnreadService.getInstance().displayUnread(conversation.conversationInfo) > 0 ? View.VISIBLE : View.GONE);
        pin.setText(conversation.conversationInfo.isPinned() ? io.openim.android.ouicore.R.string.cancel_top
                : io.openim.android.ouicore.R.string.top);
        moveToFolder.setVisibility(conversation.conversationInfo.getConversationType() == 1 ? View.VISIBLE : View.GONE);
        delete.setVisibility(isChannelConversation(conversation.conversationInfo) ? View.GONE : View.VISIBLE);

        // A full-screen focusable popup: its own scrim catches outside taps, so outside touch is
        // disabled and the transparent background leaves only the layout's own drawing visible.
        conversationActionPopupWindow = new PopupWindow(content,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        conversationActionPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        conversationActionPopupWindow.setOutsideTouchable(false);
        conversationActionPopupWindow.setClippingEnabled(true);
        // The dismiss listener clears the field whichever way the popup closes.
        conversationActionPopupWindow.setOnDismissListener(() -> conversationActionPopupWindow = null);
        markRead.setOnClickListener(v -> dismissConversationActionPopup(panel, pointer, scrim,
                () -> markConversationAsRead(conversation)));
        pin.setOnClickListener(v -> dismissConversationActionPopup(panel, pointer, scrim,
                () -> toggleConversationPinned(conversation)));
        moveToFolder.setOnClickListener(v -> dismissConversationActionPopup(panel, pointer, scrim,
                () -> showMoveToFolderDialog(conversation)));
        delete.setOnClickListener(v -> dismissConversationActionPopup(panel, pointer, scrim,
                () -> confirmDeleteConversation(conversation)));
        // Taps that reach the content root, meaning the scrim, close the popup with no action.
        content.setOnClickListener(v -> dismissConversationActionPopup(panel, pointer, scrim, null));
        panel.setOnClickListener(v -> {
            // Consume taps inside the panel so they do not dismiss the popup.
        });
        showConversationActionPopup(anchor, content, panel, pointer, scrim);
    }

    private void showConversationActionPopup(View anchor, View content, LinearLayout panel, View pointer, View scrim) {
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        Rect safeBounds = new Rect();
        requireActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(safeBounds);
        int margin = Common.dp2px(12.0F);
        // The panel is measured at most the visible frame width minus a 12 dp margin on each side,
        // with at least 1 px so the spec is never zero or negative.
        panel.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(1, safeBounds.width() - margin * 2), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(safeBounds.height(), View.MeasureSpec.AT_MOST));
        int panelWidth = panel.getMeasuredWidth();
        int panelHeight = panel.getMeasuredHeight();
        int anchorCenterX = anchorLocation[0] + anchor.getWidth() / 2;
        // The panel is centered on the anchor, then clamped inside the margins. Example: frame 0
        // to 1080, margin 36, panel 600, anchor center 1000: 1000 - 300 = 700 is clamped to 1080 -
        // 36 - 600 = 444, which is above 36, so left = 444.
        int left = Math.max(safeBounds.left + margin,
                Math.min(anchorCenterX - panelWidth / 2, safeBounds.right - margin - panelWidth));
        int gap = Common.dp2px(10.0F);
        int minTop = safeBounds.top + Common.dp2px(8.0F);
        int maxBottom = safeBounds.bottom - Common.dp2px(8.0F);
        // When the list exists, the allowed vertical range shrinks to the list's bounds inset by 4
        // dp, so the panel does not cover the header or the navigation area.
        if (ConversationListFragment.this.view != null && ConversationListFragment.this.view.recyclerView != null) {
            int[] conversationListLocation = new int[2];
            ConversationListFragment.this.view.recyclerView.getLocationOnScreen(conversationListLocation);
            minTop = Math.max(minTop, conversationListLocation[1] + Common.dp2px(4.0F));
            maxBottom = Math.min(maxBottom, conversationListLocation[1] +
                    ConversationListFragment.this.view.recyclerView.getHeight() - Common.dp2px(4.0F));
        }
        int anchorTop = anchorLocation[1];
        int anchorBottom = anchorTop + anchor.getHeight();
        // The panel goes above when it fits there. Otherwise it also goes above when it would
        // overflow below and there is more room above than below; the final top is then clamped
        // into the allowed range.
        boolean above = anchorTop - gap - panelHeight >= minTop;
        if (!above) above = anchorBottom + gap + panelHeight > maxBottom
                && anchorTop - minTop > maxBottom - anchorBottom;
        int top = above ? anchorTop - gap - panelHeight : anchorBottom + gap;
        top = Math.max(minTop, Math.min(top, maxBottom - panelHeight));

        FrameLayout.LayoutParams panelLayoutParams =
                (FrameLayout.LayoutParams) panel.getLayoutParams();
        // On-screen positions are turned into margins measured from the visible frame's top-left
        // corner.
        panelLayoutParams.leftMargin = left - safeBounds.left;
        panelLayoutParams.topMargin = top - safeBounds.top;
        panel.setLayoutParams(panelLayoutParams);

        int pointerSize = Common.dp2px(12.0F);
        // The pointer follows the anchor's center but stays at least 22 dp inside the panel's
        // edges, so it never sits on a rounded corner.
        int pointerCenterX = Math.max(left + Common.dp2px(22.0F), Math.min(
                anchorCenterX, left + panelWidth - Common.dp2px(22.0F)));
        FrameLayout.LayoutParams pointerLayoutParams =
                (FrameLayout.LayoutParams) pointer.getLayoutParams();
        pointerLayoutParams.leftMargin = pointerCenterX - safeBounds.left - pointerSize / 2;
        // The pointer is centered on the panel edge facing the anchor: the bottom edge when the
        // panel is above, the top edge when below.
        pointerLayoutParams.topMargin = (above ? top + panelHeight : top) - safeBounds.top - pointerSize / 2;
        pointer.setLayoutParams(pointerLayoutParams);

        int travel = Common.dp2px(6.0F);
        // The panel starts 6 dp displaced toward the anchor, slightly shrunk and transparent, then
        // settles into place.
        float offsetY = above ? travel : -travel;
        panel.setAlpha(0f);
        panel.setScaleX(0.95f);
        panel.setScaleY(0.95f);
        panel.setTranslationY(offsetY);
        pointer.setAlpha(0f);
        pointer.setScaleX(0.70f);
        pointer.setScaleY(0.70f);
        scrim.setAlpha(0f);
        conversationActionPopupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                Gravity.TOP | Gravity.START, 0, 0);
        // The entry animations are posted so they start after the popup's first layout rather than
        // before it is shown.
        content.post(() -> {
            scrim.animate().alpha(1f).setDuration(130L).start();
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setDuration(180L).setInterpolator(new DecelerateInterpolator()).start();
            pointer.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160L).start();
        });
    }

    /**
     * Closes the popup with a short fade and then runs the chosen action. If no popup is showing,
     * the action runs at once.
     */
    private void dismissConversationActionPopup(View panel, View pointer, View scrim, Runnable afterDismiss) {
        // The popup is held in a local because the dismiss listener clears the field before the
        // end action runs.
        PopupWindow popup = conversationActionPopupWindow;
        if (popup == null || !popup.isShowing()) {
            if (afterDismiss != null) afterDismiss.run();
            return;
        }
        panel.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f).setDuration(110L).start();
        pointer.animate().alpha(0f).scaleX(0.70f).scaleY(0.70f).setDuration(90L).start();
        // Dismissal and the action are tied to the end of the 100 ms scrim fade, so a dialog the
        // action opens appears after the popup is gone.
        scrim.animate().alpha(0f).setDuration(100L).withEndAction(() -> {
            if (popup.isShowing()) popup.dismiss();
            if (afterDismiss != null) afterDismiss.run();
        }).start();
    }

    /**
     * Receives the folder bound to a long-pressed folder row.
     */
    private interface OnFolderLongClickListener {
        void onLongClick(ConversationFolder folder);
    }

    /**
     * Receives the pressed row view, used as the popup anchor, and its conversation.
     */
    private interface OnConversationLongClickListener {
        void onLongClick(View view, MsgConversation conversation);
    }

    /**
     * Creates a folder when folder is null, otherwise renames it. The name is trimmed and must be
     * 1 to 20 code points; the confirm button only dims when invalid and stays clickable, so the
     * click handler validates again and shows the error text.
     */
    private void showFolderNameDialog(ConversationFolder folder) {
        if (getContext() == null) return;
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_conversation_folder_editor,
                        new FrameLayout(requireContext()), false);
        TextView title = content.findViewById(R.id.folderEditorTitle);
        TextView description = content.findViewById(R.id.folderEditorDescription);
        EditText input = content.findViewById(R.id.folderNameInput);
        TextView counter = content.findViewById(R.id.folderNameCounter);
        TextView error = content.findViewById(R.id.folderEditorError);
        TextView cancel = content.findViewById(R.id.folderEditorCancel);
        TextView confirm = content.findViewById(R.id.folderEditorConfirm);

        boolean create = folder == null;
        int maxLength = 20;
        title.setText(create ? R.string.create_conversation_folder : R.string.rename_conversation_folder);
        description.setText(create ? R.string.conversation_folder_editor_create_desc : R.string.conversation_folder_editor_rename_desc);
        confirm.setText(create ? R.string.conversation_folder_create_action : R.string.conversation_folder_save_action);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.conversation_folder_name_hint);
        if (folder != null) {
            input.setText(folder.name);
            input.setSelection(input.length());
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editableText) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Count code points so that an emoji counts as one character.
                String value = charSequence == null ? "" : charSequence.toString();
                int length = value.codePointCount(0, value.length());
                counter.setText(getString(io.openim.android.ouicore.R.string.format_counter, length, maxLength));
                counter.setTextColor(ContextCompat.getColor(requireContext(),
                        length > maxLength ? io.openim.android.ouicore.R.color.conversation_action_danger
                                : io.openim.android.ouicore.R.color.text_muted));
                error.setVisibility(View.GONE);
                boolean valid = !TextUtils.isEmpty(value.trim()) && length <= maxLength;
                confirm.setAlpha(valid ? 1f : 0.48f);
            }
        });
        // Setting the text to itself fires the watcher once, so the counter and confirm alpha
        // start in the right state; the selection is restored because setText moves the cursor.
        input.setText(input.getText());
        if (folder != null) input.setSelection(input.length());

        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            String name = input.getText() == null ? "" : input.getText().toString().trim();
            int length = name.codePointCount(0, name.length());
            if (TextUtils.isEmpty(name) || length > maxLength) {
                error.setText(TextUtils.isEmpty(name)
                        ? R.string.conversation_folder_name_required
                        : R.string.conversation_folder_name_too_long);
                error.setVisibility(View.VISIBLE);
                return;
            }
            // Confirm is disabled while the request runs so a second tap cannot send the same
            // write twice; onError re-enables it.
            confirm.setEnabled(false);
            confirm.setAlpha(0.58f);
            ConversationFolderRepository.Callback writeCallback = new ConversationFolderRepository.Callback() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    renderFolderRows(vm.conversations.getValue());
                }

                @Override
                public void onError(String message) {
                    confirm.setEnabled(true);
                    confirm.setAlpha(1f);
                    error.setText(TextUtils.isEmpty(message)
                            ? getString(R.string.conversation_folder_save_failed) : message);
                    error.setVisibility(View.VISIBLE);
                }
            };
            if (create) {
                // A successful create also switches to the new folder's tab, so the user sees the
                // folder they just made.
                folderRepository.create(name, new ConversationFolderRepository.CreateCallback() {
                    @Override
                    public void onError(String message) {
                        writeCallback.onError(message);
                    }

                    @Override
                    public void onCreated(ConversationFolder createdFolder) {
                        dialog.dismiss();
                        renderFolderRows(vm.conversations.getValue());
                        if (createdFolder != null) selectFolderTab(createdFolder.id);
                    }
                });
            } else {
                folderRepository.rename(folder.id, name, writeCallback);
            }
        });
        showStyledBottomSheet(dialog, content, true);
        // The keyboard is requested 220 ms after showing, and only if the dialog is still open by
        // then.
        input.postDelayed(() -> {
            if (!dialog.isShowing()) return;
            input.requestFocus();
            InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 220);
    }

    /**
     * Item 0 renames the folder; the other item deletes it after confirmation.
     */
    private void showFolderActions(ConversationFolder folder) {
        if (getContext() == null || folder == null) return;
        String[] actions = new String[]{getString(R.string.rename_conversation_folder),
                getString(R.string.delete_conversation_folder)};
        new AlertDialog.Builder(requireContext())
                .setTitle(folder.name)
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) showFolderNameDialog(folder);
                    else confirmDeleteFolder(folder);
                })
                .show();
    }

    /**
     * After a successful delete, a selected tab pointing at the deleted folder falls back to the
     * main tab before the rows are rendered again.
     */
    private void confirmDeleteFolder(ConversationFolder folder) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_conversation_folder)
                .setMessage(R.string.delete_conversation_folder_message)
                .setNegativeButton(io.openim.android.ouicore.R.string.cancel, null)
                .setPositiveButton(io.openim.android.ouicore.R.string.delete, (dialog, which) ->
                        folderRepository.delete(folder.id, callback(() -> {
                            if (TextUtils.equals(selectedFolderID, folder.id)) {
                                selectedFolderID = MAIN_FOLDER_ID;
                            }
                            renderFolderRows(vm.conversations.getValue());
                        })))
                .show();
    }

    /**
     * Picker for a single chat's folder: each folder is a row, the folder holding the conversation
     * is checked and not clickable, and a remove row appears only when the conversation is in a
     * folder. Moves report errors through the callback helper as a notice.
     */
    private void showMoveToFolderDialog(MsgConversation conversation) {
        List<ConversationFolder> folders = folderRepository.folders.getValue();
        if (folders == null) folders = new ArrayList<>();
        ConversationFolder current = folderRepository.findFolderForConversation(
                conversation.conversationInfo.getConversationID());
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        // Choosing a row moves the conversation immediately; creating a folder
        // is a separate action.
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_conversation_folder_picker,
                        new FrameLayout(requireContext()), false);
        TextView name = content.findViewById(R.id.conversationName);
        LinearLayout list = content.findViewById(R.id.folderList);
        View create = content.findViewById(R.id.createFolder);
        name.setText(conversation.conversationInfo.getShowName());
        for (ConversationFolder folder : folders) {
            boolean selected = current != null && TextUtils.equals(current.id, folder.id);
            // The current folder gets a null action, so tapping it does nothing.
            addFolderActionRow(list, folder.name, R.drawable.ic_conversation_action_folder, selected, selected ? null : () -> {
                dialog.dismiss();
                folderRepository.move(conversation.conversationInfo.getConversationID(), folder.id, callback(null));
            });
        }
        if (current != null) {
            addFolderActionRow(list, getString(R.string.remove_from_conversation_folder),
                    R.drawable.ic_conversation_action_remove_folder, false, () -> {
                dialog.dismiss();
                // Moving to MAIN_FOLDER_ID takes the conversation out of every folder so it shows
                // on the main tab again.
                folderRepository.move(conversation.conversationInfo.getConversationID(), MAIN_FOLDER_ID, callback(null));
            });
        }
        // Creating a folder closes the picker and opens the name dialog; the conversation is not
        // moved into the new folder.
        create.setOnClickListener(v -> {
            dialog.dismiss();
            showFolderNameDialog(null);
        });
        showStyledBottomSheet(dialog, content);
    }

    /** One selectable destination; the checkmark marks the current folder. */
    private void addFolderActionRow(LinearLayout parent, String label, int iconResId,
                                    boolean selected, Runnable action) {
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_conversation_folder_action, parent, false);
        ImageView icon = row.findViewById(R.id.actionIcon);
        TextView title = row.findViewById(R.id.folderName);
        ImageView check = row.findViewById(R.id.folderCheck);
        icon.setImageResource(iconResId);
        title.setText(label);
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (selected) {
            // The current folder is informational only.
            row.setClickable(false);
            row.setAlpha(0.82f);
        } else if (action != null) {
            row.setOnClickListener(v -> action.run());
        }
        parent.addView(row);
    }

    private void showStyledBottomSheet(BottomSheetDialog dialog, View content) {
        showStyledBottomSheet(dialog, content, false);
    }

    /**
     * Shows a bottom sheet with a transparent frame so the content's own background is visible,
     * and with a light 0.28 dim.
     */
    private void showStyledBottomSheet(BottomSheetDialog dialog, View content,
                                       boolean adjustForKeyboard) {
        dialog.setContentView(content);
        // The content's padding is captured after setContentView so the keyboard listener always
        // adds to the original values rather than to earlier adjustments.
        int initialLeft = content.getPaddingLeft();
        int initialTop = content.getPaddingTop();
        int initialRight = content.getPaddingRight();
        int initialBottom = content.getPaddingBottom();
        if (adjustForKeyboard) {
            // The bottom padding grows by the larger of the keyboard and navigation bar insets.
            // Example: keyboard 800 px and navigation bar 48 px add 800 px, keeping the input
            // above the keyboard.
            ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
                int keyboardBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                int navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                view.setPadding(initialLeft, initialTop, initialRight,
                        initialBottom + Math.max(keyboardBottom, navigationBottom));
                return insets;
            });
        }
        dialog.setOnShowListener(ignored -> {
            View bottomSheet =
                    dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                // With the keyboard, the sheet opens fully expanded and skips the collapsed state,
                // so the input field is not half off screen.
                if (adjustForKeyboard) {
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
            if (dialog.getWindow() != null) {
                dialog.getWindow().setDimAmount(0.28f);
                if (adjustForKeyboard) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
            // Insets are requested again after the show so the padding listener runs once the
            // sheet is attached.
            if (adjustForKeyboard) ViewCompat.requestApplyInsets(content);
        });
        dialog.show();
    }

    /**
     * Wraps a success action into a repository callback; the action may be null. Errors show a
     * notice with the repository's message, or the generic save-failed text when it is empty.
     */
    private ConversationFolderRepository.Callback callback(Runnable success) {
        return new ConversationFolderRepository.Callback() {
            @Override
            public void onSuccess() {
                if (success != null) success.run();
            }

            @Override
            public void onError(String message) {
                AppNotice.makeText(requireContext(),
                        TextUtils.isEmpty(message) ? getString(R.string.conversation_folder_save_failed) : message,
                        Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Asks before deleting, showing the conversation's name; deletion runs through the VM only on
     * the positive button.
     */
    private void confirmDeleteConversation(MsgConversation conversation) {
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(io.openim.android.ouicore.R.string.delete_conversiton)
                .setMessage(conversation.conversationInfo.getShowName())
                .setNegativeButton(io.openim.android.ouicore.R.string.cancel, null)
                .setPositiveButton(io.openim.android.ouicore.R.string.delete, (dialog, which) ->
                        vm.deleteConversationByUser(conversation.conversationInfo.getConversationID()))
                .show();
    }

    /**
     * Action codes produced by resolveAction and consumed by handleMenuAction.
     */
    private static final int ACTION_MARK_READ = 0;
    private static final int ACTION_PIN = 1;
    private static final int ACTION_DELETE = 2;
    /**
     * Unforced status refreshes closer together than 5 seconds are skipped; the reconcile loop
     * forces one every 30 seconds.
     */
    private static final long ONLINE_STATUS_REFRESH_INTERVAL_MS = 5_000;
    private static final long ONLINE_STATUS_RECONCILE_INTERVAL_MS = 30_000;
    /**
     * Delay between the last keystroke and the message history search.
     */
    private static final long CONVERSATION_SEARCH_DEBOUNCE_MS = 300;
    /**
     * Bumped on each reconnect and in onDestroy; subscription callbacks that captured an older
     * value are ignored.
     */
    private int onlineStatusConnectionGeneration;
    /**
     * Bumped for each status request, reconnect and destroy, so only the newest getUserStatus
     * callback updates state.
     */
    private int onlineStatusRefreshGeneration;
    private long lastOnlineStatusRefreshAt;
    /**
     * Blocks a second status request while one is pending; each request's own callback clears it
     * only if its generation is still current.
     */
    private boolean onlineStatusRefreshInFlight;
    // Periodic reconcile in case status pushes are missed.
    private final Handler onlineStatusHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each forced refresh, giving a refresh every 30 seconds between
     * onResume and onPause.
     */
    private final Runnable onlineStatusReconcileRunnable = new Runnable() {
        @Override
        public void run() {
            refreshVisibleSingleChatStatuses(true);
            onlineStatusHandler.postDelayed(this, ONLINE_STATUS_RECONCILE_INTERVAL_MS);
        }
    };
    private final OnUserListener userListener = new OnUserListener() {
        @Override
        public void onSelfInfoUpdated(UserInfo userInfo) {
        }

        @Override
        public void onUserStatusChanged(UsersOnlineStatus usersOnlineStatus) {
            if (usersOnlineStatus == null
                    || TextUtils.isEmpty(usersOnlineStatus.getUserID())) return;
            applyOnlineStatus(usersOnlineStatus);
        }
    };

    private final OnConnListener connectionListener = new OnConnListener() {
        @Override
        public void onConnectFailed(int errorCode, String errorMsg) {
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnectSuccess() {
            onlineStatusConnectionGeneration++;
            onlineStatusRefreshGeneration++;
            onlineStatusRefreshInFlight = false;
            lastOnlineStatusRefreshAt = 0;
            // Subscriptions of the previous connection are dropped; subscribe
            // and query the visible users again.
            subscribedStatusUserIDs.clear();
            pendingStatusSubscriptionUserIDs.clear();
            subscribeVisibleSingleChatStatuses();
            refreshVisibleSingleChatStatuses(true);
            vm.updateConversation();
        }

        @Override
        public void onKickedOffline() {
        }

        @Override
        public void onUserTokenExpired() {
        }

        @Override
        public void onUserTokenInvalid(String errMsg) {
        }
    };

    /**
     * Rebuilds the badge ID list from single chats in the visible rows only and starts a fetch. An
     * empty or null list clears the IDs and returns without fetching.
     */
    private void preloadSingleChatBadges(List<MsgConversation> conversationInfos) {
        visibleBadgeUserIDs.clear();
        if (conversationInfos == null || conversationInfos.isEmpty()) return;
        for (MsgConversation item : conversationInfos) {
            if (item == null || item.conversationInfo == null
                    || item.conversationInfo.getConversationType() != 1) continue;
            String userID = item.conversationInfo.getUserID();
            if (TextUtils.isEmpty(userID)) continue;
            visibleBadgeUserIDs.add(userID);
        }
        fetchSingleChatBadges();
    }

    private void fetchSingleChatBadges() {
        // Any pending retry is cancelled first, since this call either issues a request or
        // schedules its own retry.
        badgeHandler.removeCallbacks(badgeRetry);
        // The account is set even when not resumed so the cache stays tied to the current login;
        // requests are only made while added and resumed.
        singleChatExMap.setAccount(BaseApp.inst().loginCertificate == null
                ? null : BaseApp.inst().loginCertificate.userID);
        if (!isAdded() || !isResumed()) return;
        // The cache decides which IDs to request now; null means nothing is due, and a retry is
        // scheduled for later entries instead.
        final ConversationBadgeCache.Request request = singleChatExMap.begin(
                visibleBadgeUserIDs, SystemClock.elapsedRealtime());
        if (request == null) {
            scheduleBadgeRetry();
            return;
        }
        // Both outcomes go through finishBadgeRequest: success with a user ID to ex map built from
        // entries that have an ID, failure with an empty map and the error code.
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
                finishBadgeRequest(request, new HashMap<>(), code);
            }

            @Override
            public void onSuccess(List<PublicUserInfo> userInfos) {
                Map<String, String> resolved = new HashMap<>();
                if (userInfos != null) {
                    for (PublicUserInfo userInfo : userInfos) {
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserID())) {
                            resolved.put(userInfo.getUserID(), userInfo.getEx());
                        }
                    }
                }
                finishBadgeRequest(request, resolved, 0);
            }
        }, request.userIDs);
    }

    private void finishBadgeRequest(ConversationBadgeCache.Request request,
                                    Map<String, String> resolved, int error) {
        // Results are applied on the main thread and dropped once the fragment is detached or has
        // no view. The cache reports whether anything changed, so all rows rebind only then; a
        // retry is scheduled in every case.
        badgeHandler.post(() -> {
            if (!isAdded() || getView() == null) return;
            singleChatExMap.setAccount(BaseApp.inst().loginCertificate == null
                    ? null : BaseApp.inst().loginCertificate.userID);
            boolean changed = singleChatExMap.complete(
                    request, resolved, error, SystemClock.elapsedRealtime());
            if (changed && adapter != null) RecyclerViewAdapter.notifyAllItemsChanged(adapter);
            scheduleBadgeRetry();
        });
    }

    private void scheduleBadgeRetry() {
        badgeHandler.removeCallbacks(badgeRetry);
        // The cache returns the wait before the next due request, or a negative value when nothing
        // needs retrying; no retry is posted while not resumed.
        long delay = singleChatExMap.retryDelay(visibleBadgeUserIDs,
                SystemClock.elapsedRealtime());
        if (!isResumed() || delay < 0) return;
        badgeHandler.postDelayed(badgeRetry, delay);
    }

    private void preloadSingleChatStatuses(List<MsgConversation> conversationInfos) {
        // Rebuilds the visible status set from single chats in the visible rows; with none, no
        // subscription or query is made.
        visibleStatusUserIDs.clear();
        if (conversationInfos != null) {
            for (MsgConversation item : conversationInfos) {
                if (item == null || item.conversationInfo == null
                        || item.conversationInfo.getConversationType() != 1) continue;
                String userID = item.conversationInfo.getUserID();
                if (TextUtils.isEmpty(userID)) continue;
                visibleStatusUserIDs.add(userID);
                onlineStatusMap.putIfAbsent(userID, 0);
            }
        }
        if (visibleStatusUserIDs.isEmpty()) return;

        subscribeVisibleSingleChatStatuses();
        // This refresh is unforced, so frequent re-renders ask the server at most once per 5
        // seconds.
        refreshVisibleSingleChatStatuses(false);
    }

    // Unless forced, a refresh is skipped within ONLINE_STATUS_REFRESH_INTERVAL_MS
    // of the last successful one; only one request runs at a time.
    private void refreshVisibleSingleChatStatuses(boolean force) {
        // Nothing is requested while offline, logged out, with no visible users or with a request
        // already pending.
        if (!IMEvent.getInstance().isConnected() || !IMUtil.isLogged()
                || visibleStatusUserIDs.isEmpty() || onlineStatusRefreshInFlight) return;
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastOnlineStatusRefreshAt < ONLINE_STATUS_REFRESH_INTERVAL_MS) return;
        // The IDs are copied so later renders changing the visible set do not alter this request's
        // list.
        ArrayList<String> visibleIDs = new ArrayList<>(visibleStatusUserIDs);
        final int generation = ++onlineStatusRefreshGeneration;
        onlineStatusRefreshInFlight = true;
        OpenIMClient.getInstance().userInfoManager.getUserStatus(new OnBase<List<UsersOnlineStatus>>() {
            @Override
            public void onError(int code, String error) {
                // A stale callback, from before a reconnect or destroy, changes nothing. A failure
                // leaves the last refresh time unchanged, so the next unforced call may retry at
                // once.
                if (generation != onlineStatusRefreshGeneration) return;
                onlineStatusRefreshInFlight = false;
                L.w("ConversationPresence", "getUserStatus failed: " + code + ", " + error);
            }

            @Override
            public void onSuccess(List<UsersOnlineStatus> usersOnlineStatusList) {
                if (generation != onlineStatusRefreshGeneration) return;
                onlineStatusRefreshInFlight = false;
                // The time is recorded before the null check, so an empty answer still counts
                // toward the 5 second throttle.
                lastOnlineStatusRefreshAt = SystemClock.elapsedRealtime();
                if (usersOnlineStatusList == null) return;
                for (UsersOnlineStatus status : usersOnlineStatusList) {
                    applyOnlineStatus(status);
                }
                if (adapter != null) RecyclerViewAdapter.notifyAllItemsChanged(adapter);
            }
        }, visibleIDs);
    }

    // Subscribes each visible user once; users already subscribed or with a
    // pending subscription are skipped.
    private void subscribeVisibleSingleChatStatuses() {
        if (!IMEvent.getInstance().isConnected() || !IMUtil.isLogged()
                || visibleStatusUserIDs.isEmpty()) return;
        ArrayList<String> newUserIDs = new ArrayList<>();
        for (String userID : visibleStatusUserIDs) {
            if (!subscribedStatusUserIDs.contains(userID)
                    && !pendingStatusSubscriptionUserIDs.contains(userID)) {
                newUserIDs.add(userID);
            }
        }
        if (newUserIDs.isEmpty()) return;
        final int generation = onlineStatusConnectionGeneration;
        // IDs are marked pending before the call so another render cannot subscribe them again
        // while it runs; on error they are unmarked so the next call retries them.
        pendingStatusSubscriptionUserIDs.addAll(newUserIDs);
        OpenIMClient.getInstance().userInfoManager.subscribeUsersOnlineStatus(
                new OnBase<List<UsersOnlineStatus>>() {
            @Override
            public void onError(int code, String error) {
                if (generation != onlineStatusConnectionGeneration) return;
                pendingStatusSubscriptionUserIDs.removeAll(newUserIDs);
                L.w("ConversationPresence", "subscribeUsersOnlineStatus failed: "
                        + code + ", " + error);
            }

            @Override
            public void onSuccess(List<UsersOnlineStatus> usersOnlineStatusList) {
                if (generation != onlineStatusConnectionGeneration) return;
                pendingStatusSubscriptionUserIDs.removeAll(newUserIDs);
                // Successful IDs move from pending to subscribed, and any statuses returned with
                // the subscription are applied at once.
                subscribedStatusUserIDs.addAll(newUserIDs);
                if (usersOnlineStatusList == null) return;
                for (UsersOnlineStatus status : usersOnlineStatusList) {
                    applyOnlineStatus(status);
                }
                if (adapter != null) RecyclerViewAdapter.notifyAllItemsChanged(adapter);
            }
        }, newUserIDs);
    }

    private void applyOnlineStatus(UsersOnlineStatus status) {
        if (status == null || TextUtils.isEmpty(status.getUserID())) return;
        // The status is stored even for users not in the list, so it is ready if their row
        // appears; a row is rebound only when it is visible.
        onlineStatusMap.put(status.getUserID(), status.getStatus());
        int position = findConversationPositionByUserID(status.getUserID());
        if (position < 0 || adapter == null) return;
        adapter.notifyItemChanged(position);
    }

    private void preloadChannelIntroductions(List<MsgConversation> conversationInfos) {
        // Collects each visible channel group ID once, skipping groups already cached or in
        // flight, and fetches their introductions in one request.
        if (conversationInfos == null || conversationInfos.isEmpty()) return;
        ArrayList<String> groupIDs = new ArrayList<>();
        for (MsgConversation item : conversationInfos) {
            if (item == null || item.conversationInfo == null
                    || !isChannelConversation(item.conversationInfo)) continue;
            String groupID = item.conversationInfo.getGroupID();
            if (TextUtils.isEmpty(groupID) || channelIntroductionMap.containsKey(groupID)
                    || channelIntroductionFetchInFlight.contains(groupID)
                    || groupIDs.contains(groupID)) continue;
            groupIDs.add(groupID);
        }
        if (groupIDs.isEmpty()) return;
        channelIntroductionFetchInFlight.addAll(groupIDs);
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new OnBase<List<GroupInfo>>() {
            @Override
            public void onSuccess(List<GroupInfo> groups) {
                // putIfAbsent keeps a value already cached, for example one written by
                // updateChannelIntroduction while this request was running.
                channelIntroductionFetchInFlight.removeAll(groupIDs);
                if (groups != null) {
                    for (GroupInfo group : groups) {
                        if (group != null && !TextUtils.isEmpty(group.getGroupID())) {
                            channelIntroductionMap.putIfAbsent(group.getGroupID(),
                                    normalizeChannelIntroduction(group.getIntroduction()));
                        }
                    }
                }
                for (String groupID : groupIDs) {
                    // Store an empty result too so unavailable introductions do
                    // not trigger repeated requests during every list refresh.
                    channelIntroductionMap.putIfAbsent(groupID, "");
                }
                if (adapter != null) RecyclerViewAdapter.notifyAllItemsChanged(adapter);
            }

            @Override
            public void onError(int code, String error) {
                // On error nothing is cached, so the next render requests the same groups again.
                channelIntroductionFetchInFlight.removeAll(groupIDs);
            }
        }, groupIDs);
    }

    private String normalizeChannelIntroduction(String introduction) {
        // Line breaks become spaces so the introduction fits a one-line preview. Example:
        // "Hi\r\nall " becomes "Hi  all".
        if (introduction == null) return "";
        return introduction.replace('\r', ' ').replace('\n', ' ').trim();
    }

    private boolean isChannelConversation(ConversationInfo info) {
        return info != null && info.getConversationType() == 3;
    }

    /**
     * Returns the adapter position of the visible channel row for a group, offset by the folder
     * rows, or -1.
     */
    private int findChannelConversationPositionByGroupID(String groupID) {
        if (adapter == null || TextUtils.isEmpty(groupID) || adapter.conversationInfos == null) {
            return -1;
        }
        for (int index = 0; index < adapter.conversationInfos.size(); index++) {
            MsgConversation item = adapter.conversationInfos.get(index);
            if (item != null && item.conversationInfo != null
                    && isChannelConversation(item.conversationInfo)
                    && TextUtils.equals(groupID, item.conversationInfo.getGroupID())) {
                return adapter.folderInfos.size() + index;
            }
        }
        return -1;
    }

    private void updateChannelIntroduction(GroupInfo group) {
        // Only a channel currently in the visible rows has its cached introduction replaced and
        // its row rebound; other groups are left to preloadChannelIntroductions.
        if (group == null || TextUtils.isEmpty(group.getGroupID())) return;
        int position = findChannelConversationPositionByGroupID(group.getGroupID());
        if (position < 0) return;
        channelIntroductionMap.put(group.getGroupID(), normalizeChannelIntroduction(group.getIntroduction()));
        if (adapter != null) adapter.notifyItemChanged(position);
    }

    /**
     * Returns the adapter position of the first visible single chat with this peer, offset by the
     * folder rows, or -1 when it is not shown.
     */
    private int findConversationPositionByUserID(String userID) {
        if (adapter == null || TextUtils.isEmpty(userID)) return -1;
        List<MsgConversation> items = adapter.conversationInfos;
        if (items == null || items.isEmpty()) return -1;
        for (int index = 0; index < items.size(); index++) {
            MsgConversation item = items.get(index);
            if (item == null || item.conversationInfo == null
                    || item.conversationInfo.getConversationType() != 1) continue;
            if (TextUtils.equals(userID, item.conversationInfo.getUserID())) {
                return adapter.folderInfos.size() + index;
            }
        }
        return -1;
    }

    /**
     * Add menu shown below the button. Creating a group registers a new GroupVM with BaseApp
     * before navigating; scanning starts a portrait QR capture from this fragment so the result
     * reaches onActivityResult.
     */
    private void showPopupWindow(View view) {
        PopupWindow popAdd = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final LayoutAddActionBinding popBinding = LayoutAddActionBinding.inflate(getLayoutInflater());

        popBinding.addFriend.setOnClickListener(v -> {
            popAdd.dismiss();
            ARouter.getInstance().build("/main/AddConversActivity").navigation();
        });

        popBinding.createGroup.setOnClickListener(v -> {
            popAdd.dismiss();

            GroupVM groupVM = new GroupVM();
            BaseApp.inst().putVM(groupVM);
            ARouter.getInstance().build("/group/CreateGroupActivity").navigation();

        });

        popBinding.scanQr.setOnClickListener(v -> {
            popAdd.dismiss();
            IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt(getString(io.openim.android.ouicore.R.string.scan_qr_card))
                    .setBeepEnabled(false)
                    .setCaptureActivity(PortraitQrCaptureActivity.class)
                    .setOrientationLocked(true)
                    .initiateScan();
        });

        popAdd.setContentView(popBinding.getRoot());
        popAdd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popAdd.setOutsideTouchable(true);
        popAdd.setElevation(0);
        popAdd.showAsDropDown(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner, which go to
        // the default handling.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // An empty result, such as a cancelled scan, is ignored.
        if (TextUtils.isEmpty(result.getContents())) {
            return;
        }
        // The scanned text is resolved through PersonalQrRepository. A target with a user ID opens
        // that chat; anything else shows a fixed notice. Both callbacks check isAdded because the
        // answer can arrive after the fragment is gone.
        PersonalQrRepository.getInstance().resolve(result.getContents(),
                new PersonalQrRepository.Callback<PersonalQrRepository.ResolvedTarget>() {
                    @Override
                    public void onSuccess(PersonalQrRepository.ResolvedTarget target) {
                        if (!isAdded()) return;
                        if (target != null && !TextUtils.isEmpty(target.userID)) {
                            ARouter.getInstance()
                                    .build("/conversation/ChatActivity")
                                    .withString("Id", target.userID)
                                    .navigation();
                        } else {
                            AppNotice.makeText(requireContext(), "该二维码无效或当前不可用", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int apiCode, String message) {
                        if (isAdded()) {
                            AppNotice.makeText(requireContext(),
                                    TextUtils.isEmpty(message) ? "操作失败，请稍后重试" : message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public void onErr(String errMsg) {
        // Any exception from showing the notice is ignored.
        try {
            AppNotice.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call scrolls to the next unread unmuted row in slideSet. Example: with two positions
     * and slideNum 2, slideNum resets to 0, the list moves to the first array element and slideNum
     * becomes 1. The order comes from the HashSet's array form.
     */
    public void clickSlideSet() {
        if (slideSet.isEmpty()) return;
        if (slideNum > slideSet.size() - 1) {
            slideNum = 0;
        }

        Common.smoothMoveToPosition(view.recyclerView, (int) slideSet.toArray()[slideNum++]);
    }


    @Override
    public void onSuccess(Object data) {
        super.onSuccess(data);
    }

    /**
     * Adapter with folder rows first, then conversation rows. allConversationInfos holds every
     * conversation of the main list and is used only for folder summaries.
     */
    class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final OnItemClickListener itemClickListener;
        private final OnConversationLongClickListener longClickListener;
        private final OnFolderLongClickListener folderLongClickListener;
        private List<ConversationFolder> folderInfos = new ArrayList<>();
        private List<MsgConversation> conversationInfos = new ArrayList<>();
        private List<MsgConversation> allConversationInfos = new ArrayList<>();

        public CustomAdapter(OnItemClickListener itemClickListener,
                             OnConversationLongClickListener longClickListener,
                             OnFolderLongClickListener folderLongClickListener) {
            this.itemClickListener = itemClickListener;
            this.longClickListener = longClickListener;
            this.folderLongClickListener = folderLongClickListener;
        }

        /**
         * The lists are taken by reference, with null replaced by an empty list, and the change is
         * reported from the old count to the new one.
         */
        public void setItems(List<ConversationFolder> folders, List<MsgConversation> visible,
                             List<MsgConversation> all) {
            int previousCount = getItemCount();
            folderInfos = folders == null ? new ArrayList<>() : folders;
            conversationInfos = visible == null ? new ArrayList<>() : visible;
            allConversationInfos = all == null ? new ArrayList<>() : all;
            RecyclerViewAdapter.notifyDataReplacement(this, previousCount, getItemCount());
        }

        public ConversationFolder getFolder(int position) {
            return position >= 0 && position < folderInfos.size() ? folderInfos.get(position) : null;
        }

        /**
         * Example: with 2 folder rows, position 5 maps to conversation index 3; folder positions
         * and positions past the end give null.
         */
        public MsgConversation getConversation(int position) {
            int index = position - folderInfos.size();
            if (index < 0 || index >= conversationInfos.size()) return null;
            return conversationInfos.get(index);
        }

        @Override
        public int getItemViewType(int position) {
            return position < folderInfos.size() ? VIEW_TYPE_FOLDER : VIEW_TYPE_CONVERSATION;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_FOLDER) {
                return new FolderViewHolder(ItemConversationFolderBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false));
            }
            return new ConversationListItemHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FolderViewHolder) {
                bindFolder((FolderViewHolder) holder, folderInfos.get(position));
                return;
            }
            ConversationListItemHolder conversationHolder = (ConversationListItemHolder) holder;
            // Listeners are set on every bind and read the position at click time.
            conversationHolder.viewBinding.getRoot().setOnClickListener(new OnDedrepClickListener() {
                @Override
                public void click(View v) {
                    // The position is read at click time because rows can move after binding;
                    // NO_POSITION means the row is being removed.
                    int pos = conversationHolder.getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                        itemClickListener.onItemClick(v, pos);
                    }
                }
            });
            conversationHolder.viewBinding.getRoot().setOnLongClickListener(v -> {
                // Long press is disabled in selection mode; returning false lets the normal click
                // handling continue.
                if (selectionMode) return false;
                int pos = conversationHolder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && longClickListener != null) {
                    MsgConversation info = getConversation(pos);
                    if (info == null) return false;
                    longClickListener.onLongClick(v, info);
                    return true;
                }
                return false;
            });
            MsgConversation msg = getConversation(position);
            if (null == msg) return;
            // Non-single chats pass no name to the avatar loader; single chats pass their show
            // name.
            boolean showName = msg.conversationInfo.getConversationType() != 1;
            // The row is forced to full width on every bind.
            if (conversationHolder.itemView.getLayoutParams() instanceof RecyclerView.LayoutParams) {
                RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) conversationHolder.itemView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                conversationHolder.itemView.setLayoutParams(layoutParams);
            }
            conversationHolder.viewBinding.avatar.setCircle(true);
            conversationHolder.viewBinding.avatar.load(msg.conversationInfo.getFaceURL(), showName, showName ? null : msg.conversationInfo.getShowName());
            conversationHolder.viewBinding.nickName.setText(msg.conversationInfo.getShowName());
            // Single-chat rows show the official badge parsed from the cached ex and the online
            // dot when the stored status is above 0; the separate online badge is always hidden
            // here.
            if (!showName) {
                // Show the short official badge label parsed from the cached user ex.
                UserExUtil.OfficialBadgeData badge = UserExUtil.parseOfficialBadge(
                        singleChatExMap.get(msg.conversationInfo.getUserID()));
                if (badge == null) {
                    conversationHolder.viewBinding.officialBadge.setVisibility(View.GONE);
                } else {
                    conversationHolder.viewBinding.officialBadge.setVisibility(View.VISIBLE);
                    conversationHolder.viewBinding.officialBadge.setText(badge.listText);
                }
                Integer onlineStatus = onlineStatusMap.get(msg.conversationInfo.getUserID());
                boolean online = onlineStatus != null && onlineStatus > 0;
                conversationHolder.viewBinding.statusDot.setVisibility(online ? View.VISIBLE : View.GONE);
                if (online) conversationHolder.viewBinding.statusDot.setBackgroundResource(R.drawable.bg_conversation_status_dot_online);
                conversationHolder.viewBinding.onlineBadge.setVisibility(View.GONE);
            } else {
                conversationHolder.viewBinding.officialBadge.setVisibility(View.GONE);
                conversationHolder.viewBinding.statusDot.setVisibility(View.GONE);
                conversationHolder.viewBinding.onlineBadge.setVisibility(View.GONE);
            }
            // A non-zero receive option shows the no-disturb icon and a dot for unread messages
            // instead of the count badge.
            if (msg.conversationInfo.getRecvMsgOpt() != 0) {
                conversationHolder.viewBinding.noDisturbTips.setVisibility(
                        OwnerVisibleUnreadService.getInstance().displayUnread(msg.conversationInfo) > 0 ? View.VISIBLE : View.GONE);
                conversationHolder.viewBinding.noDisturbIc.setVisibility(View.VISIBLE);
                conversationHolder.viewBinding.badge.badge.setVisibility(View.GONE);
            } else {
                conversationHolder.viewBinding.badge.badge.setVisibility(View.VISIBLE);
                conversationHolder.viewBinding.noDisturbTips.setVisibility(View.GONE);
                conversationHolder.viewBinding.noDisturbIc.setVisibility(View.GONE);
                int unreadCount = OwnerVisibleUnreadService.getInstance().displayUnread(msg.conversationInfo);
                conversationHolder.viewBinding.badge.badge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                // Counts of 100 or more show "99+"; 99 shows "99".
                conversationHolder.viewBinding.badge.badge.setText(unreadCount >= 100 ? "99+" : String.valueOf(unreadCount));

            }
            long latestTime = msg.conversationInfo.getLatestMsgSendTime();
            conversationHolder.viewBinding.time.setText(latestTime > 0 ? TimeUtil.getTimeString(latestTime) : "");
            bindConversationDeliveryReceipt(conversationHolder, msg);

            conversationHolder.viewBinding.setTop.setVisibility(!msg.conversationInfo.isPinned() ? View.GONE : View.VISIBLE);
            CharSequence previewText = msg.lastMsg;
            // Channels show their introduction instead of the last message, and a blank preview
            // until it is fetched.
            if (isChannelConversation(msg.conversationInfo)) {
                String introduction = channelIntroductionMap.get(msg.conversationInfo.getGroupID());
                previewText = introduction == null ? "" : introduction;
            }
            bindEmojiPreview(conversationHolder.viewBinding.lastMsg, previewText);
        }

        @Override
        public int getItemCount() {
            return folderInfos.size() + conversationInfos.size();
        }

        /**
         * Summarizes every conversation in the folder, not just visible rows. Unread counts are
         * added without passing Integer.MAX_VALUE, and one unknown (-1) count makes the total -1
         * and hides the badge. Example: 3, -1, 5 gives -1.
         */
        private void bindFolder(FolderViewHolder holder, ConversationFolder folder) {
            holder.binding.name.setText(folder.name);
            int unread = 0;
            int count = 0;
            MsgConversation latest = null;
            for (MsgConversation info : allConversationInfos) {
                if (info == null || info.conversationInfo == null
                        || !folder.contains(info.conversationInfo.getConversationID())) continue;
                count++;
                int displayUnread = OwnerVisibleUnreadService.getInstance().displayUnread(info.conversationInfo);
                if (unread < 0 || displayUnread < 0) unread = -1;
                else unread = (int) Math.min(Integer.MAX_VALUE, (long) unread + displayUnread);
                // The newest message by send time supplies the summary's name and text; an empty
                // folder shows only the count.
                if (latest == null || info.conversationInfo.getLatestMsgSendTime()
                        > latest.conversationInfo.getLatestMsgSendTime()) latest = info;
            }
            if (latest == null) {
                bindEmojiPreview(holder.binding.summary,
                        getResources().getQuantityString(R.plurals.conversation_folder_count, count, count));
            } else {
                bindEmojiPreview(holder.binding.summary,
                        getResources().getQuantityString(R.plurals.conversation_folder_summary, count,
                                count, latest.conversationInfo.getShowName(),
                                latest.lastMsg == null ? "" : latest.lastMsg.toString()));
            }
            holder.binding.unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            holder.binding.unreadBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.binding.getRoot().setOnClickListener(v -> {
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(v, pos);
                }
            });
            // The long-press listener keeps the folder from this bind rather than looking it up by
            // position.
            holder.binding.getRoot().setOnLongClickListener(v -> {
                if (folderLongClickListener == null) return false;
                folderLongClickListener.onLongClick(folder);
                return true;
            });
        }

        class FolderViewHolder extends RecyclerView.ViewHolder {
            final ItemConversationFolderBinding binding;

            FolderViewHolder(ItemConversationFolderBinding viewBinding) {
                super(viewBinding.getRoot());
                binding = viewBinding;
            }
        }
    }

    private void init() {
        // The header is set up before the list so selection mode has already hidden the header
        // controls.
        view.setLifecycleOwner(this);
        view.setUser(this.user);
        initHeader();
        view.notificationDisabledHint.setOnClickListener(v ->
                NotificationUtil.openNotificationSettings(requireContext()));
        renderNotificationPermissionHint();
        view.stateAction.setOnClickListener(v -> {
            Easy.find(UserLogic.class).retryMessageSync();
            vm.updateConversation();
        });
        view.connectStatus.setOnClickListener(v -> {
            Easy.find(UserLogic.class).retryMessageSync();
        });
        view.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        view.recyclerView.setClipToPadding(false);
        // The initial bottom padding matches the fallback in configureConversationBottomSpacing
        // until the real spacing is known.
        view.recyclerView.setPadding(0, Common.dp2px(8.0F),
                0, Common.dp2px(selectionMode ? 16.0F : 64.0F));
        configureConversationBottomSpacing();
        if (!selectionMode) setupSwipeMenu();
        adapter = new CustomAdapter(onItemClickListener, this::showConversationActions,
                this::showFolderActions);
        view.recyclerView.setAdapter(adapter);
        // With no item animator, notifyItemChanged rebinds from status and badge updates do not
        // flash the rows.
        view.recyclerView.setItemAnimator(null);
        if (!selectionMode) initConversationSearch();
        else view.conversationSearchHost.setVisibility(View.GONE);


        // These observers are tied to this view's lifecycle.
        vm.conversations.observe(getViewLifecycleOwner(), conversations -> {
            // The jump targets are cleared before renderFolderRows rebuilds them from the new
            // rows.
            slideSet.clear();
            renderFolderRows(conversations);
        });
        // Folder changes re-render with the last conversation list, so tabs and filtering follow
        // the repository.
        folderRepository.folders.observe(getViewLifecycleOwner(),
                ignored -> renderFolderRows(vm.conversations.getValue()));
        vm.loading.observe(getViewLifecycleOwner(), ignored -> renderContentState());
        vm.initialLoaded.observe(getViewLifecycleOwner(), ignored -> renderContentState());
        vm.loadError.observe(getViewLifecycleOwner(), ignored -> renderContentState());
        // A null status is treated as DEFAULT, which hides the header indicator.
        Easy.find(UserLogic.class).connectStatus.observe(getViewLifecycleOwner(), connectStatus -> {
            currentConnectStatus = connectStatus == null
                    ? UserLogic.ConnectStatus.DEFAULT : connectStatus;
            renderHeaderConnectionStatus(currentConnectStatus);
            renderContentState();
        });

        //滚动事件
        view.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Finish a pending smooth scroll once the list is idle.
                if (Common.mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Common.mShouldScroll = false;
                    Common.smoothMoveToPosition(view.recyclerView, Common.mToPosition);
                }
            }
        });
        // Runs once so the initial state shows before any observer fires.
        renderContentState();

    }

    /**
     * Header connection indicator. It is hidden in selection mode and for DEFAULT; errors show
     * retry text without the spinner, and syncing or connecting show the loading icon with
     * matching text.
     */
    private void renderHeaderConnectionStatus(UserLogic.ConnectStatus connectStatus) {
        if (selectionMode) {
            view.connectStatus.setVisibility(View.GONE);
            return;
        }
        if (connectStatus == null || connectStatus == UserLogic.ConnectStatus.DEFAULT) {
            view.connectStatus.setVisibility(View.GONE);
            return;
        }
        view.connectStatus.setVisibility(View.VISIBLE);

        boolean errored = connectStatus == UserLogic.ConnectStatus.SYNC_ERR
                || connectStatus == UserLogic.ConnectStatus.CONNECT_ERR;
        if (errored) {
            view.status.setVisibility(View.GONE);
            view.statusTips.setText(connectStatus == UserLogic.ConnectStatus.SYNC_ERR
                    ? R.string.conversation_sync_failed_retry
                    : R.string.conversation_connect_failed_retry);
            return;
        }
        boolean syncing = connectStatus == UserLogic.ConnectStatus.SYNCING;
        view.status.setVisibility(View.VISIBLE);
        view.statusTips.setText(syncing
                ? R.string.conversation_syncing_status
                : R.string.conversation_connecting_status);
        view.statusTips.setTextColor(ContextCompat.getColor(requireContext(),
                io.openim.android.ouicore.R.color.conversation_connection_text));
        view.status.setImageResource(R.mipmap.ic_loading);
    }

    // Shows the list when it has rows; otherwise an error state with retry,
    // the list while still loading/connecting, or the empty state.
    private void renderContentState() {
        if (view == null) return;
        // Existing rows always win, so a background error never hides a usable list.
        boolean hasItems = adapter != null && adapter.getItemCount() > 0;
        boolean loading = Boolean.TRUE.equals(vm.loading.getValue());
        boolean initialLoaded = Boolean.TRUE.equals(vm.initialLoaded.getValue());
        String loadError = vm.loadError.getValue();
        boolean syncing = currentConnectStatus == UserLogic.ConnectStatus.CONNECTING
                || currentConnectStatus == UserLogic.ConnectStatus.SYNCING;
        // A load error counts as failure only when no rows exist; connection or sync errors always
        // do. Example: no rows, loadError "timeout": the error state shows "timeout" with a retry
        // button.
        boolean failed = currentConnectStatus == UserLogic.ConnectStatus.CONNECT_ERR
                || currentConnectStatus == UserLogic.ConnectStatus.SYNC_ERR
                || (!TextUtils.isEmpty(loadError) && !hasItems);

        if (hasItems) {
            showRecyclerState();
        } else if (failed) {
            String loadMessage = loadError;
            // Without a message, CONNECT_ERR shows the network-unavailable text and other failures
            // the generic error text.
            if (TextUtils.isEmpty(loadMessage)) {
                loadMessage = currentConnectStatus == UserLogic.ConnectStatus.CONNECT_ERR
                        ? getString(io.openim.android.ouicore.R.string.friendly_error_network_unavailable)
                        : getString(R.string.conversation_error_desc);
            }
            showFeedbackState(getString(R.string.conversation_error_title), loadMessage, true);
        } else if (loading || syncing || !initialLoaded) {
            showRecyclerState();
        } else {
            String empty = isFolderMode()
                    ? getString(R.string.conversation_folder_empty)
                    : getString(R.string.conversation_empty_title);
            showFeedbackState(empty, getString(isFolderMode()
                    ? R.string.conversation_folder_empty_desc
                    : R.string.conversation_empty_desc), false);
        }
    }

    private void showRecyclerState() {
        view.recyclerView.setVisibility(View.VISIBLE);
        view.feedbackState.setVisibility(View.GONE);
    }

    /**
     * Replaces the list with a title and message; the retry button is shown only for errors.
     */
    private void showFeedbackState(String title, String message, boolean actionable) {
        view.recyclerView.setVisibility(View.GONE);
        view.feedbackState.setVisibility(View.VISIBLE);
        view.stateTitle.setText(title);
        view.stateDescription.setText(message);
        view.stateAction.setVisibility(actionable ? View.VISIBLE : View.GONE);
    }

    /**
     * In selection mode the header becomes a picker title with a back button and every editing,
     * search and status control is hidden. Otherwise it wires folder creation, search and the add
     * menu.
     */
    private void initHeader() {
        if (selectionMode) {
            view.headerTitle.setText(R.string.conversation_share_picker_title);
            view.folderBack.setVisibility(View.VISIBLE);
            view.folderBack.setOnClickListener(v -> requireActivity().onBackPressed());
            view.folderMore.setVisibility(View.GONE);
            ((View) view.createConversationFolder.getParent()).setVisibility(View.GONE);
            view.searchConversation.setVisibility(View.GONE);
            ((View) view.addFriend.getParent()).setVisibility(View.GONE);
            view.connectStatus.setVisibility(View.GONE);
            view.ongoingCallCapsule.setVisibility(View.GONE);
            return;
        }
        view.folderBack.setVisibility(View.GONE);
        view.folderMore.setVisibility(View.GONE);
        ((View) view.createConversationFolder.getParent()).setVisibility(View.VISIBLE);
        view.createConversationFolder.setOnClickListener(v -> showFolderNameDialog(null));
        view.searchConversation.setVisibility(View.VISIBLE);
        view.searchConversation.setOnClickListener(v -> openConversationSearch());
        view.conversationSearchHost.setVisibility(View.VISIBLE);
        view.addFriend.setOnClickListener(this::showPopupWindow);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Each message is cast to Obs.Message. Tag 10004 rebuilds the header; tag 10010 with an
        // OfficialBadgeUpdate merges the new ex into the cached one for that user.
        Obs.Message message = (Obs.Message) data;
        if (message.tag == 10004) {
            initHeader();
        }
        if (message.tag == 10010
                && message.object instanceof UserExUtil.OfficialBadgeUpdate) {
            singleChatExMap.setAccount(BaseApp.inst().loginCertificate == null
                    ? null : BaseApp.inst().loginCertificate.userID);
            UserExUtil.OfficialBadgeUpdate update = (UserExUtil.OfficialBadgeUpdate) message.object;
            singleChatExMap.put(update.userID,
                    UserExUtil.mergeEx(singleChatExMap.get(update.userID), update.ex));
            // Rebind only the row of the updated user.
            int position = findConversationPositionByUserID(update.userID);
            if (position >= 0 && adapter != null) adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onDestroy() {
        // Stops all posted work and closes the popup before teardown.
        badgeHandler.removeCallbacksAndMessages(null);
        singleChatExMap.setAccount(null);
        if (conversationActionPopupWindow != null && conversationActionPopupWindow.isShowing()) {
            conversationActionPopupWindow.dismiss();
        }
        onlineStatusHandler.removeCallbacks(onlineStatusReconcileRunnable);
        conversationSearchHandler.removeCallbacksAndMessages(null);
        // Bumping both generations makes any SDK callback still pending from this fragment a
        // no-op.
        onlineStatusConnectionGeneration++;
        onlineStatusRefreshGeneration++;
        super.onDestroy();
        BaseApp.inst().removeCacheVM(vm);
        Obs.inst().deleteObserver(this);
        // Listeners registered in onCreate are removed here, after super.onDestroy.
        IMEvent.getInstance().removeUserListener(userListener);
        IMEvent.getInstance().removeConnListener(connectionListener);
        IMEvent.getInstance().removeGroupListener(this);
    }

    private void bindEmojiPreview(EmojiTextView view, CharSequence text) {
        prepareEmojiPreview(view);
        // The text is normalized once and used for both the displayed text and the accessibility
        // description.
        CharSequence display = io.openim.android.ouicore.im.BundledEmojiText.normalizeForDisplay(text);
        view.setText(display);
        view.setContentDescription(io.openim.android.ouicore.im.BundledEmojiText.accessibilityDescription(display));
    }

    // Keep conversation preview emoji visually larger than the text around them.
    private void prepareEmojiPreview(EmojiTextView view) {
        // Emoji are drawn at 1.2 times the text size and at least 1 px. Example: 42 px text gives
        // 50 px emoji.
        view.setEmojiSize(Math.max(1, Math.round(view.getTextSize() * 1.2f)), false);
    }

    /**
     * Main render step. Filters the conversations into the selected tab, rebuilds tabs and rows,
     * recomputes jump targets, starts badge, status and introduction loads for the visible rows,
     * then fixes the scroll position and content state.
     */
    private void renderFolderRows(List<MsgConversation> activeConversations) {
        if (adapter == null) return;
        // The anchor is taken before the rows change so the same conversation can be kept at the
        // same offset afterwards.
        VisibleConversationAnchor focalAnchor = captureVisibleConversationAnchor();
        List<MsgConversation> baseConversations = new ArrayList<>();
        if (activeConversations != null) {
            for (MsgConversation info : activeConversations) {
                // A picker lists only single chats; rows without conversation info are dropped
                // too.
                if (selectionMode && (info == null || info.conversationInfo == null
                        || info.conversationInfo.getConversationType() != 1)) {
                    continue;
                }
                baseConversations.add(info);
            }
        }
        List<ConversationFolder> folders = folderRepository.folders.getValue();
        if (folders == null) folders = new ArrayList<>();
        // A selected folder that no longer exists falls back to the main tab, and outside
        // selection mode that choice is saved.
        if (isFolderMode() && folderRepository.findFolder(selectedFolderID) == null) {
            // The selected folder no longer exists.
            selectedFolderID = MAIN_FOLDER_ID;
            if (!selectionMode) {
                UiMemoryStore.putString(UI_MEMORY_SCOPE, UI_MEMORY_FOLDER, MAIN_FOLDER_ID);
            }
        }

        renderFolderTabs(baseConversations, folders);
        List<MsgConversation> visible = new ArrayList<>();
        for (MsgConversation info : baseConversations) {
            if (isConversationVisibleInTab(info, selectedFolderID, folders)) visible.add(info);
        }
        List<ConversationFolder> noFolders = new ArrayList<>();
        // This call passes no folder rows, so folders appear only as tabs and adapter positions
        // equal indexes into the visible list.
        adapter.setItems(noFolders, visible, baseConversations);

        slideSet.clear();
        // Jump targets are the positions of unmuted rows with unread messages.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MsgConversation info = adapter.getConversation(i);
            if (info != null && info.conversationInfo.getRecvMsgOpt() == 0
                    && OwnerVisibleUnreadService.getInstance().displayUnread(info.conversationInfo) > 0) {
                slideSet.add(i);
            }
        }
        preloadSingleChatBadges(visible);
        preloadSingleChatStatuses(visible);
        preloadChannelIntroductions(visible);
        // The first render restores the saved position; later ones keep the top visible
        // conversation in place.
        if (initialFolderScrollRestorePending) {
            initialFolderScrollRestorePending = false;
            restoreCurrentFolderScroll();
        } else {
            restoreVisibleConversationAnchor(focalAnchor);
        }
        renderContentState();

        // An active search is re-run so its results follow the new conversation data.
        if (!TextUtils.isEmpty(conversationSearchKeyword)) {
            renderConversationSearchResults();
        }
    }

    private VisibleConversationAnchor captureVisibleConversationAnchor() {
        if (view == null || adapter == null
                || !(view.recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return null;
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.recyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        // No anchor is kept while the list is at its top.
        if (position <= 0) return null;
        MsgConversation info = adapter.getConversation(position);
        View itemView = layoutManager.findViewByPosition(position);
        if (info == null || info.conversationInfo == null || itemView == null
                || TextUtils.isEmpty(info.conversationInfo.getConversationID())) return null;

        // The row is identified by conversation ID, and its offset is measured below the list's
        // top padding.
        return new VisibleConversationAnchor(info.conversationInfo.getConversationID(),
                itemView.getTop() - view.recyclerView.getPaddingTop());
    }

    private void restoreVisibleConversationAnchor(VisibleConversationAnchor anchor) {
        if (anchor == null || view == null) return;
        // Posted so it runs after the adapter update has been laid out. When the conversation is
        // no longer listed, the scroll is left alone.
        view.recyclerView.post(() -> {
            if (adapter == null || !(view.recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                MsgConversation info = adapter.getConversation(i);
                if (info == null || info.conversationInfo == null
                        || !TextUtils.equals(anchor.conversationID, info.conversationInfo.getConversationID())) continue;
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) view.recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(i, anchor.offset);
                return;
            }
        });
    }

    /**
     * On a folder tab, only single chats in that folder are visible. On the main tab, every
     * non-single chat is visible and a single chat only when no folder holds it. Example: a single
     * chat in folder A shows on tab A and not on the main tab; a group always shows on the main
     * tab only.
     */
    private boolean isConversationVisibleInTab(MsgConversation item, String tabID,
                                               List<ConversationFolder> folders) {
        if (item == null || item.conversationInfo == null) return false;
        ConversationInfo info = item.conversationInfo;
        if (!TextUtils.isEmpty(tabID)) {
            if (info.getConversationType() != 1) return false;
            ConversationFolder selectedFolder = folderRepository.findFolder(tabID);
            return selectedFolder != null && selectedFolder.contains(info.getConversationID());
        }
        if (info.getConversationType() != 1) return true;
        if (folders == null) return true;
        for (ConversationFolder folder : folders) {
            if (folder != null && folder.contains(info.getConversationID())) return false;
        }
        return true;
    }

    private void renderFolderTabs(List<MsgConversation> activeConversations,
                                  List<ConversationFolder> folders) {
        // All tab views are removed and rebuilt on each render, main tab first, then folders with
        // an ID in repository order.
        if (view == null) return;
        view.folderTabs.removeAllViews();
        int mainUnread = calculateUnreadCount(activeConversations, MAIN_FOLDER_ID, folders);
        addFolderTab(MAIN_FOLDER_ID, getString(R.string.conversation_folder_main_tab),
                mainUnread, null);
        for (ConversationFolder folder : folders) {
            if (folder == null || TextUtils.isEmpty(folder.id)) continue;
            addFolderTab(folder.id, folder.name,
                    calculateUnreadCount(activeConversations, folder.id, folders), folder);
        }
    }

    /**
     * Unread total of a tab, summed without passing Integer.MAX_VALUE. Once any conversation
     * reports -1 the total stays -1, which shows no badge. Example: 2, -1, 4 gives -1.
     */
    private int calculateUnreadCount(List<MsgConversation> activeConversations,
                                     String tabID, List<ConversationFolder> folders) {
        int unread = 0;
        for (MsgConversation item : activeConversations) {
            if (!isConversationVisibleInTab(item, tabID, folders)) continue;
            int displayUnread = OwnerVisibleUnreadService.getInstance()
                    .displayUnread(item.conversationInfo);
            if (displayUnread < 0) unread = -1;
            else if (unread >= 0) {
                unread = (int) Math.min(Integer.MAX_VALUE, (long) unread + displayUnread);
            }
        }
        return unread;
    }

    private void addFolderTab(String id, String name, int unread,
                              @Nullable ConversationFolder folder) {
        // Selection is read from selectedFolderID, so a rebuild marks the current tab.
        boolean selected = TextUtils.equals(selectedFolderID, id);
        // The selected tab uses the selected background state, accent color and bold text.
        final LinearLayout tab = new LinearLayout(requireContext());
        tab.setOrientation(LinearLayout.HORIZONTAL);
        tab.setGravity(Gravity.CENTER);
        tab.setMinimumHeight(Common.dp2px(34.0F));
        tab.setPadding(Common.dp2px(14.0F), Common.dp2px(6.0F), Common.dp2px(14.0F), Common.dp2px(6.0F));
        tab.setBackgroundResource(R.drawable.bg_conversation_folder_tab);
        tab.setSelected(selected);
        tab.setContentDescription(getString(R.string.conversation_folder_tab_description, name));

        TextView label = new TextView(requireContext());
        label.setText(name);
        label.setTextSize(13);
        label.setSingleLine(true);
        label.setTextColor(ContextCompat.getColor(requireContext(),
                selected ? R.color.conversation_list_accent : R.color.conversation_list_secondary));
        label.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The count badge appears only for a positive total; values above 99 show "99+".
        if (unread > 0) {
            TextView badge = new TextView(requireContext());
            badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            badge.setTextSize(10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(Common.dp2px(18.0F));
            badge.setMinHeight(Common.dp2px(18.0F));
            badge.setPadding(Common.dp2px(5.0F), 0, Common.dp2px(5.0F), 0);
            badge.setBackgroundResource(R.drawable.bg_conversation_folder_tab_badge);
            badge.setSelected(selected);
            badge.setTextColor(ContextCompat.getColor(requireContext(),
                    io.openim.android.ouicore.R.color.fixed_white));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Common.dp2px(18.0F));
            badgeParams.setMarginStart(Common.dp2px(7.0F));
            tab.addView(badge, badgeParams);
        }

        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.setMarginEnd(Common.dp2px(6.0F));
        view.folderTabs.addView(tab, tabParams);
        tab.setOnClickListener(v -> selectFolderTab(id));
        // Only real folder tabs, outside selection mode, offer rename and delete on long press.
        if (folder != null && !selectionMode) {
            tab.setOnLongClickListener(v -> {
                showFolderActions(folder);
                return true;
            });
        }
        // After layout the selected tab is scrolled into view, 12 dp from the strip's left edge.
        if (selected) {
            tab.post(() -> view.folderTabsScroll.smoothScrollTo(
                    Math.max(0, tab.getLeft() - Common.dp2px(12.0F)), 0));
        }
    }

    private void selectFolderTab(@Nullable String tabID) {
        String nextFolderID = tabID == null ? MAIN_FOLDER_ID : tabID;
        // Tapping the selected tab does nothing. Otherwise the old tab's position is saved before
        // the switch.
        if (TextUtils.equals(selectedFolderID, nextFolderID)) return;
        saveCurrentFolderScroll();
        selectedFolderID = nextFolderID;
        if (!selectionMode) {
            UiMemoryStore.putString(UI_MEMORY_SCOPE, UI_MEMORY_FOLDER, selectedFolderID);
        }
        renderFolderRows(vm.conversations.getValue());
        // This restore is posted after the anchor restore posted inside renderFolderRows, so the
        // saved position of the new tab is applied last.
        restoreCurrentFolderScroll();
        // A short fade and slide make the tab switch visible.
        view.recyclerView.setAlpha(0.55f);
        view.recyclerView.setTranslationY(Common.dp2px(6.0F));
        view.recyclerView.animate().alpha(1f).translationY(0f)
                .setDuration(180L).setInterpolator(new DecelerateInterpolator()).start();
    }

    private void saveCurrentFolderScroll() {
        // Needs a laid-out first row; an empty list saves nothing and keeps the earlier anchor.
        if (!(view.recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layoutManager =
                (LinearLayoutManager) view.recyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View topView = layoutManager.findViewByPosition(position);
        if (position < 0 || topView == null) return;
        int offset = topView.getTop() - view.recyclerView.getPaddingTop();
        folderScrollAnchors.put(selectedFolderID, new ScrollAnchor(position, offset));
        if (!selectionMode) {
            // Outside selection mode the position and offset are also stored under per-tab keys in
            // UiMemoryStore.
            UiMemoryStore.putInt(UI_MEMORY_SCOPE, scrollPositionKey(selectedFolderID), position);
            UiMemoryStore.putInt(UI_MEMORY_SCOPE, scrollOffsetKey(selectedFolderID), offset);
        }
    }

    /**
     * Uses the in-memory anchor, or outside selection mode the stored one, which is then cached.
     * The scroll is posted so it runs after the rows change; with no anchor the list goes to the
     * top.
     */
    private void restoreCurrentFolderScroll() {
        ScrollAnchor anchor = folderScrollAnchors.get(selectedFolderID);
        if (anchor == null && !selectionMode) {
            int position = UiMemoryStore.getInt(UI_MEMORY_SCOPE,
                    scrollPositionKey(selectedFolderID), -1);
            if (position >= 0) {
                anchor = new ScrollAnchor(position, UiMemoryStore.getInt(UI_MEMORY_SCOPE,
                        scrollOffsetKey(selectedFolderID), 0));
                folderScrollAnchors.put(selectedFolderID, anchor);
            }
        }
        ScrollAnchor target = anchor;
        view.recyclerView.post(() -> {
            if (!(view.recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) view.recyclerView.getLayoutManager();
            if (target != null && adapter != null && adapter.getItemCount() != 0) {
                // The position is clamped to the last row. Example: saved position 40 with 12 rows
                // scrolls to 11 at the saved offset.
                layoutManager.scrollToPositionWithOffset(
                        Math.min(target.position, adapter.getItemCount() - 1),
                        target.offset);
            } else {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    /**
     * Keys are per tab; the main tab uses "main" in place of its empty ID.
     */
    private String scrollPositionKey(String folderID) {
        return "scroll_position_" + (TextUtils.isEmpty(folderID) ? "main" : folderID);
    }

    private String scrollOffsetKey(String folderID) {
        return "scroll_offset_" + (TextUtils.isEmpty(folderID) ? "main" : folderID);
    }

    private final OnItemClickListener onItemClickListener = (view, position) -> {
        // The tapped position is removed from the jump targets until the next render rebuilds
        // them.
        slideSet.remove(position);
        MsgConversation item = adapter == null ? null : adapter.getConversation(position);
        if (item == null) return;
        openConversation(item);
    };

    // Inline conversation search revealed below the header; the keyword is
    // not persisted.
    private String conversationSearchKeyword = "";
    /**
     * Set at the start of each reveal animation, so the focus listener does not restart a reveal
     * already under way.
     */
    private boolean conversationSearchExpanded;
    /**
     * True while a history search is pending; it shows the loading indicator and hides the empty
     * state.
     */
    private boolean conversationHistorySearchPending;
    private ValueAnimator conversationSearchRevealAnimator;
    private int conversationSearchRevealHeight;
    private int conversationSearchVisibleHeight;
    /**
     * Keywords shorter than 2 characters only match conversations locally and never reach message
     * history.
     */
    private static final int CONVERSATION_SEARCH_MIN_HISTORY_LENGTH = 2;
    /**
     * The field's full reveal height, 54 dp.
     */
    private static final int CONVERSATION_SEARCH_REVEAL_HEIGHT_DP = 54;
    private static final int SEARCH_VIEW_TYPE_TITLE = 1;
    private static final int SEARCH_VIEW_TYPE_CONVERSATION = 2;
    private static final int SEARCH_VIEW_TYPE_MESSAGE = 3;
    private final Handler conversationSearchHandler = new Handler(Looper.getMainLooper());

    private void initConversationSearch() {
        // The field starts fully hidden, with its reveal height 0.
        view.conversationSearchView.setBackgroundResource(R.drawable.bg_conversation_search_field);
        conversationSearchRevealHeight = Common.dp2px(CONVERSATION_SEARCH_REVEAL_HEIGHT_DP);
        setConversationSearchRevealHeight(0);
        setupConversationSearchOutsideDismiss();
        view.conversationSearchRecyclerView.setLayoutManager(
                new LinearLayoutManager(requireContext()));
        view.conversationSearchRecyclerView.setItemAnimator(null);
        // Results: matching single-chat rows followed by message history hits.
        conversationSearchAdapter = new RecyclerViewAdapter<Object, RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Row type comes from the item's class: strings are section titles, conversations
                // are chat rows, anything else is a message result.
                Object item = getItems().get(position);
                if (item instanceof String) return SEARCH_VIEW_TYPE_TITLE;
                if (item instanceof MsgConversation) return SEARCH_VIEW_TYPE_CONVERSATION;
                return SEARCH_VIEW_TYPE_MESSAGE;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                              int viewType) {
                if (viewType == SEARCH_VIEW_TYPE_TITLE) {
                    return new ViewHol.TitleViewHolder(parent);
                }
                return viewType == SEARCH_VIEW_TYPE_CONVERSATION
                        ? new ViewHol.ContactItemHolder(parent)
                        : new ViewHol.ChatHistoryItemHolder(parent);
            }

            @Override
            public void onBindView(@NonNull RecyclerView.ViewHolder holder, Object data,
                                   int position) {
                if (holder instanceof ViewHol.TitleViewHolder) {
                    ViewHol.TitleViewHolder titleHolder = (ViewHol.TitleViewHolder) holder;
                    titleHolder.view.title.setText((String) data);
                    titleHolder.view.more.setVisibility(View.GONE);
                } else if (holder instanceof ViewHol.ContactItemHolder) {
                    bindSearchConversation((ViewHol.ContactItemHolder) holder,
                            (MsgConversation) data);
                } else {
                    bindSearchMessage((ViewHol.ChatHistoryItemHolder) holder,
                            (SearchVM.MessageSearchResult) data);
                }
            }
        };
        conversationSearchAdapter.setItems(new ArrayList<>());
        view.conversationSearchRecyclerView.setAdapter(conversationSearchAdapter);

        android.widget.EditText editText = view.conversationSearchView.getEditText();
        // Focusing the collapsed field reveals it.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus || conversationSearchExpanded) return;
            animateConversationSearchReveal(true);
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trimmed text is the keyword, so leading or trailing spaces start no new
                // search.
                updateConversationSearchKeyword(s == null ? "" : s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any new value clears the pending flag and re-renders, including the empty list that
        // updateConversationSearchKeyword sets.
        conversationSearchVM.messageInfo.observe(getActivity(), messages -> {
            conversationHistorySearchPending = false;
            renderConversationSearchResults();
        });
    }

    private void updateConversationSearchKeyword(String keyword) {
        if (keyword == null) keyword = "";
        // Each keystroke cancels the pending history search and clears old history results at
        // once, so stale hits from a previous keyword never show.
        conversationSearchHandler.removeCallbacksAndMessages(null);
        conversationSearchKeyword = keyword;
        conversationHistorySearchPending = false;
        conversationSearchVM.searchContent.setValue(keyword);
        conversationSearchVM.messageInfo.setValue(new ArrayList<>());
        renderConversationSearchResults();
        if (keyword.length() < CONVERSATION_SEARCH_MIN_HISTORY_LENGTH) return;

        // Wait for input to settle before searching the message history.
        String scheduledKeyword = keyword;
        // The delayed search runs only if the keyword has not changed since it was posted.
        // Example: "ab" typed, then "abc" within 300 ms: the "ab" search is cancelled and only
        // "abc" is searched.
        conversationSearchHandler.postDelayed(() -> {
            if (!TextUtils.equals(scheduledKeyword, conversationSearchKeyword)) return;
            conversationHistorySearchPending = true;
            renderConversationSearchResults();
            conversationSearchVM.searchMessages();
        }, CONVERSATION_SEARCH_DEBOUNCE_MS);
    }

    private void setupConversationSearchOutsideDismiss() {
        // Touches on the list, header, call capsule and feedback state collapse an idle field on
        // ACTION_DOWN.
        View.OnTouchListener outsideDismiss = (v, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                collapseIdleConversationSearch();
            }
            // Do not consume the touch; ordinary gestures and clicks continue.
            return false;
        };
        view.recyclerView.setOnTouchListener(outsideDismiss);
        view.header.setOnTouchListener(outsideDismiss);
        view.ongoingCallCapsule.setOnTouchListener(outsideDismiss);
        view.feedbackState.setOnTouchListener(outsideDismiss);
    }

    private void collapseIdleConversationSearch() {
        // A field holding a keyword stays open; otherwise focus and the keyboard are dropped and
        // the field slides away.
        if (view == null || !TextUtils.isEmpty(conversationSearchKeyword)) return;
        android.widget.EditText editText = view.conversationSearchView.getEditText();
        if (editText.hasFocus()) {
            editText.clearFocus();
            Common.hideKeyboard(requireContext(), editText);
        }
        animateConversationSearchReveal(false);
    }

    private void openConversationSearch() {
        if (view == null) return;
        animateConversationSearchReveal(true);
        android.widget.EditText editText = view.conversationSearchView.getEditText();
        editText.requestFocus();
        // Show the keyboard shortly after the field starts to reveal.
        editText.postDelayed(() -> {
            if (!isAdded() || !editText.hasFocus()) return;
            InputMethodManager imm = (InputMethodManager) requireContext()
                    .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    private void setConversationSearchRevealHeight(int height) {
        if (view == null) return;
        // The height is clamped to 0 up to the reveal height. The field is shifted up by its
        // hidden part and the list surfaces down by the visible part. Example: reveal 162 px,
        // height 50: the field moves by -112 and the list by +50.
        int clamped = Math.max(0, Math.min(conversationSearchRevealHeight, height));
        conversationSearchVisibleHeight = clamped;
        view.conversationSearchHost.setTranslationY(clamped - conversationSearchRevealHeight);
        // Move every list surface together with the revealed field.
        view.recyclerView.setTranslationY(clamped);
        view.feedbackState.setTranslationY(clamped);
        view.conversationSearchResults.setTranslationY(clamped);
    }

    private void animateConversationSearchReveal(boolean expand) {
        if (view == null) return;
        int target = expand ? conversationSearchRevealHeight : 0;
        int source = conversationSearchVisibleHeight;
        conversationSearchExpanded = expand;
        // When already at the target, the height is applied directly without an animation.
        if (source == target) {
            setConversationSearchRevealHeight(target);
            return;
        }
        // A running animation is cancelled and the new one starts from the current visible height,
        // so reversing mid-way does not jump.
        if (conversationSearchRevealAnimator != null) {
            conversationSearchRevealAnimator.cancel();
        }
        conversationSearchRevealAnimator = ValueAnimator.ofInt(source, target);
        conversationSearchRevealAnimator.setDuration(200);
        conversationSearchRevealAnimator.setInterpolator(new DecelerateInterpolator());
        conversationSearchRevealAnimator.addUpdateListener(
                animation -> setConversationSearchRevealHeight((Integer) animation.getAnimatedValue()));
        conversationSearchRevealAnimator.start();
    }

    private void renderConversationSearchResults() {
        if (view == null || conversationSearchAdapter == null) return;
        // An empty keyword hides results, loading and empty state.
        boolean active = !TextUtils.isEmpty(conversationSearchKeyword);
        view.conversationSearchResults.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) {
            view.conversationSearchLoading.setVisibility(View.GONE);
            view.conversationSearchEmpty.setVisibility(View.GONE);
            return;
        }

        // Conversation matches come first, then message hits, each under a title string and each
        // omitted when empty.
        List<Object> items = new ArrayList<>();
        List<MsgConversation> matchedConversations =
                findRelatedConversations(conversationSearchKeyword);
        if (!matchedConversations.isEmpty()) {
            items.add(getString(R.string.conversation_search_conversations));
            items.addAll(matchedConversations);
        }

        List<SearchVM.MessageSearchResult> historyMatches = conversationSearchVM.messageInfo.getValue();
        if (historyMatches != null && !historyMatches.isEmpty()) {
            // Keep only hits from conversations shown in the selected tab.
            List<SearchVM.MessageSearchResult> visibleMatches = new ArrayList<>();
            for (SearchVM.MessageSearchResult result : historyMatches) {
                if (isSearchResultVisibleInSelectedTab(result)) visibleMatches.add(result);
            }
            if (!visibleMatches.isEmpty()) {
                items.add(getString(R.string.conversation_search_history));
                items.addAll(visibleMatches);
            }
        }
        conversationSearchAdapter.setItems(items);

        boolean hasResults = !items.isEmpty();
        view.conversationSearchRecyclerView.setVisibility(hasResults ? View.VISIBLE : View.GONE);
        // The empty state is shown only when there are no results and no history search pending;
        // the loading indicator follows the pending flag.
        view.conversationSearchEmpty.setVisibility(hasResults || conversationHistorySearchPending
                ? View.GONE : View.VISIBLE);
        view.conversationSearchLoading.setVisibility(conversationHistorySearchPending
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Case-insensitive matching using Locale.ROOT over show name, user ID, group ID and last
     * message text.
     */
    private List<MsgConversation> findRelatedConversations(String keyword) {
        List<MsgConversation> matches = new ArrayList<>();
        List<MsgConversation> conversations = vm.conversations.getValue();
        if (conversations == null || TextUtils.isEmpty(keyword)) return matches;
        String query = keyword.toLowerCase(Locale.ROOT);
        for (MsgConversation item : conversations) {
            if (item == null || item.conversationInfo == null) continue;
            ConversationInfo info = item.conversationInfo;
            // Only single chats shown in the selected tab are searched.
            if (info.getConversationType() != 1
                    || !isConversationVisibleInTab(item, selectedFolderID, folderRepository.folders.getValue())) continue;
            if (containsSearchKeyword(info.getShowName(), query)
                    || containsSearchKeyword(info.getUserID(), query)
                    || containsSearchKeyword(info.getGroupID(), query)
                    || containsSearchKeyword(item.lastMsg == null ? "" : item.lastMsg.toString(), query)) {
                matches.add(item);
            }
        }
        return matches;
    }

    /**
     * Only single-chat messages whose peer has a conversation visible in the selected tab are
     * kept; a message whose conversation is not in the list is dropped.
     */
    private boolean isSearchResultVisibleInSelectedTab(SearchVM.MessageSearchResult result) {
        Message message = result == null ? null : result.getMessage();
        if (message == null || message.getSessionType() != 1) return false;
        String peerUserID = getSearchMessageOtherUserID(message);
        List<MsgConversation> conversations = vm.conversations.getValue();
        if (conversations == null) return false;
        for (MsgConversation item : conversations) {
            if (item == null || item.conversationInfo == null) continue;
            ConversationInfo info = item.conversationInfo;
            if (info.getConversationType() == 1
                    && TextUtils.equals(peerUserID, info.getUserID())) {
                return isConversationVisibleInTab(item, selectedFolderID, folderRepository.folders.getValue());
            }
        }
        return false;
    }

    private boolean containsSearchKeyword(String value, String lowerKeyword) {
        return !TextUtils.isEmpty(value)
                && value.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    private void bindSearchConversation(ViewHol.ContactItemHolder holder,
                                        MsgConversation item) {
        // Search rows use the ordinary row background and hide badges, status, no-disturb and pin
        // markers; tapping opens the chat through openConversation.
        ConversationInfo info = item.conversationInfo;
        boolean group = info.getConversationType() != 1;
        // Search rows reuse ContactItemHolder styled like the ordinary conversation rows.
        holder.viewBinding.getRoot().setBackgroundResource(
                R.drawable.bg_conversation_item);
        applySearchResultMargins(holder.itemView);
        holder.viewBinding.avatar.setCircle(true);
        holder.viewBinding.avatar.load(info.getFaceURL(), group, group ? null : info.getShowName());
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, info.getShowName(),
                conversationSearchKeyword);
        long sendTime = info.getLatestMsgSendTime();
        holder.viewBinding.time.setText(sendTime > 0 ? TimeUtil.getTimeString(sendTime) : "");
        CharSequence preview = item.lastMsg;
        if (isChannelConversation(info)) {
            String introduction = channelIntroductionMap.get(info.getGroupID());
            preview = introduction == null ? "" : introduction;
        }
        prepareEmojiPreview(holder.viewBinding.lastMsg);
        Common.stringBindForegroundColorSpan(holder.viewBinding.lastMsg,
                io.openim.android.ouicore.im.BundledEmojiText.normalizeForDisplay(preview).toString(),
                conversationSearchKeyword);

        holder.viewBinding.bottom.setVisibility(View.VISIBLE);
        holder.viewBinding.expand.setVisibility(View.GONE);
        holder.viewBinding.officialBadge.setVisibility(View.GONE);
        holder.viewBinding.statusDot.setVisibility(View.GONE);
        holder.viewBinding.onlineBadge.setVisibility(View.GONE);
        holder.viewBinding.badge.badge.setVisibility(View.GONE);
        holder.viewBinding.noDisturbTips.setVisibility(View.GONE);
        holder.viewBinding.noDisturbIc.setVisibility(View.GONE);
        holder.viewBinding.setTop.setVisibility(View.GONE);
        holder.viewBinding.getRoot().setOnClickListener(v -> openConversation(item));
    }

    private void bindSearchMessage(ViewHol.ChatHistoryItemHolder holder,
                                   SearchVM.MessageSearchResult item) {
        Message message = item.getMessage();
        if (message == null) return;
        // Name and avatar fall back to the sender's when the result carries none.
        String title = TextUtils.isEmpty(item.getShowName()) ? message.getSenderNickname()
                : item.getShowName();
        String faceURL = TextUtils.isEmpty(item.getFaceURL()) ? message.getSenderFaceUrl()
                : item.getFaceURL();
        String preview = SearchVM.extractMessageContent(message);

        holder.viewBinding.getRoot().setBackgroundResource(
                R.drawable.bg_conversation_item);
        applySearchResultMargins(holder.itemView);
        holder.viewBinding.avatar.setCircle(true);
        holder.viewBinding.avatar.load(faceURL, item.isGroupChat(), title);
        Common.stringBindForegroundColorSpan(holder.viewBinding.nickName, title,
                conversationSearchKeyword);
        holder.viewBinding.time.setText(TimeUtil.getTimeString(message.getSendTime()));
        prepareEmojiPreview(holder.viewBinding.lastMsg);
        Common.stringBindForegroundColorSpan(holder.viewBinding.lastMsg,
                io.openim.android.ouicore.im.BundledEmojiText.normalizeForDisplay(preview).toString(),
                conversationSearchKeyword);

        holder.viewBinding.bottom.setVisibility(View.VISIBLE);
        holder.viewBinding.officialBadge.setVisibility(View.GONE);
        holder.viewBinding.badge.badge.setVisibility(View.GONE);
        holder.viewBinding.noDisturbTips.setVisibility(View.GONE);
        holder.viewBinding.noDisturbIc.setVisibility(View.GONE);
        holder.viewBinding.setTop.setVisibility(View.GONE);
        // Tapping opens the chat positioned at this message.
        holder.viewBinding.getRoot().setOnClickListener(v -> openChatBySearchMessage(message));
    }

    private void applySearchResultMargins(View itemView) {
        if (!(itemView.getLayoutParams() instanceof RecyclerView.LayoutParams)) return;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Full-width rows with 8 dp spacing between consecutive results.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.bottomMargin = Common.dp2px(8.0F);
        itemView.setLayoutParams(params);
    }

    private void openChatBySearchMessage(Message message) {
        // The message travels as JSON. Single chats open by peer ID, and nothing opens when that
        // ID is empty; other sessions open by group ID.
        Intent intent = new Intent(requireContext(), ChatActivity.class)
                .putExtra("from", true)
                .putExtra("keep_input", true)
                .putExtra("search_message", GsonHel.getGson().toJson(message));
        if (message.getSessionType() == 1) {
            String userID = getSearchMessageOtherUserID(message);
            if (TextUtils.isEmpty(userID)) return;
            intent.putExtra("Id", userID);
        } else {
            intent.putExtra("group_id", message.getGroupID());
        }
        startActivity(intent);
    }

    /**
     * The peer is the receiver when the current user sent the message, otherwise the sender.
     * Example: self sends to B, so B; B sends to self, so B. With no login the sender is returned.
     */
    private String getSearchMessageOtherUserID(Message message) {
        if (message == null) return "";
        if (BaseApp.inst().loginCertificate == null) return message.getSendID();
        String currentUserID = BaseApp.inst().loginCertificate.userID;
        return TextUtils.equals(message.getSendID(), currentUserID)
                ? message.getRecvID() : message.getSendID();
    }

    /**
     * Identifies the top row by conversation ID, so its position can be found again after rows are
     * reordered.
     */
    private static final class VisibleConversationAnchor {
        final String conversationID;
        final int offset;

        VisibleConversationAnchor(String conversationID, int offset) {
            this.conversationID = conversationID;
            this.offset = offset;
        }
    }

    /**
     * Implemented by the hosting activity to expose its bottom navigation view, whose height
     * becomes the list's bottom spacing.
     */
    public interface BottomNavigationHost {
        View conversationBottomNavigation();
    }

    /**
     * The listener receives single-chat picks in selection mode; null turns reporting off.
     */
    public void setConversationSelectionListener(@Nullable ConversationSelectionListener listener) {
        conversationSelectionListener = listener;
    }

    @Override
    public void onGroupApplicationAdded(GroupApplicationInfo info) {
    }

    @Override
    public void onGroupApplicationAccepted(GroupApplicationInfo info) {
    }

    @Override
    public void onGroupApplicationRejected(GroupApplicationInfo info) {
    }

    @Override
    public void onGroupApplicationDeleted(GroupApplicationInfo info) {
    }

    @Override
    public void onGroupInfoChanged(GroupInfo info) {
        // Refreshes the introduction of a visible channel whose group info changed.
        updateChannelIntroduction(info);
    }

    @Override
    public void onGroupMemberAdded(GroupMembersInfo info) {
        // Only the current user's own membership matters: being added restores the group
        // conversation.
        if (info != null && BaseApp.inst().loginCertificate != null
                && TextUtils.equals(BaseApp.inst().loginCertificate.userID, info.getUserID())) {
            vm.restoreGroupConversationAndRefresh(info.getGroupID());
        }
    }

    @Override
    public void onGroupMemberDeleted(GroupMembersInfo info) {
        if (info != null && BaseApp.inst().loginCertificate != null
                && TextUtils.equals(BaseApp.inst().loginCertificate.userID, info.getUserID())) {
            // When the current user is removed, the cached introduction is dropped and the
            // conversation is removed from the list.
            channelIntroductionMap.remove(info.getGroupID());
            vm.removeGroupConversationAndRefresh(info.getGroupID());
        }
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMembersInfo info) {
    }

    @Override
    public void onJoinedGroupAdded(GroupInfo info) {
        // A newly joined group updates its introduction if shown and restores its conversation.
        updateChannelIntroduction(info);
        if (info != null) {
            vm.restoreGroupConversationAndRefresh(info);
        }
    }

    @Override
    public void onJoinedGroupDeleted(GroupInfo info) {
        // Leaving a group drops its introduction cache and its conversation.
        if (info != null) {
            channelIntroductionMap.remove(info.getGroupID());
            vm.removeGroupConversationAndRefresh(info.getGroupID());
        }
    }

    @Override
    public void onGroupDismissed(GroupInfo info) {
        // A dismissed group is handled the same way as one the user left.
        if (info != null) {
            channelIntroductionMap.remove(info.getGroupID());
            vm.removeGroupConversationAndRefresh(info.getGroupID());
        }
    }

    /**
     * Receives the peer user ID and show name of the single chat picked in selection mode.
     */
    public interface ConversationSelectionListener {
        void onConversationSelected(String userID, String title);
    }
}
