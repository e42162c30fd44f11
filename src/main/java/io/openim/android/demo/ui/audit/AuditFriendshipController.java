/*
 * Keeps one static AuditFriendshipCache of user-pair relations, filled by two paths. The first
 * path is per-instance polling: each controller instance polls one pair about every ten seconds
 * while its lifecycle owner is resumed. The second path is static batch prefetching for
 * conversation lists, which queues pairs and sends them in one request at a time. Both paths first
 * call scope(), which rebuilds the shared session whenever session, endpoint or visibility
 * generation change, and yields null when entitlements are missing. Cache updates report the
 * changed pair keys to the global listeners (the badges), and batch results are also reported to
 * per-pair callbacks. Generation counters and identity checks on the scope object drop responses
 * that belong to an outdated state.
 */
package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.openim.android.ouicore.entity.AuditFriendship;
import io.openim.android.ouicore.entity.AuditFriendshipCache;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/** Page-scoped, resume-only sequential single and batch adapters feeding one snapshot. */
final class AuditFriendshipController {
    private final CustomerServiceRepository repo = CustomerServiceRepository.getInstance();
    /**
     * Captured at construction; tick treats the scope as null once this session is no longer
     * current.
     */
    private final CustomerServiceRepository.AuditSession session = repo.captureAuditSession();
    private final String firstUserId;
    private final String secondUserId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SerialDisposable request = new SerialDisposable();
    /**
     * Shared by every controller instance and every badge. The three fields below record the
     * visibility generation, session and endpoint that the cache scope was built under.
     */
    private static final AuditFriendshipCache CACHE = new AuditFriendshipCache();
    private static long cacheVisibility = -1;
    private static CustomerServiceRepository.AuditSession cacheSession;
    private static String cacheEndpoint;
    /**
     * Holds the owner of the in-flight batch request. Setting a new value disposes the previous
     * one.
     */
    private static final SerialDisposable batch = new SerialDisposable();
    /**
     * Incremented per batch and on every clear; a batch response whose id no longer matches is
     * ignored.
     */
    private static long batchGeneration;
    /**
     * Upper bound on the number of pairs sent in one batch request.
     */
    private static final int MAX_ACTIVE = 100;
    /** key -> aggregation of every consumer queued for this pair across API delays. */
    private static final Map<List<String>, PendingPair> queuedPairs = new LinkedHashMap<>();
    /** key -> every consumer that observed the current server request. */
    private static final Map<List<String>, PendingPair> activePairs = new LinkedHashMap<>();
    /**
     * The copy-on-write set iterates over a snapshot, so a listener may be removed while a
     * notification is running.
     */
    private static final Set<Consumer<Set<List<String>>>> listeners = new CopyOnWriteArraySet<>();
    private boolean resumed;
    private boolean disposed;
    private boolean busy;
    private int generation;
    private Object deniedScope;
    private Object currentScope;
    /**
     * Starts 10 s in the past, so the first tick passes the 10 s spacing check, because
     * elapsedRealtime is never negative.
     */
    private long lastAttempt = -10_000L;
    /**
     * A single Runnable instance, so removeCallbacks finds exactly the tick that was posted.
     */
    private final Runnable tick = this::tick;

    static void addListener(Consumer<Set<List<String>>> listener) { listeners.add(listener); }

    static void removeListener(Consumer<Set<List<String>>> listener) { listeners.remove(listener); }

    private static void notifyChanged(Set<List<String>> pairs) {
        for (Consumer<Set<List<String>>> listener : listeners) listener.accept(pairs);
    }

    static void prefetch(List<CustomerServiceRepository.AuditConversation> conversations) {
        prefetch(conversations, null);
    }

    static void prefetch(List<CustomerServiceRepository.AuditConversation> conversations,
                         Consumer<Set<List<String>>> listener) {
        prefetch(conversations, listener, false);
    }

    /** @param force ignores fresh cache and supersedes an active request for the same pair. */
    static void prefetch(List<CustomerServiceRepository.AuditConversation> conversations,
                         Consumer<Set<List<String>>> listener, boolean force) {
        Object scope = scope();
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // Without a scope, input or batch capability, nothing is queued and the listener is never
        // called.
        if (scope == null || conversations == null || conversations.isEmpty()
            || capabilities == null || !capabilities.canBatchAuditFriendship()) return;
        for (CustomerServiceRepository.AuditConversation conversation : conversations) {
            // Skips missing, empty and self-referencing pairs.
            if (conversation == null || conversation.userA == null || conversation.userB == null
                || conversation.userA.isEmpty() || conversation.userB.isEmpty()
                || conversation.userA.equals(conversation.userB)) continue;
            List<String> key = key(conversation.userA, conversation.userB);
            PendingPair active = activePairs.get(key);
            // A non-forced request joins an active batch for the same pair. Its listener fires
            // when that batch completes, and only if the pair's facts changed.
            if (!force && active != null && !active.superseded) {
                active.observe(listener);
                continue;
            }
            // A fresh cache entry satisfies a non-forced request; in that case the listener is not
            // registered at all.
            if (!force && CACHE.fresh(conversation.userA, conversation.userB, SystemClock.elapsedRealtime())) continue;

            // Entries are merged by canonical key, so (A, B) and (B, A) share one entry, which
            // keeps the orientation of the first request.
            PendingPair pending = queuedPairs.get(key);
            if (pending == null) {
                pending = new PendingPair(new AuditFriendship.Pair(conversation.userA, conversation.userB));
                queuedPairs.put(key, pending);
            }
            // A forced request marks the active entry as superseded, so that batch's result is
            // ignored for this pair. Its callbacks move to the queued entry and fire on the
            // replacement result.
            if (force && active != null) {
                active.superseded = true;
                pending.callbacks.addAll(active.callbacks);
            }
            pending.observe(listener);
        }
        drainBatches();
    }

    /** Starts the next server batch only when no other visible relation is in flight. */
    private static void drainBatches() {
        Object scope = scope();
        // Only one batch is in flight at a time; the next one is started from complete().
        if (scope == null || !activePairs.isEmpty() || queuedPairs.isEmpty()) return;
        Iterator<Map.Entry<List<String>, PendingPair>> iterator = queuedPairs.entrySet().iterator();
        // Moves pairs in insertion order: for example, 250 queued pairs go out as batches of 100,
        // 100 and 50, one after each completion.
        while (iterator.hasNext() && activePairs.size() < MAX_ACTIVE) {
            Map.Entry<List<String>, PendingPair> entry = iterator.next();
            activePairs.put(entry.getKey(), entry.getValue());
            iterator.remove();
        }
        // A snapshot of the request, so the completion still sees its own pairs and callbacks
        // after activePairs is cleared.
        Map<List<String>, PendingPair> requested = new LinkedHashMap<>(activePairs);
        List<AuditFriendship.Pair> pairs = new ArrayList<>();
        for (PendingPair pending : requested.values()) pairs.add(pending.pair);
        long requestId = ++batchGeneration;
        // Each batch has its own owner, so the completion can dispose its own request without
        // touching a newer batch stored in `batch`.
        SerialDisposable owner = new SerialDisposable();
        batch.set(owner);
        CustomerServiceRepository repo = CustomerServiceRepository.getInstance();
        owner.set(repo.getAuditFriendshipBatch(repo.captureAuditSession(), pairs,
            new CustomerServiceRepository.Callback<List<AuditFriendship>>() {
                // Makes sure the completion runs at most once.
                private boolean finished;

                @Override public void onSuccess(List<AuditFriendship> relationships) {
                    complete(relationships, true);
                }

                @Override public void onError(int errCode, String errMsg) {
                    // Only the listed codes replace the cached entries, with an empty list, which
                    // removes the stored relations. Other errors leave the cache unchanged, clear
                    // the active pairs without requeueing them and move on to the next batch.
                    complete(Collections.emptyList(), errCode == 401 || errCode == 403
                        || errCode == 404 || errCode == 1002
                        || errCode == 1004 || errCode == 1501
                        || errCode == 1503 || errCode == 1504);
                }

                private void complete(List<AuditFriendship> relationships, boolean replace) {
                    // Drops the result if it has already completed, if the scope object changed
                    // identity, or if a newer batch or clearBatches has run since.
                    if (finished || scope != scope() || requestId != batchGeneration) return;
                    finished = true;
                    Set<List<String>> changed = new HashSet<>();
                    if (replace) {
                        Map<List<String>, String> before = new HashMap<>();
                        for (AuditFriendship.Pair pair : pairs) {
                            // Superseded pairs are skipped, because their replacement request owns
                            // the cache entry.
                            if (requested.get(key(pair.userA, pair.userB)).superseded) continue;
                            // Records the canonical facts before removing the entry, so a pair the
                            // server leaves out stays removed.
                            before.put(key(pair.userA, pair.userB), facts(CACHE.peek(pair.userA, pair.userB)));
                            CACHE.remove(pair.userA, pair.userB);
                        }
                        if (relationships != null) {
                            for (AuditFriendship relationship : relationships) {
                                PendingPair pendingPair = requested.get(key(relationship.userA, relationship.userB));
                                // Server rows for pairs that were not requested, or that were
                                // superseded, are ignored. The lookup uses canonical keys, so the
                                // orientation of the response does not matter.
                                if (pendingPair == null || pendingPair.superseded) continue;
                                CACHE.put(relationship, SystemClock.elapsedRealtime());
                            }
                        }
                        for (AuditFriendship.Pair pair : pairs) {
                            List<String> pairKey = key(pair.userA, pair.userB);
                            if (requested.get(pairKey).superseded) continue;
                            // A pair counts as changed only if its facts string differs: cached
                            // before and absent now gives something versus "", which is a change;
                            // absent both times gives "" and "", which is not.
                            if (!Objects.equals(before.get(pairKey), facts(CACHE.peek(pair.userA, pair.userB)))) {
                                changed.add(pairKey);
                            }
                        }
                    }
                    // Cleared before notifying, so that prefetch calls made from callbacks are
                    // queued and the drainBatches call below can start the next batch.
                    activePairs.clear();
                    owner.dispose();
                    if (!changed.isEmpty()) notifyChanged(changed);
                    // Groups the keys by callback, so each callback is called once. For example, a
                    // callback that observed P1 and P2, both changed, receives {P1, P2}. Unchanged
                    // pairs produce no callback.
                    Map<Consumer<Set<List<String>>>, Set<List<String>>> callbacks = new LinkedHashMap<>();
                    for (List<String> changedKey : changed) {
                        for (Consumer<Set<List<String>>> callback : requested.get(changedKey).callbacks) {
                            callbacks.computeIfAbsent(callback, ignored -> new HashSet<>()).add(changedKey);
                        }
                    }
                    for (Map.Entry<Consumer<Set<List<String>>>, Set<List<String>>> callback : callbacks.entrySet()) {
                        callback.getKey().accept(callback.getValue());
                    }
                    // Starts the next queued batch, if any.
                    drainBatches();
                }
            }));
    }

    private static final class PendingPair {
        final AuditFriendship.Pair pair;
        /** Distinct owners may request the same pair; preserve every completion callback. */
        final Set<Consumer<Set<List<String>>>> callbacks = new LinkedHashSet<>();
        /**
         * Set when a forced prefetch replaces this entry while its request is in flight.
         */
        boolean superseded;

        PendingPair(AuditFriendship.Pair pair) {
            this.pair = pair;
        }

        void observe(Consumer<Set<List<String>>> listener) {
            if (listener != null) callbacks.add(listener);
        }
    }

    static List<String> key(String a, String b) {
        // Orders the IDs lexicographically, so key("b", "a") equals key("a", "b") = [a, b]. List
        // equality and hashing compare elements, so the key works in hash maps and sets.
        return a.compareTo(b) < 0 ? Arrays.asList(a, b) : Arrays.asList(b, a);
    }

    /** Canonical ascending representation of the relation flags. */
    private static String facts(AuditFriendship raw) {
        // Absence maps to "", which differs from any present relation, so appearing and
        // disappearing both count as changes.
        if (raw == null) return "";
        // Brings the relation into ascending user order, so the same relation stored in either
        // orientation yields the same string.
        AuditFriendship value = raw.userA.compareTo(raw.userB) >= 0 ? raw.reversed() : raw;
        // Eight booleans per relation, for example "truefalsefalsefalse:truefalsefalsefalse".
        return "" + value.aToB.isFriend + value.aToB.blacklisted + value.aToB.doNotDisturb
            + value.aToB.receiveDisabled + ':' + value.bToA.isFriend
            + value.bToA.blacklisted + value.bToA.doNotDisturb + value.bToA.receiveDisabled;
    }

    static AuditFriendship cached(String first, String second) {
        // Called for its side effects, so the cache is given the current scope before it is read.
        scope();
        return CACHE.peek(first, second);
    }

    /** The effective entitlement cannot replay a session authorized under another identity. */
    private static Object scope() {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        String endpoint = Constants.getChatTokenUrl();
        // 切换部署地址后，旧会话既不能继续展示也不能随新请求发出。
        if (cacheSession == null || !cacheSession.isCurrent()
            || !Objects.equals(endpoint, cacheEndpoint)
            || cacheVisibility != repository.auditVisibility.generation()) {
            // A stale or missing session, a new endpoint or a new visibility generation drops all
            // batch state and captures a fresh session.
            cacheVisibility = repository.auditVisibility.generation();
            clearBatches();
            cacheSession = repository.captureAuditSession();
            cacheEndpoint = endpoint;
        }
        // Non-null only when the session is current and auditing, the message-audit capability and
        // the friendship-read scope are all granted.
        CustomerServiceRepository.AuditSession session = cacheSession.isCurrent()
            && capabilities != null && capabilities.canAuditMessages()
            && repository.auditVisibility.isAuditEnabled()
            && capabilities.hasScope("message_audit.friendship.read")
            ? cacheSession : null;
        // Losing entitlement discards the queued and in-flight batches.
        if (session == null && (!activePairs.isEmpty() || !queuedPairs.isEmpty())) {
            clearBatches();
        }
        CACHE.useScope(session);
        // Callers compare the returned object by identity to detect a change of scope.
        return session;
    }

    private static void clearBatches() {
        // Bumping the generation makes any in-flight completion return early. Setting null
        // disposes the batch owner. Callbacks of the dropped pairs are never called.
        batchGeneration++;
        batch.set(null);
        activePairs.clear();
        queuedPairs.clear();
    }

    AuditFriendshipController(LifecycleOwner owner, String firstUserId, String secondUserId) {
        this.firstUserId = firstUserId;
        this.secondUserId = secondUserId;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed = true;
                tick();
            }
            // Pausing stops polling: the generation bump makes the in-flight callback stale, and
            // request.set(null) disposes it.
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) {
                resumed = false;
                generation++;
                busy = false;
                request.set(null);
                handler.removeCallbacks(tick);
            }
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposed = true;
                // After dispose, any later set on this SerialDisposable disposes its value at
                // once.
                request.dispose();
            }
        });
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            resumed = true;
            tick();
        }
    }

    private void tick() {
        if (!resumed || disposed) return;
        Object scope = scope();
        // Even when the shared scope is valid, this instance stops if the session it captured has
        // gone stale.
        if (!session.isCurrent()) scope = null;
        // A new scope invalidates the in-flight request and clears the earlier denial, so the new
        // scope may try again.
        if (scope != currentScope) {
            generation++;
            busy = false;
            request.set(null);
            currentScope = scope;
            deniedScope = null;
        }
        // Ticks run every second, but a request needs a 10 s gap: with lastAttempt at 50 000, the
        // ticks up to 59 000 skip and the one at 60 000 sends.
        if (scope != null && scope != deniedScope && !busy
            && SystemClock.elapsedRealtime() - lastAttempt >= 10_000L) {
            lastAttempt = SystemClock.elapsedRealtime();
            busy = true;
            // Both values are captured for current(), which discards responses from an earlier
            // pause cycle or scope.
            int startedGeneration = generation;
            Object startedScope = scope;
            request.set(repo.getAuditFriendship(session, firstUserId, secondUserId,
                new CustomerServiceRepository.Callback<AuditFriendship>() {
                @Override
                public void onSuccess(AuditFriendship relation) {
                    if (!current()) return;
                    busy = false;
                    String before = facts(CACHE.peek(firstUserId, secondUserId));
                    CACHE.put(relation, SystemClock.elapsedRealtime());
                    // Listeners are notified only if the canonical facts changed.
                    if (!Objects.equals(before, facts(CACHE.peek(firstUserId, secondUserId)))) {
                        notifyChanged(Collections.singleton(key(firstUserId, secondUserId)));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (!current()) return;
                    busy = false;
                    // Unknown visibility and uncertain entitlements must not expose an old relation snapshot.
                    if (errCode == 401 || errCode == 403 || errCode == 404
                        || errCode == 1002
                        || errCode == 1004
                        || errCode == 1501
                        || errCode == 1503
                        || errCode == 1504) {
                        // A denial removes the snapshot and blocks polling in this scope until the
                        // scope changes. Other errors only clear busy, so the pair is retried
                        // after the 10 s gap.
                        boolean changed = CACHE.peek(firstUserId, secondUserId) != null;
                        CACHE.remove(firstUserId, secondUserId);
                        deniedScope = startedScope;
                        if (changed) notifyChanged(Collections.singleton(key(firstUserId, secondUserId)));
                    }
                }

                private boolean current() {
                    // Accepts the response only while resumed, not destroyed, in the same
                    // generation and with the same scope object.
                    return !disposed && resumed && session.isCurrent()
                        && startedGeneration == generation && startedScope == scope();
                }
            }));
        }
        // Removing before posting keeps at most one tick queued; the loop continues until a pause
        // or destroy removes it.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1_000L);
    }
}
