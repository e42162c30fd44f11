package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import io.openim.android.demo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** An account without a password is guided once, from the "me" tab, to set one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordSetupGuideTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void guideShowsOnceAndOpensFirstPasswordSetup() throws Exception {
        ShadowChoreographer.setPaused(true);
        MeSession.signInWithoutPassword("Gus");

        FragmentActivity host = meTab();
        waitFor(() -> guide() != null);
        MeSession.usable(guide().getWindow().getDecorView());
        guide().findViewById(R.id.passwordHintAction).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("first_password_setup", false));
        ShadowDialog.reset();

        meTab();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the guide shows only once", guide());
    }

    private static FragmentActivity meTab() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Main);
        FragmentActivity host = controller.setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PersonalFragment.newInstance()).commitNow();
        return host;
    }

    /** The guide dialog when one is showing. */
    private static Dialog guide() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.passwordHintAction) != null
                ? dialog : null;
    }
}
