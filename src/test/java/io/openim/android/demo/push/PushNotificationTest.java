package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A message push FCM delivers becomes one notification, and a repeat shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Context context;
    private NotificationManager manager;

    @Before
    public void signIn() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = "me";
        certificate.chatToken = "token";
        BaseApp.inst().setLoginCertificate(certificate);
    }

    @After
    public void signOut() {
        BaseApp.inst().setLoginCertificate(null);
    }

    static Map<String, String> messagePush(String clientMsgID, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("schemaVersion", "1");
        data.put("kind", "message");
        data.put("recipientUserID", "me");
        data.put("expiresAt", String.valueOf(System.currentTimeMillis() + 60_000));
        data.put("title", "Alice");
        data.put("body", text);
        data.put("payload", "{\"messageNavigation\":{\"clientMsgID\":\"" + clientMsgID
                + "\",\"senderID\":\"alice\",\"seq\":3,\"sessionType\":1}}");
        return data;
    }

    @Test
    public void aMessagePushIsNotifiedOnceWithItsSenderAndText() throws Exception {
        PushTestSupport.deliverFcm(context, messagePush("c-100", "hello there"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Alice", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)
                .toString());
        assertEquals("hello there",
                notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals("msg_notification", notification.getChannelId());

        manager.cancelAll();
        // The same message again (a second delivery of the push) is consumed without a notice.
        PushTestSupport.deliverFcm(context, messagePush("c-100", "hello there"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
