package io.openim.android.demo.ui.login;

import static io.openim.android.demo.ui.login.Screens.click;
import static io.openim.android.demo.ui.login.Screens.next;
import static io.openim.android.demo.ui.login.Screens.open;
import static io.openim.android.demo.ui.login.Screens.type;
import static io.openim.android.demo.ui.login.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.CheckBox;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Forgot password" from the login screen: code, proof, new password, then sign-in with it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private static final String PHONE = "13900000001";
    private static StubServer server;
    private static String userID;
    /** The login screen under the reset screen; the user is back on it when the reset ends. */
    private LoginActivity login;

    @BeforeClass
    public static void startServer() {
        // Before the app starts (the runner creates it before @Before), as on a device.
        server = Screens.startServer();
        userID = server.addUser("frank_reset", "Old-pass1", "Frank");
        server.setPhone(userID, "+86", PHONE);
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

    /** From the login screen to the code step, with a code sent to the phone. */
    private RegisterActivity codeStep() {
        login = Screens.loginFromSplash();
        click(login, R.id.forgotPassword);
        RegisterActivity reset = open(RegisterActivity.class, next(login, RegisterActivity.class));
        type(reset, R.id.countryCode, "+86");
        type(reset, R.id.phoneInput, PHONE);
        click(reset, R.id.submit);
        waitFor("the code step", () -> reset.findViewById(R.id.codeInput) != null);
        return reset;
    }

    @Test
    public void aResetPasswordSignsIn() {
        RegisterActivity reset = codeStep();
        type(reset, R.id.codeInput, server.lastSmsCode("+86" + PHONE));
        click(reset, R.id.submit);
        waitFor("the password step", () -> reset.findViewById(R.id.newPassword) != null);
        type(reset, R.id.newPassword, "New-pass2");
        type(reset, R.id.confirmPassword, "New-pass2");
        click(reset, R.id.resetAction);
        waitFor("the reset to finish the screen", reset::isFinishing);

        Intent main = Screens.signIn(login, "frank_reset", "New-pass2");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(userID, BaseApp.inst().loginCertificate.userID);
    }

    @Test
    public void aWrongCodeIsRefused() {
        RegisterActivity reset = codeStep();
        String code = server.lastSmsCode("+86" + PHONE);
        type(reset, R.id.codeInput, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        click(reset, R.id.submit);

        waitFor("the wrong-code notice",
                () -> Screens.shownTexts().contains(BaseApp.inst().getString(R.string.vq_err)));
        assertNull(reset.findViewById(R.id.newPassword));
    }

    @Test
    public void aWeakPasswordIsNotSent() {
        RegisterActivity reset = codeStep();
        type(reset, R.id.codeInput, server.lastSmsCode("+86" + PHONE));
        click(reset, R.id.submit);
        waitFor("the password step", () -> reset.findViewById(R.id.newPassword) != null);
        type(reset, R.id.newPassword, "abcdef");
        type(reset, R.id.confirmPassword, "abcdef");
        click(reset, R.id.resetAction);

        waitFor("the weak-password notice",
                () -> Screens.shownTexts().contains(reset.getString(
                        io.openim.android.ouicore.R.string.password_valid_tips)));
        assertFalse(reset.isFinishing());
    }
}
