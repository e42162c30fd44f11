/*
 * Keeps the retirement records of one active account and fills them from paged server fetches into
 * memory and a per-account store. activate switches the account or token and bumps a generation
 * number. A scan runs on the executor tagged with the generation it started under and rechecks it
 * around every fetch, so a stale scan discards its results. Records are merged through checks that
 * reject conflicting data, and changed runs after each mutation. Completion callbacks are grouped
 * by generation and run once, when that generation's scan ends or is superseded.
 */
package io.openim.android.ouicore.identity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

public final class IdentityRetirementSync {
    public interface Store {
        List<IdentityRetirement> load(String account) throws Exception;
        void save(String account, List<IdentityRetirement> records) throws Exception;
    }

    public interface Transport {
        Page fetch(String token, String afterID, int limit) throws Exception;
    }

    public static final class Page {
        public final List<IdentityRetirement> retirements;
        public final boolean hasMore;
        public final String nextAfterID;

        public Page(List<IdentityRetirement> retirements, boolean hasMore, String nextAfterID) {
            if (retirements == null || nextAfterID == null) {
                throw new IllegalArgumentException("Invalid page");
            }
            // The list is copied, so later changes to the caller's list do not affect the page.
            this.retirements = new ArrayList<>(retirements);
            this.hasMore = hasMore;
            this.nextAfterID = nextAfterID;
        }

        /**
         * This requires a numeric errCode equal to 0, a data object with a retirements array and a
         * boolean hasMore, and a string nextAfterID. A nonzero code throws IllegalStateException,
         * while malformed shapes throw IllegalArgumentException.
         */
        public static Page parse(String body) {
            JSONObject response = JSONObject.parseObject(body);
            if (response == null || !(response.get("errCode") instanceof Number)) {
                throw new IllegalArgumentException("Invalid retirement response");
            }
            int code = response.getIntValue("errCode");
            if (code != 0) {
                throw new IllegalStateException("Retirement sync error " + code);
            }
            JSONObject data = response.getJSONObject("data");
            if (data == null || !(data.get("retirements") instanceof JSONArray)
                || !(data.get("hasMore") instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid retirement data");
            }
            List<IdentityRetirement> records = new ArrayList<>();
            JSONArray values = data.getJSONArray("retirements");
            for (int index = 0; index < values.size(); index++) {
                records.add(IdentityRetirement.parse(values.getJSONObject(index)));
            }
            return new Page(records, data.getBooleanValue("hasMore"),
                IdentityRetirement.string(data, "nextAfterID"));
        }
    }

    private final Store store;
    private final Transport transport;
    private final Executor executor;
    private final Runnable changed;
    /**
     * Records are keyed by retirementID and keep insertion order, which decides which record the
     * find methods return first.
     */
    private final Map<String, IdentityRetirement> records = new LinkedHashMap<>();
    private String account = "";
    private String token = "";
    /**
     * generation counts activations. runningGeneration is -1 when no scan is marked running,
     * otherwise it holds the generation of the scan that is running.
     */
    private long generation;
    private long runningGeneration = -1;
    /**
     * This is false after a store load failed. It blocks saving, so an unreadable cache is not
     * overwritten with server pages alone.
     */
    private boolean cacheReadable = true;
    private String lastError;
    private final Map<Long, List<Runnable>> completions = new LinkedHashMap<>();

    public IdentityRetirementSync(Store store, Transport transport, Executor executor,
        Runnable changed) {
        this.store = store;
        this.transport = transport;
        this.executor = executor;
        this.changed = changed;
    }

    public synchronized void activate(String account, String token) {
        String nextAccount = account == null ? "" : account;
        String nextToken = token == null ? "" : token;
        // Same account and token is a no-op. A change to the token alone keeps the records but
        // still bumps the generation, which stops any running scan and lets a new one start.
        if (this.account.equals(nextAccount) && this.token.equals(nextToken)) {
            return;
        }
        boolean sameAccount = this.account.equals(nextAccount);
        this.account = nextAccount;
        this.token = nextToken;
        generation++;
        // The keys are copied because complete removes entries. Every pending callback from any
        // generation runs here.
        for (long value : new ArrayList<>(completions.keySet())) {
            complete(value);
        }
        lastError = null;
        if (!sameAccount) {
            records.clear();
            cacheReadable = true;
            if (!this.account.isEmpty()) {
                try {
                    // The cache is loaded only on an account change to a non-empty account. A
                    // failure leaves the error visible to callers and is retried at the start of
                    // the next scan.
                    merge(records, store.load(this.account));
                } catch (Exception ignored) {
                    cacheReadable = false;
                    lastError = "Retirement cache unavailable";
                }
            }
        }
        changed.run();
    }

    /**
     * This is a linear search that returns the first match in insertion order. merge keeps every
     * record for an old conversation consistent, so whichever matches first gives the same
     * mapping.
     */
    public synchronized IdentityRetirement findConversation(String conversationID) {
        for (IdentityRetirement record : records.values()) {
            if (record.oldConversationID.equals(conversationID)) {
                return record;
            }
        }
        return null;
    }

    public synchronized IdentityRetirement findUser(String userID) {
        for (IdentityRetirement record : records.values()) {
            if (record.retiredUserID.equals(userID)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Follows the chain of mappings: with A→B and B→C, resolving A gives C, and an ID with no
     * record comes back unchanged. A cycle such as A→B, B→A revisits A, so the seen set returns
     * null.
     */
    public synchronized String resolveConversation(String conversationID) {
        Set<String> seen = new HashSet<>();
        for (IdentityRetirement record = findConversation(conversationID); record != null;
             record = findConversation(conversationID)) {
            if (!seen.add(conversationID)) {
                return null;
            }
            conversationID = record.newConversationID;
        }
        return conversationID;
    }

    public synchronized List<IdentityRetirement> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(records.values()));
    }

    public synchronized String lastError() {
        return lastError;
    }

    public synchronized boolean isSyncing() {
        return runningGeneration == generation;
    }

    public synchronized void sync() {
        sync(null);
    }

    /**
     * The callback is registered before the checks, so it always runs eventually: at once when
     * signed out, when the scan ends, or when activate supersedes the generation. Calling this
     * while a scan is running only adds a waiter.
     */
    public synchronized void sync(Runnable completion) {
        if (completion != null) {
            completions.computeIfAbsent(generation, ignored -> new ArrayList<>()).add(completion);
        }
        if (account.isEmpty() || token.isEmpty()) {
            complete(generation);
            return;
        }
        if (isSyncing()) {
            return;
        }
        long expected = generation;
        String activeAccount = account;
        String activeToken = token;
        // This is set before executing, so a second sync call made before the task starts does not
        // queue a duplicate scan.
        runningGeneration = expected;
        try {
            executor.execute(() -> scan(expected, activeAccount, activeToken));
        } catch (RuntimeException ignored) {
            runningGeneration = -1;
            lastError = "Retirement sync could not start";
            complete(expected);
        }
    }

    /**
     * The scan starts at the empty cursor and asks for up to 100 records per page. cursors tracks
     * every cursor used, so the scan can detect a loop.
     */
    private void scan(long expected, String scanAccount, String scanToken) {
        String cursor = "";
        Set<String> cursors = new HashSet<>();
        cursors.add("");
        try {
            // A cache that could not be read earlier gets another attempt before any save is
            // tried.
            retryCacheLoad(expected, scanAccount);
            while (true) {
                // The generation is checked without holding the lock during the network fetch, so
                // readers are never blocked by I/O.
                synchronized (this) {
                    if (generation != expected) {
                        return;
                    }
                }
                Page page = transport.fetch(scanToken, cursor, 100);
                synchronized (this) {
                    if (generation != expected) {
                        return;
                    }
                    // The page is merged into a copy, so a conflicting page throws before records
                    // is touched.
                    Map<String, IdentityRetirement> next = new LinkedHashMap<>(records);
                    merge(next, page.retirements);
                    records.clear();
                    records.putAll(next);
                    // Listeners are notified before the cache check, so server data shows up in
                    // memory even when it cannot be saved.
                    changed.run();
                    if (!cacheReadable) {
                        throw new IllegalStateException("Retirement cache unavailable");
                    }
                    store.save(scanAccount, new ArrayList<>(records.values()));
                    if (!page.hasMore) {
                        lastError = null;
                        return;
                    }
                    // A page that says more is coming must have records and a non-empty cursor of
                    // at most 128 characters that has not been used before. For example, a server
                    // that returns cursor "x" twice stops the scan with an error.
                    if (page.retirements.isEmpty() || page.nextAfterID.isEmpty()
                        || page.nextAfterID.length() > 128 || !cursors.add(page.nextAfterID)) {
                        throw new IllegalArgumentException("Retirement pagination did not advance");
                    }
                    cursor = page.nextAfterID;
                }
            }
        } catch (Exception ignored) {
            synchronized (this) {
                // A stale scan never overwrites the error state of a newer account.
                if (generation == expected) lastError = "Retirement scan incomplete";
            }
        } finally {
            synchronized (this) {
                // The mark is cleared only if it is still ours, since a newer generation may
                // already have started its own scan.
                if (runningGeneration == expected) {
                    runningGeneration = -1;
                }
                complete(expected);
            }
        }
    }

    /**
     * The store is read outside the lock. On failure cacheReadable stays false, so the later save
     * step throws and the scan ends incomplete.
     */
    private void retryCacheLoad(long expected, String scanAccount) {
        synchronized (this) {
            if (generation != expected || cacheReadable) return;
        }
        try {
            List<IdentityRetirement> cached = store.load(scanAccount);
            synchronized (this) {
                if (generation != expected) return;
                Map<String, IdentityRetirement> next = new LinkedHashMap<>(records);
                merge(next, cached);
                records.clear();
                records.putAll(next);
                cacheReadable = true;
                changed.run();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Callers hold the lock. Removing the list makes each callback run at most once, and a
     * callback that throws does not stop the rest.
     */
    private void complete(long value) {
        List<Runnable> values = completions.remove(value);
        if (values == null) return;
        for (Runnable completion : values) {
            try { completion.run(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Null lists or entries throw. A retirementID already present must hold an identical record.
     * Any record for the same old conversation must agree on the new conversation and both users.
     * For example, A→B and then A→C throws, and target keeps the records put before the conflict.
     */
    private static void merge(Map<String, IdentityRetirement> target, List<IdentityRetirement> incoming) {
        for (IdentityRetirement record : Objects.requireNonNull(incoming)) {
            IdentityRetirement existing = target.get(Objects.requireNonNull(record).retirementID);
            if (existing != null && !existing.sameRecord(record)) {
                throw new IllegalArgumentException("Conflicting permanent retirement ID");
            }
            for (IdentityRetirement value : target.values()) {
                if (value.oldConversationID.equals(record.oldConversationID)
                    && (!value.newConversationID.equals(record.newConversationID)
                    || !value.retiredUserID.equals(record.retiredUserID)
                    || !value.replacementUserID.equals(record.replacementUserID))) {
                    throw new IllegalArgumentException("Conflicting retired conversation");
                }
            }
            target.put(record.retirementID, record);
        }
    }
}
