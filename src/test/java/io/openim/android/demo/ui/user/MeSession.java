package io.openim.android.demo.ui.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.Common;
import io.openim.stub.server.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "me" tests' shared part: one stand-in server per test class (started before the app, whose
 * IM client reads the server address when it starts), and a user signed in through account/login
 * whose certificate the app holds, as after a login.
 */
final class MeSession {
    private static final AtomicInteger NEXT = new AtomicInteger();
    static StubServer server;

    final String userID;
    final String account;
    String chatToken;

    static void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    static void stopServer() {
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    /** A new account with this password, signed in on "phone-device"; the app holds its certificate. */
    static MeSession signIn(String password, String nickname) throws Exception {
        String account = "me_user_" + NEXT.incrementAndGet();
        MeSession session = new MeSession(server.addUser(account, password, nickname), account);
        String body = session.login(password, "phone-device");
        assertTrue(body, errCode(body) == 0);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = session.userID;
        certificate.chatToken = field(body, "chatToken");
        certificate.imToken = field(body, "imToken");
        certificate.nickname = nickname;
        session.chatToken = certificate.chatToken;
        BaseApp.inst().setLoginCertificate(certificate);
        return session;
    }

    /** A new account with no password yet (as after an SMS sign-up), signed in on "phone-device". */
    static MeSession signInWithoutPassword(String nickname) {
        String account = "me_user_" + NEXT.incrementAndGet();
        MeSession session = new MeSession(server.addUser(account, null, nickname), account);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = session.userID;
        certificate.chatToken = server.signIn(session.userID, "phone-device");
        certificate.nickname = nickname;
        session.chatToken = certificate.chatToken;
        BaseApp.inst().setLoginCertificate(certificate);
        return session;
    }

    private MeSession(String userID, String account) {
        this.userID = userID;
        this.account = account;
    }

    /** account/login with a password as the login screen sends it (md5), from another device. */
    String login(String password) throws Exception {
        return login(password, "check-device");
    }

    private String login(String password, String deviceID) throws Exception {
        return post("account/login", "{\"identifier\":\"" + account + "\",\"password\":\""
                + Common.md5(password) + "\",\"platform\":2,\"deviceID\":\"" + deviceID + "\"}", null);
    }

    /** POSTs JSON as this user; the raw answer. */
    String post(String path, String json) throws Exception {
        return post(path, json, chatToken);
    }

    /** POSTs JSON with this chat token (null: none); the raw answer. */
    static String post(String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("token", token);
        connection.setRequestProperty("operationID", "test-op");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static int errCode(String body) {
        Matcher m = Pattern.compile("\"errCode\"\\s*:\\s*(-?\\d+)").matcher(body);
        assertTrue(body, m.find());
        return Integer.parseInt(m.group(1));
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    /** The word shown beside an icon control in its frame; fails when none shows it. */
    static TextView shownWord(View control, String word) {
        ViewGroup frame = (ViewGroup) control.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child != control && child.isShown() && child instanceof TextView
                    && word.contentEquals(((TextView) child).getText())) return (TextView) child;
        }
        throw new AssertionError(word + " is not shown");
    }

    /** The screen passes LayoutCheck once what it loads has come in and is laid out. */
    static void usable(View root) throws InterruptedException {
        try {
            waitFor(() -> LayoutCheck.problems(root).isEmpty());
        } catch (AssertionError timedOut) {
            LayoutCheck.assertUsable(root);
        }
    }

    /**
     * Runs the main thread, moving its clock on a little each round: with frames paused, a view
     * that asked for layout holds back other messages until the next frame is drawn.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
