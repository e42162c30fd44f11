package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.openim.android.demo.SplashActivity;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.PushRouteActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.stub.server.ImRoutes;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tapping a message notification starts the app, which opens that chat at that message; with the
 * app in the background, once. A message over the IM connection in the background gets one
 * notice, which its chat takes away.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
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

    @Test
    public void theTapOpensTheChatAtTheNotifiedMessage() throws Exception {
        String me = SignedIn.as(server, "tap_mia", "Mia");
        String pete = server.addUser("tap_pete", "secret-2", "Pete");
        String first = ImRoutes.sendText(pete, me, null, "the one to find");
        for (int i = 1; i <= 25; i++) ImRoutes.sendText(pete, me, null, "later " + i);

        // The tap: the notification's intent starts the launcher screen.
        Intent tap = notice(me, pete, "Pete", "the one to find", first);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent route = next(splash);
        assertEquals(PushRouteActivity.class.getName(), route.getComponent().getClassName());
        assertNotNull(route.getStringExtra("aiyu_push"));

        Activity main = Robolectric.buildActivity(PushRouteActivity.class, route).setup().get();
        Intent chat = next(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(pete, chat.getStringExtra("Id"));

        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        ChatVM vm = (ChatVM) BaseApp.inst().getVMByCache(ChatVM.class);
        // The notified message is the oldest of 26: the chat pages back to it and brings it up.
        SignedIn.waitFor(() -> vm.locatedPosition.val() != null);
        assertEquals(first, vm.messages.val().get(vm.locatedPosition.val()).getServerMsgID());
    }

    /**
     * The app in the background (the main screen with Carla's chat over it), a notice of Ivo's
     * message tapped: Ivo's chat opens once, over the conversation list. The main screen stays
     * started under the chat, so it hears the sign-in the tap starts.
     */
    @Test
    public void aTapInTheBackgroundOpensTheChatOnceOverTheConversationList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "tap_noa", "Noa");
        String carla = server.addUser("tap_carla", "secret-2", "Carla");
        String ivo = server.addUser("tap_ivo", "secret-3", "Ivo");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        UserLogic user = Easy.find(UserLogic.class);
        SignedIn.waitFor(() -> user.loginStatus.val() == UserLogic.LoginStatus.SUCCESS);
        main.pause();
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("Id", carla)).setup().pause().stop();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before the tap (the main screen's) are not counted
        }

        Intent tap = notice(me, ivo, "Ivo", "from Ivo", ImRoutes.sendText(ivo, me, null, "from Ivo"));
        // Each screen the app starts is started in turn, as on a device; the chats are counted.
        Activity front = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        List<Intent> chats = new ArrayList<>();
        long until = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) continue;
            if (ChatActivity.class.getName().equals(next.getComponent().getClassName())) {
                chats.add(next);
            } else if (PushRouteActivity.class.getName().equals(next.getComponent().getClassName())) {
                assertTrue("a chat opened under the conversation list", chats.isEmpty());
                front = Robolectric.buildActivity(PushRouteActivity.class, next).setup().get();
            }
        }
        assertEquals(1, chats.size());
        assertEquals(ivo, chats.get(0).getStringExtra("Id"));
        // Back from it lands on the conversation list, which the screen below shows.
        assertTrue(front instanceof PushRouteActivity);
        assertTrue(SignedIn.conversationList((MainActivity) front).isShown());
    }

    /**
     * The app in the background, a message from Omar comes over the IM connection: one notice,
     * and none more when its push arrives too. Opening Omar's chat takes the notice away.
     */
    @Test
    public void aMessageOverTheConnectionInTheBackgroundIsNotifiedOnceUntilItsChatOpens()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String me = SignedIn.as(server, "bg_lea", "Lea");
        String omar = server.addUser("bg_omar", "secret-2", "Omar");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        UserLogic user = Easy.find(UserLogic.class);
        SignedIn.waitFor(() -> user.loginStatus.val() == UserLogic.LoginStatus.SUCCESS);
        main.pause().stop();

        String sent = ImRoutes.sendText(omar, me, null, "still up?");
        SignedIn.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("still up?", shadowOf(manager).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PushTestSupport.deliverFcm(app, push(me, omar, "Omar", "still up?", sent));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("Id", omar)).setup();
        SignedIn.waitFor(() -> shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** A notice of message serverMsgID from sender, as a push brings it: the intent of its tap. */
    private static Intent notice(String me, String sender, String title, String body,
                                 String serverMsgID) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PushTestSupport.deliverFcm(app, push(me, sender, title, body, serverMsgID));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        SignedIn.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** The push of message serverMsgID from sender. */
    private static Map<String, String> push(String me, String sender, String title, String body,
                                            String serverMsgID) {
        Map<String, Object> target = ImRoutes.storedMessage(serverMsgID);
        Map<String, String> push = new HashMap<>();
        push.put("schemaVersion", "1");
        push.put("kind", "message");
        push.put("recipientUserID", me);
        push.put("expiresAt", String.valueOf(System.currentTimeMillis() + 60_000));
        push.put("title", title);
        push.put("body", body);
        push.put("payload", "{\"messageNavigation\":{\"clientMsgID\":\"" + target.get("clientMsgID")
                + "\",\"serverMsgID\":\"" + serverMsgID + "\",\"senderID\":\"" + sender + "\",\"seq\":"
                + target.get("seq") + ",\"sendTime\":" + target.get("sendTime")
                + ",\"sessionType\":1}}");
        return push;
    }

    /** The next screen the activity starts, waiting for it (bounded). */
    private static Intent next(Activity from) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        SignedIn.waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            if (intent != null) started.set(intent);
            return started.get() != null;
        });
        return started.get();
    }
}
