package io.openim.android.ouiconversation.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.openim.android.demo.SplashActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For this area's tests: the stand-in server, a signed-in account, and bounded waits. */
public final class Session {
    private Session() {
    }

    /** Points the app at the server; must run before the Application starts (@BeforeClass). */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        return server;
    }

    /** Leaves the certificate a login would leave for a new account. */
    public static String as(StubServer server, String account, String nickname) {
        String userID = server.addUser(account, "secret-1", nickname);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = server.signIn(userID, "phone-device");
        certificate.imToken = ImRoutes.issueToken(userID);
        certificate.cache(BaseApp.inst());
        BaseApp.inst().setLoginCertificate(certificate);
        return userID;
    }

    public static void out() throws InterruptedException {
        IMUtil.logout(null, SplashActivity.class);
        waitFor(() -> !IMUtil.isLogged() && BaseApp.inst().loginCertificate == null);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
