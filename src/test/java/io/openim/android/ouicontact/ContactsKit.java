package io.openim.android.ouicontact;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IM;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The stand-in server, accounts signed in through the IM SDK stand-in, and waiting on the looper. */
public final class ContactsKit {
    public final StubServer server;

    public ContactsKit() {
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        IM.initSdk(RuntimeEnvironment.getApplication());
    }

    public void stop() {
        AtomicBoolean out = new AtomicBoolean();
        OpenIMClient.getInstance().logout(new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                out.set(true);
            }
        });
        BaseApp.inst().setLoginCertificate(null);
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    /** A new account (unique per call) with nickname; returns its user ID. */
    public String user(String nickname) {
        String account = nickname.toLowerCase().replaceAll("[^a-z]", "") + System.nanoTime();
        return server.addUser(account, "secret-1", nickname);
    }

    /** Signs userID in, on the chat server and in the IM SDK, as the app's login does. */
    public void signIn(String userID) {
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = server.signIn(userID, "phone-" + userID);
        certificate.imToken = ImRoutes.issueToken(userID);
        BaseApp.inst().setLoginCertificate(certificate);
        AtomicBoolean in = new AtomicBoolean();
        OpenIMClient.getInstance().login(new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                in.set(true);
            }
        }, userID, certificate.imToken);
        waitFor(in::get);
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        // Each check is made once: a condition may consume what it looks at.
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** The next activity activity started (waiting for it), or fails. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The shown texts under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first view under root showing text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
