package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.openim.android.demo.SplashActivity;
import io.openim.android.demo.ui.main.PushRouteActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.BaseApp;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Tapping a message notification starts the app, which opens that chat at that message. */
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
        Context app = RuntimeEnvironment.getApplication();
        String me = SignedIn.as(server, "tap_mia", "Mia");
        String pete = server.addUser("tap_pete", "secret-2", "Pete");
        String first = ImRoutes.sendText(pete, me, null, "the one to find");
        for (int i = 1; i <= 25; i++) ImRoutes.sendText(pete, me, null, "later " + i);
        Map<String, Object> target = ImRoutes.storedMessage(first);

        Map<String, String> push = new HashMap<>();
        push.put("schemaVersion", "1");
        push.put("kind", "message");
        push.put("recipientUserID", me);
        push.put("expiresAt", String.valueOf(System.currentTimeMillis() + 60_000));
        push.put("title", "Pete");
        push.put("body", "the one to find");
        push.put("payload", "{\"messageNavigation\":{\"clientMsgID\":\"" + target.get("clientMsgID")
                + "\",\"serverMsgID\":\"" + first + "\",\"senderID\":\"" + pete + "\",\"seq\":"
                + target.get("seq") + ",\"sendTime\":" + target.get("sendTime")
                + ",\"sessionType\":1}}");
        AndroidPushMessageRouter.handleFcmPayload(app, push, true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        SignedIn.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // The tap: the notification's intent starts the launcher screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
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
