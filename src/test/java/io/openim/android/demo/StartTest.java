package io.openim.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.openim.android.demo.auth.DeviceAuthManager;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.PushRouteActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.sdk.models.Message;
import io.openim.stub.keystore.AndroidKeyStoreStandIn;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The launcher screen routes by the cached certificate, the stored password and the notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static StubServer server;

    /** Before the runner creates the app, so it starts against this server, as on a device. */
    @BeforeClass
    public static void startServer() {
        AndroidKeyStoreStandIn.install();
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @After
    public void signOut() {
        BaseApp.inst().setLoginCertificate(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
    }

    /** Launches the splash screen and answers the screen it goes on to. */
    private static String launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        long until = System.currentTimeMillis() + 15_000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > until) throw new AssertionError("the splash screen went nowhere");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(next.getComponent());
        return next.getComponent().getClassName();
    }

    private LoginCertificate signedIn(String account, String password) {
        String userID = server.addUser(account, password, account);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = server.signIn(userID, "this-device");
        certificate.imToken = "im-" + certificate.chatToken;
        return certificate;
    }

    @Test
    public void aCachedCertificateOpensTheMainScreen() {
        LoginCertificate certificate = signedIn("hank_start", "Secret-123");
        certificate.cache(BaseApp.inst());

        assertEquals(MainActivity.class.getName(), launch(launcher()));
        assertEquals(certificate.userID, BaseApp.inst().loginCertificate.userID);
    }

    @Test
    public void withNothingStoredTheLoginScreenOpens() {
        assertEquals(LoginActivity.class.getName(), launch(launcher()));
    }

    @Test
    public void aStoredPasswordLoginIsReplayed() {
        LoginCertificate earlier = signedIn("ivy_start", "Secret-123");
        DeviceAuthManager.saveLoginSuccess(earlier, "ivy_start", null,
                DeviceAuthManager.LOGIN_METHOD_PASSWORD, "Secret-123");
        // The session ended (say, the app's data was cleared of it); the credentials stay.
        LoginCertificate.clear(BaseApp.inst());
        BaseApp.inst().setLoginCertificate(null);

        assertEquals(MainActivity.class.getName(), launch(launcher()));
        assertEquals(earlier.userID, BaseApp.inst().loginCertificate.userID);
        assertNotEquals(earlier.chatToken, BaseApp.inst().loginCertificate.chatToken);
    }

    @Test
    public void aRefusedStoredPasswordIsForgottenAndTheLoginScreenOpens() {
        LoginCertificate earlier = signedIn("jack_start", "Secret-123");
        DeviceAuthManager.saveLoginSuccess(earlier, "jack_gone", null,
                DeviceAuthManager.LOGIN_METHOD_PASSWORD, "Gone-pass1");
        LoginCertificate.clear(BaseApp.inst());
        BaseApp.inst().setLoginCertificate(null);

        // account_not_exist: the stored credentials are dropped, so once the account exists with that
        // very password, the next start still does not sign in with them.
        assertEquals(LoginActivity.class.getName(), launch(launcher()));
        server.addUser("jack_gone", "Gone-pass1", "Jack");
        assertEquals(LoginActivity.class.getName(), launch(launcher()));
    }

    @Test
    public void aTappedMessageNotificationOpensTheRoutedMainScreen() {
        LoginCertificate certificate = signedIn("kate_start", "Secret-123");
        certificate.cache(BaseApp.inst());
        Message message = new Message();
        message.setGroupID("group-1");
        message.setClientMsgID("client-msg-1");
        String route = MessageNotificationRoute.of(null, null, message).encode();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("aiyu_push", route);

        assertEquals(PushRouteActivity.class.getName(), launch(intent));
    }
}
