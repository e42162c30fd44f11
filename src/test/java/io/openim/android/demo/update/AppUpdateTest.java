package io.openim.android.demo.update;

import static io.openim.android.demo.update.Releases.text;
import static io.openim.android.demo.update.Releases.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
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

/**
 * The main screen finds the release the server publishes, downloads it on a tap and offers it to
 * install once its size, SHA-256 and signer check out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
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
    public void anUpdateIsDownloadedVerifiedAndOfferedToInstall() throws Exception {
        Releases.publish(context, server, 2, false);
        SignedIn.as(server, "update_amy", "Amy");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.appUpdateStatus);
        waitFor(() -> text(status).equals(context.getString(R.string.app_update_available)));

        activity.findViewById(R.id.appUpdateAction).performClick();
        waitFor(() -> text(status).equals(context.getString(R.string.app_update_download_complete)));
        assertNotNull(AppUpdateStore.completedFile(context, 2));
        assertEquals(context.getString(R.string.app_update_action_install),
                text(activity.findViewById(R.id.appUpdateAction)));
    }
}
