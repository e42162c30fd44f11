package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.widget.AppNotice;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A voice call from this account to a friend, as the chat's call button starts it. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private static StubServer server;
    private CallBed bed;
    /** The peer's room token once it joined (connect). */
    private String peerRoomToken;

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
        peerRoomToken = bed.server.rtc.joinAs(room, bed.peer);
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
        TextView callee = screen.findViewById(R.id.callerName);
        bed.waitFor("the callee's name", () -> "Bob".contentEquals(callee.getText()));
        String room = CallBed.room(connect());
        screen.findViewById(R.id.inCallHangupContainer).performClick();
        assertHungUp(room);
    }

    @Test
    public void anAnsweredCallHungUpAfterSecondsLeavesOneRecordWithItsLengthOnTheCallersSide() {
        CallActivity screen = dial();
        String room = CallBed.room(connect());
        bed.idle(3_000);
        screen.findViewById(R.id.inCallHangupContainer).performClick();
        assertHungUp(room);
        List<View> records = bed.chatRows("Duration");
        assertEquals(1, records.size());
        assertTrue(CallBed.shown(records.get(0)).matches("(?s).*Duration 00:0[3-5].*"));
        assertEquals("the caller's own side", Gravity.RIGHT, CallBed.side(records.get(0)));
    }

    @Test
    public void thePeersCameraShowsItsVideoWithNameAndTimerAndOffBringsTheVoiceLayoutBack() {
        CallActivity screen = dial();
        connect();
        View video = screen.findViewById(R.id.remoteVideoRenderer);
        View info = screen.findViewById(R.id.videoCallInfo);
        TextView name = screen.findViewById(R.id.videoCallerName);
        TextView timer = screen.findViewById(R.id.videoCallTimer);
        TextView voiceName = screen.findViewById(R.id.callerName);
        assertFalse(video.isShown() || info.isShown());
        assertTrue(voiceName.isShown() && screen.findViewById(R.id.avatar).isShown());

        bed.peerCamera(peerRoomToken, true);
        bed.waitFor("the peer's video", video::isShown);
        assertTrue(screen.findViewById(R.id.remoteVideoScrim).isShown() && info.isShown());
        assertEquals("Bob", name.getText().toString());
        assertTrue("timer " + timer.getText(), timer.isShown() && timer.getText().toString().matches("\\d+:\\d\\d"));
        assertFalse(voiceName.isShown() || screen.findViewById(R.id.avatar).isShown()
                || screen.findViewById(R.id.callTimer).isShown());

        bed.peerCamera(peerRoomToken, false);
        bed.waitFor("the voice layout back", voiceName::isShown);
        assertFalse(video.isShown() || info.isShown() || screen.findViewById(R.id.remoteVideoScrim).isShown());
        assertTrue(screen.findViewById(R.id.avatar).isShown() && screen.findViewById(R.id.callTimer).isShown());
        assertEquals("Bob", voiceName.getText().toString());
    }

    @Test
    public void thePeersPoorNetworkShowsItsWarningOnceConfirmedAndGoodAgainClearsIt() {
        CallActivity screen = dial();
        connect();
        TextView status = screen.findViewById(R.id.callSubtitle);
        String poor = screen.getString(io.openim.android.ouicore.R.string.voice_network_remote_poor);
        bed.peerQuality(peerRoomToken, "poor");
        bed.idle(1_000);
        assertNotEquals("shown before its confirmation time", poor, status.getText().toString());
        bed.waitFor("the peer's poor network", () -> poor.contentEquals(status.getText()));

        bed.peerQuality(peerRoomToken, "good");
        String reconnected = screen.getString(io.openim.android.ouicore.R.string.voice_reconnected);
        bed.waitFor("the recovery notice", () -> reconnected.equals(notice()));
        assertEquals(screen.getString(io.openim.android.ouicore.R.string.audio_calling), status.getText().toString());
    }

    private static String notice() {
        AppNotice shown = ReflectionHelpers.getStaticField(AppNotice.class, "current");
        return shown == null ? null : String.valueOf((Object) ReflectionHelpers.getField(shown, "message"));
    }

    /** The ongoing-call notification the app started for the connected call. */
    private ServiceController<CallForegroundService> ongoingNotification() {
        Intent show = null;
        for (int i = 0; i < 50 && show == null; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && CallForegroundService.class.getName().equals(next.getComponent().getClassName())) {
                show = next;
            }
            if (show == null) bed.idle(100);
        }
        assertTrue("the ongoing-call notification was not started", show != null);
        return Robolectric.buildService(CallForegroundService.class, show).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification as shown now (redrawn after an action, or as it entered the foreground). */
    private static Notification shown(ServiceController<CallForegroundService> ongoing) {
        Notification redrawn = shadowOf(notifications()).getNotification(CallForegroundService.NOTIFICATION_ID);
        return redrawn != null ? redrawn : shadowOf(ongoing.get()).getLastForegroundNotification();
    }

    /** Presses the notification's action whose intent action ends with name. */
    private void press(ServiceController<CallForegroundService> ongoing, String name) {
        for (Notification.Action action : shown(ongoing).actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (intent.getAction().endsWith(name)) {
                ongoing.withIntent(intent).startCommand(0, 2);
                return;
            }
        }
        throw new AssertionError("no action " + name);
    }

    @Test
    public void theOngoingCallNotificationHangsUp() {
        dial();
        String room = CallBed.room(connect());
        ServiceController<CallForegroundService> ongoing = ongoingNotification();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // stops asked for before the hang-up are not the one this waits for
        }
        press(ongoing, "HANGUP");
        assertHungUp(room);
        // The app stops the service once the call ended; the system takes it down, and the
        // notification goes with it.
        bed.waitFor("the ongoing-call service stopped", () -> {
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            return stop != null && CallForegroundService.class.getName().equals(stop.getComponent().getClassName());
        });
        ongoing.destroy();
        assertNull(shadowOf(notifications()).getNotification(CallForegroundService.NOTIFICATION_ID));
    }

    @Test
    public void theOngoingCallNotificationMutesAndSwitchesTheSpeaker() {
        dial();
        connect();
        CallDialog call = bed.service().getActiveCallDialogController();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = call.isSpeakerEnabled();
        ServiceController<CallForegroundService> ongoing = ongoingNotification();
        press(ongoing, "MIC");
        bed.idle(500);
        assertFalse("the microphone stayed on", call.isMicEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ongoing_call_unmute),
                shown(ongoing).actions[0].title.toString());
        press(ongoing, "SPEAKER");
        bed.waitFor("speaker switched", () -> call.isSpeakerEnabled() != speaker
                && audio.isSpeakerphoneOn() != speaker);
        assertTrue(call == bed.service().getActiveCallDialogController() && call.getConnectedAtMs() > 0);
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
