/*
 * Shows a paged list of audited two-user conversations with group tabs, search, marks, pins,
 * offline-reminder settings and review queues hosted as child fragments. A full read runs
 * refreshConversations → loadPage → requestConversationPage → a repository call, and results land
 * in AuditAdapter.setData, which merges rows into sourceItems, overlays the mark snapshot in
 * applyMarkState, then filters, sorts and diffs them in applyFilter. Each kind of read has a
 * generation counter that is bumped whenever the read is abandoned, so late callbacks compare
 * their captured number and drop themselves. Realtime change sets either trigger small per-user
 * reads or are merged into pendingRealtimeChanges and replayed by finishPendingListRefresh once
 * the running read ends. The reviewer ID, chat token and endpoint are captured when a read starts
 * and checked again on completion, so a switch of account or server discards in-flight results and
 * reloads.
 */
package io.openim.android.demo.ui.audit;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.ReviewQueueFragment;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.entity.AuditNotificationPreference;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.repository.AuditContactActivity;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** 消息审核主页。 */
public final class MessageAuditFragment extends BaseFragment
        implements MessageAuditRealtimeClient.Listener {
    /**
     * Prefix for the ongoing-calls group in snapshot keys; snapshotKey joins group and filter with
     * a colon, so removing keys that start with this prefix drops every cached ongoing-calls list
     * whatever the filter.
     */
    private static final String GROUP_ONGOING = "ongoing_calls";
    /**
     * Page size for the "all" group and for each per-user read in refreshChangedConversations;
     * loadPage uses 30 for the ongoing-calls group and 100 for every other group.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Upper bound on distinct user IDs a realtime change may query individually; with more than
     * this, or none, refreshChangedConversations falls back to a full head reload.
     */
    private static final int MAX_TARGETED_QUERIES = 4;
    private RecyclerView list;
    private LinearLayout groupStrip;
    private AuditGroupStore groupStore;
    private ProgressBar loading;
    private TextView empty;
    private TextView loadMore;
    private TextView syncStatus;
    private EditText searchInput;
    private TextView searchNotice;
    private View conversationContent;
    private View reviewContent;
    private String selectedQueue;
    private OngoingCallCapsuleView ongoingCallCapsule;
    /**
     * Cursor and flag for the next page of the current list; both are cleared whenever the list is
     * emptied, and loadPage only appends while hasMore is true.
     */
    private CustomerServiceRepository.AuditCursor nextCursor;
    private boolean hasMore;
    /**
     * True while exactly one conversation page read is in flight; loadPage refuses to start a
     * second one and instead records pendingListRefresh for a later head reload.
     */
    private boolean loadingPage;
    /**
     * Incremented by cancelAutoPagination; a posted auto-pagination runnable compares the value it
     * captured and does nothing once a user action or stop has moved it on.
     */
    private int paginationEpoch;
    /**
     * Reviewer ID, token and endpoint captured by captureListReadScope when a page or targeted
     * read starts; recoverChangedReadScope compares them with the current values while such a read
     * is active.
     */
    private String readOwner;
    private String readToken;
    private String readEndpoint;
    /**
     * Bottom padding from the layout, kept so updatePaginationPadding can add the load-more button
     * height on top of it instead of stacking increments.
     */
    private int listBottomPadding;
    /**
     * Cooldown tracker for retryable read failures: failed() starts or extends a wait, remaining()
     * feeds deferReadRecovery, and reset() in readSucceeded ends it.
     */
    private final AuditReadRecovery readRecovery = new AuditReadRecovery();
    /**
     * Main-thread handler for the 15 second list watchdog and the delayed sync notice; the read
     * retry and ongoing poll are posted on the list view instead.
     */
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    private Runnable readRetry;
    private Runnable listRecovery;
    /**
     * Elapsed-realtime moment when the sync notice first became due, or -1 while no notice is
     * needed; renderSyncStatus waits 800 ms from this moment before showing it.
     */
    private long syncNoticeSince = -1L;
    private final Runnable delayedSyncNotice = this::renderSyncStatus;
    /**
     * A head reload that was asked for while another read was running or a cooldown was active;
     * finishPendingListRefresh consumes it once the page is free.
     */
    private boolean pendingListRefresh;
    /**
     * Realtime changes received while the list could not apply them, merged into one change set
     * and replayed by finishPendingListRefresh.
     */
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    /**
     * True while the per-user reads of refreshChangedConversations are outstanding; like
     * loadingPage, it makes new realtime changes and head refreshes wait.
     */
    private boolean targetedSyncing;
    private int targetedRequestGeneration;
    /**
     * Identity that owns the rows currently held; refreshConversations wipes rows, marks, profiles
     * and snapshots when the reviewer, token or endpoint differs from it.
     */
    private String snapshotOwner;
    private String snapshotToken;
    private String snapshotEndpoint;
    /**
     * Null until the first capabilities arrive, so the first delivery always counts as a change;
     * afterwards a flip of either audit permission or super-admin status invalidates all shown
     * data.
     */
    private Boolean previousAuditAllowed;
    private Boolean previousSuperAdmin;

    private final CustomerServiceRepository repository =
            CustomerServiceRepository.getInstance();
    private final AuditOperatorNameResolver operatorNames =
            AuditOperatorNameResolver.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    /**
     * Profiles keyed by user ID, merged from conversation pages and mark pages; applyMarkState
     * mutates their marked flags in place, and profile() supplies an unstored placeholder for
     * unknown IDs.
     */
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    /**
     * Created lazily on the first bind with the view lifecycle owner and dropped in onDestroyView,
     * so a recreated view gets a fresh controller.
     */
    private AuditPresenceController presence;
    /**
     * Latest complete mark snapshot keyed by user ID; finishMarkRefresh replaces it wholesale, and
     * applyMarkState derives profile mark flags and row pins from it.
     */
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private boolean marksSyncing;
    private Runnable autoPagination;
    /**
     * Saved list state per group and filter, keyed by snapshotKey, so leaving and returning to a
     * server-backed group restores its rows, cursor, pagination policy and scroll anchor.
     */
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    /**
     * Gate for mark reloads with a 30000 ms window: start(now, force) decides whether a reload
     * runs, and finish reports whether another was requested meanwhile.
     */
    private final AuditSnapshotRefreshGate markRefreshGate =
            new AuditSnapshotRefreshGate(30000L);
    private final AuditEntryRefreshGate entryRefreshGate =
            new AuditEntryRefreshGate();
    /**
     * Setting a new disposable on either serial holder disposes the previous one, so only the
     * latest list or mark read stays subscribed; set(null) cancels without a replacement.
     */
    private final SerialDisposable listRead = new SerialDisposable();
    private final SerialDisposable marksRead = new SerialDisposable();
    /**
     * Holds every per-user read of one targeted refresh; clear() disposes them together when the
     * refresh is abandoned or finished.
     */
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    /**
     * Search text, or the fixed user of an embedded page; empty means no filter. It is half of
     * snapshotKey and is passed as the user filter to ordinary list reads.
     */
    private String filterUserID = "";
    /**
     * Selected tab: "all", one of the built-in group IDs, or the ID of a locally stored group.
     */
    private String selectedGroupID = "all";
    /**
     * Key of the last tab render, used to skip identical rebuilds; renderedGroupFilter holds only
     * the part that changes filtering, so applyFilter reruns only when that part differs.
     */
    private String renderedGroupTabs;
    /**
     * True only while resumed and not hidden; every read completion, scheduler and recovery step
     * checks it before touching the screen.
     */
    private boolean visibleToUser;
    private boolean conversationsSyncing;
    private MessageAuditRealtimeClient.State realtimeState =
            MessageAuditRealtimeClient.State.STOPPED;
    /**
     * Set while the realtime stream is connecting or retrying and cleared when it stops; reaching
     * LIVE with it set triggers one catch-up head reload.
     */
    private boolean streamRecoveryPending;
    /**
     * Set by onPermissionRevoked and cleared when capabilities again allow auditing; while set,
     * recovery and scope-change reloads are skipped.
     */
    private boolean auditPermissionRevoked;
    /**
     * Conversation ID of the mark change in flight, or empty when idle; a non-empty value blocks
     * another mark change and disables the menu item.
     */
    private String markMutationConversationID = "";
    private String pinMutationConversationID = "";
    /**
     * Index of the next chip while renderGroupTabs runs; groupChip moves or inserts chips to this
     * index and chips past it are removed afterwards.
     */
    private int groupRenderPosition;
    private String renderedGroupFilter;

    private int listRequestGeneration;
    private int markRequestGeneration;
    /**
     * Policy object for appending pages; selectGroup stores this exact object in the leaving
     * group's snapshot and reinstates the target group's own, so each group keeps its pagination
     * state.
     */
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    /**
     * Makes the next head read replace cursor and hasMore even where loadPage would otherwise keep
     * the cursor of pages already appended below the head.
     */
    private boolean restartPaginationOnNextHead;
    /**
     * True when the shown rows belong to a retired projection; the next head read then goes
     * through requestProjectionSnapshot and replaces profiles.
     */
    private boolean projectionPending;
    /**
     * Last projection token seen, or -1 before the first one, which is only recorded so an
     * existing token does not count as a change.
     */
    private long observedProjection = -1L;
    /**
     * Popup menu currently shown, if any; it is dismissed on pause and whenever data is
     * invalidated, and callbacks compare against it to ignore a menu that has closed.
     */
    private PopupWindow conversationActions;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Embedded mode is chosen by a non-empty filter_user_id argument: the filter is fixed to
        // that user, status bar padding is skipped and header, tabs and search are hidden.
        View view = inflater.inflate(R.layout.fragment_message_audit, container, false);
        boolean embedded = getArguments() != null
                && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
        if (embedded) {
            filterUserID = getArguments().getString("filter_user_id");
        }
        if (!embedded) {
            // Full-screen use adds the status bar height to the top padding so the header is not
            // drawn under the status bar.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + SinkHelper.getStatusBarHeight(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
        conversationContent = view.findViewById(R.id.auditConversationContent);
        reviewContent = view.findViewById(R.id.auditReviewContent);
        list = view.findViewById(R.id.list);
        groupStrip = view.findViewById(R.id.groupStrip);
        groupStore = new AuditGroupStore(requireContext());
        loading = view.findViewById(R.id.loading);
        empty = view.findViewById(R.id.empty);
        loadMore = view.findViewById(R.id.loadMore);
        // Captured before any load-more padding is applied, so it is the layout's own value.
        listBottomPadding = list.getPaddingBottom();
        loadMore.setOnClickListener(v -> continuePagination());
        // The load-more button's height can change after its text changes, so the list padding is
        // recomputed on each layout of the button.
        loadMore.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> updatePaginationPadding());
        syncStatus = view.findViewById(R.id.syncStatus);
        searchInput = view.findViewById(R.id.searchInput);
        searchInput.setText(filterUserID);
        searchNotice = view.findViewById(R.id.searchNotice);
        View clearSearch = view.findViewById(R.id.clearSearch);
        // Initial visibility matches text prefilled from the embedded filter; later the watcher
        // keeps it in step with typing.
        clearSearch.setVisibility(searchInput.length() == 0 ? View.GONE : View.VISIBLE);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearSearch.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        // Group is reset before applySearch runs, so the cleared search reloads the "all" list
        // instead of a personal group that would clear the filter itself.
        clearSearch.setOnClickListener(v -> {
            searchInput.setText("");
            selectGroup("all");
            applySearch();
            renderGroupTabs();
        });
        ongoingCallCapsule = view.findViewById(R.id.ongoingCallCapsule);
        // The capsule view is bound to the shared manager here and unbound in onDestroyView before
        // the reference is dropped.
        OngoingCallCapsuleManager.getInstance().bind(ongoingCallCapsule);
        TextView searchButton = view.findViewById(R.id.searchButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // Without an item animator, DiffUtil updates are applied immediately, which keeps the
        // anchor restore in applyFilter working on final positions.
        list.setItemAnimator(null);
        // After each layout pass auto-pagination is considered again, so a first page that does
        // not fill the screen still triggers the next page; the listener is removed in
        // onDestroyView.
        list.getViewTreeObserver().addOnGlobalLayoutListener(paginationLayout);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView recyclerView,
                    int dx, int dy) {
                // The load-more button depends on whether the last row is visible, so it is
                // re-rendered on every scroll; only downward scrolling can bring the end closer.
                renderPaginationControl();
                if (dy > 0) {
                    scheduleAutoPagination();
                }
            }

            @Override public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                    int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // A drag discards the remembered anchor so the next applyFilter captures where
                    // the user scrolled to instead of jumping back, and counts as a user action
                    // that cancels pending auto-loading.
                    rememberedPosition = null;
                    beginPaginationAction();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Friendship state is fetched only for rows visible once scrolling has
                    // stopped, not for every row passed during a fling.
                    prefetchVisibleFriendships();
                }
            }
        });
        searchButton.setOnClickListener(v -> applySearch());
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            applySearch();
            return true;
        });
        // The selected review queue survives recreation through onSaveInstanceState;
        // updateQueueVisibility then shows the matching child.
        if (savedInstanceState != null) {
            selectedQueue = savedInstanceState.getString("review_queue");
        }
        updateQueueVisibility();
        renderGroupTabs();
        if (embedded) {
            view.findViewById(R.id.header).setVisibility(View.GONE);
            ((View) groupStrip.getParent()).setVisibility(View.GONE);
            ((View) searchInput.getParent()).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Creates the unfiltered, full-screen page.
     */
    public static MessageAuditFragment newInstance() {
        return new MessageAuditFragment();
    }

    /**
     * 创建限定在目标用户上下文中的审核页。
     */
    public static MessageAuditFragment forUser(@NonNull String userID) {
        // The single argument is read back by onCreateView and by every embedded check, which all
        // treat an empty value as not embedded.
        MessageAuditFragment fragment = new MessageAuditFragment();
        Bundle arguments = new Bundle();
        arguments.putString("filter_user_id", userID);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app goes to the background the page is treated as invisible and its projection
        // retired.
        AuditAppBackgroundObserver.observe(this, this::onAppBackgrounded);
    }

    /**
     * True when capabilities are still unknown or the server contract version is 16 or higher;
     * only then does backgrounding retire the projection.
     */
    private boolean needsForegroundVisibilityCheck() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities == null || capabilities.contractVersion >= 16;
    }

    /**
     * Marking the page invisible stops completions and schedulers from acting; retiring the
     * projection makes the next visible head read fetch a full snapshot.
     */
    private void onAppBackgrounded() {
        if (needsForegroundVisibilityCheck()) {
            visibleToUser = false;
            retireProjection();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("review_queue", selectedQueue);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new projection token retires the current projection; null tokens are ignored.
        repository.auditProjectionChanged.observe(getViewLifecycleOwner(), token -> {
            if (token == null) {
                return;
            }
            if (observedProjection < 0L) {
                // 忽略观察者创建前已经存在的投影，以免误触发重置。
                observedProjection = token;
                return;
            }
            if (token == observedProjection) {
                return;
            }
            // The new token is stored before retiring so a repeated delivery of the same token
            // returns early.
            observedProjection = token;
            retireProjection();
        });
        // observedVisibility starts at -1, so the first non-null scope also differs and
        // invalidates the shown data once; later only a changed scope does.
        repository.auditScopeChanged.observe(getViewLifecycleOwner(), scope -> {
            if (scope != null && scope != observedVisibility) {
                observedVisibility = scope;
                invalidateVisibleAuditData();
            }
        });
        repository.capabilities.observe(getViewLifecycleOwner(), capabilities -> {
            boolean auditAllowed = capabilities != null && capabilities.canAuditMessages();
            boolean superAdmin = capabilities != null && capabilities.isAuditSuperAdmin();
            // Any change of either permission, including the first delivery, drops all rows, marks
            // and snapshots and reloads.
            if (previousAuditAllowed == null || previousAuditAllowed != auditAllowed
                    || previousSuperAdmin == null || previousSuperAdmin != superAdmin) {
                previousAuditAllowed = auditAllowed;
                previousSuperAdmin = superAdmin;
                invalidateVisibleAuditData();
            }
            if (capabilities != null
                    && capabilities.canAuditMessages()) {
                auditPermissionRevoked = false;
            }
            // If the ongoing-calls tab is selected but no longer offered, the page returns to
            // "all" and the cached ongoing-calls lists are dropped, including the one selectGroup
            // just saved.
            if (usesOngoingList() && !ongoingAvailable()) {
                selectGroup("all");
                listSnapshots.keySet().removeIf(key -> key.startsWith(GROUP_ONGOING + ":"));
            }
            // Each review queue is checked against its own permission; a queue that is no longer
            // allowed loses its child fragment, skipped after state is saved because commitNow
            // then throws.
            String[] queues = {"account_appeals", "user_feedback"};
            for (String queue : queues) {
                boolean allowed = capabilities != null && (queue.equals("account_appeals")
                        ? capabilities.canReviewAccountAppeals()
                        : capabilities.canReviewUserFeedback());
                Fragment queueFragment = getChildFragmentManager().findFragmentByTag(queue);
                if (!allowed && queueFragment != null
                        && !getChildFragmentManager().isStateSaved()) {
                    getChildFragmentManager().beginTransaction().remove(queueFragment)
                            .commitNow();
                }
                // Losing the queue that is on screen returns to the current group; selectGroup
                // clears selectedQueue and, with the same group ID, only re-renders and refreshes
                // on entry.
                if (!allowed && queue.equals(selectedQueue)) {
                    selectGroup(selectedGroupID);
                }
            }
            renderGroupTabs();
        });
    }

    /**
     * Switching to a review queue first freezes the list (anchor, auto-pagination, reads) so
     * nothing updates while hidden, then adds the queue child on first use with the queue name as
     * its tag.
     */
    private void selectQueue(@NonNull String queue) {
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        rememberListPosition();
        stopAutoPagination();
        suspendPageReads();
        selectedQueue = queue;
        Fragment existing = getChildFragmentManager().findFragmentByTag(queue);
        if (existing == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.auditReviewContent,
                            ReviewQueueFragment.create(queue.equals("account_appeals")), queue)
                    .commitNow();
        }
        updateQueueVisibility();
        renderGroupTabs();
    }

    /**
     * Shows either the conversation area or the review area; the selected queue child is raised to
     * RESUMED only while this page is not hidden, every other queue child is capped at STARTED.
     */
    private void updateQueueVisibility() {
        if (conversationContent == null) {
            return;
        }
        boolean queueMode = selectedQueue != null;
        conversationContent.setVisibility(queueMode ? View.GONE : View.VISIBLE);
        reviewContent.setVisibility(queueMode ? View.VISIBLE : View.GONE);
        boolean embedded = getArguments() != null
                && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
        if (searchInput != null) {
            ((View) searchInput.getParent()).setVisibility(queueMode || embedded
                    ? View.GONE : View.VISIBLE);
        }
        if (searchNotice != null && queueMode) {
            searchNotice.setVisibility(View.GONE);
        }
        // With no child fragments there is nothing to show or hide, and after state is saved a
        // commitNow would throw.
        if (getChildFragmentManager().getFragments().isEmpty()
                || getChildFragmentManager().isStateSaved()) {
            return;
        }
        FragmentTransaction transaction =
                getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (!(fragment instanceof ReviewQueueFragment)) {
                continue;
            }
            boolean selected = queueMode
                    && selectedQueue.equals(fragment.getTag());
            if (selected) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.setMaxLifecycle(fragment,
                    selected && !isHidden()
                            ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        transaction.commitNow();
    }

    /**
     * Visibility is recomputed from isHidden because resuming a hidden page must not trigger
     * reads; the realtime listener is added in either case so changes can be queued.
     */
    @Override
    public void onResume() {
        super.onResume();
        visibleToUser = !isHidden();
        updateQueueVisibility();
        repository.refreshCapabilities();
        MessageAuditRealtimeClient.getInstance().addListener(this);
        if (visibleToUser) {
            renderGroupTabs();
            refreshOnEntry();
            MessageAuditRealtimeClient.getInstance().refreshSession();
        }
        MessageAuditInAppCoordinator.getInstance().addListener(unreadListener);
    }

    /**
     * visibleToUser is cleared before renderSyncStatus so the notice hides, and the entry gate is
     * told the page was left only if it had been entered.
     */
    @Override
    public void onPause() {
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
        rememberListPosition();
        stopAutoPagination();
        if (visibleToUser) {
            entryRefreshGate.leave();
        }
        visibleToUser = false;
        renderSyncStatus();
        suspendPageReads();
        MessageAuditInAppCoordinator.getInstance().removeListener(unreadListener);
        MessageAuditRealtimeClient.getInstance().removeListener(this);
        super.onPause();
    }

    /**
     * Hiding runs the same freeze as pausing; the visibility is then recomputed so showing a page
     * that is not resumed still leaves it invisible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            rememberListPosition();
            stopAutoPagination();
            if (visibleToUser) {
                entryRefreshGate.leave();
            }
            suspendPageReads();
            visibleToUser = false;
        }
        visibleToUser = !hidden && isResumed();
        updateQueueVisibility();
        if (visibleToUser) {
            refreshOnEntry();
            MessageAuditRealtimeClient.getInstance().refreshSession();
        }
        renderSyncStatus();
    }

    /**
     * Every generation counter is bumped so reads that complete after the view is gone drop
     * themselves; marks, profiles, snapshots and adapter rows are kept and reused by the next
     * view.
     */
    @Override
    public void onDestroyView() {
        presence = null;
        recoveryHandler.removeCallbacks(delayedSyncNotice);
        syncNoticeSince = -1L;
        rememberListPosition();
        suspendPageReads();
        stopAutoPagination();
        // A tree observer that is no longer alive throws on removal, hence the check.
        if (list != null && list.getViewTreeObserver().isAlive()) {
            list.getViewTreeObserver().removeOnGlobalLayoutListener(paginationLayout);
        }
        listRequestGeneration++;
        loadingPage = false;
        markRequestGeneration++;
        targetedRequestGeneration++;
        pendingListRefresh = false;
        pendingRealtimeChanges = null;
        unreadPresentationPending = false;
        conversationsSyncing = false;
        marksSyncing = false;
        markRefreshGate.reset();
        readSucceeded();
        targetedSyncing = false;
        markMutationConversationID = "";
        pinMutationConversationID = "";
        OngoingCallCapsuleManager.getInstance().unbind(ongoingCallCapsule);
        ongoingCallCapsule = null;
        if (list != null) {
            // Detaching the adapter releases the view holders bound to the old view.
            list.setAdapter(null);
        }
        list = null;
        loading = null;
        empty = null;
        loadMore = null;
        syncStatus = null;
        searchInput = null;
        searchNotice = null;
        groupStrip = null;
        conversationContent = null;
        reviewContent = null;
        renderedGroupTabs = null;
        renderedGroupFilter = null;
        super.onDestroyView();
    }

    /**
     * The pending flag is set first; refreshUnreadPresentation clears it only when it can render,
     * so an update while hidden is applied on the next entry.
     */
    private final MessageAuditInAppCoordinator.Listener unreadListener = unreadCount -> {
        unreadPresentationPending = true;
        refreshUnreadPresentation();
    };
    /**
     * Held as a field so the same instance can be removed from the tree observer in onDestroyView.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener paginationLayout = this::scheduleAutoPagination;
    private long observedVisibility = -1L;
    /**
     * Consecutive failures of the ongoing-calls read; reset to zero on success and used by
     * scheduleOngoingRefresh for its backoff.
     */
    private int ongoingFailures;
    /**
     * Set when the ongoing-calls read answers 404, which hides the tab; a change of reviewer
     * identity clears it again.
     */
    private boolean ongoingUnsupported;
    private Runnable ongoingRefresh;
    /**
     * Anchor to restore after the next applyFilter; set when leaving or switching the list,
     * cleared by a drag, and cleared once a restore has survived one animation frame.
     */
    private AuditListPosition rememberedPosition;
    /**
     * Unread counts changed while the page could not render them.
     */
    private boolean unreadPresentationPending;

    /**
     * Called on resume, unhide and leaving a queue. A changed read scope already reloaded, so
     * nothing more is done; otherwise marks refresh only if the gate allows, and the head reload
     * runs now, waits for a targeted refresh, or waits when the entry gate asks for a follow-up.
     */
    private void refreshOnEntry() {
        if (list == null || selectedQueue != null) {
            return;
        }
        if (recoverChangedReadScope()) {
            return;
        }
        scheduleListRecovery();
        if (unreadPresentationPending) {
            refreshUnreadPresentation();
        }
        refreshMarks(false);
        if (targetedSyncing) {
            pendingListRefresh = true;
        } else if (!conversationsSyncing) {
            pendingListRefresh = false;
            refreshConversations();
        } else if (entryRefreshGate.needsFollowup()) {
            pendingListRefresh = true;
        }
        prefetchVisibleFriendships();
    }

    /**
     * Abandons all reads without losing work: a running targeted refresh requeues its change set,
     * generations are bumped so callbacks drop, and the mark gate is reset because the abandoned
     * read will never report finish to it.
     */
    private void suspendPageReads() {
        cancelReadRetry();
        cancelListRecovery();
        cancelOngoingRefresh();
        if (activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        listRequestGeneration++;
        markRequestGeneration++;
        targetedRequestGeneration++;
        if (marksSyncing) {
            markRefreshGate.reset();
        }
        loadingPage = false;
        conversationsSyncing = false;
        marksSyncing = false;
        targetedSyncing = false;
        listRead.set(null);
        marksRead.set(null);
        targetedReads.clear();
    }

    /**
     * Records who a read belongs to; recoverChangedReadScope compares against these values.
     */
    private void captureListReadScope() {
        readOwner = currentReviewerID();
        readToken = currentReviewerToken();
        readEndpoint = Constants.getChatTokenUrl();
    }

    /** 读取进行中账号、令牌或服务地址变化时，丢弃旧读取并重新加载。 */
    private boolean recoverChangedReadScope() {
        if (!loadingPage && !targetedSyncing) {
            return false;
        }
        if (readOwner == null || (Objects.equals(readOwner, currentReviewerID())
                && Objects.equals(readToken, currentReviewerToken())
                && Objects.equals(readEndpoint, Constants.getChatTokenUrl()))) {
            return false;
        }
        suspendPageReads();
        if (list != null && visibleToUser && selectedQueue == null && !auditPermissionRevoked) {
            refreshConversations();
            refreshMarks();
        }
        return true;
    }

    private void cancelListRecovery() {
        if (listRecovery != null) {
            recoveryHandler.removeCallbacks(listRecovery);
        }
        listRecovery = null;
    }

    /**
     * Watchdog that runs every 15 seconds while the list is on screen, auditing is permitted and
     * either a read is in flight or the stream is connecting outside the ongoing-calls tab. Only
     * one runnable is pending; each run checks the read scope, reloads if the stream is still
     * connecting and nothing is loading, then reschedules itself.
     */
    private void scheduleListRecovery() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // In the guard below, the && of streamConnecting and the ongoing-list check binds before
        // the ||, so a connecting stream alone keeps the watchdog only outside the ongoing-calls
        // tab.
        boolean streamConnecting = realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                || realtimeState == MessageAuditRealtimeClient.State.RETRYING;
        if (list == null || !visibleToUser || selectedQueue != null || auditPermissionRevoked
                || capabilities == null || !capabilities.canAuditMessages()
                || !(loadingPage || targetedSyncing || streamConnecting && !usesOngoingList())) {
            cancelListRecovery();
            return;
        }
        if (listRecovery != null) {
            return;
        }
        listRecovery = () -> {
            listRecovery = null;
            if (list == null || !visibleToUser || selectedQueue != null || auditPermissionRevoked) {
                return;
            }
            if (recoverChangedReadScope()) {
                return;
            }
            if ((realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                    || realtimeState == MessageAuditRealtimeClient.State.RETRYING)
                    && !usesOngoingList() && !loadingPage && !targetedSyncing
                    && !deferReadRecovery()) {
                refreshConversations();
                refreshMarks(false);
            }
            scheduleListRecovery();
        };
        recoveryHandler.postDelayed(listRecovery, 15000L);
    }

    /**
     * The retry runnable was posted on the list, so it can only be removed while the list exists;
     * the field is cleared either way.
     */
    private void cancelReadRetry() {
        if (list != null && readRetry != null) {
            list.removeCallbacks(readRetry);
        }
        readRetry = null;
    }

    /** 读取恢复冷却期内推迟请求，到期后重新处理待刷新内容。 */
    private boolean deferReadRecovery() {
        long remaining = readRecovery.remaining(SystemClock.elapsedRealtime());
        if (remaining == 0L) {
            return false;
        }
        if (readRetry == null && list != null && visibleToUser && selectedQueue == null) {
            readRetry = () -> {
                readRetry = null;
                finishPendingListRefresh();
            };
            list.postDelayed(readRetry, remaining);
        }
        return true;
    }

    /**
     * Any successful or non-retryable completion ends the cooldown and drops the posted retry.
     */
    private void readSucceeded() {
        cancelReadRetry();
        readRecovery.reset();
    }

    /**
     * Requires the capability and no earlier 404 from the ongoing-calls read.
     */
    private boolean ongoingAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return !ongoingUnsupported && capabilities != null && capabilities.canListOngoingCalls();
    }

    private boolean usesOngoingList() {
        return "ongoing_calls".equals(selectedGroupID);
    }

    private void cancelOngoingRefresh() {
        if (list != null && ongoingRefresh != null) {
            list.removeCallbacks(ongoingRefresh);
        }
        ongoingRefresh = null;
    }

    /**
     * Polls the ongoing-calls tab while it is on screen. The delay is 15 s shifted left by the
     * failure count capped at 3: 0 failures give 15 s, 1 gives 30 s, 2 give 60 s, 3 or more give
     * 120 s. If a page is loading when it fires, it reschedules instead of reloading.
     */
    private void scheduleOngoingRefresh() {
        cancelOngoingRefresh();
        if (list == null || !visibleToUser || selectedQueue != null
                || !usesOngoingList() || !ongoingAvailable()) {
            return;
        }
        // 退避最长 2 分钟。
        long delay = Math.min(2 * 60 * 1000L, 15_000L << Math.min(3, ongoingFailures));
        ongoingRefresh = () -> {
            ongoingRefresh = null;
            if (loadingPage) {
                scheduleOngoingRefresh();
            } else {
                refreshConversations();
            }
        };
        list.postDelayed(ongoingRefresh, delay);
    }

    /**
     * Re-renders the tab counter and rows with the latest unread counts, or leaves the pending
     * flag for refreshOnEntry when the page cannot show them.
     */
    private void refreshUnreadPresentation() {
        if (!visibleToUser || !isAdded() || groupStrip == null) {
            // 页面不可见时保留待刷新标记，之后再刷新。
            return;
        }
        unreadPresentationPending = false;
        renderGroupTabs();
        adapter.applyFilter();
    }

    /**
     * Forced reload of both marks and conversations, bypassing the mark gate window.
     */
    public void refresh() {
        if (list == null) {
            return;
        }
        refreshMarks();
        refreshConversations();
    }

    /**
     * Starts a head reload. A changed reviewer identity first wipes every cached row, mark,
     * profile, snapshot and pagination state. Any targeted refresh is abandoned with its changes
     * requeued. If a page read is already running, the reload is recorded as pending and
     * finishPendingListRefresh starts it afterwards.
     */
    private void refreshConversations() {
        String currentOwner = currentReviewerID();
        if (snapshotOwner == null) {
            snapshotOwner = currentOwner;
            snapshotToken = currentReviewerToken();
            snapshotEndpoint = Constants.getChatTokenUrl();
        }
        if (!Objects.equals(snapshotOwner, currentOwner)
                || !Objects.equals(snapshotToken, currentReviewerToken())
                || !Objects.equals(snapshotEndpoint, Constants.getChatTokenUrl())) {
            snapshotOwner = currentOwner;
            snapshotToken = currentReviewerToken();
            snapshotEndpoint = Constants.getChatTokenUrl();
            // 作废完整视图和待应用事件，避免旧身份影响新会话。
            listRequestGeneration++;
            listRead.set(null);
            loadingPage = false;
            readSucceeded();
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            activeTargetedChanges = null;
            ongoingUnsupported = false;
            listSnapshots.clear();
            marks.clear();
            profiles.clear();
            adapter.setData(null, true);
            nextCursor = null;
            hasMore = false;
            pagination.reset();
        }
        if (activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        targetedRequestGeneration++;
        targetedReads.clear();
        targetedSyncing = false;
        if (loadingPage) {
            pendingListRefresh = true;
            conversationsSyncing = true;
            renderSyncStatus();
            return;
        }
        // With no rows, a cursor left from an earlier list would point into data no longer shown,
        // so it is dropped.
        if (adapter.sourceItems.isEmpty()) {
            nextCursor = null;
            hasMore = false;
        }
        conversationsSyncing = true;
        renderSyncStatus();
        loadPage(true);
    }

    private void refreshMarks() {
        refreshMarks(true);
    }

    /**
     * The gate decides whether a reload may start; force bypasses its time window. Bumping the
     * generation makes any older mark read drop its results, and each reload starts with empty
     * accumulators.
     */
    private void refreshMarks(boolean force) {
        if (!markRefreshGate.start(SystemClock.elapsedRealtime(), force)) {
            return;
        }
        markRequestGeneration++;
        marksSyncing = true;
        renderSyncStatus();
        loadMarksPage(null, markRequestGeneration,
                new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    /**
     * Follows the mark cursor page by page, 100 at a time, adding marks by user ID and profiles
     * into the accumulators. Only finishMarkRefresh replaces the live map, so a half-read snapshot
     * is never shown. Later pages overwrite earlier entries for the same user.
     */
    private void loadMarksPage(@Nullable CustomerServiceRepository.AuditCursor cursor,
            int generation,
            @NonNull Map<String, CustomerServiceRepository.AuditMark> nextMarks,
            @NonNull Map<String, CustomerServiceRepository.AuditProfile> nextMarkProfiles) {
        marksRead.set(repository.listAuditMarks(cursor, 100, true,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMarkPage>() {
            @Override public void onSuccess(
                    CustomerServiceRepository.AuditMarkPage value) {
                if (generation != markRequestGeneration || !isAdded() || list == null) {
                    return;
                }
                // A null page is treated as the end of the snapshot, applying what was accumulated
                // so far.
                if (value == null) {
                    finishMarkRefresh(generation, nextMarks, nextMarkProfiles);
                    return;
                }
                if (value.profiles != null) {
                    nextMarkProfiles.putAll(value.profiles);
                }
                if (value.marks != null) {
                    for (CustomerServiceRepository.AuditMark mark : value.marks) {
                        if (mark != null && !TextUtils.isEmpty(mark.userID)) {
                            nextMarks.put(mark.userID, mark);
                        }
                    }
                }
                if (value.hasMore && value.nextCursor != null) {
                    loadMarksPage(value.nextCursor, generation, nextMarks, nextMarkProfiles);
                } else {
                    finishMarkRefresh(generation, nextMarks, nextMarkProfiles);
                }
            }

            // A failed read ends the gate round without success; if another reload was requested
            // meanwhile and the list is on screen, a forced reload starts at once.
            @Override public void onError(int code, String message) {
                if (generation != markRequestGeneration) {
                    return;
                }
                marksSyncing = false;
                boolean pending = markRefreshGate.finish(SystemClock.elapsedRealtime(), false);
                renderSyncStatus();
                if (pending && list != null && visibleToUser) {
                    refreshMarks();
                }
            }
        }));
    }

    /**
     * Replaces marks wholesale but merges profiles, then re-derives profile flags and pins, tab
     * labels and the status line. When the gate reports a request made during the read, another
     * round starts.
     */
    private void finishMarkRefresh(int generation,
            @NonNull Map<String, CustomerServiceRepository.AuditMark> nextMarks,
            @NonNull Map<String, CustomerServiceRepository.AuditProfile> nextMarkProfiles) {
        if (generation != markRequestGeneration || !isAdded() || list == null) {
            return;
        }
        marks.clear();
        marks.putAll(nextMarks);
        profiles.putAll(nextMarkProfiles);
        marksSyncing = false;
        boolean pending = markRefreshGate.finish(SystemClock.elapsedRealtime(), true);
        adapter.applyMarkState();
        renderGroupTabs();
        renderSyncStatus();
        if (pending) {
            refreshMarks();
        }
    }

    /**
     * Called when visibility scope or permissions change: drops the menu, all reads, snapshots,
     * profiles, marks, queued changes and pagination, falls back from other reviewers' groups when
     * not allowed, clears rows and reloads only when on screen with audit enabled.
     */
    private void invalidateVisibleAuditData() {
        projectionPending = false;
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
        suspendPageReads();
        listSnapshots.clear();
        profiles.clear();
        marks.clear();
        pendingRealtimeChanges = null;
        activeTargetedChanges = null;
        pendingListRefresh = false;
        nextCursor = null;
        hasMore = false;
        pagination.reset();
        rememberedPosition = null;
        // 无超级分组权限时退回全部审核。
        if (AuditGroupPolicy.isOtherReviewerGroup(selectedGroupID) && !superGroupsAvailable()) {
            selectedGroupID = "all";
        }
        adapter.setData(null, true);
        renderedGroupTabs = null;
        renderedGroupFilter = null;
        renderGroupTabs();
        if (visibleToUser && selectedQueue == null
                && repository.auditVisibility.isAuditEnabled()) {
            refreshMarks();
            refreshConversations();
        }
    }

    /**
     * Retires the projection unless that already happened, then reloads both marks and
     * conversations when the list is on screen.
     */
    private void refreshProjection() {
        if (!projectionPending) {
            retireProjection();
        }
        if (!visibleToUser || selectedQueue != null) {
            return;
        }
        refreshMarks();
        refreshConversations();
    }

    /**
     * Keeps the shown rows but flags the current and every cached list as outdated:
     * projectionPending makes the next head read fetch a full snapshot, and invalidating the mark
     * gate lets the next unforced mark reload run. No read is started here.
     */
    private void retireProjection() {
        rememberListPosition();
        suspendPageReads();
        stopAutoPagination();
        pendingListRefresh = false;
        pendingRealtimeChanges = null;
        activeTargetedChanges = null;
        for (ListSnapshot snapshot : listSnapshots.values()) {
            snapshot.needsRefresh = true;
        }
        projectionPending = true;
        markRefreshGate.invalidate();
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
    }

    /**
     * Group and filter joined by a colon, e.g. "marked:" with no filter or "all:u1" with filter
     * u1.
     */
    private String snapshotKey() {
        return selectedGroupID + ":" + filterUserID;
    }

    /**
     * Leaving a queue with the same group only re-renders and refreshes on entry. Otherwise, when
     * neither old nor new group needs its own server list, only the ID changes and the tab render
     * re-filters the shared rows. Any server-backed group instead saves the current list under its
     * key, restores the target's saved list and starts a head reload.
     */
    private void selectGroup(@NonNull String groupID) {
        boolean leavingQueue = selectedQueue != null;
        selectedQueue = null;
        updateQueueVisibility();
        if (TextUtils.equals(selectedGroupID, groupID)) {
            renderGroupTabs();
            if (leavingQueue) {
                refreshOnEntry();
            }
            return;
        }
        boolean leavingPersonalGroup = usesPersonalList();
        if (AuditGroupPolicy.isOtherReviewerGroup(groupID) && !superGroupsAvailable()) {
            groupID = "all";
        }
        boolean personalGroup = personalListAvailable()
                && !AuditGroupPolicy.markScope(groupID).isEmpty();
        cancelOngoingRefresh();
        // Both groups must be plain filters over the shared rows: neither a personal mark list, a
        // server user group, nor the ongoing-calls list.
        if (!leavingPersonalGroup && !personalGroup && !usesServerUserGroup()
                && !serverUserGroupAvailable(groupID) && !usesOngoingList()
                && !"ongoing_calls".equals(groupID)) {
            selectedGroupID = groupID;
            beginPaginationAction();
        } else {
            // 保存当前分组的列表快照，切换后恢复目标分组的快照。
            ListSnapshot snapshot = new ListSnapshot();
            // Rows, profiles and the position are copied; the pagination object itself is stored
            // so returning to the group resumes the same policy instance.
            snapshot.rows = new ArrayList<>(adapter.sourceItems);
            snapshot.profiles = new HashMap<>(profiles);
            snapshot.cursor = nextCursor;
            snapshot.hasMore = hasMore;
            snapshot.pagination = pagination;
            snapshot.position = captureListPosition();
            // A list saved while the projection was retired remembers that, so restoring it
            // re-arms projectionPending.
            snapshot.needsRefresh = projectionPending;
            listSnapshots.put(snapshotKey(), snapshot);
            suspendPageReads();
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            if (personalGroup) {
                // 标记分组不带搜索条件。
                filterUserID = "";
                if (searchInput != null) {
                    searchInput.setText("");
                }
            }
            selectedGroupID = groupID;
            ListSnapshot cached = listSnapshots.get(snapshotKey());
            projectionPending = cached != null && cached.needsRefresh;
            nextCursor = cached == null ? null : cached.cursor;
            hasMore = cached != null && cached.hasMore;
            pagination = cached == null
                    ? new AuditPaginationPolicy() : cached.pagination;
            profiles.clear();
            if (cached != null) {
                profiles.putAll(cached.profiles);
            }
            rememberedPosition = cached == null ? null : cached.position;
            // Replaces the shared rows with the cached ones, or clears them; rememberedPosition
            // set just before lets applyFilter restore the saved scroll anchor.
            adapter.setData(cached == null ? null : cached.rows, true);
            beginPaginationAction();
            // The head read after a switch must take over cursor and hasMore from the server, not
            // keep the cached ones.
            restartPaginationOnNextHead = true;
            refreshConversations();
        }
        // The tab render re-filters the rows when the selected group changed.
        renderGroupTabs();
        scheduleAutoPagination();
    }

    /**
     * Runs the trimmed search. Personal groups are left for "all" first because they carry no
     * filter. A changed filter abandons reads, drops every cached list and clears rows, since each
     * filter has its own view and cursor. A forced reload of marks and conversations follows in
     * every case.
     */
    private void applySearch() {
        String value = searchInput == null ? ""
                : searchInput.getText().toString().trim();
        if (usesPersonalList()) {
            selectGroup("all");
        }
        if (!TextUtils.equals(value, filterUserID)) {
            // 每个查询条件都必须拥有独立的列表视图和游标。
            listSnapshots.clear();
            listRequestGeneration++;
            targetedRequestGeneration++;
            targetedReads.clear();
            targetedSyncing = false;
            activeTargetedChanges = null;
            loadingPage = false;
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            rememberedPosition = null;
            filterUserID = value;
            nextCursor = null;
            hasMore = false;
            pagination.reset();
            adapter.setData(null, true);
        }
        beginPaginationAction();
        restartPaginationOnNextHead = true;
        refresh();
    }

    /**
     * Server-side keyword search applies only on the full page with a non-empty filter and the
     * search capability; otherwise the filter is sent as a user ID to the plain list and
     * renderState shows the search notice.
     */
    private boolean usesKeywordSearch() {
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        boolean embedded = getArguments() != null
                && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
        return !embedded
                && !TextUtils.isEmpty(filterUserID)
                && capabilities != null
                && capabilities.canAuditMessages()
                && capabilities.messageAuditConversationSearch;
    }

    /**
     * A head read with a retired projection or for a server user group is built from several pages
     * by requestProjectionSnapshot; every other read is a single ordinary page.
     */
    private Disposable requestConversationPage(
            @Nullable CustomerServiceRepository.AuditCursor cursor,
            int limit,
            @NonNull CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        if (cursor == null && (projectionPending || usesServerUserGroup())) {
            return requestProjectionSnapshot(limit, callback);
        }
        return requestOrdinaryPage(cursor, limit, callback);
    }

    /**
     * Picks the source in fixed order: ongoing calls, personal mark list, server user group,
     * keyword search, plain list. The ongoing read receives whether the page is not embedded as
     * its boolean flag.
     */
    private Disposable requestOrdinaryPage(
            @Nullable CustomerServiceRepository.AuditCursor cursor,
            int limit,
            @NonNull CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        if (usesOngoingList()) {
            boolean embedded = getArguments() != null
                    && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
            return repository.listOngoingAuditConversations(
                    filterUserID, !embedded, cursor, limit, callback);
        }
        if (usesPersonalList()) {
            return requestPersonalSnapshot(cursor, limit, callback);
        }
        if (usesServerUserGroup()) {
            return repository.listGroupedAuditConversations(
                    AuditGroupPolicy.serverGroup(selectedGroupID), filterUserID,
                    usesKeywordSearch(), cursor, limit, callback);
        }
        return usesKeywordSearch()
                ? repository.searchAuditConversations(filterUserID, cursor, limit, callback)
                : repository.listAuditConversations(filterUserID, cursor, limit, callback);
    }

    private boolean usesServerUserGroup() {
        return serverUserGroupAvailable(selectedGroupID);
    }

    /**
     * Only the two user-group IDs count, and only from server contract version 16.
     */
    private boolean serverUserGroupAvailable(@NonNull String groupID) {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.contractVersion >= 16
                && ("marked_users".equals(groupID) || "others_marked_users".equals(groupID));
    }

    /**
     * Re-reads from the head until at least max(limit, shown row count) rows are merged, so a
     * refreshed list still covers what was on screen. With limit 50 and 120 rows shown the target
     * is 120 and at most 120/50 + 5 = 7 further pages are read. A missing or repeated cursor key,
     * or too many pages, reports error 503. The returned composite disposes every chained read.
     */
    private Disposable requestProjectionSnapshot(int limit,
            @NonNull CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        CompositeDisposable reads = new CompositeDisposable();
        int localCount = adapter.sourceItems.size();
        int targetCount = Math.max(limit, localCount);
        int owner = listRequestGeneration;
        CustomerServiceRepository.AuditConversationPage merged =
                new CustomerServiceRepository.AuditConversationPage();
        java.util.Set<String> cursors = new java.util.HashSet<>();
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> read =
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            int pages;

            @Override public void onSuccess(
                    CustomerServiceRepository.AuditConversationPage value) {
                // Results for a disposed composite, an abandoned generation or a hidden page are
                // dropped here without calling back.
                if (reads.isDisposed() || owner != listRequestGeneration
                        || !visibleToUser) {
                    return;
                }
                if (value == null) {
                    callback.onError(503, "审核同步未完成");
                    return;
                }
                // Rows are keyed by conversation ID in first-seen order, so a later page replaces
                // a duplicate's data without moving it.
                java.util.Map<String, CustomerServiceRepository.AuditConversation> byID =
                        new LinkedHashMap<>();
                for (CustomerServiceRepository.AuditConversation row : merged.conversations) {
                    byID.put(row.conversationID, row);
                }
                for (CustomerServiceRepository.AuditConversation row : value.conversations) {
                    if (row != null) {
                        byID.put(row.conversationID, row);
                    }
                }
                merged.conversations = new ArrayList<>(byID.values());
                merged.profiles.putAll(value.profiles);
                merged.hasMore = value.hasMore;
                merged.nextCursor = value.nextCursor;
                merged.serverTime = value.serverTime;
                // More pages are read only while the server has them and the target count is not
                // yet reached.
                if (value.hasMore && merged.conversations.size() < targetCount) {
                    String token = cursorKey(value.nextCursor);
                    if (token == null || !cursors.add(token)
                            || ++pages > targetCount / limit + 5) {
                        callback.onError(503, "审核同步未完成");
                        return;
                    }
                    // Follow-up pages come from the same source as the first: the marked list for
                    // personal groups, otherwise requestOrdinaryPage.
                    reads.add(usesPersonalList()
                            ? repository.listMarkedAuditConversations(value.nextCursor, limit,
                                    AuditGroupPolicy.markScope(selectedGroupID), this)
                            : requestOrdinaryPage(value.nextCursor, limit, this));
                    return;
                }
                callback.onSuccess(merged);
            }

            @Override public void onError(int code, String message) {
                if (!reads.isDisposed() && owner == listRequestGeneration) {
                    callback.onError(code, message);
                }
            }
        };
        reads.add(usesPersonalList()
                ? repository.listMarkedAuditConversations(
                        null, limit, AuditGroupPolicy.markScope(selectedGroupID), read)
                : requestOrdinaryPage(null, limit, read));
        return reads;
    }

    /**
     * Reads the marked-conversation list of a personal group. A head read tries to reach the shown
     * row count so appended pages stay covered; an append has a local count of 0 and reads one
     * page. With limit 100 and 120 rows shown, a head read allows fewer than 120/100 + 5 = 6
     * follow-up pages.
     */
    private Disposable requestPersonalSnapshot(
            @Nullable CustomerServiceRepository.AuditCursor cursor, int limit,
            @NonNull CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        CompositeDisposable reads = new CompositeDisposable();
        int localCount = cursor == null ? adapter.sourceItems.size() : 0;
        int owner = listRequestGeneration;
        CustomerServiceRepository.AuditConversationPage merged =
                new CustomerServiceRepository.AuditConversationPage();
        java.util.Set<String> cursors = new java.util.HashSet<>();
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> read =
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            int pages;

            @Override public void onSuccess(
                    CustomerServiceRepository.AuditConversationPage value) {
                if (reads.isDisposed() || owner != listRequestGeneration
                        || !visibleToUser) {
                    return;
                }
                if (value == null) {
                    callback.onError(503, "审核同步未完成");
                    return;
                }
                LinkedHashMap<String, CustomerServiceRepository.AuditConversation> byID =
                        new LinkedHashMap<>();
                for (CustomerServiceRepository.AuditConversation row
                        : merged.conversations) {
                    byID.put(row.conversationID, row);
                }
                for (CustomerServiceRepository.AuditConversation row
                        : value.conversations) {
                    if (row != null) {
                        byID.put(row.conversationID, row);
                    }
                }
                merged.conversations = new ArrayList<>(byID.values());
                merged.profiles.putAll(value.profiles);
                merged.hasMore = value.hasMore;
                merged.nextCursor = value.nextCursor;
                merged.serverTime = value.serverTime;
                // A cursor key that is null or already seen means no progress; the merged page
                // then carries a null cursor so the next append cannot reuse it.
                String token = cursorKey(value.nextCursor);
                boolean progressed = token != null && cursors.add(token);
                if (value.hasMore && !progressed) {
                    merged.nextCursor = null;
                }
                // Further pages are read only while the server has more and fewer rows than were
                // shown have been merged; otherwise the merged page is delivered as it stands.
                if (value.hasMore && merged.conversations.size() < localCount) {
                    if (!progressed || ++pages >= localCount / limit + 5) {
                        callback.onError(503, "审核同步未完成");
                        return;
                    }
                    reads.add(repository.listMarkedAuditConversations(
                            value.nextCursor, limit,
                            AuditGroupPolicy.markScope(selectedGroupID), this));
                } else {
                    callback.onSuccess(merged);
                }
            }

            @Override public void onError(int code, String message) {
                callback.onError(code, message);
            }
        };
        reads.add(repository.listMarkedAuditConversations(
                cursor, limit, AuditGroupPolicy.markScope(selectedGroupID), read));
        return reads;
    }

    /**
     * Rebuilds the tab strip in a fixed order: all, marked, ongoing calls if offered, marked
     * users, the two other-reviewer tabs for super admins, the two queues when permitted, local
     * groups and the create chip. Chips are reused by tag and moved into place, and re-filtering
     * runs only when the selected group or the group list changed.
     */
    private void renderGroupTabs() {
        if (groupStrip == null || groupStore == null) {
            return;
        }
        List<AuditGroupStore.Group> groups = groupStore.groups();
        int unreadConversations = MessageAuditInAppCoordinator.getInstance().totalUnread();
        // Serialising the whole group list means any rename or membership change alters the key.
        String groupFilterKey = selectedGroupID + ":" + JSON.toJSONString(groups);
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        boolean appealVisible = capabilities != null
                && capabilities.canReviewAccountAppeals();
        boolean feedbackVisible = capabilities != null
                && capabilities.canReviewUserFeedback();
        // 内容未变时跳过重绘。
        String key = superGroupsAvailable() + ":" + ongoingAvailable() + ":"
                + selectedQueue + ":" + groupFilterKey + ":"
                + unreadConversations + ":" + appealVisible + ":" + feedbackVisible;
        if (key.equals(renderedGroupTabs)) {
            return;
        }
        boolean filterChanged = !groupFilterKey.equals(renderedGroupFilter);
        renderedGroupTabs = key;
        renderedGroupFilter = groupFilterKey;
        adapter.updateGroups(groups);
        groupRenderPosition = 0;
        addGroupTab("all", "全部审核", false);
        // Counts of 100 or more show as 99+, and no count is shown at zero.
        String markedLabel = unreadConversations > 0
                ? "已标记对话 " + (unreadConversations >= 100
                        ? "99+" : unreadConversations)
                : "已标记对话";
        addGroupTab("marked", markedLabel, false);
        if (ongoingAvailable()) {
            addGroupTab("ongoing_calls", "通话中", false);
        }
        addGroupTab("marked_users", "标记用户", false);
        if (superGroupsAvailable()) {
            addGroupTab("others_marked", "其他管理员标记的对话", false);
            addGroupTab("others_marked_users", "其他管理员标记的用户", false);
        }
        if (appealVisible) {
            addGroupTab("account_appeals", "用户申诉", false);
        }
        if (feedbackVisible) {
            addGroupTab("user_feedback", "用户反馈", false);
        }
        for (AuditGroupStore.Group group : groups) {
            addGroupTab(group.id, group.name, true);
        }
        // The create chip always ends the strip; its tag cannot clash with a built-in tab ID.
        TextView add = groupChip("__create");
        add.setText("＋ 新建");
        add.setOnClickListener(v -> showCreateGroupDialog());
        // Chips past the last rendered position are leftovers; e.g. 9 chips before and 7 rendered
        // now removes two.
        while (groupStrip.getChildCount() > groupRenderPosition) {
            groupStrip.removeViewAt(groupRenderPosition);
        }
        if (filterChanged) {
            adapter.applyFilter();
        }
    }

    /**
     * Finds the chip by tag or inflates it, and moves it to the current render position so the
     * order follows this render; each call advances the position by one.
     */
    private TextView groupChip(@NonNull String id) {
        TextView chip = groupStrip.findViewWithTag(id);
        if (chip == null) {
            chip = (TextView) LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_audit_group_chip, groupStrip, false);
            chip.setTag(id);
            groupStrip.addView(chip, groupRenderPosition);
        } else if (groupStrip.indexOfChild(chip) != groupRenderPosition) {
            groupStrip.removeView(chip);
            groupStrip.addView(chip, groupRenderPosition);
        }
        groupRenderPosition++;
        return chip;
    }

    /**
     * The highlighted chip is the shown queue if any, otherwise the selected group; text and
     * selection are written only when they differ.
     */
    private void addGroupTab(@NonNull String id,
            @NonNull String label, boolean deletable) {
        TextView chip = groupChip(id);
        if (!TextUtils.equals(chip.getText(), label)) {
            chip.setText(label);
        }
        String active = selectedQueue == null ? selectedGroupID : selectedQueue;
        boolean selected = TextUtils.equals(active, id);
        if (chip.isSelected() != selected) {
            chip.setSelected(selected);
        }
        chip.setOnClickListener(v -> {
            // 审核队列不是分组。
            if ("account_appeals".equals(id) || "user_feedback".equals(id)) {
                selectQueue(id);
            } else {
                selectGroup(id);
            }
        });
        // Only local groups get the delete gesture.
        if (deletable) {
            chip.setOnLongClickListener(v -> {
                confirmDeleteGroup(id, label);
                return true;
            });
        }
    }

    /**
     * A null result from the store keeps the dialog open with an error on the name field; success
     * selects the new group at once. The dialog is 88 percent of the screen width.
     */
    private void showCreateGroupDialog() {
        Dialog dialog = new Dialog(requireContext());
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_audit_create_group, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        EditText name = view.findViewById(R.id.groupName);
        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.confirm).setOnClickListener(v -> {
            AuditGroupStore.Group group = groupStore.create(name.getText().toString());
            if (group == null) {
                name.setError("请输入分组名称");
                return;
            }
            selectGroup(group.id);
            dialog.dismiss();
            renderGroupTabs();
            toast("已创建分组“" + group.name + "”");
        });
        dialog.setOnShowListener(d -> {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
                dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    /**
     * Deleting the selected group returns to "all"; per the prompt, conversations only leave the
     * group and keep their marks.
     */
    private void confirmDeleteGroup(@NonNull String id, @NonNull String name) {
        CommonDialog dialog = new CommonDialog(requireContext()).atShow();
        dialog.getMainView().tips.setText("删除分组“" + name + "”？分组内会话只会移出分组，不会取消标记。");
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setText("删除");
        dialog.getMainView().confirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (groupStore.delete(id)) {
                if (TextUtils.equals(selectedGroupID, id)) {
                    selectGroup("all");
                }
                renderGroupTabs();
                toast("分组已删除");
            }
        });
    }

    /**
     * Builds the long-press menu: mark and pin items appear per scope and are disabled while their
     * kind of change is in flight; the reminder item appears only for marked conversations with
     * that capability and stays disabled until the current preference is read.
     */
    private void showConversationActions(@NonNull View anchor,
            @NonNull CustomerServiceRepository.AuditConversation conversation,
            @NonNull CustomerServiceRepository.AuditProfile ownerProfile,
            @NonNull CustomerServiceRepository.AuditProfile peerProfile) {
        if (!isAdded() || anchor == null || conversation == null) {
            return;
        }
        View content = LayoutInflater.from(requireContext())
                .inflate(R.layout.popup_audit_conversation_actions, null, false);
        TextView subtitle = content.findViewById(R.id.menuSubtitle);
        TextView markAction = content.findViewById(R.id.markAction);
        TextView pinAction = content.findViewById(R.id.pinAction);
        TextView groupAction = content.findViewById(R.id.groupAction);
        subtitle.setText(displayName(ownerProfile) + " · " + displayName(peerProfile));
        boolean marked = conversation.marked;
        markAction.setText(marked ? "取消标记对话" : "标记该对话");
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        markAction.setVisibility(capabilities != null
                && capabilities.hasScope("message_audit.mark") ? View.VISIBLE : View.GONE);
        boolean markMutationAvailable = TextUtils.isEmpty(markMutationConversationID);
        markAction.setEnabled(markMutationAvailable);
        markAction.setAlpha(markMutationAvailable ? 1f : 0.5f);
        boolean pinned = isPinned(conversation);
        pinAction.setText(pinned ? "取消置顶" : "置顶会话");
        pinAction.setVisibility(capabilities != null
                && capabilities.hasScope("message_audit.pin") ? View.VISIBLE : View.GONE);
        boolean pinMutationAvailable = TextUtils.isEmpty(pinMutationConversationID);
        pinAction.setEnabled(pinMutationAvailable);
        pinAction.setAlpha(pinMutationAvailable ? 1f : 0.5f);

        // The popup is focusable and touchable outside, so a tap elsewhere dismisses it; the
        // dismiss listener clears the field only if no newer popup replaced it.
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setClippingEnabled(true);
        popup.setElevation(dp(12));
        conversationActions = popup;
        popup.setOnDismissListener(() -> {
            if (conversationActions == popup) {
                conversationActions = null;
            }
        });
        TextView notificationAction = content.findViewById(R.id.notificationAction);
        notificationAction.setVisibility(marked && capabilities != null
                && capabilities.canManageAuditNotifications() ? View.VISIBLE : View.GONE);
        notificationAction.setEnabled(false);
        // Session, visibility generation and endpoint are captured now; the click handler compares
        // them again so a preference read for an earlier scope is never written back.
        if (marked && capabilities != null && capabilities.canManageAuditNotifications()) {
            CustomerServiceRepository.AuditSession notificationSession =
                    repository.captureAuditSession();
            long notificationVisibility = repository.auditVisibility.generation();
            String notificationEndpoint = Constants.getChatTokenUrl();
            repository.getAuditNotificationPreference(notificationSession,
                    conversation.conversationID, conversation.userA, conversation.userB,
                    new CustomerServiceRepository.Callback<AuditNotificationPreference>() {
                @Override public void onSuccess(AuditNotificationPreference value) {
                    // A reply for a menu that has since closed or been replaced is ignored.
                    if (conversationActions != popup) {
                        return;
                    }
                    notificationAction.setText(value.offlineMuted
                            ? "开启离线提醒" : "关闭离线提醒");
                    notificationAction.setEnabled(true);
                    notificationAction.setOnClickListener(view -> {
                        if (conversationActions != popup
                                || !notificationSession.isCurrent()
                                || notificationVisibility
                                != repository.auditVisibility.generation()
                                || !Objects.equals(notificationEndpoint,
                                Constants.getChatTokenUrl())) {
                            popup.dismiss();
                            return;
                        }
                        notificationAction.setEnabled(false);
                        popup.dismiss();
                        // The new value is the inverse of the value that was read when the menu
                        // opened.
                        repository.setAuditNotificationPreference(notificationSession,
                                conversation.conversationID, conversation.userA,
                                conversation.userB, !value.offlineMuted,
                                new CustomerServiceRepository.Callback<AuditNotificationPreference>() {
                            @Override public void onSuccess(AuditNotificationPreference updated) {
                                toast(updated.offlineMuted ? "已关闭此对话的离线提醒"
                                        : "已开启此对话的离线提醒");
                            }

                            @Override public void onError(int code, String message) {
                                // Error 1004 invalidates visibility and reloads capabilities; any
                                // other failure only tells the reviewer the result is unconfirmed.
                                if (code == 1004) {
                                    repository.invalidateAuditVisibility();
                                    repository.refreshCapabilitiesAfterInvalidation();
                                } else {
                                    toast("设置结果未确认，请重新打开查看");
                                }
                            }
                        });
                    });
                }

                @Override public void onError(int code, String message) {
                    if (conversationActions != popup) {
                        return;
                    }
                    // These codes close the menu and reload visibility and capabilities; other
                    // errors leave a disabled item explaining reminders are unavailable.
                    if (code == 1004 || code == 401 || code == 403 || code == 1002) {
                        popup.dismiss();
                        repository.invalidateAuditVisibility();
                        repository.refreshCapabilitiesAfterInvalidation();
                    } else {
                        notificationAction.setText("离线提醒暂不可用");
                        notificationAction.setEnabled(false);
                    }
                }
            });
        }
        markAction.setOnClickListener(v -> {
            popup.dismiss();
            toggleConversationMark(conversation);
        });
        pinAction.setOnClickListener(v -> {
            popup.dismiss();
            confirmConversationPin(conversation, !pinned);
        });
        groupAction.setOnClickListener(v -> {
            popup.dismiss();
            showConversationGroupPicker(conversation);
        });
        // Measuring with unspecified sizes gives the menu's natural width and height before it is
        // placed.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        // Centred over the anchor and clamped 12 dp inside the visible frame. It opens 6 dp below
        // the anchor, or above it when it would pass the frame bottom, but never higher than 8 dp
        // under the frame top. With density 1, frame 0..1080, width 400 and anchor centre 1000:
        // min(800, 668) gives x 668.
        int anchorCenter = location[0] + anchor.getWidth() / 2;
        int x = Math.max(frame.left + dp(12),
                Math.min(anchorCenter - width / 2, frame.right - width - dp(12)));
        int below = location[1] + anchor.getHeight() + dp(6);
        int y = below + height > frame.bottom
                ? Math.max(frame.top + dp(8), location[1] - height - dp(6))
                : below;
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        // Starts slightly shrunk and transparent and animates to full size in 140 ms.
        content.setAlpha(0f);
        content.setScaleX(0.94f);
        content.setScaleY(0.94f);
        content.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
    }

    /**
     * Allows one mark change at a time and requests the inverse of the row's state. A null result
     * falls back to the requested state; only a result with a marker snapshot updates markers, and
     * without one the list is reloaded to fetch them.
     */
    private void toggleConversationMark(
            @NonNull CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return;
        }
        if (!TextUtils.isEmpty(markMutationConversationID)) {
            toast("正在保存标记，请稍候");
            return;
        }
        boolean marked = !conversation.marked;
        markMutationConversationID = conversation.conversationID;
        repository.setAuditConversationMark(conversation.conversationID,
                conversation.userA, conversation.userB, marked,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationMarkResult>() {
                    @Override public void onSuccess(
                            CustomerServiceRepository.AuditConversationMarkResult result) {
                        markMutationConversationID = "";
                        if (!isAdded() || list == null) {
                            return;
                        }
                        boolean finalMarked = result == null ? marked : result.marked;
                        adapter.updateConversationMark(conversation.conversationID,
                                finalMarked,
                                result != null && result.markerSnapshotProvided,
                                result == null ? null : result.markers,
                                result != null && result.markedByOthers);
                        renderGroupTabs();
                        toast(finalMarked ? "已标记该对话" : "已取消对话标记");
                        if (result == null || !result.markerSnapshotProvided) {
                            // 响应不含标记快照时重新读取列表。
                            refreshConversations();
                        }
                    }

                    @Override public void onError(int code, String message) {
                        markMutationConversationID = "";
                        if (!isAdded() || list == null) {
                            return;
                        }
                        // 失败后从服务端重新读取列表。
                        refreshConversations();
                        toast(TextUtils.isEmpty(message) ? "标记操作失败，请稍后重试" : message);
                    }
                });
    }

    /**
     * Pinning targets a single marked user chosen by markedUserForPin; unpinning targets every
     * user currently pinning the row. Nothing is sent when no target exists, and the change runs
     * only after confirmation.
     */
    private void confirmConversationPin(
            @NonNull CustomerServiceRepository.AuditConversation conversation, boolean pinned) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return;
        }
        if (!TextUtils.isEmpty(pinMutationConversationID)) {
            toast("正在保存置顶，请稍候");
            return;
        }
        List<String> targetUserIDs = new ArrayList<>();
        if (pinned) {
            String markedUserID = markedUserForPin(conversation);
            if (TextUtils.isEmpty(markedUserID)) {
                toast("请先标记任一用户，再置顶这段审核会话");
                return;
            }
            targetUserIDs.add(markedUserID);
        } else if (conversation.pinnedForUserIDs != null) {
            // 取消置顶时处理所有置顶了该会话的用户。
            targetUserIDs.addAll(conversation.pinnedForUserIDs);
        }
        if (targetUserIDs.isEmpty()) {
            return;
        }
        AuditActionDialog.show(requireContext(),
                pinned ? "置顶这段审核会话？" : "取消置顶？",
                pinned ? "置顶后，这段对话会固定排在消息审核列表前面。"
                        : "取消后，这段对话会恢复按最新消息时间排序。",
                pinned ? "确认置顶" : "取消置顶", !pinned,
                () -> submitConversationPins(conversation, targetUserIDs, pinned, 0));
    }

    /**
     * Sends one pin request per user in order, recursing with the next index on success; e.g. two
     * users run index 0, 1, then 2 finishes. The first call sets the in-flight ID, the finishing
     * call clears it and re-derives pins. An error stops the chain, keeping local updates already
     * made, and reloads from the server.
     */
    private void submitConversationPins(
            @NonNull CustomerServiceRepository.AuditConversation conversation,
            @NonNull List<String> targetUserIDs, boolean pinned, int index) {
        if (index == 0) {
            pinMutationConversationID = conversation.conversationID;
        }
        if (index >= targetUserIDs.size()) {
            pinMutationConversationID = "";
            adapter.applyMarkState();
            toast(pinned ? "审核会话已置顶" : "已取消置顶");
            return;
        }
        String userID = targetUserIDs.get(index);
        repository.setAuditPin(userID, conversation.conversationID, pinned,
                new CustomerServiceRepository.Callback<Boolean>() {
                    @Override public void onSuccess(Boolean value) {
                        updateLocalPin(userID, conversation.conversationID, pinned);
                        submitConversationPins(conversation, targetUserIDs, pinned, index + 1);
                    }

                    @Override public void onError(int code, String message) {
                        pinMutationConversationID = "";
                        refresh();
                        toast(TextUtils.isEmpty(message) ? "置顶操作失败，请稍后重试" : message);
                    }
                });
    }

    /**
     * Mirrors one successful pin change locally. Without a mark, unpinning only strips the user
     * from loaded rows; removing before adding keeps at most one entry per conversation.
     */
    private void updateLocalPin(@NonNull String userID, @NonNull String conversationID,
            boolean pinned) {
        // When pinning, a missing mark is created as marked, so applyMarkState counts the pin for
        // that user.
        CustomerServiceRepository.AuditMark mark = marks.get(userID);
        if (mark == null) {
            if (!pinned) {
                for (CustomerServiceRepository.AuditConversation value : adapter.sourceItems) {
                    if (TextUtils.equals(value.conversationID, conversationID)
                            && value.pinnedForUserIDs != null) {
                        value.pinnedForUserIDs.remove(userID);
                    }
                }
                return;
            }
            mark = new CustomerServiceRepository.AuditMark();
            mark.userID = userID;
            mark.marked = true;
            marks.put(userID, mark);
        }
        if (mark.pinnedConversationIDs == null) {
            mark.pinnedConversationIDs = new ArrayList<>();
        }
        mark.pinnedConversationIDs.remove(conversationID);
        if (pinned) {
            mark.pinnedConversationIDs.add(conversationID);
        }
    }

    /**
     * Prefers a mark owned by the reviewer on user A, then user B. Profile flags are consulted
     * only when shared marks cannot be read; an empty string means no eligible user.
     */
    @NonNull
    private String markedUserForPin(
            @NonNull CustomerServiceRepository.AuditConversation conversation) {
        if (isOwnedMark(marks.get(conversation.userA))) {
            return conversation.userA;
        }
        if (isOwnedMark(marks.get(conversation.userB))) {
            return conversation.userB;
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean sharedSnapshot = capabilities != null && capabilities.canReadSharedAuditMarks();
        if (!sharedSnapshot && profile(conversation.userA).marked) {
            return conversation.userA;
        }
        return !sharedSnapshot && profile(conversation.userB).marked
                ? conversation.userB : "";
    }

    /**
     * With shared marks readable the reviewer's own flag is used, otherwise the general marked
     * flag.
     */
    private boolean isOwnedMark(@Nullable CustomerServiceRepository.AuditMark mark) {
        if (mark == null) {
            return false;
        }
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        return (capabilities != null && capabilities.canReadSharedAuditMarks())
                ? mark.markedByMe
                : mark.marked;
    }

    /**
     * A row counts as pinned when any user pins it.
     */
    private boolean isPinned(
            @NonNull CustomerServiceRepository.AuditConversation conversation) {
        return conversation.pinnedForUserIDs != null && !conversation.pinnedForUserIDs.isEmpty();
    }

    /**
     * Lists the groups to move the conversation into, with a field to create a group and move it
     * there in one step; per the hint a conversation sits in at most one group.
     */
    private void showConversationGroupPicker(
            @NonNull CustomerServiceRepository.AuditConversation conversation) {
        if (!isAdded() || conversation == null) {
            return;
        }
        Dialog dialog = new Dialog(requireContext());
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_audit_group_picker, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        ((TextView) view.findViewById(R.id.groupHint))
                .setText("整段审核会话只会保留在一个分组中");
        renderConversationGroupChoices(dialog, view.findViewById(R.id.groupList), conversation);
        EditText name = view.findViewById(R.id.groupName);
        view.findViewById(R.id.createGroup).setOnClickListener(v -> {
            AuditGroupStore.Group group = groupStore.create(name.getText().toString());
            if (group == null) {
                name.setError("请输入分组名称");
                return;
            }
            groupStore.moveConversation(conversation.conversationID, group.id);
            dialog.dismiss();
            renderGroupTabs();
            toast("会话已移动到“" + group.name + "”");
        });
        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(d -> {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
                dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    /**
     * The first choice, with a null group ID, stands for no group.
     */
    private void renderConversationGroupChoices(@NonNull Dialog dialog,
            @NonNull LinearLayout container,
            @NonNull CustomerServiceRepository.AuditConversation conversation) {
        container.removeAllViews();
        addConversationGroupChoice(dialog, container, conversation, null, "未分组");
        for (AuditGroupStore.Group group : groupStore.groups()) {
            addConversationGroupChoice(dialog, container, conversation, group.id, group.name);
        }
    }

    /**
     * A choice is ticked when it matches the conversation's current group, with a null ID matching
     * no group. Moving to an empty ID takes it out of its group.
     */
    private void addConversationGroupChoice(@NonNull Dialog dialog,
            @NonNull LinearLayout container,
            @NonNull CustomerServiceRepository.AuditConversation conversation,
            @Nullable String groupID, @NonNull String name) {
        TextView chip = (TextView) LayoutInflater.from(requireContext())
                .inflate(R.layout.item_audit_group_chip, container, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        params.bottomMargin = dp(8);
        chip.setLayoutParams(params);
        AuditGroupStore.Group currentGroup =
                groupStore.groupForConversation(conversation.conversationID);
        chip.setSelected(currentGroup == null ? groupID == null
                : TextUtils.equals(currentGroup.id, groupID));
        chip.setText((chip.isSelected() ? "✓  " : "") + name);
        chip.setOnClickListener(v -> {
            groupStore.moveConversation(conversation.conversationID,
                    groupID == null ? "" : groupID);
            dialog.dismiss();
            renderGroupTabs();
            toast(groupID == null ? "会话已移出分组" : "会话已移动到“" + name + "”");
        });
        container.addView(chip);
    }

    /**
     * Missing login data yields an empty string, so scope comparisons never meet null.
     */
    private String currentReviewerToken() {
        return BaseApp.inst().loginCertificate == null
                || BaseApp.inst().loginCertificate.chatToken == null
                ? "" : BaseApp.inst().loginCertificate.chatToken;
    }

    /**
     * Same empty-string rule for the reviewer ID.
     */
    private String currentReviewerID() {
        return BaseApp.inst().loginCertificate == null
                || BaseApp.inst().loginCertificate.userID == null
                ? "" : BaseApp.inst().loginCertificate.userID;
    }

    /**
     * Reads the head when reset, otherwise the page after nextCursor. Checks run in order:
     * cooldown, running read, append allowed, audit permission. A deferred or blocked reset is
     * kept as pendingListRefresh so it runs later instead of being lost.
     */
    private void loadPage(boolean reset) {
        if (deferReadRecovery()) {
            if (reset) {
                pendingListRefresh = true;
            }
            conversationsSyncing = false;
            renderSyncStatus();
            return;
        }
        if (loadingPage) {
            if (reset) {
                pendingListRefresh = true;
                conversationsSyncing = true;
                renderSyncStatus();
            }
            return;
        }
        CustomerServiceRepository.AuditCursor pageCursor = reset ? null : nextCursor;
        // An append needs more pages and the policy's approval for this cursor key, which may be
        // null when the cursor is unusable.
        if (!reset && (!hasMore || !pagination.beginAppend(cursorKey(pageCursor)))) {
            renderState();
            return;
        }
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        if (capabilities == null || !capabilities.canAuditMessages()) {
            conversationsSyncing = false;
            renderPermissionUnavailable();
            renderSyncStatus();
            return;
        }
        // Marking the read as running, capturing its scope and arming the watchdog happen before
        // the request so the watchdog and scope check cover it.
        loadingPage = true;
        captureListReadScope();
        scheduleListRecovery();
        if (reset) {
            entryRefreshGate.started(visibleToUser);
        }
        // The completion compares this number; any later bump means the result is discarded.
        int generation = ++listRequestGeneration;
        boolean exactRestart = reset && restartPaginationOnNextHead;
        if (reset) {
            restartPaginationOnNextHead = false;
        }
        boolean projectionSnapshot = reset && projectionPending;
        // A plain list that already holds rows keeps pages appended below the head. When the head
        // result says more follows, it is merged into the rows and the old cursor stays, unless
        // exactRestart. E.g. 150 rows from three pages and a head of 50 with more: the 50 are
        // merged and the cursor still points after row 150.
        boolean preserveAppendedPages = reset && !projectionSnapshot
                && !usesOngoingList() && !usesPersonalList()
                && !usesServerUserGroup() && !adapter.sourceItems.isEmpty();
        // The spinner is shown only for an empty list, and not for a server user group that
        // already has a snapshot.
        if (reset && loading != null && adapter.getItemCount() == 0
                && (!usesServerUserGroup() || !pagination.hasSnapshot())) {
            loading.setVisibility(View.VISIBLE);
        }
        renderPaginationControl();
        // Page size is 30 for ongoing calls, PAGE_SIZE for "all" and 100 for every other group.
        int pageSize = usesOngoingList() ? 30
                : TextUtils.equals(selectedGroupID, "all") ? PAGE_SIZE : 100;
        listRead.set(requestConversationPage(pageCursor, pageSize,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            @Override
            public void onSuccess(
                    CustomerServiceRepository.AuditConversationPage value) {
                if (generation != listRequestGeneration) {
                    return;
                }
                if (recoverChangedReadScope()) {
                    return;
                }
                loadingPage = false;
                if (!isAdded() || list == null) {
                    return;
                }
                readSucceeded();
                // A full projection snapshot replaces profiles instead of merging, and ends the
                // pending projection.
                if (projectionSnapshot) {
                    projectionPending = false;
                    profiles.clear();
                }
                if (usesOngoingList()) {
                    ongoingFailures = 0;
                }
                if (value != null && value.profiles != null) {
                    profiles.putAll(value.profiles);
                }
                boolean compactServerSnapshot = preserveAppendedPages
                        && value != null && value.hasMore;
                // Reset replaces the rows unless the head is merged into preserved pages.
                adapter.setData(value == null
                        ? null : value.conversations, reset && !compactServerSnapshot);
                ensureInterceptionOwnerNames(value == null
                        ? null : value.conversations);
                prefetchFriendships(value == null
                        ? null : value.conversations);
                // Cursor and hasMore follow the server except when the head was merged into
                // preserved pages, where the existing cursor is still correct.
                if (!compactServerSnapshot || exactRestart) {
                    hasMore = value != null && value.hasMore;
                    nextCursor = value == null ? null : value.nextCursor;
                }
                if (reset) {
                    pagination.headSucceeded(cursorKey(nextCursor), hasMore,
                            !compactServerSnapshot || exactRestart);
                } else {
                    pagination.appendSucceeded(cursorKey(pageCursor),
                            cursorKey(nextCursor), hasMore);
                }
                if (reset) {
                    conversationsSyncing = false;
                }
                renderState();
                finishPendingListRefresh();
                scheduleAutoPagination();
            }

            @Override
            public void onError(int code, String message) {
                if (generation != listRequestGeneration) {
                    return;
                }
                if (recoverChangedReadScope()) {
                    return;
                }
                loadingPage = false;
                if (!isAdded() || list == null) {
                    return;
                }
                // Failures of the ongoing-calls read feed the poll backoff; a 404 marks the tab
                // unsupported and leaves it.
                if (usesOngoingList()) {
                    ongoingFailures++;
                    if (code == 404) {
                        ongoingUnsupported = true;
                        listSnapshots.clear();
                        selectGroup("all");
                        // selectGroup saved the ongoing list under its key while leaving, so that
                        // entry is removed again here.
                        listSnapshots.entrySet()
                                .removeIf(entry -> entry.getKey().startsWith(GROUP_ONGOING + ":"));
                        toast("通话中分组暂未开放");
                        return;
                    }
                }
                pagination.failed(reset);
                // A retryable code starts the cooldown and turns a failed head read into a pending
                // reload; any other code ends the cooldown.
                boolean recoverable = AuditReadRecovery.retryable(code);
                if (recoverable) {
                    readRecovery.failed(SystemClock.elapsedRealtime());
                    if (reset) {
                        pendingListRefresh = true;
                    }
                } else {
                    readSucceeded();
                }
                if (reset) {
                    conversationsSyncing = false;
                }
                renderState();
                // With no rows the empty view shows the error and retries through
                // continuePagination on tap; with rows, only non-retryable errors show a toast.
                if (adapter.getItemCount() == 0 && empty != null) {
                    String displayMessage = recoverable
                            ? (reset ? "连接暂时不稳定，正在重试…"
                                    : "连接暂时不稳定")
                            : (TextUtils.isEmpty(message)
                                    ? "消息审核加载失败" : message);
                    empty.setText(displayMessage + "\n点击重试");
                    empty.setOnClickListener(v -> continuePagination());
                    empty.setVisibility(View.VISIBLE);
                } else if (!recoverable) {
                    toast(TextUtils.isEmpty(message) ? "加载失败，请稍后重试" : message);
                }
                // Authorisation errors invalidate visibility and reload capabilities.
                if (code == 401 || code == 403 || code == 1002) {
                    repository.invalidateAuditVisibility();
                    repository.refreshCapabilitiesAfterInvalidation();
                }
                renderSyncStatus();
                finishPendingListRefresh();
            }
        }));
    }

    /**
     * Fetches friendship state for a page of rows. Session, visibility generation and endpoint are
     * captured first, and the result is posted to the list and applied only if the same list is
     * still on screen in the same scope.
     */
    private void prefetchFriendships(
            @Nullable java.util.List<CustomerServiceRepository.AuditConversation> page) {
        RecyclerView boundList = list;
        if (boundList == null) {
            return;
        }
        CustomerServiceRepository.AuditSession session =
                repository.captureAuditSession();
        long generation = repository.auditVisibility.generation();
        String endpoint = Constants.getChatTokenUrl();
        AuditFriendshipController.prefetch(page, pairs -> boundList.post(() -> {
            if (list != boundList || !visibleToUser || !session.isCurrent()
                    || generation != repository.auditVisibility.generation()
                    || !java.util.Objects.equals(endpoint, Constants.getChatTokenUrl())) {
                return;
            }
            adapter.updateFriendships(pairs);
        }));
    }

    /**
     * Only when the list has stopped; e.g. first 3 and last 9 visible prefetch rows 3 to 9, with
     * the end clamped to the item count.
     */
    private void prefetchVisibleFriendships() {
        if (list == null || !visibleToUser || selectedQueue != null
                || projectionPending || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                || !(list.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        int first = manager.findFirstVisibleItemPosition();
        int last = manager.findLastVisibleItemPosition();
        if (first < 0 || last < first || first >= adapter.items.size()) {
            return;
        }
        prefetchFriendships(new ArrayList<>(adapter.items.subList(
                first, Math.min(last + 1, adapter.items.size()))));
    }

    /**
     * Continuation after any read ends: the watchdog and ongoing poll are always rescheduled. When
     * the list is free and out of cooldown, a pending head reload runs (with marks if queued
     * changes need them); otherwise queued realtime changes are replayed once and auto-pagination
     * resumes.
     */
    private void finishPendingListRefresh() {
        scheduleListRecovery();
        scheduleOngoingRefresh();
        renderSyncStatus();
        if (selectedQueue != null || loadingPage || list == null || !visibleToUser) {
            return;
        }
        if (deferReadRecovery()) {
            return;
        }
        // With nothing left to replay, a recovering state ends here so the notice clears.
        if (!pendingListRefresh && pendingRealtimeChanges == null
                && readRecovery.recovering()) {
            readSucceeded();
            renderSyncStatus();
        }
        if (pendingListRefresh) {
            pendingListRefresh = false;
            if (needsMarkSnapshot(pendingRealtimeChanges)) {
                refreshMarks();
            }
            refreshConversations();
        } else {
            MessageAuditRealtimeClient.ChangeSet changes = pendingRealtimeChanges;
            pendingRealtimeChanges = null;
            if (changes != null) {
                onAuditChanged(changes);
            }
            scheduleAutoPagination();
        }
    }

    /**
     * The search notice shows when a filter is used as a plain user ID. The spinner needs a
     * running read and no rows; the empty text prefers a failure message, then a note that more
     * pages exist, then the empty message.
     */
    private void renderState() {
        if (searchNotice != null) {
            boolean embedded = getArguments() != null
                    && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
            searchNotice.setVisibility(!embedded && !TextUtils.isEmpty(filterUserID)
                    && !usesKeywordSearch() ? View.VISIBLE : View.GONE);
        }
        boolean noRows = adapter.getItemCount() == 0;
        boolean showInitialLoading = loadingPage && (!usesServerUserGroup()
                || !pagination.hasSnapshot());
        if (loading != null) {
            loading.setVisibility(showInitialLoading && noRows
                    ? View.VISIBLE : View.GONE);
        }
        if (this.empty != null) {
            this.empty.setOnClickListener(null);
            if (pagination.failed()) {
                this.empty.setText("加载失败，请重试");
            } else if (hasMore || pagination.blockedCursor()) {
                this.empty.setText("还有对话待加载");
            } else {
                this.empty.setText(R.string.message_audit_empty);
            }
            this.empty.setVisibility(noRows
                    && !showInitialLoading
                    ? View.VISIBLE : View.GONE);
        }
        renderPaginationControl();
        renderSyncStatus();
    }

    /**
     * Turns a cursor into a comparable key: call cursors give "call:connectedAt:conversationID",
     * mark cursors need a positive time and a 64-character lowercase hex ID, other cursors give
     * "time:conversationID", e.g. time 1700 and c1 give "1700:c1". Null means no usable key.
     */
    private static String cursorKey(CustomerServiceRepository.AuditCursor cursor) {
        if (cursor != null && cursor.cursorConnectedAt > 0
                && !TextUtils.isEmpty(cursor.cursorConversationID)) {
            return "call:" + cursor.cursorConnectedAt + ":"
                    + cursor.cursorConversationID;
        }
        if (cursor != null && !TextUtils.isEmpty(cursor.cursorMarkID)) {
            return cursor.cursorCreatedAt <= 0
                    || !cursor.cursorMarkID.matches("[0-9a-f]{64}")
                    ? null
                    : "mark:" + cursor.cursorCreatedAt + ":" + cursor.cursorMarkID;
        }
        return cursor == null || TextUtils.isEmpty(cursor.cursorConversationID)
                ? null : cursor.cursorTime + ":" + cursor.cursorConversationID;
    }

    /**
     * Cancels posted auto-loading and reports a user action to the policy.
     */
    private void beginPaginationAction() {
        cancelAutoPagination();
        pagination.userAction();
    }

    private void cancelAutoPagination() {
        paginationEpoch++;
        if (list != null && autoPagination != null) {
            list.removeCallbacks(autoPagination);
        }
        autoPagination = null;
    }

    /**
     * Like cancelAutoPagination, but also tells the policy to pause.
     */
    private void stopAutoPagination() {
        cancelAutoPagination();
        pagination.pause();
    }

    /**
     * Manual load-more or retry. When the policy requires a head read, pagination restarts from
     * the head with the cursor replaced; otherwise the next page is appended.
     */
    private void continuePagination() {
        if (selectedQueue != null || list == null || !visibleToUser || loadingPage
                || targetedSyncing) {
            return;
        }
        if (deferReadRecovery()) {
            return;
        }
        boolean resetCursor = pagination.requiresHead();
        beginPaginationAction();
        pagination.retry();
        if (resetCursor) {
            restartPaginationOnNextHead = true;
            refreshConversations();
        } else {
            loadPage(false);
        }
    }

    /**
     * Posts at most one check per animation frame. When run, it bails if anything changed since
     * posting or a layout is pending, then asks the policy with three facts: non-"all" group, list
     * scrollable, last visible row within 6 of the end, e.g. 50 rows and last visible 44 is near
     * the end.
     */
    private void scheduleAutoPagination() {
        if (selectedQueue != null || list == null || !visibleToUser || loadingPage
                || targetedSyncing || pendingListRefresh
                || !hasMore || !pagination.hasAutomaticBudget()
                || autoPagination != null) {
            return;
        }
        RecyclerView boundList = list;
        int epoch = paginationEpoch;
        autoPagination = () -> {
            autoPagination = null;
            if (list != boundList || epoch != paginationEpoch || !visibleToUser
                    || loadingPage
                    || targetedSyncing || pendingListRefresh || !hasMore
                    || boundList.isComputingLayout() || boundList.isLayoutRequested()) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) boundList.getLayoutManager();
            boolean scrollable = boundList.canScrollVertically(-1)
                    || boundList.canScrollVertically(1);
            boolean nearEnd = layoutManager.findLastVisibleItemPosition()
                    >= adapter.getItemCount() - 6;
            if (pagination.canAutoLoad(!TextUtils.equals(selectedGroupID, "all"),
                    scrollable, nearEnd)) {
                loadPage(false);
            }
        };
        list.postOnAnimation(autoPagination);
    }

    /**
     * The button appears only at the end of the list and only after a failure, on a blocked
     * cursor, or for a non-"all" group with more pages but no automatic budget left; its text
     * follows the same priority.
     */
    private void renderPaginationControl() {
        if (loadMore == null) {
            return;
        }
        boolean specializedPage = !TextUtils.equals(selectedGroupID, "all");
        LinearLayoutManager layoutManager = list == null ? null
                : (LinearLayoutManager) list.getLayoutManager();
        boolean atEnd = adapter.getItemCount() == 0 || layoutManager != null
                && layoutManager.findLastVisibleItemPosition()
                >= adapter.getItemCount() - 1;
        boolean visible = visibleToUser && atEnd && !loadingPage && !targetedSyncing
                && (pagination.failed() || pagination.blockedCursor()
                || (hasMore && specializedPage
                && !pagination.hasAutomaticBudget()));
        loadMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        loadMore.setEnabled(visibleToUser && !loadingPage && !targetedSyncing);
        if (pagination.blockedCursor()) {
            loadMore.setText("加载暂时中断，点击重新加载");
        } else if (pagination.failed()) {
            loadMore.setText("加载失败，点击重试");
        } else {
            loadMore.setText(TextUtils.equals(selectedGroupID, "marked")
                    ? "继续加载已标记对话" : "继续加载更多对话");
        }
        updatePaginationPadding();
    }

    /**
     * Adds the button height, at least 40 dp, to the list's own padding so the last row can scroll
     * clear of the button.
     */
    private void updatePaginationPadding() {
        if (list == null || loadMore == null) {
            return;
        }
        int bottom = listBottomPadding + (loadMore.getVisibility() == View.VISIBLE
                ? Math.max(dp(40), loadMore.getHeight()) : 0);
        if (list.getPaddingBottom() != bottom) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                    list.getPaddingRight(), bottom);
        }
    }

    /**
     * Removes all list state and reads so nothing shown outlives the permission, then shows the
     * no-permission message without a retry action.
     */
    private void renderPermissionUnavailable() {
        listSnapshots.clear();
        stopAutoPagination();
        suspendPageReads();
        pagination.reset();
        restartPaginationOnNextHead = false;
        listRequestGeneration++;
        markRequestGeneration++;
        targetedRequestGeneration++;
        rememberedPosition = null;
        nextCursor = null;
        hasMore = false;
        profiles.clear();
        marks.clear();
        adapter.setData(null, true);
        loadingPage = false;
        pendingListRefresh = false;
        conversationsSyncing = false;
        marksSyncing = false;
        markRefreshGate.reset();
        targetedSyncing = false;
        pendingRealtimeChanges = null;
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (empty != null) {
            empty.setOnClickListener(null);
            empty.setText("当前账号未获得消息审核权限");
            empty.setVisibility(View.VISIBLE);
        }
        renderSyncStatus();
    }

    /**
     * Keeps the first anchor taken until it is consumed, so repeated calls do not overwrite it
     * with a later, emptier state.
     */
    private void rememberListPosition() {
        if (rememberedPosition == null) {
            rememberedPosition = captureListPosition();
        }
    }

    /**
     * Records visible IDs, the first visible index, its top offset relative to the list padding
     * and whether the list is at the very top; null with no rows laid out.
     */
    @Nullable
    private AuditListPosition captureListPosition() {
        if (list == null || list.getChildCount() == 0) {
            return null;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        int index = layoutManager.findFirstVisibleItemPosition();
        View view = layoutManager.findViewByPosition(index);
        if (view == null || index < 0) {
            return null;
        }
        return new AuditListPosition(adapter.visibleIDs(), index,
                layoutManager.getDecoratedTop(view) - list.getPaddingTop(),
                !list.canScrollVertically(-1));
    }

    /**
     * Resolves the anchor against the current IDs and scrolls to it, or to offset 0 when it was at
     * the top. The anchor stays remembered for one animation frame and is then cleared if
     * unchanged, so only one layout pass reuses it.
     */
    private void restoreListPosition(@NonNull AuditListPosition position) {
        if (list == null || position == null) {
            return;
        }
        int index = position.resolve(adapter.visibleIDs());
        if (index < 0) {
            return;
        }
        rememberedPosition = position;
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(
                index, position.atTop ? 0 : position.offset);
        AuditListPosition restored = position;
        RecyclerView restoredList = list;
        restoredList.postOnAnimation(() -> {
            if (list == restoredList && visibleToUser
                    && rememberedPosition == restored) {
                rememberedPosition = null;
            }
        });
    }

    /**
     * Routes realtime changes: a visibility change retires the projection; changes for other users
     * are ignored while filtering by user ID; changes reaching a hidden or busy page are queued;
     * the ongoing-calls tab always reloads fully; incremental changes with conversation IDs
     * refresh those rows, and full or empty change sets reload everything.
     */
    @Override
    public void onAuditChanged(
            @Nullable MessageAuditRealtimeClient.ChangeSet changes) {
        if (list == null || changes == null) {
            return;
        }
        if (changes.visibilityChanged()) {
            // 可见范围变化时作废旧投影。
            refreshProjection();
            return;
        }
        if (!usesKeywordSearch() && changes.excludesUser(filterUserID)) {
            return;
        }
        if (!visibleToUser || selectedQueue != null) {
            queueRealtimeChanges(changes);
            // A hidden page only expires the mark gate window so the next unforced mark refresh
            // runs when the page returns.
            if (needsMarkSnapshot(changes)) {
                // 不可见时只让标记快照过期，回到页面后再读取。
                markRefreshGate.invalidate();
            }
            return;
        }
        recoverChangedReadScope();
        if (loadingPage || targetedSyncing || deferReadRecovery()) {
            queueRealtimeChanges(changes);
            renderSyncStatus();
            return;
        }
        if (usesOngoingList()) {
            if (needsMarkSnapshot(changes)) {
                refreshMarks();
            }
            refreshConversations();
            return;
        }
        if (!changes.isFullResync() && !changes.isEmpty()) {
            if (needsMarkSnapshot(changes)) {
                refreshMarks();
            }
            if (!changes.conversationIDs().isEmpty()) {
                refreshChangedConversations(changes);
            }
        } else {
            refresh();
        }
    }

    /**
     * Merges into any change set already waiting, so several events replay as one.
     */
    private void queueRealtimeChanges(
            @NonNull MessageAuditRealtimeClient.ChangeSet changes) {
        pendingRealtimeChanges = pendingRealtimeChanges == null
                ? changes : pendingRealtimeChanges.merge(changes);
    }

    /** 全量重同步、空变更或标记、置顶事件需要重新读取标记快照。 */
    static boolean needsMarkSnapshot(
            @Nullable MessageAuditRealtimeClient.ChangeSet changes) {
        return changes != null && (changes.isFullResync() || changes.isEmpty()
                || changes.hasEventType("mark.updated") || changes.hasEventType("pin.updated"));
    }

    /**
     * Blocks recovery and reloads, ends stream recovery and clears all audit data from the screen.
     */
    @Override
    public void onPermissionRevoked() {
        auditPermissionRevoked = true;
        streamRecoveryPending = false;
        repository.refreshCapabilitiesAfterInvalidation();
        renderPermissionUnavailable();
    }

    /**
     * A null state counts as STOPPED. Connecting or retrying arms a catch-up; stopping disarms it;
     * reaching LIVE while armed reloads once, or marks the reload pending while a read is running.
     */
    @Override
    public void onAuditSyncStateChanged(
            @NonNull MessageAuditRealtimeClient.State state) {
        realtimeState = state == null
                ? MessageAuditRealtimeClient.State.STOPPED : state;
        if (realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                || realtimeState == MessageAuditRealtimeClient.State.RETRYING) {
            streamRecoveryPending = true;
        }
        if (realtimeState == MessageAuditRealtimeClient.State.STOPPED) {
            streamRecoveryPending = false;
        }
        if (realtimeState == MessageAuditRealtimeClient.State.LIVE
                && streamRecoveryPending) {
            streamRecoveryPending = false;
            if (visibleToUser && selectedQueue == null
                    && !auditPermissionRevoked && !recoverChangedReadScope()) {
                if (loadingPage || targetedSyncing) {
                    pendingListRefresh = true;
                } else {
                    // 实时连接恢复后重新读取列表。
                    refreshConversations();
                }
            }
        }
        scheduleListRecovery();
        renderSyncStatus();
    }

    /**
     * Change set the running targeted refresh is applying; it is requeued when the refresh is
     * abandoned or fails in a retryable way.
     */
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;

    /**
     * Refreshes only the changed rows when feasible. Personal groups, server user groups and
     * keyword search reload fully. Users come from the filter, the change set, or user A of loaded
     * rows with changed IDs. One head read of PAGE_SIZE rows per user, up to 4, keeps only the
     * changed conversations and merges them.
     */
    private void refreshChangedConversations(
            @NonNull MessageAuditRealtimeClient.ChangeSet changes) {
        if (usesPersonalList() || usesServerUserGroup() || usesKeywordSearch()) {
            refreshConversations();
            return;
        }
        List<String> queryIDs;
        if (!TextUtils.isEmpty(filterUserID)) {
            queryIDs = new ArrayList<>();
            queryIDs.add(filterUserID);
        } else {
            queryIDs = changes.queryUserIDs();
            if (queryIDs.isEmpty()) {
                // 事件未带用户时，从已加载的会话推断。
                queryIDs = adapter.userHints(changes.conversationIDs());
            }
        }
        if (queryIDs.isEmpty() || queryIDs.size() > MAX_TARGETED_QUERIES) {
            refreshConversations();
            return;
        }
        int generation = ++targetedRequestGeneration;
        activeTargetedChanges = changes;
        targetedSyncing = true;
        captureListReadScope();
        scheduleListRecovery();
        renderSyncStatus();
        Set<String> changedConversationIDs =
                new LinkedHashSet<>(changes.conversationIDs());
        // Shared counters for all callbacks: remaining starts at the number of users, e.g. 2, and
        // each completion decrements it so only the last one finishes the refresh.
        int[] remaining = {queryIDs.size()};
        boolean[] failed = {false};
        boolean[] recoverableFailure = {false};
        for (String userID : queryIDs) {
            Disposable read = repository.listAuditConversations(userID, null, PAGE_SIZE,
                    new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
                @Override
                public void onSuccess(
                        CustomerServiceRepository.AuditConversationPage value) {
                    if (generation != targetedRequestGeneration || list == null) {
                        return;
                    }
                    if (recoverChangedReadScope()) {
                        return;
                    }
                    if (value != null && value.profiles != null) {
                        profiles.putAll(value.profiles);
                    }
                    List<CustomerServiceRepository.AuditConversation> filtered =
                            new ArrayList<>();
                    if (value != null && value.conversations != null) {
                        for (CustomerServiceRepository
                                .AuditConversation conversation : value.conversations) {
                            if (conversation != null && changedConversationIDs.contains(
                                    conversation.conversationID)) {
                                filtered.add(conversation);
                            }
                        }
                    }
                    // Merged without reset, so other rows stay; only changed rows found in that
                    // user's first PAGE_SIZE results are updated.
                    adapter.setData(filtered, false);
                    ensureInterceptionOwnerNames(filtered);
                    finishTargetedRefresh(generation, remaining, failed,
                            recoverableFailure);
                }

                @Override
                public void onError(int code, String message) {
                    if (generation != targetedRequestGeneration) {
                        return;
                    }
                    if (recoverChangedReadScope()) {
                        return;
                    }
                    failed[0] = true;
                    recoverableFailure[0] |= AuditReadRecovery.retryable(code);
                    finishTargetedRefresh(generation, remaining,
                            failed, recoverableFailure);
                }
            });
            targetedReads.add(read);
        }
    }

    /**
     * Runs once all user reads have completed. A retryable failure requeues the changes, starts
     * the cooldown and records a pending head reload; another failure reloads immediately; full
     * success ends the cooldown.
     */
    private void finishTargetedRefresh(int generation, int[] remaining,
            boolean[] failed, boolean[] recoverableFailure) {
        if (generation != targetedRequestGeneration) {
            return;
        }
        remaining[0]--;
        if (remaining[0] > 0) {
            return;
        }
        targetedSyncing = false;
        if (recoverableFailure[0] && activeTargetedChanges != null) {
            // 可重试失败时保留本轮事件，稍后重放。
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        targetedReads.clear();
        if (recoverableFailure[0]) {
            readRecovery.failed(SystemClock.elapsedRealtime());
            pendingListRefresh = true;
        } else if (!failed[0]) {
            readSucceeded();
        }
        renderState();
        if (failed[0] && !recoverableFailure[0]) {
            refreshConversations();
        } else {
            finishPendingListRefresh();
        }
    }

    /**
     * Shows a notice only on the visible list while a snapshot read, read recovery or stream
     * recovery is running. It waits 800 ms from the first call: a call 300 ms in hides it and
     * posts itself again for the 500 ms left. Text prefers read recovery, then stream recovery
     * alone, then syncing.
     */
    private void renderSyncStatus() {
        recoveryHandler.removeCallbacks(delayedSyncNotice);
        if (syncStatus == null) {
            return;
        }
        boolean readRecovering = readRecovery.recovering();
        boolean snapshotSyncing = readRecovering || conversationsSyncing;
        boolean streamRecovering = realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                || realtimeState == MessageAuditRealtimeClient.State.RETRYING
                || streamRecoveryPending;
        if (!visibleToUser || selectedQueue != null
                || (!snapshotSyncing && !streamRecovering)) {
            syncNoticeSince = -1L;
            syncStatus.setVisibility(View.GONE);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (syncNoticeSince < 0) {
            syncNoticeSince = now;
        }
        long remaining = 800L - (now - syncNoticeSince);
        if (remaining > 0) {
            // 短暂的同步不显示提示。
            syncStatus.setVisibility(View.GONE);
            recoveryHandler.postDelayed(delayedSyncNotice, remaining);
            return;
        }
        syncStatus.setText(readRecovery.recovering() ? "连接暂时不稳定，正在恢复…"
                : (streamRecovering && !snapshotSyncing) ? "正在恢复实时同步…"
                : "正在同步工作区…");
        syncStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown users get a fresh placeholder using the ID as nickname; it is not stored, so mark
     * flags set by applyMarkState never reach it.
     */
    private CustomerServiceRepository.AuditProfile profile(String userID) {
        CustomerServiceRepository.AuditProfile value = profiles.get(userID);
        if (value != null) {
            return value;
        }
        value = new CustomerServiceRepository.AuditProfile();
        value.userID = userID == null ? "" : userID;
        value.nickname = value.userID;
        return value;
    }

    private static String displayName(CustomerServiceRepository.AuditProfile profile) {
        if (profile == null) {
            return "未知用户";
        }
        return TextUtils.isEmpty(profile.nickname) ? profile.userID : profile.nickname;
    }

    /**
     * Non-positive times give an empty string; a time on today's local date shows as hours and
     * minutes, any other as month and day.
     */
    private static String formatTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        Date date = new Date(millis);
        Date now = new Date();
        String pattern = now.getYear() == date.getYear()
                && now.getMonth() == date.getMonth()
                && now.getDate() == date.getDate() ? "HH:mm" : "MM/dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Per-group list state saved by selectGroup and restored when the group is selected again.
     */
    private static final class ListSnapshot {
        java.util.List<CustomerServiceRepository.AuditConversation> rows;
        Map<String, CustomerServiceRepository.AuditProfile> profiles;
        CustomerServiceRepository.AuditCursor cursor;
        boolean hasMore;
        AuditPaginationPolicy pagination;
        AuditListPosition position;
        boolean needsRefresh;
    }

    /**
     * A group uses its own marked list when its mark scope is non-empty and the listing scope is
     * granted.
     */
    private boolean usesPersonalList() {
        return personalListAvailable()
                && !AuditGroupPolicy.markScope(selectedGroupID).isEmpty();
    }

    private boolean personalListAvailable() {
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        return capabilities != null && capabilities.canAuditMessages()
                && capabilities.hasScope("message_audit.conversation_marks.list");
    }

    /**
     * Other reviewers' groups need super-admin capability and visibility of others' marks.
     */
    private boolean superGroupsAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.isAuditSuperAdmin()
                && repository.auditVisibility.canSeeOtherMarks();
    }

    /**
     * With the fixed-owner capability only ownerUserID is used; otherwise it falls back to
     * enabledBy when the owner is empty. Rows without an intercept rule give an empty ID.
     */
    private String interceptionOwnerID(
            @Nullable CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || conversation.interceptRule == null) {
            return "";
        }
        CustomerServiceRepository.AuditInterceptRule rule =
                conversation.interceptRule;
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        if (capabilities != null && capabilities.supportsFixedAuditOwner()) {
            return value(rule.ownerUserID);
        }
        // 缺少 ownerUserID 时退回 enabledBy。
        return TextUtils.isEmpty(rule.ownerUserID)
                ? value(rule.enabledBy) : value(rule.ownerUserID);
    }

    private String interceptionOwnerLabel(
            @Nullable CustomerServiceRepository.AuditConversation conversation) {
        String ownerID = interceptionOwnerID(conversation);
        return operatorNames.displayName(ownerID) + "已开启拦截";
    }

    /**
     * Collects distinct non-empty owner IDs and, once the resolver has names, re-filters so the
     * changed labels alter row snapshots and DiffUtil rebinds those rows.
     */
    private void ensureInterceptionOwnerNames(
            @Nullable java.util.List<CustomerServiceRepository.AuditConversation> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        java.util.Set<String> ownerIDs = new java.util.LinkedHashSet<>();
        for (CustomerServiceRepository.AuditConversation value : values) {
            String ownerID = interceptionOwnerID(value);
            if (!TextUtils.isEmpty(ownerID)) {
                ownerIDs.add(ownerID);
            }
        }
        operatorNames.ensure(ownerIDs, () -> {
            if (isAdded() && list != null) {
                adapter.applyFilter();
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String value(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * sourceItems holds every loaded row, items the filtered and sorted rows on screen, and
     * contentSnapshots one string per shown row used to decide which rows need rebinding.
     */
    private final class AuditAdapter extends RecyclerView.Adapter<AuditHolder> {
        private static final String FRIENDSHIP_PAYLOAD = "audit.friendship";
        private final java.util.List<CustomerServiceRepository.AuditConversation> sourceItems =
                new ArrayList<>();
        private final java.util.List<CustomerServiceRepository.AuditConversation> items =
                new ArrayList<>();
        private final Map<String, String> conversationGroups = new HashMap<>();
        private final Map<String, String> userGroups = new HashMap<>();
        private Map<String, String> contentSnapshots = new HashMap<>();

        AuditAdapter() {
            setHasStableIds(true);
        }

        /**
         * Rebinds only rows whose user pair appears in the returned set, using a payload so the
         * rest of the row is not redrawn.
         */
        void updateFriendships(java.util.Set<java.util.List<String>> pairs) {
            for (int i = 0; i < items.size(); i++) {
                CustomerServiceRepository.AuditConversation value = items.get(i);
                if (pairs.contains(AuditFriendshipController.key(
                        value.userA, value.userB))) {
                    notifyItemChanged(i, FRIENDSHIP_PAYLOAD);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull AuditHolder holder, int position,
                @NonNull List<Object> payloads) {
            // A partial bind is used only when every payload is the friendship payload; anything
            // else falls through to a full bind.
            if (!payloads.isEmpty() && payloads.stream().allMatch(
                    FRIENDSHIP_PAYLOAD::equals)) {
                CustomerServiceRepository.AuditConversation value = items.get(position);
                holder.friendship.bind(value.userA, value.userB);
                return;
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Rebuilds both lookup maps from the groups; when an ID appears in several groups, the
         * first group in the list wins.
         */
        void updateGroups(@NonNull List<AuditGroupStore.Group> groups) {
            conversationGroups.clear();
            userGroups.clear();
            for (AuditGroupStore.Group group : groups) {
                if (group.conversationIDs != null) {
                    for (String conversationID : group.conversationIDs) {
                        conversationGroups.putIfAbsent(conversationID, group.name);
                    }
                }
                if (group.userIDs != null) {
                    for (String userID : group.userIDs) {
                        userGroups.putIfAbsent(userID, group.name);
                    }
                }
            }
        }

        /**
         * A conversation's own group takes precedence over a group holding user A, then user B.
         */
        String groupName(CustomerServiceRepository.AuditConversation value) {
            String name = conversationGroups.get(value.conversationID);
            if (name == null) {
                name = userGroups.get(value.userA);
            }
            if (name == null) {
                name = userGroups.get(value.userB);
            }
            return name == null ? "" : name;
        }

        /**
         * Upserts rows by conversation ID, replacing existing ones in place and appending new
         * ones; rows without an ID are skipped. Reset clears first. Mark state and filtering then
         * rerun on all rows.
         */
        void setData(java.util.List<CustomerServiceRepository.AuditConversation> page,
                boolean reset) {
            if (reset) {
                sourceItems.clear();
            }
            if (page != null) {
                for (CustomerServiceRepository.AuditConversation value : page) {
                    if (value == null || TextUtils.isEmpty(value.conversationID)) {
                        continue;
                    }
                    int existing = -1;
                    for (int index = 0; index < sourceItems.size(); index++) {
                        if (TextUtils.equals(sourceItems.get(index).conversationID,
                                value.conversationID)) {
                            existing = index;
                            break;
                        }
                    }
                    if (existing >= 0) {
                        sourceItems.set(existing, value);
                    } else {
                        sourceItems.add(value);
                    }
                }
            }
            applyMarkState();
        }

        /**
         * Only user A of each matching loaded row is returned, without duplicates, in row order.
         */
        java.util.List<String> userHints(java.util.Set<String> conversationIDs) {
            java.util.LinkedHashSet<String> result = new java.util.LinkedHashSet<>();
            for (CustomerServiceRepository.AuditConversation value : sourceItems) {
                if (value != null && conversationIDs.contains(value.conversationID)
                        && !TextUtils.isEmpty(value.userA)) {
                    result.add(value.userA);
                }
            }
            return new java.util.ArrayList<>(result);
        }

        /**
         * Overlays the mark snapshot on loaded data in place: a profile counts as marked when
         * shared or own marking is set. Pins are rebuilt only for users that have a mark entry;
         * users without one keep the pins that came with the page.
         */
        void applyMarkState() {
            for (CustomerServiceRepository.AuditConversation value : sourceItems) {
                CustomerServiceRepository.AuditMark markA =
                        marks.get(value.userA);
                CustomerServiceRepository.AuditMark markB =
                        marks.get(value.userB);
                CustomerServiceRepository.AuditProfile profileA =
                        profiles.get(value.userA);
                CustomerServiceRepository.AuditProfile profileB =
                        profiles.get(value.userB);
                if (profileA != null && markA != null) {
                    profileA.marked = markA.sharedMarked || markA.marked;
                    profileA.markers = markA.markers == null
                            ? new ArrayList<>() : markA.markers;
                }
                if (profileB != null && markB != null) {
                    profileB.marked = markB.sharedMarked || markB.marked;
                    profileB.markers = markB.markers == null
                            ? new ArrayList<>() : markB.markers;
                }
                if (value.pinnedForUserIDs == null) {
                    value.pinnedForUserIDs = new ArrayList<>();
                }
                // 按标记快照重建置顶用户。
                if (markA != null) {
                    value.pinnedForUserIDs.remove(value.userA);
                }
                if (markB != null) {
                    value.pinnedForUserIDs.remove(value.userB);
                }
                if (markA != null && markA.pinnedConversationIDs != null
                        && markA.pinnedConversationIDs.contains(
                        value.conversationID)
                        && !value.pinnedForUserIDs.contains(value.userA)) {
                    value.pinnedForUserIDs.add(value.userA);
                }
                if (markB != null && markB.pinnedConversationIDs != null
                        && markB.pinnedConversationIDs.contains(
                        value.conversationID)
                        && !value.pinnedForUserIDs.contains(value.userB)) {
                    value.pinnedForUserIDs.add(value.userB);
                }
            }
            applyFilter();
        }

        /**
         * Updates the first row with this ID; markers and the marked-by-others flag change only
         * when the server sent a snapshot.
         */
        void updateConversationMark(@NonNull String conversationID, boolean marked,
                boolean markerSnapshotProvided,
                @Nullable List<CustomerServiceRepository.AuditMarker> markers,
                boolean markedByOthers) {
            for (CustomerServiceRepository.AuditConversation value : sourceItems) {
                if (!TextUtils.equals(value.conversationID, conversationID)) {
                    continue;
                }
                value.marked = marked;
                if (markerSnapshotProvided) {
                    value.markers = markers == null
                            ? new ArrayList<>() : markers;
                    value.markedByOthers = markedByOthers;
                }
                break;
            }
            applyMarkState();
        }

        /**
         * Recomputes the shown rows: "marked" keeps marked rows, "marked_users" keeps rows with a
         * marked user unless the server already filtered, local groups keep rows whose
         * conversation or either user belongs to them, and other groups keep all. Rows are sorted
         * pinned first then newest, diffed against the previous rows, and the anchor or top
         * position is restored.
         */
        void applyFilter() {
            boolean wasTop = list != null
                    && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && !list.canScrollVertically(-1);
            // 优先恢复记住的位置，否则在列表空闲时记录当前锚点。
            AuditListPosition stable = rememberedPosition != null ? rememberedPosition
                    : list != null
                    && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    ? captureListPosition() : null;
            java.util.List<CustomerServiceRepository.AuditConversation> old =
                    new ArrayList<>(items);
            java.util.List<CustomerServiceRepository.AuditConversation> next =
                    new ArrayList<>();
            AuditGroupStore.Group selected = groupStore == null
                    ? null : groupStore.find(selectedGroupID);
            for (CustomerServiceRepository.AuditConversation value : sourceItems) {
                CustomerServiceRepository.AuditProfile a =
                        profile(value.userA);
                CustomerServiceRepository.AuditProfile b =
                        profile(value.userB);
                if (TextUtils.equals(selectedGroupID, "marked")) {
                    if (!value.marked) {
                        continue;
                    }
                } else if (TextUtils.equals(selectedGroupID, "marked_users")) {
                    if (!usesServerUserGroup() && !a.marked && !b.marked) {
                        continue;
                    }
                } else if (!AuditGroupPolicy.isOtherReviewerGroup(selectedGroupID)
                        && !usesOngoingList()
                        && !TextUtils.equals(selectedGroupID, "all")) {
                    boolean conversationMatch = selected != null
                            && selected.conversationIDs != null
                            && selected.conversationIDs.contains(value.conversationID);
                    boolean userMatch = selected != null && selected.userIDs != null
                            && (selected.userIDs.contains(value.userA)
                            || selected.userIDs.contains(value.userB));
                    if (!conversationMatch && !userMatch) {
                        continue;
                    }
                }
                next.add(value);
            }
            // Personal and ongoing lists keep server order; others sort pinned first, then by last
            // message descending. E.g. A pinned at 10, B at 20, C pinned at 5 gives A, C, B.
            if (!usesPersonalList() && !usesOngoingList()) {
                next.sort((a, b) -> {
                    boolean pinnedA = a.pinnedForUserIDs != null && !a.pinnedForUserIDs.isEmpty();
                    boolean pinnedB = b.pinnedForUserIDs != null && !b.pinnedForUserIDs.isEmpty();
                    return pinnedA == pinnedB
                            ? Long.compare(b.lastMessageAt, a.lastMessageAt)
                            : pinnedA ? -1 : 1;
                });
            }
            // Every display input of a row goes into one string, so two rows count as unchanged
            // only when all shown values match.
            Map<String, String> oldContent = contentSnapshots;
            Map<String, String> nextContent = new HashMap<>();
            for (CustomerServiceRepository.AuditConversation value : next) {
                nextContent.put(value.conversationID, AuditRowSnapshot.capture(value,
                        profile(value.userA), profile(value.userB),
                        value.latestMessage == null
                                ? null : profile(value.latestMessage.senderUserID),
                        currentReviewerID(), groupName(value),
                        interceptionOwnerLabel(value),
                        MessageAuditInAppCoordinator.getInstance().unreadFor(value.conversationID),
                        formatTime(value.lastMessageAt)));
            }
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() {
                    return old.size();
                }

                @Override public int getNewListSize() {
                    return next.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return TextUtils.equals(old.get(oldPosition).conversationID,
                            next.get(newPosition).conversationID);
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return Objects.equals(oldContent.get(old.get(oldPosition).conversationID),
                            nextContent.get(next.get(newPosition).conversationID));
                }
            }, true);
            items.clear();
            items.addAll(next);
            contentSnapshots = nextContent;
            diff.dispatchUpdatesTo(this);
            // A remembered or captured anchor wins; otherwise a list that was idle at the top
            // stays at the top after rows are inserted above.
            if (stable != null) {
                restoreListPosition(stable);
            } else if (wasTop && !items.isEmpty()) {
                ((LinearLayoutManager) list.getLayoutManager())
                        .scrollToPositionWithOffset(0, 0);
            }
            renderState();
            scheduleAutoPagination();
        }

        java.util.List<String> visibleIDs() {
            java.util.List<String> result = new ArrayList<>();
            for (CustomerServiceRepository.AuditConversation value : items) {
                result.add(value.conversationID);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // Stable IDs come from the conversation ID hash, which DiffUtil updates and
            // setHasStableIds rely on.
            return items.get(position).conversationID.hashCode();
        }

        @NonNull
        @Override
        public AuditHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AuditHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_audit_conversation, parent, false));
        }

        /**
         * Full bind of one row from the shown list, using placeholder profiles for unknown users.
         */
        @Override
        public void onBindViewHolder(@NonNull AuditHolder holder, int position) {
            CustomerServiceRepository.AuditConversation value = items.get(position);
            CustomerServiceRepository.AuditProfile a = profile(value.userA);
            CustomerServiceRepository.AuditProfile b = profile(value.userB);
            holder.avatarA.setCircle(true);
            holder.avatarB.setCircle(true);
            holder.avatarA.load(a.faceURL, displayName(a));
            holder.avatarB.load(b.faceURL, displayName(b));
            // The presence controller is created on first bind because it needs the view lifecycle
            // owner.
            if (presence == null) {
                presence = new AuditPresenceController(getViewLifecycleOwner());
            }
            presence.bind(holder.avatarA, a.userID,
                    snapshot -> AuditAccountStatusDot.render(holder.onlineA, a, snapshot));
            presence.bind(holder.avatarB, b.userID,
                    snapshot -> AuditAccountStatusDot.render(holder.onlineB, b, snapshot));
            holder.friendship.bind(value.userA, value.userB);
            holder.nameA.setText(profileTitle(a));
            holder.nameB.setText(profileTitle(b));

            holder.idA.setText("ID：" + a.userID);
            holder.idB.setText("ID：" + b.userID);
            String reviewerID = currentReviewerID();
            String markedBadge = AuditMarkerFormatter.markedUsersLabel(
                    a, b, reviewerID);
            holder.userMarkBadge.setText(markedBadge);
            holder.userMarkBadge.setVisibility(
                    TextUtils.isEmpty(markedBadge) ? View.GONE : View.VISIBLE);

            // Preview is "sender: text", with fixed fallbacks when there is no latest message or
            // its text is empty.
            String text = value.latestMessage == null
                    || value.latestMessage.content == null
                    ? "暂无消息内容" : value.latestMessage.content.text;
            String sender = value.latestMessage == null ? ""
                    : displayName(profile(value.latestMessage.senderUserID)) + ": ";
            CharSequence preview = BundledEmojiText.normalizeForDisplay(sender
                    + (TextUtils.isEmpty(text) ? "[消息]" : text));
            // On the ongoing-calls tab an active call replaces the preview with call type and
            // state, showing a stale-state note after a failed read.
            if (usesOngoingList() && value.activeCall != null) {
                preview = (("video".equals(value.activeCall.mediaType)
                        ? "视频通话" : "语音通话")
                        + (pagination.failed() ? " · 状态待刷新"
                        : "reconnecting".equals(value.activeCall.status)
                        ? " · 正在恢复连接" : " · 通话中"));
            }
            holder.preview.setText(preview);
            holder.preview.setContentDescription(
                    BundledEmojiText.accessibilityDescription(preview));
            String contactLabel = AuditContactActivity.label(value.contactActivity);
            // The contact label is appended only when present and no call is active; the count
            // line is hidden on the ongoing-calls tab.
            holder.count.setText(value.messageCount + " 条消息"
                    + (TextUtils.isEmpty(contactLabel) || value.activeCall != null
                    ? "" : " · " + contactLabel));
            holder.count.setVisibility(usesOngoingList() ? View.GONE : View.VISIBLE);
            // Call rows show the connect time instead of the last message time.
            holder.time.setText(formatTime(usesOngoingList() && value.activeCall != null
                    ? value.activeCall.connectedAt : value.lastMessageAt));
            boolean pinned = isPinned(value);
            holder.pinnedIcon.setVisibility(pinned ? View.VISIBLE : View.GONE);
            int unread = MessageAuditInAppCoordinator.getInstance().unreadFor(value.conversationID);
            // Unread counts of 100 or more show as 99+; zero hides the badge.
            holder.unreadBadge.setText(unread >= 100 ? "99+" : String.valueOf(unread));
            holder.unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // Background priority: intercepted, then active call, then normal.
            holder.itemView.setBackgroundResource(value.interceptEnabled
                    ? R.drawable.bg_audit_item_intercepted
                    : value.activeCall == null ? R.drawable.bg_audit_item
                    : R.drawable.bg_audit_item_active_call);
            holder.interceptOwner.setText(interceptionOwnerLabel(value));
            holder.interceptOwner.setVisibility(value.interceptEnabled
                    ? View.VISIBLE : View.GONE);
            // Badge priority: stale ongoing state, then call with recording state, then the mark
            // label, and the group name only when the badge would otherwise be empty.
            String badgeText = AuditMarkerFormatter.conversationMarkLabel(
                    value.markers, reviewerID, value.marked, value.markedByOthers);
            if (usesOngoingList() && pagination.failed()) {
                badgeText = "状态待刷新";
            } else if (value.activeCall != null) {
                badgeText = isRecordingStatus(value.activeCall.recordingStatus)
                        ? "通话中 · 录音中" : "通话中";
            }
            String groupName = groupName(value);
            if (TextUtils.isEmpty(badgeText) && !TextUtils.isEmpty(groupName)) {
                badgeText = groupName;
            }
            holder.badge.setText(badgeText);
            holder.badge.setVisibility(TextUtils.isEmpty(badgeText)
                    ? View.GONE : View.VISIBLE);

            holder.avatarA.setContentDescription("查看" + displayName(a) + "的个人资料");
            holder.avatarB.setContentDescription("查看" + displayName(b) + "的个人资料");
            holder.avatarA.setOnClickListener(v -> openUserProfile(a, b, value));
            holder.avatarB.setOnClickListener(v -> openUserProfile(b, a, value));
            holder.nameA.setContentDescription("查看" + displayName(a) + "的全部审核对话");
            holder.nameB.setContentDescription("查看" + displayName(b) + "的全部审核对话");
            holder.nameA.setOnClickListener(v -> openUserConversations(a));
            holder.nameB.setOnClickListener(v -> openUserConversations(b));
            // Opening a row marks it read before starting the conversation screen.
            holder.itemView.setOnClickListener(v -> {
                MessageAuditInAppCoordinator.getInstance().markRead(value.conversationID);
                startActivity(MessageAuditConversationActivity.createIntent(
                        requireContext(), value, a, b));
            });
            holder.itemView.setOnLongClickListener(v -> {
                showConversationActions(v, value, a, b);
                return true;
            });
        }

        /**
         * Opens one user's profile, passing whether this conversation is pinned for that user and
         * the peer's name.
         */
        private void openUserProfile(
                @NonNull CustomerServiceRepository.AuditProfile profile,
                @NonNull CustomerServiceRepository.AuditProfile peerProfile,
                @NonNull CustomerServiceRepository.AuditConversation conversation) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) {
                return;
            }
            boolean pinnedForProfile = conversation.pinnedForUserIDs != null
                    && conversation.pinnedForUserIDs.contains(profile.userID);
            startActivity(MessageAuditUserProfileActivity.createIntent(requireContext(), profile,
                    conversation.conversationID, pinnedForProfile,
                    conversation.marked,
                    conversation.userA, conversation.userB)
                    .putExtra("audit_peer_name", displayName(peerProfile)));
        }

        private void openUserConversations(@NonNull CustomerServiceRepository.AuditProfile profile) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) {
                return;
            }
            // 已在该用户的审核页中时不再跳转。
            String currentFilterUserID = getArguments() == null
                    ? "" : getArguments().getString("filter_user_id");
            if (TextUtils.equals(currentFilterUserID, profile.userID)) {
                return;
            }
            startActivity(MessageAuditUserConversationsActivity.createIntent(
                    requireContext(), profile.userID, displayName(profile)));
        }

        private String profileTitle(CustomerServiceRepository.AuditProfile profile) {
            return displayName(profile) + (profile.official ? " · 官方" : "");
        }

        /**
         * Case-insensitive; exactly four status values count as recording, anything else or null
         * does not.
         */
        private boolean isRecordingStatus(@Nullable String status) {
            String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
            return "active".equals(value) || "starting".equals(value)
                    || "recording".equals(value) || "started".equals(value);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up every row view once when the holder is created.
     */
    private static final class AuditHolder extends RecyclerView.ViewHolder {
        final View userA;
        final View userB;
        final AvatarImage avatarA;
        final AvatarImage avatarB;
        final View onlineA;
        final View onlineB;
        final TextView nameA;
        final TextView nameB;
        final TextView idA;
        final TextView idB;
        final EmojiTextView preview;
        final TextView count;
        final TextView time;
        final TextView badge;
        final TextView unreadBadge;
        final TextView userMarkBadge;
        final TextView interceptOwner;
        final View pinnedIcon;
        final AuditFriendshipBadge friendship;

        AuditHolder(@NonNull View itemView) {
            super(itemView);
            userA = itemView.findViewById(R.id.userA);
            userB = itemView.findViewById(R.id.userB);
            avatarA = itemView.findViewById(R.id.avatarA);
            avatarB = itemView.findViewById(R.id.avatarB);
            onlineA = itemView.findViewById(R.id.onlineA);
            onlineB = itemView.findViewById(R.id.onlineB);
            nameA = itemView.findViewById(R.id.nameA);
            nameB = itemView.findViewById(R.id.nameB);
            idA = itemView.findViewById(R.id.idA);
            idB = itemView.findViewById(R.id.idB);
            preview = itemView.findViewById(R.id.preview);
            // Emoji are drawn at 1.2 times the text size, at least 1 pixel.
            preview.setEmojiSize(
                    Math.max(1, Math.round(preview.getTextSize() * 1.2f)), false);
            count = itemView.findViewById(R.id.count);
            time = itemView.findViewById(R.id.time);
            badge = itemView.findViewById(R.id.badge);
            unreadBadge = itemView.findViewById(R.id.unreadBadge);
            userMarkBadge = itemView.findViewById(R.id.userMarkBadge);
            interceptOwner = itemView.findViewById(R.id.interceptOwner);
            pinnedIcon = itemView.findViewById(R.id.pinnedIcon);
            friendship = itemView.findViewById(R.id.friendshipBadge);
        }
    }
}
