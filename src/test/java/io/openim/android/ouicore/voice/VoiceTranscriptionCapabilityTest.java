package io.openim.android.ouicore.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

import java.util.Collections;

/** Transcription is offered only by a compatible service, and access denial wipes it. */
public class VoiceTranscriptionCapabilityTest {
    private final VoiceQueueHarness server = new VoiceQueueHarness();

    private boolean enabledBy(boolean audit, JSONObject capabilities) {
        VoiceTranscriptionQueue queue = server.queue(audit);
        queue.checkCapabilities();
        server.capabilityChecks.get(server.capabilityChecks.size() - 1).success(capabilities);
        return queue.enabled;
    }

    @Test
    public void serviceIsUsedOnlyWithVersionOneAndPositiveLimits() {
        JSONObject ok = JSONObject.of("enabled", true, "version", 1, "maxDurationSeconds", 60,
                "maxBytes", 1_000);
        assertTrue(enabledBy(false, ok));
        assertFalse(enabledBy(true, ok)); // audit needs auditSupported
        assertTrue(enabledBy(true, new JSONObject(ok).fluentPut("auditSupported", true)));
        assertFalse(enabledBy(false, new JSONObject(ok).fluentPut("version", "1")));
        assertFalse(enabledBy(false, new JSONObject(ok).fluentPut("version", 2)));
        assertFalse(enabledBy(false, new JSONObject(ok).fluentPut("maxBytes", 0)));
        JSONObject noLimit = new JSONObject(ok);
        noLimit.remove("maxDurationSeconds");
        assertFalse(enabledBy(false, noLimit));
        VoiceTranscriptionQueue cleared = server.queue(false);
        cleared.checkCapabilities();
        cleared.clear(); // an answer to a check made before clear() is ignored
        server.capabilityChecks.get(server.capabilityChecks.size() - 1).success(ok);
        assertFalse(cleared.checked);
    }

    @Test
    public void deniedAccessClearsEverything() {
        VoiceTranscriptionQueue queue = server.enabledQueue();
        queue.start(Collections.singletonList("a"), false);
        server.last().callback.denied();
        assertFalse(queue.enabled);
        assertNull(queue.result("a"));
        queue.start(Collections.singletonList("b"), false);
        assertEquals(1, server.calls.size());
    }
}
