package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vivo.push.model.UnvarnishedMessage;

import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicalling.CallActivity;
import io.openim.android.ouicalling.IncomingCallActionActivity;
import io.openim.android.ouicalling.IncomingCallRingingService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.Message;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A call invitation push rings, and the caller's cancel push for the same call stops the ring; a
 * vivo VoIP invitation rings too.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        ShadowChoreographer.setPaused(true);
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
    }

    @After
    public void signOut() throws Exception {
        SignedIn.out();
    }

    private static Map<String, String> callPush(String me, String caller, String room, int type) {
        long now = System.currentTimeMillis();
        Map<String, String> data = new HashMap<>();
        data.put("schemaVersion", "1");
        data.put("kind", "call");
        data.put("recipientUserID", me);
        data.put("expiresAt", String.valueOf(now + 60_000));
        data.put("title", "Ray");
        data.put("payload", "{\"customType\":" + type + ",\"callPushID\":\"push-" + room + "-" + type
                + "\",\"callPushAckVersion\":1,\"callPushExpiresAt\":" + (now + 60_000)
                + ",\"data\":{\"roomID\":\"" + room + "\",\"inviterUserID\":\"" + caller
                + "\",\"inviteeUserIDList\":[\"" + me + "\"],\"mediaType\":\"audio\","
                + "\"sessionType\":1,\"initiateTime\":" + now + ",\"timeout\":60}}");
        return data;
    }

    @Test
    public void anInvitationRingsAndItsCancelStopsTheRing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "ring_mia", "Mia");
        String room = "room-ring-1";
        String ray = callerWithRoom("ring_ray", room);

        PushTestSupport.deliverFcm(app, callPush(me, ray, room, 200));
        Notification ringing = shadowOf(rings(app, room)).getLastForegroundNotification();

        PushTestSupport.deliverFcm(app, callPush(me, ray, room, 203));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(IncomingCallRingingService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(IncomingCallRingingService.isActiveFor(room));
        // A late copy of the invitation does not ring again.
        PushTestSupport.deliverFcm(app, callPush(me, ray, room, 200));
        assertFalse(IncomingCallRingingService.isActiveFor(room));
        // On a locked or dark screen the ring's notice opens the call screen by itself.
        assertNotNull(ringing.fullScreenIntent);
    }

    /** Tapped, the ringing notice opens the call screen, which rebuilds the call and names the caller. */
    @Test
    public void aRingingCallRestoredFromAPushShowsTheCallersName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "ring_nia", "Nia");
        String room = "room-ring-2";
        String ray = callerWithRoom("ring_ray_n", room);
        CallActivity screen = ringingNoticeTapped(app, me, ray, room);
        TextView name = screen.findViewById(io.openim.android.ouicalling.R.id.callerName);
        assertEquals("Ray", name.getText().toString());
        screen.findViewById(io.openim.android.ouicalling.R.id.actionReject).performClick();
    }

    /** Cancelled by push while its ringing screen shows, the call leaves one "Caller cancelled" record, the caller's. */
    @Test
    public void aCallCancelledByPushWhileItsScreenShowsLeavesOneCallerCancelledRecord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "ring_pia", "Pia");
        IMLoginCoordinator.login(me, BaseApp.inst().loginCertificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        SignedIn.waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);
        String room = "room-ring-3";
        String ray = callerWithRoom("ring_ray_p", room);
        ringingNoticeTapped(app, me, ray, room);

        PushTestSupport.deliverFcm(app, callPush(me, ray, room, 203));
        SignedIn.waitFor(() -> !callRecords(ray).isEmpty());
        long settled = System.currentTimeMillis() + 1_000;
        SignedIn.waitFor(() -> System.currentTimeMillis() > settled);
        List<Message> records = callRecords(ray);
        assertEquals(1, records.size());
        assertTrue(IMUtil.getMsgParse(records.get(0)).toString().endsWith("Caller cancelled"));
        assertEquals(ray, records.get(0).getSendID());
    }

    /** A vivo VoIP invitation the vivo push service passes through to the app's receiver rings. */
    @Test
    public void aVivoVoipInvitationThroughTheVivoReceiverRings() throws Exception {
        ShadowBuild.setManufacturer("vivo");
        Application app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "ring_vic", "Vic");
        String room = "room-vivo-1";
        String ray = callerWithRoom("ring_ray_v", room);
        long now = System.currentTimeMillis();
        String envelope = "{\"vivoVoIPVersion\":1,\"customType\":200,\"recipientUserID\":\"" + me
                + "\",\"sendID\":\"" + ray + "\",\"sendTime\":" + now + ",\"callPushExpiresAt\":"
                + (now + 60_000) + ",\"callPushAckVersion\":1,\"callPushID\":\"vivo-call-push-000000001\""
                + ",\"data\":{\"roomID\":\"" + room + "\",\"inviterUserID\":\"" + ray
                + "\",\"inviteeUserIDList\":[\"" + me + "\"],\"mediaType\":\"audio\",\"sessionType\":1,"
                + "\"initiateTime\":" + now + ",\"timeout\":60}}";

        // The vivo push service's part: the pass-through message, broadcast to the receiver the
        // manifest declares.
        app.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("message", new UnvarnishedMessage(7L, envelope)));
        shadowOf(Looper.getMainLooper()).idle();
        rings(app, room);
        IncomingCallRingingService.stop(app, room, "test_done");
    }

    /** The call records in the chat with peer, as its history reads them. */
    private static List<Message> callRecords(String peer) {
        AtomicReference<List<Message>> records = new AtomicReference<>();
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(new OnBase<AdvancedMessage>() {
            @Override public void onSuccess(AdvancedMessage page) {
                List<Message> found = new ArrayList<>();
                for (Message m : page.getMessageList()) if (IMUtil.isLocalCallHistoryCustomMessage(m)) found.add(m);
                records.set(found);
            }
            @Override public void onError(int code, String error) { records.set(new ArrayList<>()); }
        }, OpenIMClient.getInstance().conversationManager.getConversationIDBySessionType(peer, 1), null, 20,
                ViewType.History);
        try {
            SignedIn.waitFor(() -> records.get() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return records.get();
    }

    /** Ray, a new account, whose client has set the call's room up on the server. */
    private static String callerWithRoom(String account, String room) throws Exception {
        String ray = server.addUser(account, "secret-2", "Ray");
        PushTestSupport.post(server, server.signIn(ray, "ray-phone"), "user/rtc/get_token",
                "{\"roomID\":\"" + room + "\"}");
        return ray;
    }

    /** The invitation comes by push and rings; a tap on its notice opens the call screen. */
    private static CallActivity ringingNoticeTapped(Application app, String me, String caller, String room)
            throws Exception {
        PushTestSupport.deliverFcm(app, callPush(me, caller, room, 200));
        Notification shown = shadowOf(rings(app, room)).getLastForegroundNotification();
        Robolectric.buildActivity(IncomingCallActionActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup();
        return Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The ringing service was started for the room; the system runs it, it checks the
     *  invitation with the server, then rings. */
    private static IncomingCallRingingService rings(Application app, String room) throws Exception {
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(IncomingCallRingingService.class.getName(), start.getComponent().getClassName());
        assertTrue(IncomingCallRingingService.isActiveFor(room));
        IncomingCallRingingService service = Robolectric.buildService(
                IncomingCallRingingService.class, start).create().startCommand(0, 1).get();
        SignedIn.waitFor(() -> {
            Notification shown = shadowOf(service).getLastForegroundNotification();
            return shown != null && IncomingCallRingingService.CHANNEL_ID.equals(shown.getChannelId());
        });
        return service;
    }
}
