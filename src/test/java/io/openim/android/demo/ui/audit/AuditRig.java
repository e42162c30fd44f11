package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The stand-in server with a signed-in reviewer, and the console hosted as the main tab hosts it. */
final class AuditRig {
    final StubServer server;
    final String reviewer;
    final String token;
    ActivityController<AppCompatActivity> host;

    AuditRig(String... scopes) throws Exception {
        ShadowChoreographer.setPaused(true);
        ImRoutes.reset();
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        reviewer = server.addUser("reviewer", "secret-1", "Reviewer");
        server.setScopes(reviewer, scopes);
        token = server.signIn(reviewer, "reviewer-phone");
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = reviewer;
        certificate.chatToken = token;
        BaseApp.inst().setLoginCertificate(certificate);
        // The console (the main screen's tab) reads the reviewer's capabilities before any page
        // it opens; pages started alone here wait for the same read.
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        repository.refreshCapabilities();
        waitFor(() -> repository.capabilities.val() != null);
    }

    void stop() {
        if (host != null) host.pause().stop().destroy();
        BaseApp.inst().setLoginCertificate(null);
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    /** The console, shown as MainActivity shows its audit tab. */
    MessageAuditFragment console() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        MessageAuditFragment fragment = MessageAuditFragment.newInstance();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static RecyclerView list(MessageAuditFragment console) {
        return console.requireView().findViewById(io.openim.android.demo.R.id.list);
    }

    /** Posts a body as the reviewer; returns the response, failing on a non-zero errCode. */
    String post(String path, String json) throws Exception {
        String body = send(path, json, "token", token);
        assertTrue(body, body.replace(" ", "").contains("\"errCode\":0"));
        return body;
    }

    /** Posts a body with one header; returns the response as it is. */
    String send(String path, String json, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty(header, value);
        connection.setRequestProperty("operationID", "test-op");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The shown view whose text is text, or null. */
    static android.view.View find(android.view.View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Makes the default network connected and validated, as a device on Wi-Fi reports it; WorkManager's
     * network constraint (downloads) waits for this. Call before the first work is enqueued.
     */
    static void onlineNetwork() {
        android.net.ConnectivityManager connectivity = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities =
                org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static android.view.View watched;

    private static void dump(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            System.out.println("  shown=" + view.isShown() + " enabled=" + view.isEnabled() + " "
                    + ((android.widget.TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i));
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.ok() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        if (!condition.ok() && watched != null) dump(watched);
        assertTrue("timed out", condition.ok());
    }
}
