package io.openim.android.ouicore.voice;

import static io.openim.android.ouicore.voice.VoiceQueueHarness.answer;
import static io.openim.android.ouicore.voice.VoiceQueueHarness.completed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Voice messages are transcribed one at a time, polled within a deadline, retried sparingly. */
public class VoiceTranscriptionQueueTest {
    private final VoiceQueueHarness server = new VoiceQueueHarness();

    @Test
    public void messagesAreTranscribedInTurnAndCompletedOnesSkipped() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        queue.start(Arrays.asList("a", "b", "a", "", null), false);
        assertEquals("a", server.last().messageID);
        assertTrue(server.last().statusOnly); // first asks for the status
        server.last().callback.success(completed("a", "hello"));
        assertEquals("hello", queue.result("a").label());
        assertEquals(1, server.calls.size()); // next message starts on a later tick
        server.advance(0);
        assertEquals("b", server.last().messageID);
        server.last().callback.success(answer("b", "not_started"));
        assertFalse(server.last().statusOnly); // not started yet: submit it once
        JSONObject silent = completed("b", "noise");
        silent.getJSONObject("transcription").put("noSpeech", true);
        server.last().callback.success(silent);
        assertEquals("未识别到语音", queue.result("b").label());
        server.advance(0);
        queue.start(Arrays.asList("a", "b"), false);
        assertEquals(3, server.calls.size());
    }

    @Test
    public void answersForAnotherMessageOrRepeatedNotStartedBecomeUnavailable() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        queue.start(Collections.singletonList("a"), false);
        server.last().callback.success(answer("x", "completed"));
        assertEquals("unavailable", queue.result("a").status);
        queue.start(Collections.singletonList("a"), false);
        server.last().callback.success(answer("a", "not_started"));
        server.last().callback.success(answer("a", "not_started"));
        assertEquals("unavailable", queue.result("a").status);
        assertEquals("", queue.activeID);
    }

    @Test
    public void pollingFollowsTheServerHintButEndsAtTheFiveMinuteDeadline() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        queue.start(Collections.singletonList("a"), false);
        server.last().callback.success(answer("a", "running")); // no hint: 1 s
        server.advance(999);
        assertEquals(1, server.calls.size());
        server.advance(1);
        assertEquals(2, server.calls.size());
        server.advance(294_000);
        JSONObject slow = answer("a", "running");
        slow.getJSONObject("transcription").put("retryAfterMs", 20_000);
        server.last().callback.success(slow); // 5 s left: waits only 5 s
        server.advance(4_999);
        assertEquals("running", queue.result("a").status);
        server.advance(1);
        assertEquals(2, server.calls.size());
        assertEquals("waiting", queue.result("a").status);
    }

    @Test
    public void stoppedWorkIgnoresLateAnswersAndOnlyVisibleMessagesShowStopped() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        queue.start(Collections.singletonList("a"), false);
        VoiceTranscriptionQueue.Callback late = server.last().callback;
        queue.stop();
        late.success(completed("a", "hello"));
        assertEquals("stopped", queue.result("a").status);
        queue.start(Collections.singletonList("b"), false);
        server.hidden.add("b");
        queue.reconcile(); // scrolled away: its result is dropped and the work stops
        assertNull(queue.result("b"));
        assertEquals("", queue.activeID);
        server.session = false;
        queue.reconcile();
        assertNull(queue.result("a"));
    }

    @Test
    public void manualRetryWaitsThirtySecondsAfterFailureAndIsLimitedToThree() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        server.now = 10_000L;
        queue.start(Collections.singletonList("a"), false);
        for (int retry = 0; retry < 4; retry++) {
            server.last().callback.success(answer("a", "failed"));
            server.advance(29_999L);
            queue.start(Collections.singletonList("a"), true);
            assertEquals(1 + retry, server.calls.size());
            server.advance(1L);
            queue.start(Collections.singletonList("a"), true);
        }
        assertEquals(4, server.calls.size());
        assertTrue(server.calls.get(3).withConsent);
        assertFalse(server.calls.get(3).statusOnly);
    }
}
