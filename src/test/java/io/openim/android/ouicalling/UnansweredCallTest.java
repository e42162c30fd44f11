package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Calls that end before anyone answers: cancelled, timed out, or crossing another call. */
@RunWith(RobolectricTestRunner.class)
public class UnansweredCallTest {
    private static StubServer server;
    private CallBed bed;

    @BeforeClass
    public static void startServer() {
        server = CallBed.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        bed = new CallBed(server);
    }

    @After
    public void tearDown() {
        if (bed != null) bed.close();
    }

    private CallActivity dial() {
        bed.service().call(IMUtil.buildSignalingInfo(false, Collections.singletonList(bed.peer)));
        return bed.open(CallActivity.class);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean ringing() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(notifications()).getNotification(CallingServiceImp.A_NOTIFY_ID) != null
                || shadowOf(vibrator).isVibrating();
    }

    @Test
    public void theCallerCancellingStopsTheRingingAndKeepsTheMissedCall() {
        JSONObject invite = bed.peerInvites();
        bed.waitFor("ringing", UnansweredCallTest::ringing);
        bed.peerSends(invite, 203);
        bed.waitFor("ringing stopped", () -> !ringing());
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        bed.waitForHistory(invite, history -> history.isIncomingCall() && !history.isSuccess()
                && history.getFailedState() == 1);
        // Its record in the chat stands on the side of the peer, who placed the call.
        List<View> records = bed.chatRows("Caller cancelled");
        assertEquals(1, records.size());
        assertEquals(Gravity.LEFT, CallBed.side(records.get(0)));
    }

    @Test
    public void hangingUpBeforeTheAnswerCancelsTheCallOnBothSides() {
        CallActivity screen = dial();
        JSONObject invite = bed.peerSignal(200);
        // The call is in the history while it rings; hanging up marks it cancelled.
        bed.waitForHistory(invite, history -> !history.isIncomingCall());
        screen.findViewById(R.id.inCallHangupContainer).performClick();
        assertEquals(CallBed.room(invite), CallBed.room(bed.peerSignal(203)));
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        bed.waitFor("app left the room",
                () -> !bed.server.rtc.participants(CallBed.room(invite)).contains(bed.me));
        bed.waitForHistory(invite, history -> !history.isIncomingCall() && history.getFailedState() == 1);
    }

    @Test
    public void anUnansweredCallEndsWhenItsInvitationTimesOut() {
        dial();
        JSONObject invite = bed.peerSignal(200);
        int timeout = invite.getJSONObject("data").getIntValue("timeout");
        assertTrue(timeout > 0);
        bed.idle(2_000);
        assertTrue("ended before its timeout", bed.service().isCalling());
        // The main looper's clock runs past the invitation's timeout.
        for (int second = 0; second <= timeout; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        JSONObject cancel = bed.peerSignal(203);
        assertEquals(CallBed.room(invite), CallBed.room(cancel));
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        bed.waitForHistory(invite, history -> !history.isSuccess() && history.getFailedState() == 4);
    }

    @Test
    public void anUnansweredIncomingCallStopsRingingWhenItsInvitationTimesOut() {
        JSONObject invite = bed.peerInvites();
        bed.waitFor("ringing", UnansweredCallTest::ringing);
        int timeout = invite.getJSONObject("data").getIntValue("timeout");
        for (int second = 0; second <= timeout + 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        bed.waitFor("ringing stopped", () -> !ringing());
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        bed.waitForHistory(invite, history -> history.isIncomingCall() && history.getFailedState() == 4);
    }

    @Test
    public void whenBothCallEachOtherTheFirstDialedCallWins() {
        dial();
        JSONObject mine = bed.peerSignal(200);
        JSONObject theirs = bed.peerInvites();
        // The crossing invitation is held, not rung, while the two sides settle.
        bed.idle(1_000);
        assertNull(shadowOf(notifications()).getNotification(CallingServiceImp.A_NOTIFY_ID));
        assertFalse("rejected at once, not held", bed.peerGot(202));
        JSONObject busy = bed.peerSignal(202);
        assertEquals(CallBed.room(theirs), CallBed.room(busy));
        assertTrue(bed.service().isCalling());
        CallDialog call = bed.service().getActiveCallDialogController();
        assertFalse(call.isDismissed());
        assertTrue(bed.server.rtc.participants(CallBed.room(mine)).contains(bed.me));
    }
}
