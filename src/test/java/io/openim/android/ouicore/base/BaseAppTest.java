package io.openim.android.ouicore.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.databinding.ViewDataBinding;

import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.Obs;
import io.realm.Realm;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/** The Application base and the shared screen and state classes, as the app's screens use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class BaseAppTest {

    public static class ScreenVM extends BaseViewModel<IView> {
        int created;
        int released;

        @Override
        protected void viewCreate() {
            created++;
        }

        @Override
        protected void releaseRes() {
            released++;
        }
    }

    /** Binds its model before super.onCreate, as several screens of the app do. */
    public static class Screen extends BaseActivity<ScreenVM, ViewDataBinding> {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            bindVM(ScreenVM.class, true);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * The app reaches for its server as it starts: point it at a local port where nothing
     * listens, so no test talks to any other address.
     */
    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(Constants.SERVER_PROPERTY, "http://localhost:" + socket.getLocalPort());
        }
    }

    @AfterClass
    public static void forgetServer() {
        System.clearProperty(Constants.SERVER_PROPERTY);
    }

    @After
    public void signOut() {
        BaseApp.inst().setLoginCertificate(null);
    }

    @Test
    public void startedActivitiesDecideForegroundAndTheResumedActivity() {
        BaseApp app = BaseApp.inst();
        assertNotNull(app);
        assertTrue(app.isAppBackground.val());
        assertFalse(app.messagePresentation.isForeground());

        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertFalse(app.isAppBackground.val());
        assertTrue(app.messagePresentation.isForeground());
        assertSame(screen, ActivityManager.currentResumedActivity());
        assertSame(screen, ActivityManager.currentActivity());
        // The model bound before super.onCreate got the screen once, and was shared.
        assertSame(screen, screen.vm.getIView());
        assertSame(screen, screen.vm.getContext());
        assertEquals(1, screen.vm.created);
        assertSame(screen.vm, app.getVMByCache(ScreenVM.class));

        controller.pause().stop();
        assertTrue(app.isAppBackground.val());
        assertFalse(app.messagePresentation.isForeground());
        assertNull(ActivityManager.currentResumedActivity());

        ScreenVM vm = screen.vm;
        controller.destroy();
        assertTrue(ActivityManager.getActivityStack().isEmpty());
        assertEquals(1, vm.released);
        app.removeCacheVM(vm);
        assertNull(app.getVMByCache(ScreenVM.class));
    }

    @Test
    public void eachAccountGetsItsOwnRealm() {
        BaseApp app = BaseApp.inst();
        LoginCertificate first = new LoginCertificate();
        first.userID = "10001";
        app.setLoginCertificate(first);
        Realm realm = app.realm;
        assertNotNull(realm);
        assertTrue(realm.getConfiguration().getRealmFileName().matches("open_im_db_[0-9a-f]{24}\\.realm"));
        app.setLoginCertificate(first);
        assertSame(realm, app.realm);

        LoginCertificate second = new LoginCertificate();
        second.userID = "10002";
        app.setLoginCertificate(second);
        assertTrue(realm.isClosed());
        assertNotSame(realm.getConfiguration().getRealmFileName(),
                app.realm.getConfiguration().getRealmFileName());

        app.setLoginCertificate(null);
        assertNull(app.realm);
        assertNull(app.loginCertificate);
    }

    @Test
    public void theCertificateCacheSurvivesAndClears() {
        BaseApp app = BaseApp.inst();
        assertNull(LoginCertificate.getCache(app));
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = "10001";
        certificate.imToken = "im";
        certificate.chatToken = "chat";
        certificate.hasPassword = Boolean.FALSE;
        certificate.allowBeep = false;
        certificate.cache(app);
        LoginCertificate cached = LoginCertificate.getCache(app);
        assertEquals("10001", cached.userID);
        assertEquals("chat", cached.chatToken);
        assertEquals(Boolean.FALSE, cached.hasPassword);
        assertFalse(cached.allowBeep);
        LoginCertificate.clear(app);
        assertNull(LoginCertificate.getCache(app));
        assertTrue(new LoginCertificate().allowBeep);
    }

    @Test
    public void stateAndEventsReachTheMainThread() throws Exception {
        State<Integer> state = new State<>(1);
        assertEquals(Integer.valueOf(1), state.val());
        Thread worker = new Thread(() -> state.setValue(2));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), state.val());

        List<Object> received = new ArrayList<>();
        Observer observer = (o, arg) -> received.add(arg);
        Obs.inst().addObserver(observer);
        Thread sender = new Thread(() -> Obs.newMessage(10004, "profile"));
        sender.start();
        sender.join();
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        Obs.inst().deleteObserver(observer);
        assertEquals(1, received.size());
        assertEquals(10004, ((Obs.Message) received.get(0)).tag);
    }
}
