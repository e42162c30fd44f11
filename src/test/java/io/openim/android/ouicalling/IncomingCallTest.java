package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson2.JSONObject;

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

/** A friend calls while the app is in the background: the call notification's answer action. */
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

        Robolectric.buildActivity(CallActivity.class, answer).setup();
        assertEquals(room, CallBed.room(bed.peerSignal(201)));
        bed.waitFor("app joins the room", () -> bed.server.rtc.participants(room).contains(bed.me));
        bed.server.rtc.joinAs(room, bed.peer);
        CallDialog call = bed.service().getActiveCallDialogController();
        bed.waitFor("call connected", () -> call.getConnectedAtMs() > 0);

        bed.peerSends(invite, 204);
        bed.waitFor("service idle", () -> !bed.service().isCalling());
    }
}
