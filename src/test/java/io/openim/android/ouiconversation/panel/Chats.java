package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;
import io.openim.stub.server.im.ImData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Signing in as a user of the stand-in server, posting as another, and bounded waits. */
final class Chats {
    private Chats() {
    }

    /** Starts the stand-in server and points the app's settings at it (read as the app starts). */
    static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        return server;
    }

    /** Signs the app (business token and IM SDK) in as userID, as the login screen leaves it. */
    static void signIn(StubServer server, String userID) throws InterruptedException {
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = server.signIn(userID, "phone-" + userID);
        certificate.imToken = ImRoutes.issueToken(userID);
        BaseApp.inst().setLoginCertificate(certificate);
        OpenIMClient.getInstance().login(new OnBase<String>() {
        }, userID, certificate.imToken);
        waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);
    }

    /** Signs the app out of both servers, as the settings screen leaves it. */
    static void signOut() {
        OpenIMClient.getInstance().logout(null);
        BaseApp.inst().setLoginCertificate(null);
    }

    /** Posts a business call as userID; returns the reply, failing on a non-zero errCode. */
    static String post(StubServer server, String userID, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", server.signIn(userID, "other-" + userID));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.replace(" ", "").contains("\"errCode\":0"));
            return body;
        }
    }

    /** The newest message of this content type that the peer's client reads in its chat with me. */
    static Message peerReads(StubServer server, String peer, String me, int contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "msg/history")
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", ImRoutes.issueToken(peer));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"conversationID\":\"" + ImData.singleConversationID(me, peer) + "\",\"count\":50}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonArray list = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("messageList");
        for (int i = list.size() - 1; i >= 0; i--) {
            Message message = GsonHel.getGson().fromJson(list.get(i), Message.class);
            if (message.getContentType() == contentType) return message;
        }
        return null;
    }

    /** The bytes the stand-in server serves at url (an uploaded file). */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Moves the clock on, so frames are laid out and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
