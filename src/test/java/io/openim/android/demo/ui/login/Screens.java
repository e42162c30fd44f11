package io.openim.android.demo.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.CheckBox;

import io.openim.android.demo.R;
import io.openim.android.demo.SplashActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.widget.AppNotice;
import io.openim.stub.keystore.AndroidKeyStoreStandIn;
import io.openim.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for the sign-in tests: the stand-in server, the looper, the started screens. */
final class Screens {
    /** The setting that names the SIM's number for the one-click sign-in stand-in. */
    static final String ONE_CLICK_PHONE = "openim.oneclick_phone";

    private Screens() {
    }

    static StubServer startServer() {
        AndroidKeyStoreStandIn.install();
        // Frames only when the clock moves: the app's endless animations would never let it idle.
        ShadowChoreographer.setPaused(true);
        StubServer server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        return server;
    }

    /** Per test: the runner resets the paused choreographer after each test. */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * After each test: takes down the notice still showing. The runner empties the main queue
     * between tests, dropping the traversal barrier its popup window still holds; the next
     * test's notice would dismiss it and fail removing that barrier.
     */
    static void dismissNotice() {
        AppNotice shown = ReflectionHelpers.getStaticField(AppNotice.class, "current");
        if (shown != null) shown.cancel();
    }

    static void stopServer(StubServer server) {
        BaseApp.inst().setLoginCertificate(null);
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what);
            idle();
        }
    }

    /** The next screen the activity starts (waits for it). */
    static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent intent = next(from);
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The login screen as the launcher shows it to a device with no session. */
    static LoginActivity loginFromSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity splash = open(SplashActivity.class, launcher);
        return open(LoginActivity.class, next(splash, LoginActivity.class));
    }

    /** Password sign-in on the login screen, agreeing to the terms; answers the screen it opens. */
    static Intent signIn(LoginActivity login, String account, String password) {
        click(login, R.id.tabPassword);
        type(login, R.id.phoneInput, account);
        type(login, R.id.passwordInput, password);
        ((CheckBox) login.findViewById(R.id.agreementCheck)).setChecked(true);
        click(login, R.id.primaryAction);
        return next(login);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The views of the screen, depth first (for the screens built in code, without ids). */
    static List<View> views(Activity screen) {
        return views(screen.getWindow().getDecorView());
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown clickable text on the screen that passes the test. */
    static TextView action(Activity screen, java.util.function.Predicate<String> label) {
        for (View view : views(screen)) {
            if (view instanceof TextView && !(view instanceof android.widget.EditText) && view.isClickable()
                    && view.isShown() && label.test(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Every text shown in every window: the screens, their dialogs and notices. */
    static String shownTexts() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Screens.class.getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        StringBuilder out = new StringBuilder();
        for (View root : roots) texts(root, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
