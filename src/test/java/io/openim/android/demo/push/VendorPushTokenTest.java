package io.openim.android.demo.push;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import io.openim.android.demo.services.VendorPushHelper;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The token a vendor push receiver or the FCM service is handed is uploaded to the IM server by the
 * sync work after sign-in, and removed there at sign-out.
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
        String me = signIn(context, "erin_push");
        // The Xiaomi push service's part once it issues the register ID: the register result,
        // broadcast to the receiver the manifest declares.
        context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(context.getPackageName())
                .putExtra("key_command", new MiPushCommandMessage(MiPushClient.COMMAND_REGISTER,
                        0, Collections.singletonList(" reg-xm-1 "))));
        PushTestSupport.waitFor(() -> "xiaomi:reg-xm-1".equals(server.pushToken(me)));
        signOutRemovesTheToken(context, me);
    }

    @Test
    public void aNewFcmTokenReachesTheServerUnderItsProviderAndIsRemovedAtSignOut() throws Exception {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        Context context = RuntimeEnvironment.getApplication();
        // Sign-in asks FCM for the token; with no FCM server here that fails.
        String me = signIn(context, "finn_push");
        PushTestSupport.newFcmToken(context, "fcm-tok-1");
        PushTestSupport.waitFor(() -> "fcm_google_v1:fcm-tok-1".equals(server.pushToken(me)));
        signOutRemovesTheToken(context, me);
    }

    /** Online, a new account signs in and the app refreshes its push registration, as at login. */
    private static String signIn(Context context, String account) throws Exception {
        PushTestSupport.online(context);
        server.addUser(account, "secret-1", account);
        String me = PushTestSupport.signIn(server, account, "secret-1").userID;
        VendorPushHelper.refreshRegistration(context, "login_complete_im_login");
        return me;
    }

    /** The sync work has finished; sign-out removes the token on the server and ends the work. */
    private static void signOutRemovesTheToken(Context context, String me) throws Exception {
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
