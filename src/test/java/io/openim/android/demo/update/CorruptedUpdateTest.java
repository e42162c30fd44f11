package io.openim.android.demo.update;

import static io.openim.android.demo.update.Releases.text;
import static io.openim.android.demo.update.Releases.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * A mandatory release shows its dialog in place of the banner; a package whose bytes do not match
 * the manifest is refused and deleted, and the dialog offers to try again.
 */
@RunWith(RobolectricTestRunner.class)
public class CorruptedUpdateTest {
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        Releases.prepare(context);
    }

    @After
    public void signOut() throws Exception {
        SignedIn.out();
    }

    @Test
    public void aCorruptedPackageIsRefused() throws Exception {
        Releases.publish(context, server, 3, true);
        server.updates.corrupt();
        SignedIn.as(server, "update_bob", "Bob");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, activity.findViewById(R.id.appUpdateBanner).getVisibility());
        TextView status = dialog.findViewById(R.id.mandatoryUpdateStatus);

        dialog.findViewById(R.id.mandatoryUpdateAction).performClick();
        waitFor(() -> text(status).equals(context.getString(R.string.app_update_validation_failed)));
        assertNull(AppUpdateStore.completedFile(context, 3));
        assertFalse(Releases.archive(context, 3).exists());
        assertEquals(context.getString(R.string.app_update_action_retry),
                text(dialog.findViewById(R.id.mandatoryUpdateAction)));
    }
}
