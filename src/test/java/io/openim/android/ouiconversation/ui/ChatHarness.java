package io.openim.android.ouiconversation.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The chat tests' side of the world: the stand-in server, a signed-in user and the peer's client. */
final class ChatHarness {
    private static final AtomicInteger NEXT = new AtomicInteger();
    static StubServer server;

    final String me;
    final String peer;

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

    /** A new signed-in user and a friend of theirs, both known to the IM server. */
    ChatHarness() throws Exception {
        ShadowChoreographer.setPaused(true);
        int n = NEXT.incrementAndGet();
        // The user has an account of the business server too, for the chat's message actions.
        me = server.addUser("chat_me_" + n, "secret-1", "Mia");
        peer = "chat_peer_" + n;
        ImRoutes.ensureUser(peer, "Pete", null);
        ImRoutes.makeFriends(me, peer);
        signIn();
    }

    /** Signs the user in; what was sent meanwhile is read from the history, not delivered. */
    void signIn() throws Exception {
        String token = ImRoutes.issueToken(me);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = me;
        certificate.imToken = token;
        certificate.chatToken = server.signIn(me, "phone-" + me);
        certificate.nickname = "Mia";
        BaseApp.inst().setLoginCertificate(certificate);
        AtomicBoolean in = new AtomicBoolean();
        OpenIMClient.getInstance().login(new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                in.set(true);
            }
        }, me, token);
        waitFor(in::get);
    }

    void signOut() {
        OpenIMClient.getInstance().logout(null);
        BaseApp.inst().setLoginCertificate(null);
    }

    /** The chat with the peer as the conversation list opens it. */
    ActivityController<ChatActivity> openSingleChat(int initialUnread) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("name", "Pete")
                .putExtra("conversation_id", conversationID())
                .putExtra("initial_unread_count", initialUnread)
                .putExtra("Id", peer);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** The single chat's conversation ID ("si_" and both user IDs in order). */
    String conversationID() {
        return "si_" + (me.compareTo(peer) <= 0 ? me + "_" + peer : peer + "_" + me);
    }

    /** The peer's client sends a text to the signed-in user through the IM routes. */
    String peerSends(String text) throws Exception {
        return post(peer, "msg/send", "{\"msg\":{\"recvID\":\"" + me + "\",\"groupID\":\"\",\"contentType\":101,"
                + "\"msgFrom\":100,\"senderPlatformID\":2,\"textElem\":{\"content\":\"" + text + "\"}}}");
    }

    /** What the peer's client reads of the chat with the signed-in user (IM route msg/history). */
    String peerHistory() throws Exception {
        return post(peer, "msg/history", "{\"conversationID\":\"" + conversationID() + "\",\"count\":50}");
    }

    boolean peerHistoryContains(String text) throws Exception {
        return peerHistory().contains(text);
    }

    static String post(String userID, String path, String json) throws Exception {
        return postWith(ImRoutes.issueToken(userID), path, json);
    }

    /** POSTs json to the stand-in server with the token (IM or business) of a signed-in user. */
    static String postWith(String token, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.replace(" ", "").contains("\"errCode\":0"));
            return body;
        }
    }

    /** The texts the chat's rows on screen show (each row's texts, then "|"). */
    static String shown(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), out);
            out.append('|');
        }
        return out.toString();
    }

    /** The texts a view and its children show, each followed by a space. */
    static String shownIn(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        BooleanSupplier condition = () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        long deadline = System.currentTimeMillis() + 40_000;
        // The choreographer is paused: advancing the main clock runs its frames, which lift the
        // traversal barrier that would otherwise hold back every plain post to the main thread.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
