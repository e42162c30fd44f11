/*
 * Runs voice-message transcription for one conversation. It checks server capabilities, walks a
 * deduplicated queue of message IDs one at a time through the Api, polls each unfinished job until
 * a five-minute deadline, and records a Result per message; the UI reads it through result() after
 * the changed callback fires. The generation counter, bumped by stop(), makes every earlier
 * request callback and scheduled task a no-op, and capabilityGeneration and restoreEpoch do the
 * same for capability checks and restore batches. With a Memory attached, remembered
 * transcriptions are fetched in batches before display, and an eligibility predicate lets idle
 * time start messages automatically.
 */
package io.openim.android.ouicore.voice;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Client-side state controller for conversation voice transcription. */
public final class VoiceTranscriptionQueue {
    /**
     * Callers below pass allowStart and forceStart as request's two flags: next passes them as
     * (!reset, reset), and restores pass (true, false).
     */
    public interface Api {
        void capabilities(Callback callback);
        void request(String conversationID, String messageID, boolean submit, boolean poll,
            Callback callback);
    }

    /**
     * Every callback in this class overrides denied so that a still-current denial wipes all state
     * through clear() instead of being treated as a plain failure.
     */
    public interface Callback {
        void success(JSONObject transcription);
        void failure();
        default void denied() { failure(); }
    }

    /**
     * after returns a Runnable that cancels the task; those handles are kept in cancelAutomatic,
     * cancelDelay and cancelRestoreTimeout so stop() can cancel them. now() is in milliseconds,
     * for backoff and deadlines.
     */
    public interface Scheduler {
        Runnable after(long milliseconds, Runnable runnable);
        long now();
    }

    /**
     * Entries are keyed by message and source, so contains misses once a message's source changes.
     */
    public interface Memory {
        void remember(String messageID, String source);
        boolean contains(String messageID, String source);
        void forget(String messageID);
        void clear();
    }

    public static final class Result {
        public final String status;
        public final String text;
        public Result(String status, String text) {
            this.status = status;
            this.text = text;
        }
        /**
         * Any status without a case, such as "unavailable", gets the default text; a completed
         * result with empty text gets its own label.
         */
        public String label() {
            switch (status) {
                case "queued": return "等待转写";
                case "running": return "正在转写";
                case "completed": return text.isEmpty() ? "未识别到语音" : text;
                case "failed": return "未能转成文字";
                case "waiting": return "稍后再查看";
                case "stopped": return "已停止查看进度";
                default: return "转写服务暂不可用，稍后再试";
            }
        }
    }

    private final Api api;
    private final Scheduler scheduler;
    private final String conversation;
    private final BooleanSupplier sessionCurrent;
    private final Predicate<String> visible;
    private final Runnable changed;
    private final boolean audit;
    private Memory memory;
    /**
     * Messages with a restore request in flight; pumpRestore keeps at most four here.
     */
    private final Set<String> restoring = new HashSet<>();
    /**
     * Messages already tried for restore, so pendingRestore skips them; stop() empties it.
     */
    private final Set<String> restoreAttempted = new HashSet<>();
    /**
     * Restored results are staged here and copied into results only when finishRestore publishes.
     */
    private final Map<String, Result> restored = new HashMap<>();
    /**
     * The source each restore was requested under; at publish it must still match sources.
     */
    private final Map<String, String> restoredSources = new HashMap<>();
    /**
     * Actions held by restoreBeforeDisplay until the current batch ends.
     */
    private final List<Runnable> restoreWaiters = new ArrayList<>();
    private Predicate<String> automaticEligibility;
    /**
     * Each message is auto-started at most once until its result or source is reset.
     */
    private final Set<String> automaticAttempted = new HashSet<>();
    private final Map<String, String> sources = new HashMap<>();
    private final Map<String, Result> results = new HashMap<>();
    /**
     * Time of the last "failed" status; with retries it limits reset runs in next.
     */
    private final Map<String, Long> failedAt = new HashMap<>();
    private final Map<String, Integer> retries = new HashMap<>();
    private List<String> queue = Collections.emptyList();
    private Runnable cancelAutomatic;
    private Runnable cancelDelay;
    private Runnable cancelRestoreTimeout;
    /**
     * Bumped by stop(); callbacks compare their captured value to detect they are stale.
     */
    private int generation;
    private boolean capabilityPending;
    private boolean restoreBatch;
    private int restoreEpoch;
    private int capabilityGeneration;
    private boolean disposed;

    /**
     * Written by the capability check; enabled needs a positive maxDurationSeconds and maxBytes.
     */
    public boolean enabled;
    public boolean checked;
    public long maxDurationSeconds;
    public long maxBytes;
    /**
     * Empty when no message is being processed; scheduleAutomatic stays idle while it is set.
     */
    public String activeID = "";

    public VoiceTranscriptionQueue(Api api, Scheduler scheduler, String conversationID,
        BooleanSupplier sessionCurrent, Predicate<String> visible, Runnable changed) {
        this(api, scheduler, conversationID, sessionCurrent, visible, changed, false);
    }

    public VoiceTranscriptionQueue(Api api, Scheduler scheduler, String conversationID,
        BooleanSupplier sessionCurrent, Predicate<String> visible, Runnable changed, boolean audit) {
        this.api = api;
        this.scheduler = scheduler;
        this.conversation = conversationID;
        this.sessionCurrent = sessionCurrent;
        this.visible = visible;
        this.changed = changed;
        this.audit = audit;
    }

    public Result result(String messageID) {
        return results.get(messageID);
    }

    /**
     * Only one check runs at a time. The captured check number lets clear(), which bumps
     * capabilityGeneration, orphan a reply that is still pending.
     */
    public void checkCapabilities() {
        if (capabilityPending || disposed) {
            return;
        }
        capabilityPending = true;
        int check = ++capabilityGeneration;
        api.capabilities(new Callback() {
            @Override
            public void success(JSONObject value) {
                if (disposed || check != capabilityGeneration) {
                    return;
                }
                capabilityPending = false;
                // The session changed during the check, so any restore batch ends unpublished.
                if (!sessionCurrent.getAsBoolean()) {
                    finishRestore(false);
                    return;
                }
                // Missing or non-boolean values count as false, and version must equal Integer 1
                // by equals.
                enabled = Boolean.TRUE.equals(value.get("enabled"))
                    && Integer.valueOf(1).equals(value.get("version"));
                enabled &= !audit || Boolean.TRUE.equals(value.get("auditSupported"));
                maxDurationSeconds = value.getLongValue("maxDurationSeconds");
                maxBytes = value.getLongValue("maxBytes");
                // A zero or negative limit turns transcription off.
                enabled &= maxDurationSeconds > 0 && maxBytes > 0;
                // Stopped results are dropped so automatic transcription may pick those messages
                // again.
                if (automaticEligibility != null && enabled) {
                    for (String messageID : new ArrayList<>(results.keySet())) {
                        if ("stopped".equals(results.get(messageID).status)) {
                            results.remove(messageID);
                            automaticAttempted.remove(messageID);
                        }
                    }
                }
                checked = true;
                changed.run();
                restoreRemembered();
            }

            @Override
            public void failure() {
                if (disposed || check != capabilityGeneration) {
                    return;
                }
                capabilityPending = false;
                enabled = false;
                checked = true;
                // Pending restore candidates are marked attempted so they are not retried, then
                // waiters are released.
                restoreAttempted.addAll(pendingRestore());
                changed.run();
                finishRestore(false);
            }

            @Override
            public void denied() {
                if (!disposed && check == capabilityGeneration) {
                    clear();
                }
            }
        });
    }

    /**
     * A callback stays live only if nothing was disposed or stopped since it began, the session is
     * current and the message is visible.
     */
    private boolean current(int operation, String messageID) {
        return !disposed && operation == generation && sessionCurrent.getAsBoolean()
            && visible.test(messageID);
    }

    public void start(List<String> messageIDs, boolean reset) {
        start(messageIDs, reset, false);
    }

    /**
     * stop() empties restoreAttempted; automatic starts put it back so messages already tried for
     * restore are not fetched again.
     */
    private void start(List<String> messageIDs, boolean reset, boolean newSource) {
        Set<String> retained = new HashSet<>(restoreAttempted);
        stop();
        if (newSource) {
            restoreAttempted.addAll(retained);
        }
        if (!enabled || !sessionCurrent.getAsBoolean()) {
            return;
        }
        // Duplicates are removed keeping first order, then null and empty IDs go; [a, b, a, ""]
        // becomes [a, b].
        queue = new ArrayList<>(new LinkedHashSet<>(messageIDs));
        queue.removeIf(item -> item == null || item.isEmpty());
        index = 0;
        next(reset);
    }

    private int index;

    /**
     * Messages already completed are skipped without a request.
     */
    private void next(boolean reset) {
        while (index < queue.size() && results.containsKey(queue.get(index))
            && "completed".equals(results.get(queue.get(index)).status)) {
            index++;
        }
        // The queue is exhausted, so the queue goes idle and hands over to automatic
        // transcription.
        if (index >= queue.size()) {
            activeID = "";
            changed.run();
            scheduleAutomatic();
            return;
        }
        String messageID = queue.get(index);
        int operation = generation;
        if (!current(operation, messageID)) {
            stop();
            return;
        }
        if (reset) {
            // A reset run allows three tries per message and none within 30 s of a failure. The
            // -30000 default lets a message that never failed pass; failed at 100000 and now
            // 120000 gives 20000 < 30000, so it returns.
            if (retries.getOrDefault(messageID, 0) >= 3
                || scheduler.now() - failedAt.getOrDefault(messageID, -30000L) < 30000L) {
                return;
            }
            retries.put(messageID, retries.getOrDefault(messageID, 0) + 1);
        }
        activeID = messageID;
        results.put(messageID, new Result("queued", ""));
        changed.run();
        // A normal run may start a job; a reset run forces one and counts as already submitted.
        // The deadline is now plus 300000 ms.
        request(operation, messageID, !reset, reset, reset, scheduler.now() + 5L * 60L * 1000L);
    }

    /**
     * Polls one message until it completes, fails, hits abandonAt, or the operation goes stale.
     * submitted records that a start was already allowed or forced.
     */
    private void request(int operation, String messageID, boolean allowStart, boolean forceStart,
        boolean submitted, long abandonAt) {
        if (!current(operation, messageID)) {
            return;
        }
        api.request(conversation, messageID, allowStart, forceStart, new Callback() {
            @Override
            public void success(JSONObject body) {
                if (!current(operation, messageID)) {
                    return;
                }
                JSONObject value = body.getJSONObject("transcription");
                // The reply must echo this conversation and message, read from messageID in audit
                // mode and serverMsgID otherwise; a mismatch is handled as failure.
                if (!conversation.equals(body.getString("conversationID"))
                    || !messageID.equals(body.getString(
                    audit ? "messageID" : "serverMsgID")) || value == null) {
                    failure();
                    return;
                }
                String status = value.getString("status");
                // A job not yet started is asked about once more with submitted true; a second
                // not_started then fails the status check below and becomes "unavailable".
                if ("not_started".equals(status) && !submitted) {
                    request(operation, messageID, false, false, true, abandonAt);
                    return;
                }
                if (!Arrays.asList("queued", "running", "completed", "failed").contains(status)) {
                    failure();
                    return;
                }
                // Text is kept only for a completed job whose text is a string and not flagged
                // noSpeech; otherwise it is empty.
                String text = "completed".equals(status) && value.get("text") instanceof String
                    && !Boolean.TRUE.equals(value.get("noSpeech")) ? value.getString("text") : "";
                results.put(messageID, new Result(status, text));
                // Completion is remembered under the current source. The next message is scheduled
                // with a zero delay so this callback finishes first, and stop() can cancel it
                // through cancelDelay.
                if ("completed".equals(status)) {
                    if (memory != null && sources.containsKey(messageID)) {
                        memory.remember(messageID, sources.get(messageID));
                    }
                    index++;
                    activeID = "";
                    changed.run();
                    cancelDelay = scheduler.after(0, () -> {
                        if (current(operation, messageID)) {
                            next(false);
                        }
                    });
                    return;
                }
                // index is not advanced, so the queue halts on a failed message and only automatic
                // mode may continue.
                if ("failed".equals(status)) {
                    failedAt.put(messageID, scheduler.now());
                    activeID = "";
                    changed.run();
                    scheduleAutomatic();
                    return;
                }
                // Still queued or running: past the deadline the message becomes "waiting",
                // otherwise another poll is scheduled.
                long allowed = abandonAt - scheduler.now();
                if (allowed <= 0) {
                    results.put(messageID, new Result("waiting", ""));
                    activeID = "";
                    changed.run();
                    scheduleAutomatic();
                    return;
                }
                changed.run();
                // The delay is at least 1000 ms and never past the deadline. retryAfterMs 0 gives
                // 1000; 10000 with 4000 ms left gives 4000.
                long retryAfter = Math.max(1000, value.getLongValue("retryAfterMs"));
                cancelDelay = scheduler.after(Math.min(retryAfter, allowed), () -> {
                    if (!current(operation, messageID)) {
                        return;
                    }
                    // The deadline is checked again because the delay may have run late; later
                    // polls may start the job.
                    if (scheduler.now() >= abandonAt) {
                        results.put(messageID, new Result("waiting", ""));
                        activeID = "";
                        changed.run();
                        scheduleAutomatic();
                    } else {
                        request(operation, messageID, true, false, true, abandonAt);
                    }
                });
            }

            @Override
            public void failure() {
                if (!current(operation, messageID)) {
                    return;
                }
                // Network or validation failure shows the generic unavailable label.
                results.put(messageID, new Result("unavailable", ""));
                activeID = "";
                changed.run();
                scheduleAutomatic();
            }

            @Override
            public void denied() {
                if (current(operation, messageID)) {
                    clear();
                }
            }
        });
    }

    /**
     * When the session is not current every result is dropped; otherwise only results of hidden
     * messages. A hidden active message also stops processing.
     */
    public void reconcile() {
        results.keySet().removeIf(item -> !sessionCurrent.getAsBoolean()
            || !visible.test(item));
        if (!sessionCurrent.getAsBoolean()
            || (!activeID.isEmpty() && !visible.test(activeID))) {
            stop();
        }
    }

    public void automaticallyTranscribeWhen(Predicate<String> predicate) {
        automaticEligibility = predicate;
    }

    public void rememberWith(Memory value) {
        memory = value;
    }

    /**
     * Only messages already known are compared. A changed or removed source drops its result,
     * automatic and restore markers and remembered entry, and stops the queue if the message was
     * active.
     */
    public void reconcileSources(Map<String, String> nextSources) {
        for (String messageID : new HashSet<>(sources.keySet())) {
            if (!Objects.equals(sources.get(messageID), nextSources.get(messageID))) {
                if (messageID.equals(activeID)) {
                    stop();
                }
                results.remove(messageID);
                automaticAttempted.remove(messageID);
                if (memory != null) {
                    memory.forget(messageID);
                }
                restoreAttempted.remove(messageID);
            }
        }
        sources.clear();
        sources.putAll(nextSources);
        reconcile();
        // New sources may have remembered transcriptions to fetch.
        restoreRemembered();
    }

    /**
     * Candidates have a source, no result, no earlier or running restore, are visible and have a
     * Memory entry for their current source; without a Memory there are none.
     */
    private List<String> pendingRestore() {
        List<String> candidates = new ArrayList<>();
        if (memory == null) {
            return candidates;
        }
        for (String messageID : sources.keySet()) {
            if (!results.containsKey(messageID) && !restoreAttempted.contains(messageID)
                && !restoring.contains(messageID) && visible.test(messageID)
                && memory.contains(messageID, sources.get(messageID))) {
                candidates.add(messageID);
            }
        }
        return candidates;
    }

    /**
     * A batch in progress counts as pending even after its candidates are used up.
     */
    public boolean hasPendingRestore() {
        return !disposed && sessionCurrent.getAsBoolean()
            && (restoreBatch || !pendingRestore().isEmpty());
    }

    /**
     * Runs the action at once if there is nothing to restore; otherwise holds it until the batch
     * ends. Only the call that opens a batch arms the 3000 ms timeout and starts work.
     */
    public void restoreBeforeDisplay(Runnable action) {
        if (!hasPendingRestore()) {
            action.run();
            return;
        }
        restoreWaiters.add(action);
        if (!restoreBatch) {
            restoreBatch = true;
            // On timeout the remaining candidates are given up on and whatever has arrived is
            // published.
            cancelRestoreTimeout = scheduler.after(3000, () -> {
                restoreAttempted.addAll(pendingRestore());
                finishRestore(true);
            });
        } else {
            return;
        }
        // Without a capability result, the check's success path reaches pumpRestore through
        // restoreRemembered.
        if (!checked) {
            checkCapabilities();
        } else {
            pumpRestore();
        }
    }

    private void restoreRemembered() {
        if (disposed || !sessionCurrent.getAsBoolean()) {
            return;
        }
        if (restoreBatch) {
            pumpRestore();
        } else if (enabled && !pendingRestore().isEmpty()) {
            // An empty action opens a batch without waiting on display.
            restoreBeforeDisplay(() -> {});
        } else {
            scheduleAutomatic();
        }
    }

    private void pumpRestore() {
        // Waits while a first capability check is still outstanding.
        if (!restoreBatch || (!checked && capabilityPending)) {
            return;
        }
        // Restore is impossible, so the batch ends without publishing and candidates are not
        // retried.
        if (!enabled || disposed || !sessionCurrent.getAsBoolean()) {
            restoreAttempted.addAll(pendingRestore());
            finishRestore(false);
            return;
        }
        // If a callback ends the batch synchronously, the epoch changes and the loop stops issuing
        // requests.
        int epoch = restoreEpoch;
        for (String messageID : pendingRestore()) {
            if (restoring.size() >= 4 || epoch != restoreEpoch) {
                break;
            }
            int operation = generation;
            String source = sources.get(messageID);
            restoring.add(messageID);
            restoreAttempted.add(messageID);
            api.request(conversation, messageID, true, false, new Callback() {
                // When nothing is in flight and nothing is left, the batch is published; otherwise
                // another round runs after a zero delay.
                private void done() {
                    if (epoch != restoreEpoch) {
                        return;
                    }
                    restoring.remove(messageID);
                    if (restoring.isEmpty() && pendingRestore().isEmpty()) {
                        finishRestore(true);
                    } else {
                        scheduler.after(0, () -> {
                            if (epoch == restoreEpoch) {
                                pumpRestore();
                            }
                        });
                    }
                }

                @Override
                public void success(JSONObject body) {
                    if (epoch != restoreEpoch) {
                        return;
                    }
                    // Results are kept only if the operation is live and the source has not
                    // changed since the request.
                    if (current(operation, messageID)
                        && Objects.equals(source, sources.get(messageID))) {
                        JSONObject value = body.getJSONObject("transcription");
                        if (conversation.equals(body.getString("conversationID"))
                            && messageID.equals(body.getString(
                            audit ? "messageID" : "serverMsgID")) && value != null) {
                            if ("completed".equals(value.getString("status"))) {
                                String text = value.get("text") instanceof String
                                    && !Boolean.TRUE.equals(value.get("noSpeech"))
                                    ? value.getString("text") : "";
                                restored.put(messageID, new Result("completed", text));
                                restoredSources.put(messageID, source);
                            } else if ("not_started".equals(value.getString("status"))) {
                                // The server has no job, so the remembered entry is stale and is
                                // dropped.
                                memory.forget(messageID);
                            }
                        }
                    }
                    done();
                }

                @Override
                public void failure() {
                    done();
                }

                @Override
                public void denied() {
                    if (epoch != restoreEpoch) {
                        return;
                    }
                    if (current(operation, messageID)) {
                        clear();
                    } else {
                        done();
                    }
                }
            });
        }
        // If no request is in flight, there is nothing to wait for and the batch is published now.
        if (restoring.isEmpty()) {
            finishRestore(true);
        }
    }

    /**
     * The epoch bump voids outstanding restore callbacks. Publishing copies staged results without
     * overwriting results set meanwhile, only for visible messages whose source is unchanged.
     */
    private void finishRestore(boolean publish) {
        ++restoreEpoch;
        if (cancelRestoreTimeout != null) {
            cancelRestoreTimeout.run();
        }
        cancelRestoreTimeout = null;
        restoreBatch = false;
        if (publish && !disposed && sessionCurrent.getAsBoolean()) {
            for (String messageID : restored.keySet()) {
                if (visible.test(messageID)
                    && Objects.equals(sources.get(messageID), restoredSources.get(messageID))) {
                    results.putIfAbsent(messageID, restored.get(messageID));
                }
            }
            if (!restored.isEmpty()) {
                changed.run();
            }
        }
        restoring.clear();
        restored.clear();
        restoredSources.clear();
        // Waiters run from a copy because one may open a new batch and add waiters.
        List<Runnable> waiters = new ArrayList<>(restoreWaiters);
        restoreWaiters.clear();
        for (Runnable item : waiters) {
            item.run();
        }
        if (publish) {
            scheduleAutomatic();
        }
    }

    /**
     * At most one task is pending. Conditions are checked again when it runs, and it starts the
     * first eligible message in sources' iteration order.
     */
    private void scheduleAutomatic() {
        if (automaticEligibility == null || cancelAutomatic != null || disposed || !enabled
            || !sessionCurrent.getAsBoolean() || restoreBatch
            || !activeID.isEmpty()) {
            return;
        }
        int operation = generation;
        cancelAutomatic = scheduler.after(0, () -> {
            cancelAutomatic = null;
            if (operation != generation || disposed || !enabled || !sessionCurrent.getAsBoolean()
                || restoreBatch || !activeID.isEmpty()) {
                return;
            }
            for (String messageID : sources.keySet()) {
                if (!results.containsKey(messageID) && !automaticAttempted.contains(messageID)
                    && visible.test(messageID)
                    && automaticEligibility.test(messageID)) {
                    // Messages with a remembered transcription are left to the restore path.
                    if (memory != null && memory.contains(messageID, sources.get(messageID))) {
                        continue;
                    }
                    // Marked before starting, so a failure does not make the same message start
                    // again.
                    automaticAttempted.add(messageID);
                    start(Collections.singletonList(messageID), false, true);
                    return;
                }
            }
        });
    }

    /**
     * Wipes all state, including Memory. checked becomes false, so the next restoreBeforeDisplay
     * checks capabilities again, and the bump drops any pending check reply.
     */
    public void clear() {
        ++capabilityGeneration;
        capabilityPending = false;
        if (memory != null) {
            memory.clear();
        }
        enabled = false;
        checked = false;
        results.clear();
        sources.clear();
        failedAt.clear();
        retries.clear();
        automaticAttempted.clear();
        activeID = "";
        stop();
        changed.run();
    }

    /**
     * generation is bumped first, so request callbacks and waiters run by finishRestore here see
     * themselves as stale. Any restore batch is discarded, and a visible active message is marked
     * "stopped".
     */
    public void stop() {
        ++generation;
        if (cancelAutomatic != null) {
            cancelAutomatic.run();
        }
        cancelAutomatic = null;
        finishRestore(false);
        restoring.clear();
        restoreAttempted.clear();
        if (cancelDelay != null) {
            cancelDelay.run();
        }
        cancelDelay = null;
        if (!activeID.isEmpty() && sessionCurrent.getAsBoolean()
            && visible.test(activeID)) {
            results.put(activeID, new Result("stopped", ""));
        }
        activeID = "";
        queue = Collections.emptyList();
        if (!disposed) {
            changed.run();
        }
    }

    /**
     * disposed is set before stop() so it skips the change notification and finishRestore
     * publishes nothing.
     */
    public void dispose() {
        disposed = true;
        stop();
        results.clear();
    }
}
