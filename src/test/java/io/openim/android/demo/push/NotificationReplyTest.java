package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import io.openim.android.demo.R;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;
import io.openim.stub.server.im.ImData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;


/** A reply typed into a message notification is sent as the user and the notice shows it went. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    @Test
    public void aReplyFromTheNotificationReachesTheSenderAndTheNoticeSaysSent() throws Exception {
        ShadowBuild.setManufacturer("Google");
        Context context = RuntimeEnvironment.getApplication();
        server.addUser("dora_reply", "secret-1", "Dora");
        String alice = server.addUser("alice_reply", "secret-2", "Alice");
        LoginCertificate certificate = PushTestSupport.signIn(server, "dora_reply", "secret-1");
        certificate.cache(context);
        String me = certificate.userID;
        IMLoginCoordinator.login(me, certificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        PushTestSupport.waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);

        java.util.Map<String, String> push = PushNotificationTest.messagePush("c-reply-1", "are you there?");
        push.put("recipientUserID", me);
        push.put("payload", push.get("payload").replace("\"alice\"", "\"" + alice + "\""));
        PushTestSupport.deliverFcm(context, push);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull("the message notice offers a reply", shown.actions);
        Notification.Action reply = shown.actions[0];

        Intent fillIn = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("reply_text", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder("reply_text").build()}, fillIn, typed);
        reply.actionIntent.send(context, 0, fillIn);

        String sent = context.getString(R.string.notification_reply_sent);
        PushTestSupport.waitFor(() -> {
            java.util.List<Notification> all = shadowOf(manager).getAllNotifications();
            return !all.isEmpty() && sent.contentEquals(
                    all.get(0).extras.getCharSequence(NotificationCompat.EXTRA_TEXT));
        });
        String history = PushTestSupport.post(server, ImRoutes.issueToken(alice), "msg/history",
                "{\"conversationID\":\"" + ImData.singleConversationID(me, alice)
                        + "\",\"count\":20}");
        assertTrue(history, history.contains("on my way"));
        assertEquals(0, shadowOf(manager).getAllNotifications().get(0).actions.length);
    }
}
