package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import io.openim.android.demo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A customer-service agent's first-contact reply is saved and shows again when the page reopens. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    private static CustomerServiceToolsActivity open() throws InterruptedException {
        CustomerServiceToolsActivity page = Robolectric.buildActivity(CustomerServiceToolsActivity.class).setup().get();
        View save = page.findViewById(R.id.saveAction);
        waitFor(() -> save.isEnabled() && page.findViewById(R.id.loadingState).getVisibility() == View.GONE);
        return page;
    }

    @Test
    public void theFirstContactReplyIsSavedAndReadBack() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Nora");
        MeSession.server.setScopes(me.userID, "auto_reply.manage");
        CustomerServiceToolsActivity page = open();
        CompoundButton firstContact = page.findViewById(R.id.firstContactSwitch);
        assertFalse(firstContact.isChecked());
        firstContact.setChecked(true);
        ((EditText) page.findViewById(R.id.firstContactText)).setText("  Hello, we reply within a day.  ");
        page.findViewById(R.id.saveAction).performClick();
        waitFor(() -> page.findViewById(R.id.saveAction).isEnabled());
        page.finish();

        CustomerServiceToolsActivity again = open();
        assertTrue(((CompoundButton) again.findViewById(R.id.firstContactSwitch)).isChecked());
        assertEquals("Hello, we reply within a day.",
                ((EditText) again.findViewById(R.id.firstContactText)).getText().toString());
        assertFalse(((CompoundButton) again.findViewById(R.id.offlineSwitch)).isChecked());
    }
}
