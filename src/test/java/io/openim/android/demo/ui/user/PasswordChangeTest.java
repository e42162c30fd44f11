package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.errCode;
import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.ouicore.base.BaseApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Changing the password on the password screen: the new one signs in, the old one no more. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    private static ChangePasswordActivity submit(String current, String next) {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.oldPassword)).setText(current);
        ((TextView) activity.findViewById(R.id.newPassword)).setText(next);
        ((TextView) activity.findViewById(R.id.confirmPassword)).setText(next);
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    @Test
    public void theNewPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Erin");
        ChangePasswordActivity activity = submit("secret-11", "better-22");
        waitFor(activity::isFinishing);
        assertEquals(0, errCode(me.login("better-22")));
        assertNotEquals(0, errCode(me.login("secret-11")));
    }

    @Test
    public void aFirstPasswordIsShownOnceThenTheUserSignsOutToLogin() throws Exception {
        MeSession me = MeSession.signInWithoutPassword("Gus");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent().putExtra("first_password_setup", true)).setup().get();
        ((TextView) activity.findViewById(R.id.newPassword)).setText("first-33");
        ((TextView) activity.findViewById(R.id.confirmPassword)).setText("first-33");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.passwordSuccessPassword) != null);
        Dialog panel = ShadowDialog.getLatestDialog();
        MeSession.usable(panel.getWindow().getDecorView());
        assertEquals(me.userID, ((TextView) panel.findViewById(R.id.passwordSuccessId)).getText().toString());
        assertEquals("first-33", ((TextView) panel.findViewById(R.id.passwordSuccessPassword)).getText().toString());
        MeSession.shownWord(panel.findViewById(R.id.passwordSuccessCopyId), activity.getString(R.string.copy));
        MeSession.shownWord(panel.findViewById(R.id.passwordSuccessCopyPassword), activity.getString(R.string.copy));

        panel.findViewById(R.id.passwordSuccessConfirm).performClick();
        waitFor(() -> BaseApp.inst().loginCertificate == null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("skip_auto_one_click", false));
        assertEquals(0, errCode(me.login("first-33")));
    }

    @Test
    public void aWrongCurrentPasswordIsMarkedOnItsFieldAndChangesNothing() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Finn");
        ChangePasswordActivity activity = submit("not-it-99", "better-22");
        TextInputLayout container = activity.findViewById(R.id.oldPasswordContainer);
        waitFor(() -> container.getError() != null);
        assertFalse(activity.isFinishing());
        assertEquals(0, errCode(me.login("secret-11")));
        assertTrue(errCode(me.login("better-22")) != 0);
    }
}
