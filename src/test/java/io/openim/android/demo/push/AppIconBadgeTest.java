package io.openim.android.demo.push;

import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMLoginCoordinator;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unread messages that arrive after sign-in set the app badge count on the IM server. */
@RunWith(RobolectricTestRunner.class)
public class AppIconBadgeTest {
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
    public void twoUnreadMessagesSetTheBadgeToTwo() throws Exception {
        server.addUser("fay_badge", "secret-1", "Fay");
        String gus = server.addUser("gus_badge", "secret-2", "Gus");
        LoginCertificate certificate = PushTestSupport.signIn(server, "fay_badge", "secret-1");
        IMLoginCoordinator.login(certificate.userID, certificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        PushTestSupport.waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);

        ImRoutes.sendText(gus, certificate.userID, null, "one");
        ImRoutes.sendText(gus, certificate.userID, null, "two");
        PushTestSupport.waitFor(() -> server.appBadge(certificate.userID) == 2);
    }
}
