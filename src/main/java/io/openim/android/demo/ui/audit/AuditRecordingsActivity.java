/*
 * Lists call recordings for one conversation or room, pages through them with
 * MessageAuditRepository, downloads them with WorkManager and plays finished files through
 * AuditRecordingPlayerService. Every asynchronous result is checked against one of two counters
 * before it touches state: readGeneration for page reads and authorizationGeneration for downloads
 * and playback. Pause, backgrounding, scope changes and projection changes bump these counters, so
 * late callbacks are dropped. A projection change sets projectionPending, and the next reset load
 * re-reads from the head until the fresh pages cover at least as many rows as are already shown.
 * The inner RecordingAdapter keys rows by recordingID and diffs them by JSON snapshot, while each
 * DownloadObservation ties a WorkManager LiveData observer to the generation it was created under.
 */
package io.openim.android.demo.ui.audit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alibaba.fastjson2.JSON;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityAuditRecordingsBinding;
import io.openim.android.demo.databinding.ItemAuditRecordingBinding;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.MessageAuditRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.widget.AppNotice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Needs at least one of EXTRA_CONVERSATION_ID or EXTRA_ROOM_ID to be non-blank after trimming, or
 * onCreate finishes at once; both values are passed unchanged to every recordings request.
 */
public final class AuditRecordingsActivity extends AuditBaseActivity {
    public static final String EXTRA_CONVERSATION_ID =
            "audit_recordings_conversation_id";
    public static final String EXTRA_ROOM_ID =
            "audit_recordings_room_id";

    private final MessageAuditRepository repository =
            MessageAuditRepository.getInstance();
    private final RecordingAdapter adapter =
            new RecordingAdapter();
    /**
     * Last known download percentage (0 to 100) per recordingID. It is written by enqueueDownload
     * and the WorkManager observers; when an ID has no entry, onBindViewHolder checks for a
     * completed file instead.
     */
    private final Map<String, Integer> downloadProgress =
            new HashMap<>();
    /**
     * Recording IDs whose download began from a play tap. A successful download removes the ID and
     * starts playback. The set is cleared on pause, backgrounding, projection change and page
     * invalidation, so a download finishing later will not start playback by itself.
     */
    private final Set<String> playWhenReady =
            new HashSet<>();
    /**
     * At most one live WorkManager observation per recordingID. observeDownload replaces an
     * existing entry, and clearDownloadObservers detaches them all.
     */
    private final Map<String, DownloadObservation>
            downloadObservations = new HashMap<>();
    /**
     * Work IDs whose failure was already shown, so a re-attached observer does not show it again.
     */
    private final Set<UUID> reportedFailures =
            new HashSet<>();
    private String conversationID = "";
    /**
     * The session and endpoint are captured once in onCreate. currentRecordingSession requires
     * both to still match, so a session change or an endpoint switch makes the next check fail and
     * the screen finish.
     */
    private CustomerServiceRepository.AuditSession auditSession;
    private String auditEndpoint;
    /**
     * Starts at -1, so the first non-null stamp delivered by auditScopeChanged counts as a change
     * unless it is itself -1.
     */
    private long visibilityStamp = -1L;
    private long projectionStamp;
    private boolean auditResumed;
    /**
     * IDs returned by authorized page reads. Download and playback are allowed only for IDs in
     * this set, through currentRecordingAuthorization.
     */
    private final Set<String> visibleRecordings =
            new HashSet<>();
    private String roomID = "";
    private ActivityAuditRecordingsBinding view;
    /**
     * A page callback goes ahead only if the readGeneration it captured is still current. Download
     * observers and authorization callbacks use authorizationGeneration in the same way.
     * Incrementing a counter voids every request issued under the old value.
     */
    private long readGeneration;
    private long authorizationGeneration;
    /**
     * Allows only one page read in flight. Any path that bumps readGeneration also resets this
     * flag, because the dropped callback would never clear it.
     */
    private boolean loading;
    private boolean hasMore;
    /**
     * Set by the first successful read and cleared only by invalidateRecordingPage. While it is
     * false, downloads and playback are refused.
     */
    private boolean pageAuthorized;
    private boolean projectionPending;
    /**
     * Keyset cursor for the next append page. It is replaced only by a non-merge page that carries
     * a nextCursor.
     */
    private long cursorCompletedAt;
    private String cursorRecordingID = "";
    /**
     * Runs on the main looper. retry always does a reset load, and it is posted five seconds after
     * a page error that does not end the screen.
     */
    private final Handler retryHandler =
            new Handler(Looper.getMainLooper());
    private final Runnable retry =
            () -> load(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationID = value(
                getIntent().getStringExtra(
                        EXTRA_CONVERSATION_ID));
        roomID = value(
                getIntent().getStringExtra(EXTRA_ROOM_ID));
        // With neither a conversation nor a room there is nothing to query, so the activity ends
        // before any view or observer is set up.
        if (conversationID.isEmpty() && roomID.isEmpty()) {
            finish();
            return;
        }
        AuditRecordingDownloadStore.cleanup(this);
        view = ActivityAuditRecordingsBinding
                .inflate(getLayoutInflater());
        setContentView(view.getRoot());
        // Taken before any load so that each later check compares against the session that was
        // active when the screen opened.
        auditSession =
                CustomerServiceRepository.getInstance()
                        .captureAuditSession();
        auditEndpoint = Constants.getChatTokenUrl();
        // Starts hidden with the loading indicator shown; the list becomes visible only after an
        // authorized page arrives.
        showRecordingContent(false);
        getWindow().setStatusBarColor(ContextCompat.getColor(
                this, R.color.brand_surface));
        view.getRoot().setPadding(
                view.getRoot().getPaddingLeft(),
                SinkHelper.getStatusBarHeight(),
                view.getRoot().getPaddingRight(),
                view.getRoot().getPaddingBottom());
        view.back.setOnClickListener(v -> finish());
        view.list.setLayoutManager(
                new LinearLayoutManager(this));
        view.list.setAdapter(adapter);
        // With no item animator, the frequent notifyItemChanged calls made for download progress
        // redraw rows in place, without change animations.
        view.list.setItemAnimator(null);
        view.list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(
                            RecyclerView recyclerView,
                            int dx, int dy) {
                        LinearLayoutManager layoutManager =
                                (LinearLayoutManager)
                                        recyclerView
                                                .getLayoutManager();
                        // Skips the fetch when the last page has been reached or a read is already
                        // in flight; load also refuses while loading.
                        if (layoutManager == null
                                || !hasMore || loading) {
                            return;
                        }
                        int lastVisible =
                                layoutManager
                                        .findLastVisibleItemPosition();
                        // Fetches the next page once the last visible row is within four of the
                        // end. For example, with 30 rows, position 26 or later triggers
                        // load(false).
                        if (lastVisible >=
                                adapter.getItemCount() - 4) {
                            load(false);
                        }
                    }
                });
        adapter.listener = new RecordingAdapter.Listener() {
            @Override
            public void onPlay(
                    MessageAuditRepository.Recording item) {
                File cached =
                        AuditRecordingDownloadStore
                                .completedFile(
                                        AuditRecordingsActivity
                                                .this,
                                        item.recordingID);
                // A cached file plays at once. Otherwise the ID is marked so that the download
                // observer starts playback when the work succeeds.
                if (cached.isFile()) {
                    play(item, cached);
                    return;
                }
                playWhenReady.add(item.recordingID);
                enqueueDownload(item);
            }

            @Override
            public void onDownload(
                    MessageAuditRepository.Recording item) {
                enqueueDownload(item);
            }
        };
        // A scope change drops all rows and authorization. The reload happens here only while
        // resumed; otherwise onResume does it.
        CustomerServiceRepository.getInstance()
                .auditScopeChanged.observe(this, stamp -> {
                    if (stamp == null
                            || stamp == visibilityStamp) {
                        return;
                    }
                    visibilityStamp = stamp;
                    invalidateRecordingPage();
                    if (auditResumed) {
                        load(true);
                    }
                });
        // Seeded with the current value, so the observer ignores the value LiveData delivers on
        // first attach.
        projectionStamp =
                CustomerServiceRepository.getInstance()
                        .auditProjectionChanged.val();
        CustomerServiceRepository.getInstance()
                .auditProjectionChanged.observe(
                        this, stamp -> {
                            if (stamp == null
                                    || stamp
                                            == projectionStamp) {
                                return;
                            }
                            // Unlike a scope change, this keeps the rows and pageAuthorized.
                            // Bumping both generations drops in-flight reads and download updates,
                            // and projectionPending blocks downloads and playback until a reset
                            // load has re-read the head range.
                            projectionStamp = stamp;
                            readGeneration++;
                            authorizationGeneration++;
                            loading = false;
                            projectionPending = true;
                            playWhenReady.clear();
                            if (auditResumed) {
                                load(true);
                            }
                        });
        // Losing the download capability clears the page, and ends the screen if it is in the
        // foreground. Regaining it while the page is unauthorized and no read is running triggers
        // a reload.
        CustomerServiceRepository.getInstance()
                .capabilities.observe(this, caps -> {
                    if (caps == null
                            || !caps
                                    .canDownloadAuditRecordings()) {
                        invalidateRecordingPage();
                        if (auditResumed) {
                            finish();
                        }
                    } else if (
                            auditResumed
                                    && !pageAuthorized
                                    && !loading) {
                        load(true);
                    }
                });
        // On app backgrounding this voids in-flight work like a projection change, then also
        // cancels a pending retry and hides the content until onResume shows it again.
        AuditAppBackgroundObserver.observe(
                this, () -> {
                    readGeneration++;
                    authorizationGeneration++;
                    loading = false;
                    projectionPending = true;
                    playWhenReady.clear();
                    retryHandler.removeCallbacks(retry);
                    if (view != null) {
                        showRecordingContent(false);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        auditResumed = true;
        // Ends the screen if the session captured in onCreate is no longer current or the chat
        // endpoint has changed.
        if (!currentRecordingSession()) {
            finish();
            return;
        }
        // Content hidden by backgrounding is shown again at once when the page is still
        // authorized, before the refresh returns.
        if (pageAuthorized
                && hasRecordingScope()) {
            showRecordingContent(true);
        }
        load(true);
    }

    @Override
    protected void onPause() {
        // Bumping both generations drops any result that arrives while paused. loading is reset so
        // the load on resume is not blocked by a callback that will now be ignored.
        auditResumed = false;
        readGeneration++;
        authorizationGeneration++;
        loading = false;
        playWhenReady.clear();
        retryHandler.removeCallbacks(retry);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the retry and any other posted work from the main-thread handler, then detaches
        // every WorkManager observer.
        retryHandler.removeCallbacksAndMessages(null);
        clearDownloadObservers();
        super.onDestroy();
    }

    private void showRecordingContent(boolean visible) {
        // INVISIBLE instead of GONE keeps the list laid out while hidden. The empty view appears
        // only when content is shown and there are no rows. Showing does not hide the loading
        // indicator; load does that.
        view.list.setVisibility(
                visible
                        ? View.VISIBLE
                        : View.INVISIBLE);
        view.empty.setVisibility(
                visible
                        && adapter.getItemCount() == 0
                        ? View.VISIBLE
                        : View.GONE);
        if (!visible) {
            view.loading.setVisibility(View.VISIBLE);
        }
    }

    private boolean currentRecordingSession() {
        // True only while the captured session is current, the chat token URL is still the same,
        // and the activity is neither finishing nor destroyed.
        return auditSession != null
                && auditSession.isCurrent()
                && Objects.equals(
                        auditEndpoint,
                        Constants.getChatTokenUrl())
                && !isFinishing()
                && !isDestroyed();
    }

    private boolean hasRecordingScope() {
        CustomerServiceRepository repo =
                CustomerServiceRepository.getInstance();
        CustomerServiceRepository.Capabilities caps =
                repo.capabilities.val();
        // Both the audit visibility switch and the download capability are required; a null
        // capabilities value counts as no scope.
        return repo.auditVisibility.isAuditEnabled()
                && caps != null
                && caps.canDownloadAuditRecordings();
    }

    private boolean currentRecordingRead(long generation) {
        // Used for page results: a read is current only while resumed, under the same
        // readGeneration, and with session and scope intact.
        return auditResumed
                && generation == readGeneration
                && currentRecordingSession()
                && hasRecordingScope();
    }

    private boolean currentRecordingAuthorization(
            long generation, String recordingID) {
        // Stricter than currentRecordingRead. The page must also be authorized, no projection
        // reconcile may be pending, and the recording must come from an authorized page.
        return auditResumed
                && generation == authorizationGeneration
                && pageAuthorized
                && !projectionPending
                && currentRecordingSession()
                && hasRecordingScope()
                && visibleRecordings.contains(recordingID);
    }

    /**
     * Full reset. Rows, visible IDs, pending plays and download observers are dropped, and
     * pageAuthorized is cleared, so the next load shows the loading indicator and replaces the
     * list.
     */
    private void invalidateRecordingPage() {
        readGeneration++;
        authorizationGeneration++;
        pageAuthorized = false;
        loading = false;
        hasMore = false;
        visibleRecordings.clear();
        playWhenReady.clear();
        clearDownloadObservers();
        if (view != null) {
            showRecordingContent(false);
        }
        adapter.submit(new ArrayList<>(), false);
    }

    private void load(boolean reset) {
        // Refuses a second concurrent read, and refuses any read while paused or without a current
        // session and scope.
        if (loading
                || !auditResumed
                || !currentRecordingSession()
                || !hasRecordingScope()) {
            return;
        }
        // A reset over rows that are already authorized keeps them on screen with no spinner and
        // restores the scroll position afterwards.
        boolean preserveProtectedList =
                reset
                        && pageAuthorized
                        && adapter.getItemCount() > 0;
        boolean reconcileProjection =
                reset && projectionPending;
        // Pre-incrementing voids any older read still in flight, and this read's callback compares
        // against the captured value.
        long generation = ++readGeneration;
        loading = true;
        if (reset && !preserveProtectedList) {
            view.loading.setVisibility(View.VISIBLE);
        }
        MessageAuditRepository.Callback<MessageAuditRepository.RecordingPage>
                callback =
                        new MessageAuditRepository.Callback<MessageAuditRepository.RecordingPage>() {
                            @Override
                            public void onSuccess(
                                    MessageAuditRepository.RecordingPage page) {
                                // A stale read changes nothing, not even loading, because whatever
                                // bumped the generation has already reset it.
                                if (!currentRecordingRead(
                                        generation)) {
                                    return;
                                }
                                // The anchor is captured from the current rows before they change,
                                // and it is resolved against the new ID list after the update.
                                LinearLayoutManager layoutManager =
                                        (LinearLayoutManager)
                                                view.list
                                                        .getLayoutManager();
                                int firstVisiblePosition =
                                        layoutManager
                                                .findFirstVisibleItemPosition();
                                View firstVisibleView =
                                        layoutManager
                                                .findViewByPosition(
                                                        firstVisiblePosition);
                                AuditListPosition anchor =
                                        firstVisibleView
                                                == null
                                                        ? null
                                                        : new AuditListPosition(
                                                                adapter
                                                                        .ids(),
                                                                firstVisiblePosition,
                                                                layoutManager
                                                                        .getDecoratedTop(
                                                                                firstVisibleView)
                                                                        - view.list
                                                                                .getPaddingTop(),
                                                                !view.list
                                                                        .canScrollVertically(
                                                                                -1));
                                // A refreshed head page with more behind it is merged
                                // in front of the already loaded rows.
                                boolean mergeHead =
                                        preserveProtectedList
                                                && !reconcileProjection
                                                && page.hasMore;
                                // Only a reconciling read clears the pending flag, which
                                // re-enables downloads and playback for the fresh rows.
                                if (reconcileProjection) {
                                    projectionPending = false;
                                }
                                pageAuthorized = true;
                                showRecordingContent(true);
                                retryHandler.removeCallbacks(
                                        retry);
                                // A merge keeps older rows, so their IDs stay authorized. A plain
                                // reset replaces the list and restarts the set from this page
                                // alone.
                                if (reset
                                        && !mergeHead) {
                                    visibleRecordings
                                            .clear();
                                }
                                // Rows with a null recordingID are skipped here, so they can never
                                // pass currentRecordingAuthorization.
                                for (MessageAuditRepository.Recording
                                        recording :
                                                page.recordings) {
                                    if (recording != null
                                            && recording.recordingID
                                                    != null) {
                                        visibleRecordings.add(
                                                recording.recordingID);
                                    }
                                }
                                loading = false;
                                view.loading.setVisibility(
                                        View.GONE);
                                // For example, rows [A,B,C] merged with a head page [D,A] become
                                // [D,A,B,C].
                                if (mergeHead) {
                                    adapter.mergeHead(
                                            page.recordings);
                                } else {
                                    adapter.submit(
                                            page.recordings,
                                            !reset);
                                }
                                // An anchor taken at the very top scrolls to offset 0, which keeps
                                // the list pinned to its top. The anchor row is restored only if
                                // resolve finds it in the new IDs.
                                if (preserveProtectedList && anchor != null) {
                                    int position = anchor.resolve(adapter.ids());
                                    if (position >= 0) {
                                        layoutManager.scrollToPositionWithOffset(
                                                position,
                                                anchor.atTop ? 0 : anchor.offset);
                                    }
                                }
                                // On a merge, hasMore and the cursor still describe the tail of
                                // the rows already loaded, so they are kept. The head page's
                                // cursor would restart paging right after the head.
                                if (!mergeHead) {
                                    hasMore = page.hasMore;
                                }
                                if (!mergeHead
                                        && page.nextCursor
                                                != null) {
                                    // A page with no nextCursor leaves the previous cursor values
                                    // in place.
                                    cursorCompletedAt =
                                            page.nextCursor
                                                    .getLongValue(
                                                            "cursorCompletedAt");
                                    cursorRecordingID =
                                            value(
                                                    page.nextCursor
                                                            .getString(
                                                                    "cursorRecordingID"));
                                }
                                view.empty.setVisibility(
                                        adapter.getItemCount() == 0
                                                ? View.VISIBLE
                                                : View.GONE);
                                // Runs after visibleRecordings is updated, so observers for IDs
                                // that left the list are dropped and those from an older
                                // generation are re-attached.
                                restoreDownloadObservers();
                            }

                            @Override
                            public void onError(
                                    int code, String message) {
                                if (!currentRecordingRead(
                                        generation)) {
                                    return;
                                }
                                // These codes clear the page and end the screen. Any other error
                                // schedules a reset reload in five seconds, even when the failed
                                // request was an append.
                                if (code == 401
                                        || code == 403
                                        || code == 404
                                        || code == 1002
                                        || code == 1004) {
                                    invalidateRecordingPage();
                                    finish();
                                    return;
                                }
                                loading = false;
                                view.loading.setVisibility(View.GONE);
                                retryHandler.removeCallbacks(retry);
                                retryHandler.postDelayed(retry, 5000);
                            }
                        };
        // The reconcile re-reads at least as many rows as are shown: with 75 rows it gathers at
        // least 75 from the head, in pages of 30. Otherwise a single 30-row page is requested,
        // from the head on reset or after the stored cursor.
        if (reconcileProjection) {
            loadFreshRange(
                    generation,
                    Math.max(30, adapter.getItemCount()),
                    0,
                    "",
                    new MessageAuditRepository.RecordingPage(),
                    new HashSet<>(),
                    callback);
        } else {
            repository.recordings(
                    roomID,
                    conversationID,
                    reset ? 0 : cursorCompletedAt,
                    reset ? "" : cursorRecordingID,
                    30,
                    callback);
        }
    }

    // Re-reads pages from the head until at least target rows are collected,
    // giving up on a repeated or missing cursor or too many pages.
    private void loadFreshRange(
            long generation, int target, long afterCompletedAt, String afterRecordingID,
            MessageAuditRepository.RecordingPage aggregate,
            Set<String> seen, MessageAuditRepository.Callback<MessageAuditRepository.RecordingPage> callback) {
        // aggregate and seen are shared across the recursive calls. Each call fetches 30 rows
        // after the given cursor.
        repository.recordings(roomID, conversationID, afterCompletedAt, afterRecordingID, 30,
                new MessageAuditRepository.Callback<MessageAuditRepository.RecordingPage>() {
                    @Override public void onSuccess(MessageAuditRepository.RecordingPage page) {
                        if (!currentRecordingRead(generation)) return;
                        // Later pages overwrite rows with the same ID. The LinkedHashMap keeps
                        // each ID at the position where it first appeared.
                        LinkedHashMap<String, MessageAuditRepository.Recording> merged = new LinkedHashMap<>();
                        for (MessageAuditRepository.Recording recording : aggregate.recordings) merged.put(recording.recordingID, recording);
                        for (MessageAuditRepository.Recording recording : page.recordings) merged.put(recording.recordingID, recording);
                        aggregate.recordings = new ArrayList<>(merged.values());
                        aggregate.hasMore = page.hasMore;
                        aggregate.nextCursor = page.nextCursor;
                        aggregate.serverTime = page.serverTime;
                        // Done when the server has no more rows or the target is reached; the
                        // aggregate then carries the last page's cursor and hasMore.
                        if (!page.hasMore || aggregate.recordings.size() >= target) {
                            callback.onSuccess(aggregate);
                            return;
                        }
                        long nextAt = page.nextCursor == null
                                ? 0 : page.nextCursor.getLongValue("cursorCompletedAt");
                        String nextID = page.nextCursor == null
                                ? "" : value(page.nextCursor.getString("cursorRecordingID"));
                        // Stops on a blank or repeated cursor or too many pages. With target 75,
                        // seen may hold at most 75/30 + 5 = 7 cursors, so at most eight pages are
                        // fetched. Code 503 then goes to the retry path of load's callback.
                        if (nextID.isEmpty()
                                || !seen.add(nextAt + ":" + nextID)
                                || seen.size() > target / 30 + 5) {
                            callback.onError(503, "录音同步未完成");
                            return;
                        }
                        loadFreshRange(generation, target, nextAt, nextID,
                                aggregate, seen, callback);
                    }
                    // Errors are forwarded unchanged, so load's callback decides whether to finish
                    // or retry.
                    @Override public void onError(int code, String message) {
                        callback.onError(code, message);
                    }
                });
    }

    private void enqueueDownload(
            MessageAuditRepository.Recording recording) {
        // Checks against the current generation, so this in effect checks page authorization, the
        // pending projection, scope and whether the ID is visible.
        if (!currentRecordingAuthorization(
                authorizationGeneration,
                recording.recordingID)) {
            return;
        }
        // The same readiness rule the adapter uses to enable the buttons, checked again here
        // because the expiry time may pass while the row is on screen.
        if (!"complete".equals(recording.status)
                || recording.expired
                || recording.expiresAt
                <= System.currentTimeMillis()) {
            toast("录音尚未完成或已过期");
            return;
        }
        File existing =
                AuditRecordingDownloadStore.completedFile(
                        this, recording.recordingID);
        // A file that is already complete skips WorkManager. The row shows 100 %, and playback
        // starts if the tap came from play.
        if (existing.isFile()) {
            downloadProgress.put(
                    recording.recordingID, 100);
            adapter.updateRecording(recording.recordingID);
            if (playWhenReady.remove(recording.recordingID)) {
                play(recording, existing);
            }
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // These input keys are what AuditRecordingDownloadWorker receives; the expected hash, size
        // and expiry come from the recording row.
        Data input = new Data.Builder()
                .putString("recording_id",
                        recording.recordingID)
                .putString("expected_sha256",
                        recording.sha256)
                .putLong("expected_size",
                        recording.size)
                .putLong("expires_at",
                        recording.expiresAt)
                .build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(
                        AuditRecordingDownloadWorker.class)
                        .setConstraints(constraints)
                        .setInputData(input)
                        .build();
        // One unique work name per recording, the same one observeDownload watches. KEEP ignores a
        // new request while work under that name is still pending or running, so repeated taps do
        // not start duplicate downloads.
        String uniqueName =
                "audit-recording-" + recording.recordingID;
        WorkManager.getInstance(this)
                .enqueueUniqueWork(
                        uniqueName,
                        ExistingWorkPolicy.KEEP,
                        request);
        observeDownload(recording);
    }

    private void observeDownload(
            MessageAuditRepository.Recording recording) {
        // Detaches any earlier observer for this recording, so at most one per ID reports
        // progress.
        DownloadObservation previous = downloadObservations.remove(recording.recordingID);
        if (previous != null) previous.source.removeObserver(previous.observer);
        // The observer captures the current generation and falls silent once it changes, until
        // restoreDownloadObservers re-observes it under the new one.
        long generation = authorizationGeneration;
        androidx.lifecycle.LiveData<java.util.List<WorkInfo>> live =
                WorkManager.getInstance(this)
                        .getWorkInfosForUniqueWorkLiveData(
                                "audit-recording-"
                                        + recording.recordingID);
        Observer<java.util.List<WorkInfo>> observer = infos -> {
            if (!currentRecordingAuthorization(
                    generation,
                    recording.recordingID)
                    || infos == null
                    || infos.isEmpty()) {
                return;
            }
            // Only the last WorkInfo listed for the unique name is used.
            WorkInfo info =
                    infos.get(infos.size() - 1);
            // Reads the "progress" value the worker publishes. A succeeded state counts as 100
            // even when the final progress data holds no value.
            int progress = info.getProgress().getInt(
                    "progress", 0);
            if (info.getState()
                    == WorkInfo.State.SUCCEEDED) {
                progress = 100;
            }
            // The row is rebound only when the stored percentage changes.
            Integer old = downloadProgress.put(recording.recordingID, progress);
            if (!Objects.equals(old, progress)) adapter.updateRecording(recording.recordingID);
            // Playback follows success only when the download was started by a play tap and the
            // completed file exists.
            if (info.getState()
                    == WorkInfo.State.SUCCEEDED
                    && playWhenReady.remove(recording.recordingID)) {
                File completed =
                        AuditRecordingDownloadStore
                                .completedFile(
                                        this,
                                        recording.recordingID);
                if (completed.isFile()) {
                    play(recording, completed);
                }
            } else if (info.getState()
                    == WorkInfo.State.FAILED) {
                playWhenReady.remove(recording.recordingID);
                // Re-attaching an observer delivers the final state again, so each failed work ID
                // is reported only once.
                if (reportedFailures.add(info.getId())) {
                    toast("录音下载失败");
                }
            }
        };
        downloadObservations.put(recording.recordingID,
                new DownloadObservation(recording, generation, live, observer));
        live.observe(this, observer);
    }

    private void restoreDownloadObservers() {
        // Iterates over a copy because observeDownload removes and re-inserts map entries.
        // Observations for IDs no longer listed are detached; those created under an older
        // authorizationGeneration are rebuilt so they report again.
        for (DownloadObservation observation : new ArrayList<>(downloadObservations.values())) {
            String recordingID = observation.recording.recordingID;
            if (!visibleRecordings.contains(recordingID)) {
                observation.source.removeObserver(observation.observer);
                downloadObservations.remove(recordingID);
            } else if (observation.generation != authorizationGeneration) {
                observeDownload(observation.recording);
            }
        }
    }

    private void clearDownloadObservers() {
        for (DownloadObservation observation : downloadObservations.values()) observation.source.removeObserver(observation.observer);
        downloadObservations.clear();
    }

    private void play(
            MessageAuditRepository.Recording recording,
            File file) {
        // The generation is captured before the server round trip, so a pause or invalidation
        // during it drops the result.
        long generation = authorizationGeneration;
        if (!currentRecordingAuthorization(
                generation,
                recording.recordingID)) {
            return;
        }
        // The local file plays only after the server grants download authorization for this
        // recording ID.
        repository.authorizeDownload(
                recording.recordingID,
                new MessageAuditRepository.Callback<MessageAuditRepository.DownloadAuthorization>() {
                    @Override
                    public void onSuccess(
                            MessageAuditRepository.DownloadAuthorization authorization) {
                        if (!currentRecordingAuthorization(
                                generation,
                                recording.recordingID)) {
                            return;
                        }
                        // A missing or empty token is treated like a temporary failure: the user
                        // is notified and the page stays.
                        if (authorization == null
                                || authorization.downloadToken == null
                                || authorization.downloadToken.isEmpty()) {
                            toast("暂时无法播放录音，请稍后重试");
                            return;
                        }
                        String title = recording.userA
                                + " ↔ "
                                + recording.userB;
                        AuditRecordingPlayerService.play(
                                AuditRecordingsActivity.this,
                                file,
                                title,
                                recording.conversationID);
                    }

                    @Override
                    public void onError(
                            int code, String message) {
                        if (!currentRecordingAuthorization(
                                generation,
                                recording.recordingID)) {
                            return;
                        }
                        // These codes, and -1, count as temporary and only show a notice. Any
                        // other error clears the page and ends the screen.
                        if (code == -1
                                || code == 408
                                || code == 429
                                || code == 500
                                || code == 502
                                || code == 503
                                || code == 504) {
                            toast("暂时无法播放录音，请稍后重试");
                            return;
                        }
                        invalidateRecordingPage();
                        finish();
                    }
                });
    }

    private void toast(String message) {
        // A blank message falls back to a generic notice.
        AppNotice.makeText(
                this,
                TextUtils.isEmpty(message)
                        ? "操作失败，请稍后重试"
                        : message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns a null string into an empty one and trims it, so later isEmpty checks cover blank
     * input too.
     */
    private static String value(String raw) {
        return raw == null ? "" : raw.trim();
    }

    private static final class RecordingHolder
            extends RecyclerView.ViewHolder {
        final ItemAuditRecordingBinding view;

        RecordingHolder(
                ItemAuditRecordingBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }

    /**
     * An inner class, so binding can read downloadProgress and use the activity as a Context.
     */
    private final class RecordingAdapter
            extends RecyclerView.Adapter<RecordingHolder> {
        interface Listener {
            void onPlay(
                    MessageAuditRepository.Recording item);

            void onDownload(
                    MessageAuditRepository.Recording item);
        }

        private Listener listener;
        private final List<MessageAuditRepository.Recording>
                rows = new ArrayList<>();
        /**
         * The JSON serialization of each row, keyed by recordingID, as of the last apply. Because
         * strings are stored, a row object changed in place is still detected as different.
         */
        private final Map<String, String> contentSnapshots = new HashMap<>();

        /**
         * In append mode, each incoming item replaces any row with the same ID and moves to the
         * end. Rows [A,B] with items [B,C] become [A,B,C]; without append the result is [B,C].
         */
        void submit(List<MessageAuditRepository.Recording> items, boolean append) {
            List<MessageAuditRepository.Recording> next = append ? new ArrayList<>(rows) : new ArrayList<>();
            if (items != null) {
                for (MessageAuditRepository.Recording item : items) {
                    next.removeIf(row -> Objects.equals(row.recordingID, item.recordingID));
                    next.add(item);
                }
            }
            apply(next);
        }

        /**
         * Head rows come first, then the existing rows whose IDs are not in the head.
         */
        void mergeHead(List<MessageAuditRepository.Recording> items) {
            LinkedHashMap<String, MessageAuditRepository.Recording> next = new LinkedHashMap<>();
            if (items != null) for (MessageAuditRepository.Recording item : items) {
                next.put(item.recordingID, item);
            }
            for (MessageAuditRepository.Recording row : rows) next.putIfAbsent(row.recordingID, row);
            apply(new ArrayList<>(next.values()));
        }

        /**
         * Diffs the previous rows against the new ones, then swaps in the new rows and snapshots
         * before dispatching the updates, so the adapter already holds the new list when
         * notifications arrive.
         */
        private void apply(List<MessageAuditRepository.Recording> next) {
            List<MessageAuditRepository.Recording> previous = new ArrayList<>(rows);
            Map<String, String> nextContent = new HashMap<>();
            for (MessageAuditRepository.Recording row : next) {
                nextContent.put(row.recordingID, JSON.toJSONString(row));
            }
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return previous.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldItem, int newItem) {
                    return Objects.equals(previous.get(oldItem).recordingID, next.get(newItem).recordingID);
                }
                @Override public boolean areContentsTheSame(int oldItem, int newItem) {
                    return Objects.equals(contentSnapshots.get(previous.get(oldItem).recordingID),
                            nextContent.get(next.get(newItem).recordingID));
                }
            });
            rows.clear();
            rows.addAll(next);
            contentSnapshots.clear();
            contentSnapshots.putAll(nextContent);
            diff.dispatchUpdatesTo(this);
        }

        /**
         * Rebinds the first row with this ID; an ID that is not listed is ignored.
         */
        void updateRecording(String recordingID) {
            for (int i = 0; i < rows.size(); i++) {
                if (Objects.equals(rows.get(i).recordingID, recordingID)) {
                    notifyItemChanged(i);
                    return;
                }
            }
        }

        List<String> ids() {
            List<String> result = new ArrayList<>();
            for (MessageAuditRepository.Recording row : rows) result.add(row.recordingID);
            return result;
        }

        @Override
        public RecordingHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            return new RecordingHolder(
                    ItemAuditRecordingBinding.inflate(
                            LayoutInflater.from(
                                    parent.getContext()),
                            parent,
                            false));
        }

        @Override
        public void onBindViewHolder(
                RecordingHolder holder, int position) {
            MessageAuditRepository.Recording item =
                    rows.get(position);
            holder.view.title.setText(
                    item.userA + " ↔ " + item.userB);
            // Start time and duration share one line, and the expiry appears on a second line only
            // when expiresAt is positive.
            String startedText = item.startedAt <= 0
                    ? ""
                    : new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale.getDefault())
                            .format(new Date(item.startedAt));
            if (item.durationSeconds > 0) {
                startedText += " · "
                        + durationText(item.durationSeconds);
            }
            String expiredText = item.expiresAt <= 0
                    ? ""
                    : "\n有效期至 "
                    + new SimpleDateFormat(
                            "MM-dd HH:mm",
                            Locale.getDefault())
                    .format(new Date(item.expiresAt));
            holder.view.detail.setText(
                    startedText + expiredText);
            holder.view.status.setText(
                    statusText(item));
            // Evaluated at bind time, so a row that expires while shown stays enabled until it is
            // rebound; enqueueDownload checks the rule again.
            boolean ready = "complete".equals(item.status)
                    && !item.expired
                    && item.expiresAt
                            > System.currentTimeMillis();
            holder.view.play.setEnabled(ready);
            holder.view.download.setEnabled(ready);
            holder.view.play.setAlpha(ready ? 1.0f : 0.45f);
            holder.view.download.setAlpha(ready ? 1.0f : 0.45f);
            // Without a recorded percentage, an existing completed file counts as 100 and anything
            // else as 0.
            int progress = downloadProgress.containsKey(item.recordingID)
                    ? downloadProgress.get(item.recordingID)
                    : AuditRecordingDownloadStore
                            .completedFile(AuditRecordingsActivity.this, item.recordingID)
                            .isFile()
                            ? 100
                            : 0;
            // The bar appears only between 1 and 99. The button text switches between a done
            // label, the percentage and a download label.
            holder.view.progress.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
            holder.view.progress.setProgress(progress);
            holder.view.download.setText(progress == 100 ? "已下载" : progress > 0 ? progress + "%" : "下载");
            holder.view.play.setOnClickListener(
                    v -> {
                        if (listener != null) {
                            listener.onPlay(item);
                        }
                    });
            holder.view.download.setOnClickListener(
                    v -> {
                        if (listener != null) {
                            listener.onDownload(item);
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        private String statusText(
                MessageAuditRepository.Recording item) {
            // Expiry overrides every other status. Status values not listed are shown as they
            // come.
            if (item.expired
                    || "expired".equals(item.status)) {
                return "已过期";
            }
            switch (item.status) {
                case "requested":
                    return "等待录音";
                case "starting":
                    return "启动中";
                case "active":
                    return "录音中";
                case "stopping":
                    return "处理中";
                case "complete":
                    return "可播放";
                case "failed":
                    return "录音失败";
                default:
                    return item.status;
            }
        }

        private String durationText(long seconds) {
            // For example, 125 seconds gives 2 minutes and 5 seconds, and 59 seconds shows seconds
            // alone.
            long minutes = seconds / 60;
            long rest = seconds % 60;
            return (minutes > 0
                            ? minutes + "分"
                            : "")
                    + rest
                    + "秒";
        }
    }

    /**
     * Holds what is needed to detach an observer and rebuild it for the same recording under a
     * newer generation.
     */
    private static final class DownloadObservation {
        final MessageAuditRepository.Recording recording;
        final long generation;
        final LiveData<List<WorkInfo>> source;
        final Observer<List<WorkInfo>> observer;

        DownloadObservation(
                MessageAuditRepository.Recording recording,
                long generation,
                LiveData<List<WorkInfo>> source,
                Observer<List<WorkInfo>> observer) {
            this.recording = recording;
            this.generation = generation;
            this.source = source;
            this.observer = observer;
        }
    }
}
