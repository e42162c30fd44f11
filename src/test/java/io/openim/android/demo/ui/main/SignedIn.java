package io.openim.android.demo.ui.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.demo.SplashActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** For tests of the main screen: the signed-in state the app keeps, and bounded waits. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Points the app at the server; must run before the Application starts (@BeforeClass). */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        return server;
    }

    /** Caches the certificate a login leaves for a new account; MainActivity logs it in to IM. */
    public static String as(StubServer server, String account, String nickname) {
        String userID = server.addUser(account, "secret-1", nickname);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = server.signIn(userID, "phone-device");
        certificate.imToken = ImRoutes.issueToken(userID);
        certificate.cache(BaseApp.inst());
        BaseApp.inst().setLoginCertificate(certificate);
        return userID;
    }

    /** Signs out the way the app does, so the next test's account starts from nothing. */
    public static void out() throws InterruptedException {
        IMUtil.logout(null, SplashActivity.class);
        waitFor(() -> !IMUtil.isLogged() && BaseApp.inst().loginCertificate == null);
    }

    public static RecyclerView conversationList(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment && f.getView() != null) {
                return f.getView().findViewById(io.openim.android.ouiconversation.R.id.recyclerView);
            }
        }
        return null;
    }

    public static int rows(MainActivity activity) {
        RecyclerView list = conversationList(activity);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Lays view out at the screen's size (frames are paused in these tests) and answers it. */
    public static View laidOut(View view) {
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return view;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
