package io.openim.android.demo.ui.login;

import static io.openim.android.demo.ui.login.Screens.next;
import static io.openim.android.demo.ui.login.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static io.openim.android.demo.ui.login.Screens.click;
import static io.openim.android.demo.ui.login.Screens.type;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import io.openim.android.demo.R;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password sign-in from the launcher's login screen, and sign-out from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Screens.startServer();
    }

    @Before
    public void pauseFrames() {
        Screens.pauseFrames();
    }

    @After
    public void signOut() {
        Screens.dismissNotice();
        BaseApp.inst().setLoginCertificate(null);
    }

    @AfterClass
    public static void stopServer() {
        Screens.stopServer(server);
    }

    @Test
    public void passwordSignInOpensTheMainScreen() {
        String userID = server.addUser("sign_in_amy", "Amy-pass1", "Amy");
        Intent main = Screens.signIn(Screens.loginFromSplash(), "sign_in_amy", "Amy-pass1");

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(BaseApp.inst().loginCertificate);
        assertEquals(userID, BaseApp.inst().loginCertificate.userID);
        waitFor("IM signed in", IMUtil::isLogged);
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginScreen() {
        server.addUser("sign_in_cal", "Cal-pass1", "Cal");
        LoginActivity login = Screens.loginFromSplash();
        click(login, R.id.tabPassword);
        type(login, R.id.phoneInput, "sign_in_cal");
        type(login, R.id.passwordInput, "Cal-pass2");
        ((CheckBox) login.findViewById(R.id.agreementCheck)).setChecked(true);
        click(login, R.id.primaryAction);

        waitFor("the wrong-password notice", () -> Screens.shownTexts().contains("密码错误"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(BaseApp.inst().loginCertificate);
    }

    @Test
    public void signOutFromTheMainScreenReturnsToLogin() {
        server.addUser("sign_out_ben", "Ben-pass1", "Ben");
        Intent intent = Screens.signIn(Screens.loginFromSplash(), "sign_out_ben", "Ben-pass1");
        MainActivity main = Screens.open(MainActivity.class, intent);
        waitFor("IM signed in", IMUtil::isLogged);

        main.jump();

        next(main, LoginActivity.class);
        waitFor("the session cleared", () -> !IMUtil.isLogged() && BaseApp.inst().loginCertificate == null);
    }
}
