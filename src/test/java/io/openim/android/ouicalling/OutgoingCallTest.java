package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;

import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A voice call from this account to a friend, as the chat's call button starts it. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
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
        CallingServiceImp service = bed.service();
        service.call(IMUtil.buildSignalingInfo(false, Collections.singletonList(bed.peer)));
        return bed.open(CallActivity.class);
    }

    /** The peer accepts (201) and joins the room; answers the invitation once both are in. */
    private JSONObject connect() {
        JSONObject invite = bed.peerSignal(200);
        assertEquals(bed.me, invite.getJSONObject("data").getString("inviterUserID"));
        bed.peerSends(invite, 201);
        String room = CallBed.room(invite);
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        CallDialog call = bed.service().getActiveCallDialogController();
        bed.waitFor("call connected", () -> call.getConnectedAtMs() > 0);
        return invite;
    }

    private void assertHungUp(String room) {
        assertEquals(room, CallBed.room(bed.peerSignal(204)));
        bed.waitFor("app left the room", () -> !bed.server.rtc.participants(room).contains(bed.me));
        bed.waitFor("service idle", () -> !bed.service().isCalling());
    }

    @Test
    public void anAcceptedCallConnectsBothSidesAndHangingUpTellsThePeer() {
        CallActivity screen = dial();
        String room = CallBed.room(connect());
        screen.findViewById(R.id.inCallHangupContainer).performClick();
        assertHungUp(room);
    }

    @Test
    public void theOngoingCallNotificationHangsUp() {
        dial();
        String room = CallBed.room(connect());
        Intent show = null;
        for (int i = 0; i < 50 && show == null; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && CallForegroundService.class.getName().equals(next.getComponent().getClassName())) {
                show = next;
            }
            if (show == null) bed.idle(100);
        }
        assertTrue("the ongoing-call notification was not started", show != null);
        ServiceController<CallForegroundService> ongoing =
                Robolectric.buildService(CallForegroundService.class, show).create().startCommand(0, 1);
        Notification shown = shadowOf(ongoing.get()).getLastForegroundNotification();
        Intent hangUp = null;
        for (Notification.Action action : shown.actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (intent.getAction().endsWith("HANGUP")) hangUp = intent;
        }
        assertTrue("no hang-up action", hangUp != null);
        ongoing.withIntent(hangUp).startCommand(0, 2);
        assertHungUp(room);
    }

    @Test
    public void aCallArrivingDuringACallIsRejectedAsBusy() {
        dial();
        String room = CallBed.room(connect());
        CallDialog call = bed.service().getActiveCallDialogController();
        List<JSONObject> thirdGot = new CopyOnWriteArrayList<>();
        JSONObject second = bed.thirdCallerInvites(thirdGot);
        bed.waitFor("busy reject to the second caller", () -> thirdGot.stream().anyMatch(
                signal -> signal.getIntValue("customType") == 202
                        && CallBed.room(second).equals(CallBed.room(signal))));
        assertTrue(bed.server.rtc.participants(room).contains(bed.me));
        assertTrue(call == bed.service().getActiveCallDialogController() && call.getConnectedAtMs() > 0);
    }

    @Test
    public void aRejectedCallEndsAndLeavesTheRoom() {
        dial();
        JSONObject invite = bed.peerSignal(200);
        bed.peerSends(invite, 202);
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        // The caller waits in the room while it rings; a rejection takes it out.
        bed.waitFor("app left the room",
                () -> !bed.server.rtc.participants(CallBed.room(invite)).contains(bed.me));
        assertTrue(bed.service().getActiveCallDialogController() == null);
    }
}
