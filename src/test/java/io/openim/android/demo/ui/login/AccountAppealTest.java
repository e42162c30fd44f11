package io.openim.android.demo.ui.login;

import static io.openim.android.demo.ui.login.Screens.action;
import static io.openim.android.demo.ui.login.Screens.idle;
import static io.openim.android.demo.ui.login.Screens.next;
import static io.openim.android.demo.ui.login.Screens.open;
import static io.openim.android.demo.ui.login.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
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

    @Test
    public void anAppealWithAnImageShowsItBackAsEvidence() throws Exception {
        String userID = server.addUser("banned_cy", "Cy-pass1", "Cy");
        server.banUser(userID, "spam");
        AccountBanActivity notice = open(AccountBanActivity.class,
                Screens.signIn(Screens.loginFromSplash(), "banned_cy", "Cy-pass1"));
        action(notice, text -> true).performClick();
        AccountAppealActivity appeal = open(AccountAppealActivity.class, next(notice, AccountAppealActivity.class));
        waitFor("the appeal form", () -> action(appeal, "提交申诉"::equals) != null);

        File big = new File(appeal.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[2 * 1024 * 1024 + 1]);
        }
        pick(appeal, big);
        waitFor("the size refusal", () -> Screens.shownTexts().contains("每张图片不得超过 2 MB"));

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 220));
        File small = new File(appeal.getCacheDir(), "proof.png");
        try (FileOutputStream out = new FileOutputStream(small)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        pick(appeal, small);
        waitFor("the chosen image", () -> Screens.views(appeal).stream().anyMatch(v -> v instanceof ImageView
                && "材料 1，点击移除".contentEquals(String.valueOf(v.getContentDescription()))));
        List<EditText> fields = new ArrayList<>();
        for (View view : Screens.views(appeal)) if (view instanceof EditText) fields.add((EditText) view);
        fields.get(0).setText("cy@example.com");
        fields.get(1).setText("The screenshot shows I only greeted my friends.");
        action(appeal, "提交申诉"::equals).performClick();
        waitFor("the pending appeal with its evidence", () -> Screens.shownTexts().contains("待处理")
                && action(appeal, "查看材料 1"::equals) != null);

        action(appeal, "查看材料 1"::equals).performClick();
        waitFor("the evidence dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = null;
        for (View view : Screens.views(shown.getWindow().getDecorView())) if (view instanceof ImageView) image = (ImageView) view;
        assertNotNull(image);
        Bitmap sent = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, sent.getWidth());
        assertEquals(Color.rgb(30, 120, 220), sent.getPixel(5, 5));
    }

    /** The "＋" tile opens the document picker, which hands the file back. */
    private static void pick(Activity appeal, File file) {
        action(appeal, "＋"::equals).performClick();
        Intent picker = shadowOf(appeal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(appeal).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }
}
