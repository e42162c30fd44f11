package io.openim.android.demo.ui.login;

import static io.openim.android.demo.ui.login.Screens.action;
import static io.openim.android.demo.ui.login.Screens.idle;
import static io.openim.android.demo.ui.login.Screens.next;
import static io.openim.android.demo.ui.login.Screens.open;
import static io.openim.android.demo.ui.login.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A banned account's sign-in leads to the ban notice, and from it to filing an appeal. */
@RunWith(RobolectricTestRunner.class)
public class AccountAppealTest {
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
    public void aBannedSignInFilesAnAppealThatShowsPending() {
        String userID = server.addUser("banned_bo", "Bo-pass1", "Bo");
        server.banUser(userID, "spam");
        LoginActivity login = Screens.loginFromSplash();
        Intent ban = Screens.signIn(login, "banned_bo", "Bo-pass1");
        assertEquals(AccountBanActivity.class.getName(), ban.getComponent().getClassName());
        assertNull(BaseApp.inst().loginCertificate);

        AccountBanActivity notice = open(AccountBanActivity.class, ban);
        action(notice, text -> true).performClick();
        AccountAppealActivity appeal = open(AccountAppealActivity.class, next(notice, AccountAppealActivity.class));
        waitFor("the appeal form", () -> action(appeal, "提交申诉"::equals) != null);
        List<EditText> fields = new ArrayList<>();
        for (View view : Screens.views(appeal)) if (view instanceof EditText) fields.add((EditText) view);
        fields.get(0).setText("bo@example.com");
        fields.get(1).setText("My account was banned by mistake; I only greeted my friends.");
        action(appeal, "提交申诉"::equals).performClick();
        idle();

        waitFor("the pending status", () -> Screens.shownTexts().contains("待处理"));
    }
}
