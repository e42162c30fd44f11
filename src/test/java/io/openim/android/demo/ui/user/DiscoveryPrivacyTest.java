package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import io.openim.android.demo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Turning off search by ID is saved on the server and shows off when the screen opens again. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryPrivacyTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void idSearchTurnedOffIsReadBack() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Ivy");
        DiscoveryPrivacyActivity page = Robolectric.buildActivity(DiscoveryPrivacyActivity.class).setup().get();
        CompoundButton idSearch = page.findViewById(R.id.idSearchSwitch);
        waitFor(() -> idSearch.isEnabled() && idSearch.isChecked());

        page.findViewById(R.id.idSearchRow).performClick();
        waitFor(() -> idSearch.isEnabled() && !idSearch.isChecked());
        assertTrue(me.post("user/discovery_privacy/get", "{}").replace(" ", "").contains("\"allowIDSearch\":false"));
        page.finish();

        DiscoveryPrivacyActivity again = Robolectric.buildActivity(DiscoveryPrivacyActivity.class).setup().get();
        CompoundButton idSearchAgain = again.findViewById(R.id.idSearchSwitch);
        CompoundButton qrAgain = again.findViewById(R.id.qrCodeSwitch);
        waitFor(() -> idSearchAgain.isEnabled() && qrAgain.isChecked());
        assertFalse(idSearchAgain.isChecked());
    }
}
