package io.openim.android.ouicalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

/**
 * A friend calls: with the app in the background, the call notification's answer action (the
 * call then in the history with its length); with the main screen showing, the call capsule on
 * it, whose controls follow the microphone and speaker, as the ongoing-call notification's do.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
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

    @Test
    public void answeringFromTheNotificationAcceptsAndJoinsTheRoom() {
        JSONObject invite = bed.peerInvites();
        String room = CallBed.room(invite);
        Robolectric.buildActivity(CallActivity.class, answerAction(room)).setup();
        assertEquals(room, CallBed.room(bed.peerSignal(201)));
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        CallDialog call = bed.service().getActiveCallDialogController();
        bed.waitFor("call connected", () -> call.getConnectedAtMs() > 0);
        bed.idle(3_000);

        bed.peerSends(invite, 204);
        bed.waitFor("service idle", () -> !bed.service().isCalling());
        // The call history shows it answered, with its length.
        CallHistory[] answered = new CallHistory[1];
        bed.waitForHistory(invite, history -> (answered[0] = history).isSuccess() && history.getDuration() >= 3);
        assertTrue(IMUtil.getCallHistoryDetailTextSafe(answered[0])
                .endsWith(String.format(Locale.US, " 00:%02d", answered[0].getDuration())));
    }

    @Test
    public void aCallWhileTheMainScreenShowsRingsInTheCapsuleAndAnsweringThereConnects() {
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        UserLogic user = Easy.find(UserLogic.class);
        bed.waitFor("the main screen signed in", () -> user.loginStatus.val() == UserLogic.LoginStatus.SUCCESS);
        String room = CallBed.room(bed.peerInvites());
        bed.waitFor("the capsule rings, laid out", () -> capsule(main) != null && capsule(main).getHeight() > 0);
        OngoingCallCapsuleView capsule = capsule(main);
        TextView name = capsule.findViewById(io.openim.android.ouicore.R.id.callCapsulePeerName);
        bed.waitFor("the caller's name", () -> "Bob".contentEquals(name.getText()));
        assertTrue(capsule.isIncomingMode());
        LayoutCheck.assertUsable(capsule);

        capsule.findViewById(io.openim.android.ouicore.R.id.callCapsuleSpeaker).performClick();
        assertEquals(room, CallBed.room(bed.peerSignal(201)));
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        TextView status = capsule.findViewById(io.openim.android.ouicore.R.id.callCapsuleStatus);
        bed.waitFor("the capsule shows the connected call's time", () -> !capsule.isIncomingMode()
                && status.getText().toString().matches("\\d\\d(:\\d\\d)+"));

        // Muting and the earpiece there change its controls, and back again.
        View microphone = capsule.findViewById(io.openim.android.ouicore.R.id.callCapsuleMicrophone);
        View speaker = capsule.findViewById(io.openim.android.ouicore.R.id.callCapsuleSpeaker);
        microphone.performClick();
        speaker.performClick();
        bed.waitFor("muted, earpiece", () -> text(io.openim.android.ouicore.R.string.call_capsule_unmute)
                .contentEquals(microphone.getContentDescription())
                && text(io.openim.android.ouicore.R.string.call_capsule_speaker_on)
                .contentEquals(speaker.getContentDescription()));
        microphone.performClick();
        speaker.performClick();
        bed.waitFor("microphone and speaker on", () -> text(io.openim.android.ouicore.R.string.call_capsule_mute)
                .contentEquals(microphone.getContentDescription())
                && text(io.openim.android.ouicore.R.string.call_capsule_speaker_off)
                .contentEquals(speaker.getContentDescription()));

        // Its details open the call screen, each control there with its label or icon.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before (the main screen's) are not the one the capsule opens
        }
        capsule.findViewById(io.openim.android.ouicore.R.id.callCapsuleDetails).performClick();
        View screen = bed.open(CallActivity.class).getWindow().getDecorView();
        bed.idle(100);
        LayoutCheck.assertUsable(screen);
        // Minimise shows its word beside its arrow.
        ViewGroup minimize = (ViewGroup) screen.findViewById(R.id.minimizeCall).getParent();
        assertTrue(minimize.getChildAt(1).isShown() && text(R.string.call_minimize_description)
                .contentEquals(((TextView) minimize.getChildAt(1)).getText()));

        // Muted and the earpiece chosen there, the ongoing-call notification offers the opposite,
        // and its "Unmute" unmutes.
        CallDialog call = bed.service().getActiveCallDialogController();
        screen.findViewById(R.id.micContainer).performClick();
        screen.findViewById(R.id.speakerContainer).performClick();
        bed.waitFor("muted, earpiece", () -> !call.isMicEnabled() && !call.isSpeakerEnabled());
        ServiceController<CallForegroundService> ongoing = Robolectric.buildService(
                CallForegroundService.class, lastOngoingCallUpdate()).create().startCommand(0, 1);
        Notification.Action[] actions = shadowOf(ongoing.get()).getLastForegroundNotification().actions;
        assertEquals(text(R.string.ongoing_call_unmute), actions[0].title.toString());
        assertEquals(text(R.string.ongoing_call_speaker_on), actions[1].title.toString());
        ongoing.withIntent(shadowOf(actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        bed.waitFor("unmuted from the notification", call::isMicEnabled);
    }

    /** On a fresh install Answer asks for the microphone once; allowed, the call is answered. */
    @Test
    public void answeringWithoutTheMicrophoneAsksForItAndConnectsOnceAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String room = CallBed.room(bed.peerInvites());
        Activity screen = Robolectric.buildActivity(CallActivity.class, answerAction(room)).setup().get();
        bed.idle(500);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("the microphone was not asked for", asked);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertFalse(bed.peerGot(201));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(room, CallBed.room(bed.peerSignal(201)));
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        CallDialog call = bed.service().getActiveCallDialogController();
        bed.waitFor("call connected", () -> call.getConnectedAtMs() > 0);
    }

    /** The answer action of the incoming call's notification (the app in the background). */
    private Intent answerAction(String room) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        bed.waitFor("incoming call notification",
                () -> shadowOf(notifications).getNotification(CallingServiceImp.A_NOTIFY_ID) != null);
        Intent answer = null;
        for (Notification.Action action
                : shadowOf(notifications).getNotification(CallingServiceImp.A_NOTIFY_ID).actions) {
            Intent intent = shadowOf(action.actionIntent).getSavedIntent();
            if (CallingServiceImp.ACTION_ACCEPT.equals(intent.getStringExtra(CallingServiceImp.EXTRA_CALL_ACTION))) {
                answer = intent;
            }
        }
        assertNotNull("no answer action", answer);
        assertEquals(room, answer.getStringExtra(CallingServiceImp.EXTRA_ROOM_ID));
        return answer;
    }

    /** The last show or update of the ongoing-call notification the app asked its service for. */
    private static Intent lastOngoingCallUpdate() {
        Intent last = null;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CallForegroundService.class.getName().equals(next.getComponent().getClassName())) last = next;
        }
        assertNotNull("the ongoing-call notification was never shown", last);
        return last;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static OngoingCallCapsuleView capsule(View view) {
        if (view instanceof OngoingCallCapsuleView && view.isShown()) return (OngoingCallCapsuleView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            OngoingCallCapsuleView found = capsule(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
