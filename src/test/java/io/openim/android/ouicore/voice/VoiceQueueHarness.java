package io.openim.android.ouicore.voice;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Hand-driven server, clock and memory for VoiceTranscriptionQueue tests. */
final class VoiceQueueHarness
        implements VoiceTranscriptionQueue.Api, VoiceTranscriptionQueue.Scheduler {
    static final class Call {
        final String messageID;
        final boolean statusOnly;
        final boolean withConsent;
        final VoiceTranscriptionQueue.Callback callback;

        Call(String messageID, boolean statusOnly, boolean withConsent,
             VoiceTranscriptionQueue.Callback callback) {
            this.messageID = messageID;
            this.statusOnly = statusOnly;
            this.withConsent = withConsent;
            this.callback = callback;
        }
    }

    private static final class Task {
        final long at;
        final Runnable action;
        boolean cancelled;

        Task(long at, Runnable action) {
            this.at = at;
            this.action = action;
        }
    }

    final List<VoiceTranscriptionQueue.Callback> capabilityChecks = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final Set<String> hidden = new HashSet<>();
    final Set<String> remembered = new HashSet<>();
    boolean session = true;
    long now;
    private final List<Task> tasks = new ArrayList<>();

    final VoiceTranscriptionQueue.Memory memory = new VoiceTranscriptionQueue.Memory() {
        @Override public void remember(String id, String source) {
            remembered.add(id + "|" + source);
        }
        @Override public boolean contains(String id, String source) {
            return remembered.contains(id + "|" + source);
        }
        @Override public void forget(String id) {
            remembered.removeIf(entry -> entry.startsWith(id + "|"));
        }
        @Override public void clear() { remembered.clear(); }
    };

    VoiceTranscriptionQueue queue(boolean audit) {
        return new VoiceTranscriptionQueue(this, this, "conv", () -> session,
                id -> !hidden.contains(id), () -> { }, audit);
    }

    /** Answers the pending capability check with a working service. */
    VoiceTranscriptionQueue enabledQueue() {
        VoiceTranscriptionQueue queue = queue(false);
        queue.checkCapabilities();
        capabilityChecks.get(capabilityChecks.size() - 1).success(JSONObject.of("enabled", true,
                "version", 1, "maxDurationSeconds", 60, "maxBytes", 1_000_000));
        return queue;
    }

    static JSONObject answer(String messageID, String status) {
        return JSONObject.of("conversationID", "conv", "serverMsgID", messageID,
                "transcription", JSONObject.of("status", status));
    }

    static JSONObject completed(String messageID, String text) {
        JSONObject body = answer(messageID, "completed");
        body.getJSONObject("transcription").put("text", text);
        return body;
    }

    Call last() {
        return calls.get(calls.size() - 1);
    }

    /** Advances the clock and runs every timer due by then, in order. */
    void advance(long millis) {
        now += millis;
        while (true) {
            Task next = null;
            for (Task task : tasks) {
                if (!task.cancelled && task.at <= now && (next == null || task.at < next.at)) {
                    next = task;
                }
            }
            if (next == null) return;
            tasks.remove(next);
            next.action.run();
        }
    }

    @Override public void capabilities(VoiceTranscriptionQueue.Callback callback) {
        capabilityChecks.add(callback);
    }

    @Override public void request(String conversationID, String messageID, boolean statusOnly,
                                  boolean withConsent, VoiceTranscriptionQueue.Callback callback) {
        calls.add(new Call(messageID, statusOnly, withConsent, callback));
    }

    @Override public Runnable after(long milliseconds, Runnable runnable) {
        Task task = new Task(now + milliseconds, runnable);
        tasks.add(task);
        return () -> task.cancelled = true;
    }

    @Override public long now() {
        return now;
    }
}
