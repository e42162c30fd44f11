package io.openim.android.demo.push;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.openim.android.demo.services.VendorPushHelper;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The vendor token a push receiver hands over is uploaded to the IM server by the sync work after
 * sign-in, and removed there at sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPushTokenTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    @Test
    public void theVendorTokenReachesTheServerAfterSignInAndIsRemovedAtSignOut() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Context context = RuntimeEnvironment.getApplication();
        PushTestSupport.online(context);
        server.addUser("erin_push", "secret-1", "Erin");
        String me = PushTestSupport.signIn(server, "erin_push", "secret-1").userID;

        VendorPushHelper.refreshRegistration(context, "login_complete_im_login");
        // What the vendor's receiver hands over once its SDK issues a register ID.
        VendorPushHelper.onVendorToken(context, "Xiaomi", " reg-xm-1 ", "receiver");
        PushTestSupport.waitFor(() -> "xiaomi:reg-xm-1".equals(server.pushToken(me)));
        PushTestSupport.waitFor(() -> {
            for (WorkInfo info : workInfos(context)) {
                if (info.getState() == WorkInfo.State.SUCCEEDED) return true;
            }
            return false;
        });

        AtomicBoolean unbound = new AtomicBoolean();
        Thread signOut = new Thread(() -> unbound.set(VendorPushHelper.unbindCurrentUser(context)));
        signOut.start();
        signOut.join(10_000);
        assertTrue(unbound.get());
        assertNull(server.pushToken(me));
        for (WorkInfo info : workInfos(context)) {
            assertTrue(info.getState().isFinished());
        }
    }

    private static List<WorkInfo> workInfos(Context context) {
        try {
            return WorkManager.getInstance(context)
                    .getWorkInfosByTag("official_vendor_push_registration").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
