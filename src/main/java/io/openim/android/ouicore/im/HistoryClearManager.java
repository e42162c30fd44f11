/*
 * Tracks a history-clear floor per conversation for the signed-in account and uses it to hide or
 * delete messages and call records that fall below that floor. Floors arrive from business
 * notifications, scoped responses and a paged server sync. Each one is merged into the in-memory
 * map, saved as JSON with any cleanup cursor, and announced to listeners. Filtering calls remember
 * each message's seq by client and server ID, so a later check of the same message can use the
 * highest seq seen. Each floor drives a cleanup job that pages local history, deletes rejected
 * messages and saves its position so the next start resumes there. A generation counter, bumped
 * whenever the user or session changes, makes every queued callback first check that it still
 * belongs to the current account.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HistoryClearManager {
    /**
     * Receives the IDs of conversations whose floor changed or whose local messages or calls were
     * removed; called from a posted task under the manager lock.
     */
    public interface Listener {
        void onHistoryClearsChanged(Set<String> conversationIDs);
    }

    public static final boolean RETENTION_BOUNDARY_READY = true;

    static final int PAGE_SIZE = 100;
    /**
     * Upper bound on server pages per sync; reaching it ends the sync as incomplete, so a server
     * that keeps reporting hasMore cannot loop forever.
     */
    static final int MAX_SYNC_PAGES = 1_000;
    /**
     * Fetch requests one cleanup job may make before it stops unfinished; its cursor stays saved,
     * so the next start continues from there.
     */
    static final int MAX_CLEANUP_PAGES = 100;
    /**
     * Cap on remembered identities; a message can add two, one client and one server ID.
     */
    private static final int MAX_IDENTITIES = 20_000;

    private final Runtime runtime;
    /**
     * Current floor per conversation; insertion order sets the order persist writes them.
     */
    private final Map<String, HistoryClearPolicy.Floor> floors = new LinkedHashMap<>();
    /**
     * Highest seq seen per identity key; insertion-ordered so rememberID evicts the
     * oldest-inserted keys first, and re-putting an existing key does not move it.
     */
    private final LinkedHashMap<String, Long> sequences = new LinkedHashMap<>();
    /**
     * At most one running cleanup job per conversation; callbacks of a job that is no longer the
     * mapped one do nothing.
     */
    private final Map<String, Cleanup> cleanups = new HashMap<>();
    /**
     * Resume position of each conversation's cleanup, saved next to its floor; it is the same
     * object the running job advances.
     */
    private final Map<String, LocalCursor> cleanupCursors = new HashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks waiting for the running sync to end; finishSync posts all of them together.
     */
    private final List<Runnable> completions = new ArrayList<>();
    private String account = "";
    private String session = "";
    /**
     * Bumped by clearSession; async work captures it and does nothing once it no longer matches.
     */
    private long generation;
    private boolean syncing;
    private boolean lastSyncSuccessful;
    /**
     * False after a failed save or unreadable stored data; while false, no new cleanup starts and
     * a sync cannot report success.
     */
    private boolean persistenceHealthy = true;

    /**
     * Platform operations the manager depends on: user and session identity, storage of the floor
     * JSON, server sync, local history and deletion, a task poster and a warning sink. Every
     * callback handler here re-enters the manager lock before touching state.
     */
    interface Runtime {
        String userID();

        String sessionIdentity();

        String conversationID(Message message, String account);

        String load(String account);

        boolean save(String account, String json);

        /**
         * Returns a count; a positive count makes startCleanup notify listeners for that
         * conversation. The default returns 0.
         */
        default int cleanupCalls(String account, HistoryClearPolicy.Floor floor) {
            return 0;
        }

        /**
         * Fetches the clears that follow the given conversation ID, empty for the first page; the
         * response must carry errCode 0 and data holding clears, hasMore and
         * nextAfterConversationID.
         */
        void sync(String afterConversationID, Callback<JSONObject> callback);

        /**
         * Loads one page of local history, using the cursor's page number and its beforeSeconds
         * bound; a null page or null message list counts as failure.
         */
        void history(String conversationID, int page, int beforeSeconds,
                     Callback<Page> callback);

        void cancelNotification(String conversationID, Message message);

        void deleteLocal(String conversationID, Message message,
                         Callback<Void> callback);

        /**
         * Every follow-up step goes through this, so each runs as its own task that re-locks and
         * re-checks the generation.
         */
        void post(Runnable task);

        void warning(String message);
    }

    interface Callback<T> {
        void success(T value);

        void failure();
    }

    /**
     * One page of local history; end marks the last page, which lets a page with nothing to delete
     * complete the cleanup.
     */
    static final class Page {
        final List<Message> messages;
        final boolean end;

        Page(List<Message> messages, boolean end) {
            this.messages = messages;
            this.end = end;
        }
    }

    public static HistoryClearManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Package-private so another Runtime can be supplied; the singleton uses Holder's.
     */
    HistoryClearManager(Runtime runtime) {
        this.runtime = runtime;
    }

    /**
     * Null and duplicates are ignored; the copy-on-write list lets notifyChanged iterate while
     * listeners are added or removed.
     */
    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Resets state first if the user or session changed; callers hand the value back to
     * applyScopedResponse or isAccountGenerationCurrent after async work.
     */
    public synchronized long captureAccountGeneration() {
        ensureAccount();
        return generation;
    }

    /**
     * True only while the same account is signed in as when expected was captured; an empty
     * account is never current, so nothing queued while signed out runs.
     */
    public synchronized boolean isAccountGenerationCurrent(long expected) {
        ensureAccount();
        return expected == generation && !account.isEmpty();
    }

    /**
     * Drops all in-memory state and bumps the generation so pending callbacks and queued tasks
     * discard themselves; stored floors stay and are reloaded by ensureAccount, and
     * persistenceHealthy is left unchanged.
     */
    public synchronized void clearSession() {
        generation++;
        account = "";
        session = "";
        floors.clear();
        sequences.clear();
        cleanups.clear();
        cleanupCursors.clear();
        completions.clear();
        syncing = false;
        lastSyncSuccessful = false;
    }

    /**
     * Returns false only when detail has no business payload; otherwise the notification counts as
     * handled even if it yields no floor for this account.
     */
    public synchronized boolean handleBusinessNotification(String detail) {
        JSONObject business = HistoryClearPolicy.businessPayload(detail);
        if (null == business) return false;
        ensureAccount();
        HistoryClearPolicy.Floor floor =
                HistoryClearPolicy.notificationFloor(business, account);
        if (null != floor) applyFloor(floor);
        return true;
    }

    public synchronized void applyScopedResponse(JSONObject response) {
        ensureAccount();
        applyScopedResponse(response, generation);
    }

    /**
     * Applies the floor only if no account or session switch happened since expectedGeneration was
     * captured.
     */
    public synchronized void applyScopedResponse(JSONObject response,
                                                 long expectedGeneration) {
        if (!isAccountGenerationCurrent(expectedGeneration)) return;
        HistoryClearPolicy.Floor floor =
                HistoryClearPolicy.scopedFloor(response, account);
        if (null != floor) applyFloor(floor);
    }

    public synchronized HistoryClearPolicy.Floor getFloor(String conversationID) {
        ensureAccount();
        return floors.get(conversationID);
    }

    /**
     * Records the message's seq under its IDs before deciding, so this and later checks of the
     * same message use the highest seq seen.
     */
    public synchronized boolean shouldKeep(String conversationID,
                                           Message message) {
        ensureAccount();
        remember(conversationID, message);
        return keep(conversationID, message);
    }

    /**
     * A null message is checked with an empty conversation ID.
     */
    public synchronized boolean shouldKeep(Message message) {
        ensureAccount();
        return shouldKeep(null == message ? "" :
                runtime.conversationID(message, account), message);
    }

    /**
     * The conversation comes from a synthetic single-chat message sent by this account to the
     * record's user, and the call's end bound from its date, duration and whether failedState is
     * positive; a null item is never kept.
     */
    public synchronized boolean shouldKeep(CallHistory item) {
        ensureAccount();
        if (null == item) return false;
        Message message = new Message();
        // Single chat session type
        message.setSessionType(1);
        message.setSendID(account);
        message.setRecvID(item.getUserID());
        String conversationID =
                runtime.conversationID(message, account);
        return HistoryClearPolicy.shouldKeepCall(
                floors.get(conversationID),
                HistoryClearPolicy.legacyCallEndUpperBound(
                        item.getDate(), item.getDuration(),
                        item.getFailedState() > 0),
                false);
    }

    /**
     * Filters in place; every message is remembered before any is tested, so a later copy with a
     * higher seq also decides earlier copies.
     */
    public synchronized void applyToMessages(String conversationID,
                                             List<Message> messages) {
        ensureAccount();
        if (null == messages) return;
        for (Message message : messages) remember(conversationID, message);
        messages.removeIf(message ->
                !keep(conversationID, message));
    }

    /**
     * Derives each message's own conversation ID; null entries are removed.
     */
    public synchronized void applyToMessages(List<Message> messages) {
        ensureAccount();
        if (null == messages) return;
        for (Message message : messages) {
            if (null != message) remember(
                    runtime.conversationID(message, account), message);
        }
        messages.removeIf(message -> null == message ||
                !keep(runtime.conversationID(message, account), message));
    }

    public void syncFromServer() {
        syncFromServer(null);
    }

    /**
     * With no signed-in user it returns without queuing completion; while a sync runs, completion
     * just waits for that sync to end.
     */
    public synchronized void syncFromServer(Runnable completion) {
        ensureAccount();
        if (account.isEmpty()) return;
        if (null != completion) completions.add(completion);
        if (syncing) return;
        syncing = true;
        lastSyncSuccessful = false;
        syncPage(generation, "", 0);
    }

    /**
     * True only if the last finished sync read every page and its floors were saved.
     */
    public synchronized boolean wasLastSyncSuccessful() {
        ensureAccount();
        return lastSyncSuccessful;
    }

    /**
     * Requests one page and chains the next through runtime.post; a page that returns after an
     * account switch is dropped by the generation check.
     */
    private void syncPage(long expected, String cursor, int pageCount) {
        if (!isAccountGenerationCurrent(expected)) return;
        if (pageCount >= MAX_SYNC_PAGES) {
            finishSync(expected, false);
            return;
        }
        try {
            runtime.sync(cursor, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject object) {
                    synchronized (HistoryClearManager.this) {
                        if (!isAccountGenerationCurrent(expected)) return;
                        try {
                            // A response without errCode 0 ends the sync as incomplete; floors
                            // from earlier pages stay applied.
                            if (null == object || !Long.valueOf(0L).equals(
                                    HistoryClearPolicy.integer(object.get("errCode")))) {
                                finishSync(expected, false);
                                return;
                            }
                            JSONObject data =
                                    HistoryClearPolicy.object(object.get("data"));
                            // Each field must have the exact JSON type; a missing or mistyped
                            // field fails the sync.
                            if (null == data || !(data.get("clears") instanceof JSONArray)
                                    || !(data.get("hasMore") instanceof Boolean)
                                    || !(data.get("nextAfterConversationID") instanceof String)) {
                                finishSync(expected, false);
                                return;
                            }
                            // Floors are collected first and applied only if every entry parses,
                            // so one bad entry leaves this whole page unapplied.
                            List<HistoryClearPolicy.Floor> received = new ArrayList<>();
                            for (Object item : data.getJSONArray("clears")) {
                                HistoryClearPolicy.Floor floor =
                                        HistoryClearPolicy.parseFloor(item);
                                if (null == floor) {
                                    finishSync(expected, false);
                                    return;
                                }
                                received.add(floor);
                            }
                            applyFloors(received);
                            if (!data.getBooleanValue("hasMore")) {
                                finishSync(expected, true);
                                return;
                            }
                            String next = data.getString("nextAfterConversationID");
                            // Another page is requested only if this one had clears and the next
                            // cursor sorts strictly after the current one; e.g. cursor "b" with
                            // next "a" or "b" stops the sync, so the sync cannot circle back.
                            if (received.isEmpty() ||
                                    next.compareTo(cursor) <= 0) {
                                finishSync(expected, false);
                                return;
                            }
                            // The next page runs as a separate posted task under the lock, with
                            // pageCount one higher.
                            runtime.post(() -> {
                                synchronized (HistoryClearManager.this) {
                                    syncPage(expected, next, pageCount + 1);
                                }
                            });
                        } catch (RuntimeException ignored) {
                            // Unexpected parse errors also end the sync as incomplete.
                            finishSync(expected, false);
                        }
                    }
                }

                @Override
                public void failure() {
                    synchronized (HistoryClearManager.this) {
                        finishSync(expected, false);
                    }
                }
            });
        } catch (RuntimeException ignored) {
            finishSync(expected, false);
        }
    }

    /**
     * Records the result, posts each queued completion guarded by the generation, then offers
     * cleanup for every known floor whether or not the sync succeeded.
     */
    private void finishSync(long expected, boolean complete) {
        if (!isAccountGenerationCurrent(expected)) return;
        syncing = false;
        // A complete sync still reports failure while persistence is unhealthy.
        lastSyncSuccessful = complete && persistenceHealthy;
        if (!lastSyncSuccessful) {
            runtime.warning("History clear sync incomplete; known floors retained");
        }
        // Completions are copied and cleared before posting, so ones queued for a later sync wait
        // for that sync.
        List<Runnable> work = new ArrayList<>(completions);
        completions.clear();
        for (Runnable task : work) postGuarded(expected, task);
        for (String conversationID : new ArrayList<>(floors.keySet())) {
            startCleanup(conversationID);
        }
    }

    private void applyFloor(HistoryClearPolicy.Floor floor) {
        applyFloors(Collections.singletonList(floor));
    }

    /**
     * Merges each update into the stored floor via Floor.merge, saves and notifies only for
     * conversations that changed, then offers every updated conversation to startCleanup.
     */
    private void applyFloors(List<HistoryClearPolicy.Floor> updates) {
        Set<String> changed = new HashSet<>();
        for (HistoryClearPolicy.Floor update : updates) {
            HistoryClearPolicy.Floor current = floors.get(update.conversationID);
            HistoryClearPolicy.Floor merged = null == current ? update : current.merge(update);
            if (!merged.equals(current)) {
                // The floor changed: drop the saved cursor so cleanup
                // starts over against the merged floor.
                floors.put(update.conversationID, merged);
                cleanupCursors.remove(update.conversationID);
                changed.add(update.conversationID);
            }
        }
        // Also saves when the store is unhealthy, so any later update retries a failed save.
        if (!changed.isEmpty() || !persistenceHealthy) persist();
        if (!changed.isEmpty()) notifyChanged(changed);
        // Unchanged floors are offered too, so a conversation with a known floor is cleaned again;
        // startCleanup ignores conversations with a running job.
        for (HistoryClearPolicy.Floor floor : updates) {
            startCleanup(floor.conversationID);
        }
    }

    /**
     * Only messages with a non-empty conversation ID and a positive seq are remembered.
     */
    private void remember(String conversationID, Message message) {
        if (HistoryClearPolicy.empty(conversationID)
                || null == message || message.getSeq() <= 0) {
            return;
        }
        rememberID(conversationID, "c", message.getClientMsgID(), message.getSeq());
        rememberID(conversationID, "s", message.getServerMsgID(), message.getSeq());
    }

    /**
     * The length prefix keeps the conversation part unambiguous: conversation "ab", kind "c", id
     * "x1" gives "2:abcx1", which no other conversation yields for that kind and id.
     */
    private String identity(String conversationID, String kind, String id) {
        return conversationID.length() + ":" + conversationID + kind + id;
    }

    private void rememberID(String conversationID, String kind, String id, long seq) {
        if (HistoryClearPolicy.empty(id)) return;
        String key = identity(conversationID, kind, id);
        // Keeps the highest seq for the identity; a later copy with a lower seq never lowers it.
        sequences.put(key, Math.max(seq, sequences.getOrDefault(key, 0L)));
        // Evicts oldest-inserted keys until the cap holds; an evicted message is judged with seq 0
        // until it is seen again.
        while (sequences.size() > MAX_IDENTITIES) {
            sequences.remove(sequences.keySet().iterator().next());
        }
    }

    /**
     * Takes the larger of the seqs remembered for the client ID and the server ID; with neither
     * known, a null message or an empty conversation ID, the policy gets 0.
     */
    private boolean keep(String conversationID, Message message) {
        long sequence = 0;
        if (null != message && !HistoryClearPolicy.empty(conversationID)) {
            long client = HistoryClearPolicy.empty(message.getClientMsgID()) ? 0 :
                    sequences.getOrDefault(identity(conversationID, "c",
                            message.getClientMsgID()), 0L);
            long server = HistoryClearPolicy.empty(message.getServerMsgID()) ? 0 :
                    sequences.getOrDefault(identity(conversationID, "s",
                            message.getServerMsgID()), 0L);
            sequence = Math.max(client, server);
        }
        return HistoryClearPolicy.shouldKeep(
                floors.get(conversationID), message, sequence);
    }

    private void notifyChanged(String conversationID) {
        notifyChanged(Collections.singleton(conversationID));
    }

    /**
     * The set is copied so later changes by the caller do not reach listeners; delivery runs as a
     * posted task under the manager lock.
     */
    private void notifyChanged(Set<String> conversationIDs) {
        long expected = generation;
        Set<String> copy = Collections.unmodifiableSet(new HashSet<>(conversationIDs));
        postGuarded(expected, () -> {
            for (Listener listener : listeners) {
                // Re-checked before each listener, because a listener running under the lock can
                // cause an account switch that makes the rest stale.
                if (!isAccountGenerationCurrent(expected)) return;
                try {
                    listener.onHistoryClearsChanged(copy);
                } catch (RuntimeException ignored) {
                    // A throwing listener is reported and the remaining listeners still run.
                    runtime.warning("History clear listener failed");
                }
            }
        });
    }

    /**
     * Runs runnable later under the manager lock, and only if the generation still equals
     * expected.
     */
    private void postGuarded(long expected, Runnable runnable) {
        runtime.post(() -> {
            synchronized (HistoryClearManager.this) {
                if (isAccountGenerationCurrent(expected)) runnable.run();
            }
        });
    }

    /**
     * Resets and reloads when the runtime's user ID or session identity differs from the cached
     * pair, nulls counting as empty strings; public entry points call it first, so a switch is
     * noticed at the next call.
     */
    private void ensureAccount() {
        String user = Objects.toString(runtime.userID(), "");
        String current = Objects.toString(runtime.sessionIdentity(), "");
        if (account.equals(user) && session.equals(current)) return;
        clearSession();
        account = user;
        session = current;
        persistenceHealthy = true;
        // Signed out: nothing is loaded, and the empty account keeps every generation check false.
        if (user.isEmpty()) return;
        try {
            String raw = runtime.load(account);
            // No stored data means no floors, with persistence still healthy.
            if (HistoryClearPolicy.empty(raw)) return;
            JSONArray stored = JSON.parseArray(raw);
            for (Object item : stored) {
                HistoryClearPolicy.Floor floor = HistoryClearPolicy.parseFloor(item);
                if (null == floor) {
                    // Skip the unreadable entry and keep reading the rest.
                    persistenceHealthy = false;
                    continue;
                }
                // Duplicate entries for one conversation are merged rather than overwritten.
                HistoryClearPolicy.Floor existing = floors.get(floor.conversationID);
                floors.put(floor.conversationID,
                        null == existing ? floor : existing.merge(floor));
                JSONObject object = HistoryClearPolicy.object(item);
                Long page = HistoryClearPolicy.integer(object.get("cleanupPage"));
                Long beforeSeconds =
                        HistoryClearPolicy.integer(object.get("cleanupBeforeSeconds"));
                // A stored cursor is restored only when both values lie in 1..Integer.MAX_VALUE;
                // otherwise cleanup starts a fresh pass.
                if (page != null && page > 0 && page <= Integer.MAX_VALUE &&
                        beforeSeconds != null && beforeSeconds > 0 &&
                        beforeSeconds <= Integer.MAX_VALUE) {
                    cleanupCursors.put(floor.conversationID,
                            new LocalCursor(page.intValue(), beforeSeconds.intValue()));
                }
            }
        } catch (RuntimeException ignored) {
            // A parse failure marks persistence unhealthy, which blocks cleanup until a save
            // succeeds; floors read before the failure are kept.
            persistenceHealthy = false;
            runtime.warning("History clear cache unreadable; server resync required");
        }
    }

    /**
     * Writes every floor, with its cleanup cursor if it has one, as one JSON array; the save
     * result sets persistenceHealthy.
     */
    private void persist() {
        JSONArray stored = new JSONArray();
        for (HistoryClearPolicy.Floor floor : floors.values()) {
            JSONObject object = floor.toJson();
            LocalCursor cursor =
                    cleanupCursors.get(floor.conversationID);
            if (null != cursor) {
                object.put("cleanupPage", cursor.page);
                object.put("cleanupBeforeSeconds", cursor.beforeSeconds);
            }
            stored.add(object);
        }
        try {
            persistenceHealthy =
                    runtime.save(account, stored.toJSONString());
        } catch (RuntimeException ignored) {
            persistenceHealthy = false;
        }
        if (!persistenceHealthy) runtime.warning("History clear floor persistence failed");
    }

    /**
     * Cleanup position: page starts at 1 and advances past pages with nothing to delete;
     * beforeSeconds is sent with every page request of the pass.
     */
    private static final class LocalCursor {
        int page;
        final int beforeSeconds;

        LocalCursor(int page, int beforeSeconds) {
            this.page = page;
            this.beforeSeconds = beforeSeconds;
        }
    }

    /**
     * The singleton is created on the first getInstance call.
     */
    private static final class Holder {
        static final HistoryClearManager INSTANCE =
                new HistoryClearManager(new HistoryClearAndroid());
    }

    /**
     * One cleanup pass over a conversation; it snapshots the floor and generation at creation and
     * shares its cursor with cleanupCursors, so page advances are saved by persist.
     */
    private final class Cleanup {
        final String id;
        final long expected = generation;
        final HistoryClearPolicy.Floor floor;
        final LocalCursor cursor;
        /**
         * Messages to delete from the current page, unique by client message ID.
         */
        final List<Message> candidates = new ArrayList<>();
        final Set<String> candidateIDs = new HashSet<>();
        int pages;
        int index;
        int deleted;
        boolean deletionFailed;
        /**
         * Serialized candidate IDs of the last deleting round; reset to empty after a page with
         * nothing to delete.
         */
        String previousDeletedPage = "";

        Cleanup(String conversationID) {
            id = conversationID;
            floor = floors.get(conversationID);
            // Reuses a saved cursor; otherwise starts at page 1 bounded one second past now,
            // capped at Integer.MAX_VALUE, e.g. 5,000 ms gives 6.
            cursor = cleanupCursors.computeIfAbsent(id,
                    ignored -> new LocalCursor(1,
                            (int) Math.min(Integer.MAX_VALUE,
                                    System.currentTimeMillis() / 1000 + 1)));
        }
    }

    /**
     * Only while its generation is current and it is still the registered job for its
     * conversation, so a replaced or finished job's callbacks do nothing.
     */
    private boolean active(Cleanup job) {
        return isAccountGenerationCurrent(job.expected) &&
                cleanups.get(job.id) == job;
    }

    /**
     * Starts at most one job per conversation, and only with healthy persistence and a known
     * floor.
     */
    private void startCleanup(String conversationID) {
        if (!persistenceHealthy) return;
        if (cleanups.containsKey(conversationID) ||
                !floors.containsKey(conversationID)) {
            return;
        }
        Cleanup job = new Cleanup(conversationID);
        cleanups.put(conversationID, job);
        // The cursor is saved before any deletion; if that save fails the job is dropped, so no
        // deletion runs without a saved resume point.
        persist();
        if (!persistenceHealthy) {
            cleanups.remove(conversationID);
            return;
        }
        postGuarded(job.expected, () -> {
            if (!persistenceHealthy) {
                finishCleanup(job, false);
                return;
            }
            try {
                // Call records are handled first; a failure here is only reported and message
                // cleanup still runs.
                if (runtime.cleanupCalls(account, job.floor) > 0) {
                    notifyChanged(conversationID);
                }
            } catch (RuntimeException ignored) {
                runtime.warning("Bounded call history cleanup failed");
            }
            fetchCleanup(job);
        });
    }

    private void fetchCleanup(Cleanup job) {
        if (!active(job)) return;
        // Counts every fetch, including re-fetches of the same page after deletions, so a job
        // stops after 100 requests.
        if (++job.pages > MAX_CLEANUP_PAGES) {
            finishCleanup(job, false);
            return;
        }
        job.candidates.clear();
        job.candidateIDs.clear();
        job.index = 0;
        job.deletionFailed = false;
        try {
            runtime.history(job.id, job.cursor.page, job.cursor.beforeSeconds,
                    new Callback<Page>() {
                @Override
                public void success(Page page) {
                    synchronized (HistoryClearManager.this) {
                        if (!active(job)) return;
                        if (null == page || null == page.messages) {
                            finishCleanup(job, false);
                            return;
                        }
                        // All messages are remembered first, so keep sees the highest seq among
                        // copies on this page.
                        for (Message message : page.messages) remember(job.id, message);
                        for (Message message : page.messages) {
                            // Status 4: message already deleted
                            if (null == message || message.getStatus() == 4) continue;
                            if (keep(job.id, message) ||
                                    HistoryClearPolicy.empty(message.getClientMsgID())) continue;
                            // Deduplicated by client ID, so a message listed twice is deleted
                            // once.
                            if (job.candidateIDs.add(message.getClientMsgID())) {
                                job.candidates.add(message);
                            }
                        }
                        // An empty last page completes the pass and drops the saved cursor; an
                        // earlier empty page advances the cursor, saves it and fetches the next
                        // page as a posted task.
                        if (job.candidates.isEmpty()) {
                            if (page.end) {
                                finishCleanup(job, true);
                                return;
                            }
                            job.previousDeletedPage = "";
                            // Nothing to delete on this page; move to the next one.
                            if (job.cursor.page == Integer.MAX_VALUE) {
                                finishCleanup(job, false);
                                return;
                            }
                            job.cursor.page++;
                            persist();
                            postGuarded(job.expected,
                                    () -> fetchCleanup(job));
                            return;
                        }
                        // An identical candidate set to the last round means those deletions left
                        // the rows in place, so the job stops instead of looping.
                        String signature = JSON.toJSONString(job.candidateIDs);
                        if (signature.equals(job.previousDeletedPage)) {
                            finishCleanup(job, false);
                            return;
                        }
                        job.previousDeletedPage = signature;
                        deleteNext(job);
                    }
                }

                @Override
                public void failure() {
                    synchronized (HistoryClearManager.this) {
                        if (active(job)) finishCleanup(job, false);
                    }
                }
            });
        } catch (RuntimeException ignored) {
            finishCleanup(job, false);
        }
    }

    /**
     * Deletes candidates one at a time: each deleteLocal callback posts the next step, so one
     * deletion per job is in flight.
     */
    private void deleteNext(Cleanup job) {
        if (!active(job)) return;
        if (!persistenceHealthy) {
            finishCleanup(job, false);
            return;
        }
        while (job.index < job.candidates.size()) {
            Message message = job.candidates.get(job.index++);
            // Re-checked because a floor update since the fetch may now keep the message.
            if (keep(job.id, message)) continue;
            try {
                runtime.cancelNotification(job.id, message);
                runtime.deleteLocal(job.id, message, new Callback<Void>() {
                    @Override
                    public void success(Void value) {
                        synchronized (HistoryClearManager.this) {
                            if (!active(job)) return;
                            job.deleted++;
                            postGuarded(job.expected, () -> deleteNext(job));
                        }
                    }

                    @Override
                    public void failure() {
                        synchronized (HistoryClearManager.this) {
                            if (!active(job)) return;
                            job.deletionFailed = true;
                            postGuarded(job.expected, () -> deleteNext(job));
                        }
                    }
                });
            } catch (RuntimeException ignored) {
                job.deletionFailed = true;
                postGuarded(job.expected, () -> deleteNext(job));
            }
            // One deletion is started per call; its callback resumes the loop.
            return;
        }
        if (job.deletionFailed) {
            // Keep the page cursor so the next sync retries its other rows.
            finishCleanup(job, false);
            return;
        }
        // Re-query the same page; the deleted rows no longer occupy it.
        postGuarded(job.expected, () -> fetchCleanup(job));
    }

    /**
     * Unregisters the job, drops its cursor only if the pass completed and the cursor is still
     * this job's, since a floor change may have removed or replaced it, then saves and notifies if
     * anything was deleted.
     */
    private void finishCleanup(Cleanup job, boolean completed) {
        if (!active(job)) return;
        cleanups.remove(job.id);
        if (completed && cleanupCursors.get(job.id) == job.cursor) {
            cleanupCursors.remove(job.id);
        }
        persist();
        if (!completed) {
            runtime.warning("Local cleanup paused at persisted cursor; next sync resumes");
        }
        if (job.deleted > 0) notifyChanged(job.id);
        // Restart if the floor changed while this cleanup was running.
        if (!job.floor.equals(floors.get(job.id))) startCleanup(job.id);
    }
}
