package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.CommonDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Requesting deactivation starts the waiting period on the server; cancelling ends it. */
@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void requestThenCancel() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Hank");
        AccountDeactivateActivity page = Robolectric.buildActivity(AccountDeactivateActivity.class).setup().get();
        View request = page.findViewById(R.id.deactivateAction);
        View cancel = page.findViewById(R.id.cancelDeactivate);
        waitFor(() -> request.getVisibility() == View.VISIBLE);

        request.performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).getMainView().confirm.performClick();
        waitFor(() -> cancel.getVisibility() == View.VISIBLE && request.getVisibility() == View.GONE);
        assertTrue(me.post("account/deactivate/status", "{}").replace(" ", "").contains("\"status\":1"));

        cancel.performClick();
        waitFor(() -> request.getVisibility() == View.VISIBLE && cancel.getVisibility() == View.GONE);
        assertTrue(me.post("account/deactivate/status", "{}").replace(" ", "").contains("\"status\":0"));
    }
}
