package io.openim.android.ouicore.voice;

import static io.openim.android.ouicore.voice.VoiceQueueHarness.answer;
import static io.openim.android.ouicore.voice.VoiceQueueHarness.completed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Remembered transcripts are restored before display, four requests at a time, within 3 s. */
public class VoiceTranscriptionRestoreTest {
    private final VoiceQueueHarness server = new VoiceQueueHarness();
    private final VoiceTranscriptionQueue queue = server.enabledQueue();
    private final AtomicInteger shown = new AtomicInteger();

    private void rememberAndShow(int count) {
        Map<String, String> sources = new HashMap<>();
        for (int i = 1; i <= count; i++) {
            server.remembered.add("m" + i + "|s");
            sources.put("m" + i, "s");
        }
        queue.rememberWith(server.memory);
        queue.reconcileSources(sources);
        queue.restoreBeforeDisplay(shown::incrementAndGet);
    }

    @Test
    public void atMostFourStatusReadsInFlightAndResultsPublishedTogether() {
        rememberAndShow(6);
        assertEquals(4, server.calls.size());
        assertTrue(server.calls.get(0).statusOnly); // restoring never starts a transcription
        String first = server.calls.get(0).messageID;
        server.calls.get(0).callback.success(completed(first, "hi"));
        assertNull(queue.result(first)); // staged until the batch ends
        server.advance(0);
        assertEquals(5, server.calls.size());
        for (int i = 1; i < server.calls.size(); i++) {
            VoiceQueueHarness.Call call = server.calls.get(i);
            call.callback.success(completed(call.messageID, "t"));
            server.advance(0);
        }
        assertEquals(6, server.calls.size());
        assertEquals(1, shown.get());
        assertEquals("hi", queue.result(first).text);
    }

    @Test
    public void timeoutPublishesWhatArrivedAndDisownsTheRest() {
        rememberAndShow(2);
        VoiceQueueHarness.Call answered = server.calls.get(0);
        VoiceQueueHarness.Call slow = server.calls.get(1);
        answered.callback.success(completed(answered.messageID, "hi"));
        server.advance(2_999);
        assertEquals(0, shown.get());
        server.advance(1);
        assertEquals(1, shown.get());
        assertEquals("hi", queue.result(answered.messageID).text);
        slow.callback.success(completed(slow.messageID, "late"));
        assertNull(queue.result(slow.messageID));
        assertFalse(queue.hasPendingRestore()); // each message is tried once per session
    }

    @Test
    public void notStartedOnTheServerForgetsTheRememberedEntry() {
        rememberAndShow(1);
        server.last().callback.success(answer("m1", "not_started"));
        assertTrue(server.remembered.isEmpty());
        assertEquals(1, shown.get());
        assertNull(queue.result("m1"));
    }

    @Test
    public void liveTranscriptsAreRememberedAndForgottenWhenTheSourceChanges() {
        queue.rememberWith(server.memory);
        queue.reconcileSources(Collections.singletonMap("a", "s1"));
        queue.start(Collections.singletonList("a"), false);
        server.last().callback.success(completed("a", "hello"));
        assertTrue(server.remembered.contains("a|s1"));
        queue.reconcileSources(Collections.singletonMap("a", "s2"));
        assertTrue(server.remembered.isEmpty());
        assertNull(queue.result("a"));
    }

    @Test
    public void eligibleMessagesAreTranscribedAutomaticallyOnceEach() {
        queue.automaticallyTranscribeWhen(id -> !id.startsWith("x"));
        Map<String, String> sources = new HashMap<>();
        sources.put("a", "s");
        sources.put("x1", "s");
        queue.reconcileSources(sources);
        server.advance(0);
        assertEquals(1, server.calls.size());
        assertEquals("a", server.last().messageID);
        server.last().callback.success(answer("a", "failed"));
        server.advance(0);
        assertEquals(1, server.calls.size());
    }
}
