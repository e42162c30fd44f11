package io.openim.android.demo.ui.login;

import static io.openim.android.demo.ui.login.Screens.next;
import static io.openim.android.demo.ui.login.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static io.openim.android.demo.ui.login.Screens.click;
import static io.openim.android.demo.ui.login.Screens.type;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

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

/** Password and SMS-code sign-in from the launcher's login screen, and sign-out from the main screen. */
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
        System.clearProperty(Screens.ONE_CLICK_PHONE);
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

    @Test
    public void smsCodeSignInOpensTheMainScreen() {
        String userID = server.addUser("sms_dana", "Dana-pass1", "Dana");
        server.setPhone(userID, "+86", "13912340001");
        LoginActivity login = Screens.loginFromSplash();
        requestSmsCode(login, "13912340001");
        type(login, R.id.codeInput, server.lastSmsCode("+8613912340001"));
        click(login, R.id.primaryAction);

        next(login, MainActivity.class);
        assertEquals(userID, BaseApp.inst().loginCertificate.userID);
        waitFor("IM signed in", IMUtil::isLogged);
    }

    @Test
    public void aWrongSmsCodeStaysOnTheLoginScreen() {
        String userID = server.addUser("sms_eli", "Eli-pass1", "Eli");
        server.setPhone(userID, "+86", "13912340002");
        LoginActivity login = Screens.loginFromSplash();
        requestSmsCode(login, "13912340002");
        String code = server.lastSmsCode("+8613912340002");
        type(login, R.id.codeInput, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(login, R.id.primaryAction);

        waitFor("the wrong-code notice", () -> Screens.shownTexts().contains("验证码错误"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(BaseApp.inst().loginCertificate);
        assertTrue(login.findViewById(R.id.primaryAction).isEnabled());
    }

    @Test
    public void oneClickSignInOpensTheMainScreenForTheSimsAccount() {
        String userID = server.addUser("one_click_fay", "Fay-pass1", "Fay");
        server.setPhone(userID, "+86", "13912340003");
        System.setProperty(Screens.ONE_CLICK_PHONE, "13912340003");
        // With the carrier's environment available, the login screen starts one-click sign-in itself.
        LoginActivity login = Screens.loginFromSplash();

        next(login, MainActivity.class);
        assertEquals(userID, BaseApp.inst().loginCertificate.userID);
        waitFor("IM signed in", IMUtil::isLogged);
    }

    @Test
    public void oneClickWithoutTheCarrierEnvironmentKeepsTheSmsForm() {
        LoginActivity login = Screens.loginFromSplash();
        assertTrue(login.findViewById(R.id.codeInput).isShown());
        click(login, R.id.tabOneClick);

        waitFor("the try-another-way notice",
                () -> Screens.shownTexts().contains(login.getString(R.string.one_click_failed_try_password)));
        assertTrue(login.findViewById(R.id.codeInput).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(BaseApp.inst().loginCertificate);
    }

    /** SMS mode: the number, the agreement, then "get code"; waits for the code to be sent. */
    private static void requestSmsCode(LoginActivity login, String phone) {
        click(login, R.id.tabSms);
        type(login, R.id.phoneInput, phone);
        ((CheckBox) login.findViewById(R.id.agreementCheck)).setChecked(true);
        String before = ((TextView) login.findViewById(R.id.resendCode)).getText().toString();
        click(login, R.id.resendCode);
        waitFor("the code sent", () -> server.lastSmsCode("+86" + phone) != null
                && !before.contentEquals(((TextView) login.findViewById(R.id.resendCode)).getText()));
    }
}
