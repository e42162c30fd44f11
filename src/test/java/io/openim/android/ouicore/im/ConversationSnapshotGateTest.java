package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Only the newest conversation-list snapshot applies; a push-triggered one blocks others. */
public class ConversationSnapshotGateTest {
    private final ConversationSnapshotGate gate = new ConversationSnapshotGate();

    @Test
    public void laterSnapshotsSupersedeEarlierOnes() {
        long first = gate.begin(false);
        long second = gate.begin(false);
        assertFalse(gate.isCurrent(first));
        assertTrue(gate.isCurrent(second));
        assertFalse(gate.complete(first));
        assertFalse(gate.isCurrent(-1));
    }

    @Test
    public void pendingVerificationRejectsOtherSnapshotsAndReadsUntilCompleted() {
        long read = gate.beginRead();
        assertTrue(gate.isCurrentRead(read));
        long push = gate.begin(true);
        assertFalse(gate.isCurrentRead(read)); // in-flight local read is disowned
        assertEquals(-1L, gate.begin(false));
        assertEquals(-1L, gate.beginRead());
        long newerPush = gate.begin(true); // a newer verification supersedes
        assertFalse(gate.complete(push));
        assertTrue(gate.complete(newerPush));
        assertTrue(gate.isCurrentRead(gate.beginRead()));
        assertTrue(gate.begin(false) > newerPush);
    }

    @Test
    public void clearDisownsEverythingAndEndsVerification() {
        long push = gate.begin(true);
        gate.clear();
        assertFalse(gate.isCurrent(push));
        assertFalse(gate.complete(push));
        long read = gate.beginRead();
        assertTrue(read >= 0);
        gate.clear();
        assertFalse(gate.isCurrentRead(read));
    }
}
