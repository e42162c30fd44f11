/*
 * Shows a paged review queue of either account appeals or feedback tickets, chosen by the "appeal"
 * argument, and caches one Snapshot per status filter under the selected key. onResume starts a
 * forced load and a 30-second tick. load runs page requests on a worker pool and posts results
 * back to the main thread, where they are dropped if visibilityGeneration has changed or access is
 * no longer current. render rebuilds the view only when a signature of the visible state changes,
 * and passes rows, counts and the filter, open and load-more callbacks to FeedbackHistoryView.
 * Lifecycle, background, scope and projection events bump the generation and clear the snapshots
 * or mark them stale.
 */
package io.openim.android.demo.feedback;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.ui.audit.AuditAppBackgroundObserver;
import io.openim.android.demo.ui.login.AccountAppealReviewActivity;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Paginated ticket/appeal queue. */
public final class ReviewQueueFragment extends Fragment {
    /**
     * Per-filter cache: the rows shown, counts, the cursor for the next page, flags for an
     * in-flight load, a first success and more pages, the last error text, the elapsed time of the
     * last success, and the saved scroll offset.
     */
    private static final class Snapshot {
        final List<JSONObject> rows = new ArrayList<>();
        JSONObject counts = new JSONObject();
        String cursor = "";
        boolean busy;
        boolean loaded;
        boolean more;
        String error = "";
        long updated;
        int offset;
    }

    /**
     * Serves both as the window in which a non-forced load is skipped and as the tick interval.
     */
    private static final long FRESH_MS = 30_000L;
    /**
     * Only main-thread code reads or writes snapshots; the worker just builds result JSON, which
     * is applied inside main.post.
     */
    private final Map<String, Snapshot> snapshots = new HashMap<>();
    /**
     * With two threads, loads for different filters can overlap; the busy flag on each snapshot
     * stops a second load of the same filter.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean appeal;
    private boolean closed;
    private boolean active;
    private boolean returningFromDetail;
    private String selected = "";
    private AccountAppeals.Reviewer reviewer;
    private UserFeedback feedback;
    private AccountAppeals appeals;
    private LinearLayout root;
    private LinearLayout body;
    private ScrollView scroll;
    private ProgressBar progress;
    private String renderedSnapshot;
    private long projectionStamp;
    /** Bumped whenever visibility changes so that older background results are
     * dropped instead of touching the UI. */
    private long visibilityGeneration;

    /**
     * Reschedules itself only while active. Because it calls load(false, false), a fresh snapshot
     * is skipped, so data is refetched only once 30 s have passed since the last success.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (active) {
                load(false, false);
                main.postDelayed(this, FRESH_MS);
            }
        }
    };

    /**
     * Stores the mode in arguments so it survives fragment recreation.
     */
    public static ReviewQueueFragment create(boolean appeals) {
        ReviewQueueFragment fragment = new ReviewQueueFragment();
        Bundle args = new Bundle();
        args.putBoolean("appeal", appeals);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the snapshot for the current filter on demand, so switching to a new filter never
     * yields null.
     */
    private Snapshot state() {
        return snapshots.computeIfAbsent(selected, ignored -> new Snapshot());
    }

    /**
     * Returns false after onDestroy; otherwise it defers to whichever of reviewer or feedback the
     * mode created.
     */
    private boolean current() {
        return !closed && (appeal ? reviewer != null && reviewer.current() : feedback != null && feedback.current());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only the objects for the chosen mode are created; the others stay null, and current and
        // onDestroy check for that.
        appeal = requireArguments().getBoolean("appeal");
        if (appeal) {
            appeals = new AccountAppeals();
            reviewer = new AccountAppeals.Reviewer();
        } else {
            feedback = new UserFeedback(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Resetting the signature makes render build the new hierarchy instead of matching the
        // signature of the destroyed view.
        renderedSnapshot = null;
        render();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        // Going to the background saves the scroll position, makes in-flight results stale, and
        // zeroes updated so every snapshot counts as stale on the next load; cached rows stay for
        // display.
        AuditAppBackgroundObserver.observe(getViewLifecycleOwner(), () -> {
            visibilityGeneration++;
            remember();
            for (Snapshot snapshot : snapshots.values()) {
                snapshot.busy = false;
                snapshot.updated = 0;
            }
        });
        // A scope change discards every cached snapshot and forces a reload if the fragment is
        // resumed.
        CustomerServiceRepository.getInstance().auditScopeChanged.observe(getViewLifecycleOwner(), ignored -> {
            visibilityGeneration++;
            snapshots.clear();
            render();
            if (active) {
                load(false, true);
            }
        });
        // A capability change clears the caches only when access is lost, and render then shows
        // the denied message.
        CustomerServiceRepository.getInstance().capabilities.observe(getViewLifecycleOwner(), changed -> {
            if (!current()) {
                snapshots.clear();
                render();
            }
        });
        // The baseline is read before observing so that a value equal to it, delivered on
        // subscription, does not trigger a reload.
        projectionStamp = CustomerServiceRepository.getInstance().auditProjectionChanged.val();
        CustomerServiceRepository.getInstance().auditProjectionChanged.observe(getViewLifecycleOwner(), stamp -> {
            if (stamp == null || stamp == projectionStamp) {
                return;
            }
            projectionStamp = stamp;
            visibilityGeneration++;
            // Other filters are dropped rather than marked stale, while the selected one keeps its
            // rows and is forced to refresh.
            snapshots.keySet().removeIf(key -> !key.equals(selected));
            state().busy = false;
            state().updated = 0;
            if (active) {
                load(false, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // active must be set before load, which returns early otherwise; the forced load refreshes
        // even a fresh snapshot.
        active = true;
        render();
        load(false, true);
        returningFromDetail = false;
        main.postDelayed(tick, FRESH_MS);
    }

    @Override
    public void onPause() {
        // Busy flags are cleared because bumping the generation discards in-flight results, which
        // would otherwise leave busy stuck true and block every later load.
        active = false;
        visibilityGeneration++;
        for (Snapshot snapshot : snapshots.values()) {
            snapshot.busy = false;
        }
        // Removing the tick here keeps repeated resume and pause cycles from stacking ticks.
        main.removeCallbacks(tick);
        remember();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The offset is saved while the scroll view still exists; the nulled fields make render
        // and remember do nothing until onCreateView runs again.
        remember();
        root = null;
        body = null;
        scroll = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Setting closed makes current false, so worker loops stop early and posted results are
        // ignored; shutdownNow then interrupts the worker threads.
        closed = true;
        main.removeCallbacksAndMessages(null);
        if (feedback != null) {
            feedback.close();
        }
        if (appeals != null) {
            appeals.close();
        }
        worker.shutdownNow();
        snapshots.clear();
        super.onDestroy();
    }

    /**
     * Only a laid-out scroll view has a meaningful position; otherwise the saved offset is left
     * unchanged.
     */
    private void remember() {
        if (scroll != null && scroll.isLaidOut()) {
            state().offset = scroll.getScrollY();
        }
    }

    /**
     * The offset is saved under the old key before switching, and scroll is nulled so that
     * render's own remember cannot write the old view's position into the new filter's snapshot.
     */
    private void filter(String value) {
        remember();
        scroll = null;
        selected = value;
        render();
        load(false, false);
    }

    /**
     * An append fetches one page after the stored cursor. A refresh restarts from the beginning
     * and reads until it has at least as many rows as are shown. force skips only the freshness
     * check; busy always blocks.
     */
    private void load(boolean append, boolean force) {
        if (!active || !current()) {
            return;
        }
        Snapshot state = state();
        if (state.busy || !append && !force && state.loaded && SystemClock.elapsedRealtime() - state.updated < FRESH_MS) {
            return;
        }
        state.busy = true;
        state.error = "";
        String filter = selected;
        String before = append ? state.cursor : "";
        render();
        long generation = visibilityGeneration;
        // For example, with 75 rows shown the target is 75, so a refresh reads up to three 30-row
        // pages, and an append always requests one page.
        int targetCount = append ? 30 : Math.max(30, state.rows.size());
        worker.execute(() -> {
            Exception failure = null;
            JSONObject result = null;
            try {
                Set<String> cursors = new HashSet<>();
                JSONArray collected = new JSONArray();
                String request = before;
                int fetched = 0;
                while (true) {
                    JSONObject query = AccountAppeals.object("status", filter, "before", request, "limit", 30);
                    JSONObject page;
                    if (appeal) {
                        page = appeals.post("customer_service/message_audit/appeals/list", query, null, reviewer).blockingFirst();
                    } else {
                        page = feedback.post("customer_service/message_audit/feedback/list", query);
                    }
                    // The first page's object becomes the result and carries its counts; later
                    // pages only update the cursor and hasMore on it.
                    if (result == null) {
                        result = page;
                    }
                    JSONArray items = page.getJSONArray("items");
                    if (items != null) {
                        collected.addAll(items);
                    }
                    result.put("nextCursor", page.getString("nextCursor"));
                    result.put("hasMore", page.getBooleanValue("hasMore"));
                    String next = page.getString("nextCursor");
                    request = next;
                    fetched++;
                    if (append || !page.getBooleanValue("hasMore") || collected.size() >= targetCount) {
                        break;
                    }
                    // A refresh re-reads enough pages to cover the rows already
                    // shown; a missing or repeated cursor, or too many pages,
                    // means the snapshot cannot be completed.
                    if (next == null || next.isEmpty() || !cursors.add(next) || fetched > targetCount / 30 + 5) {
                        throw new IOException("Incomplete queue snapshot");
                    }
                    // Stops early when access is lost; the posted handler then discards the
                    // partial result.
                    if (!current()) {
                        break;
                    }
                }
                if (result != null) {
                    result.put("items", collected);
                }
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            final JSONObject value = result;
            // The result is applied on the main thread, and it is skipped if visibility changed or
            // access is gone, since whoever bumped the generation has already reset busy.
            main.post(() -> {
                if (generation != visibilityGeneration || !current()) {
                    return;
                }
                state.busy = false;
                if (error != null) {
                    int status = error instanceof UserFeedback.Failure ? ((UserFeedback.Failure) error).status
                            : error instanceof AccountAppeals.Failure ? ((AccountAppeals.Failure) error).code : 0;
                    // These codes are treated as lost authorisation: all caches are dropped and
                    // the repository is asked to re-check visibility and capabilities instead of
                    // showing an error.
                    if (status == 401 || status == 403 || status == 1002 || status == 1004) {
                        snapshots.clear();
                        CustomerServiceRepository.getInstance().invalidateAuditVisibility();
                        CustomerServiceRepository.getInstance().refreshCapabilitiesAfterInvalidation();
                        return;
                    }
                    // Other failures keep the existing rows and only add the retry message.
                    state.error = "加载未完成，可下次刷新重试";
                } else {
                    // A refresh replaces the rows and an append keeps them. A row whose ID already
                    // exists is removed and re-added at the end with the newer data, so duplicates
                    // across pages never show twice.
                    if (!append) {
                        state.rows.clear();
                    }
                    JSONArray arrived = value.getJSONArray("items");
                    if (arrived != null) {
                        for (int index = 0; index < arrived.size(); index++) {
                            JSONObject row = arrived.getJSONObject(index);
                            String key = appeal ? "appealID" : "ticketID";
                            state.rows.removeIf(old -> Objects.equals(old.get(key), row.get(key)));
                            state.rows.add(row);
                        }
                    }
                    state.counts = value.getJSONObject("counts");
                    state.cursor = value.getString("nextCursor");
                    state.more = value.getBooleanValue("hasMore");
                    state.loaded = true;
                    state.updated = SystemClock.elapsedRealtime();
                }
                // A snapshot for a filter the user has left is updated silently and is shown only
                // when that filter is selected again.
                if (filter.equals(selected)) {
                    render();
                }
            });
        });
    }

    /**
     * Saves the scroll position and opens the matching detail activity in review mode, passing the
     * row's ID.
     */
    private void open(JSONObject row) {
        if (!current()) {
            return;
        }
        remember();
        returningFromDetail = true;
        Intent intent = new Intent(requireContext(), appeal ? AccountAppealReviewActivity.class : UserFeedbackActivity.class);
        intent.putExtra("review", true);
        intent.putExtra("review_detail_id", row.getString(appeal ? "appealID" : "ticketID"));
        startActivity(intent);
    }

    private void render() {
        // Does nothing until onCreateView has created root.
        if (root == null) {
            return;
        }
        Snapshot state = state();
        // Signature of everything visible; the view is rebuilt only when it changes.
        String signature = current()
                ? selected + ':' + JSON.toJSONString(state.rows) + ':' + JSON.toJSONString(state.counts) + ':'
                + state.error + ':' + state.more + ':' + state.loaded + ':' + state.busy
                : "denied";
        // Busy is part of it: the refresh action's label and enabled state follow it.
        if (progress != null) {
            progress.setVisibility(state.busy ? View.VISIBLE : View.INVISIBLE);
        }
        if (signature.equals(renderedSnapshot)) {
            return;
        }
        renderedSnapshot = signature;
        // Saves the old view's position before clearing it, so the new scroll view can restore it
        // below.
        remember();
        root.removeAllViews();
        if (!current()) {
            root.addView(ReviewPageStyle.label(requireContext(), "审核权限已变化，请切换分组", 14, ReviewPageStyle.MUTED));
            return;
        }
        // Reached only when the signature changed and access is current, so the progress bar,
        // scroll view and body are rebuilt together.
        progress = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ReviewPageStyle.BLUE));
        progress.setVisibility(state.busy ? View.VISIBLE : View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ReviewPageStyle.dp(requireContext(), 2)));
        scroll = new ScrollView(requireContext());
        scroll.setFillViewport(true);
        body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, ReviewPageStyle.dp(requireContext(), 8), 0, ReviewPageStyle.dp(requireContext(), 110));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The loading placeholder shows only on a first load, because once loaded the cached rows
        // stay visible during refreshes; load-more asks for an append.
        body.addView(new FeedbackHistoryView(requireContext(), state.counts, state.rows, selected,
                !state.loaded && state.busy, state.more, this::filter, this::open, () -> load(true, false),
                appeal ? FeedbackHistoryView.Kind.APPEAL_REVIEW : FeedbackHistoryView.Kind.FEEDBACK_REVIEW));
        if (!state.error.isEmpty()) {
            body.addView(ReviewPageStyle.label(requireContext(), state.error, 13, ReviewPageStyle.MUTED));
        }
        // While busy the refresh button shows an updating label and gets a null click, which
        // disables it.
        body.addView(ReviewPageStyle.action(requireContext(), state.busy ? "正在更新…" : "刷新", false,
                state.busy ? null : () -> load(false, true)));
        ScrollView restoredScroll = scroll;
        // Scrolling waits until after layout; the identity check skips the restore if a later
        // render has already replaced the scroll view.
        restoredScroll.post(() -> {
            if (scroll == restoredScroll) {
                restoredScroll.scrollTo(0, state.offset);
            }
        });
    }
}
