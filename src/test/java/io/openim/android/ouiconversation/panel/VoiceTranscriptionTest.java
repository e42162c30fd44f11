package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.widget.VoiceTranscriptionActionView;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A voice message's "to text" chip asks the server for its transcript, which shows under it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTranscriptionTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Chats.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void signOut() {
        Chats.signOut();
    }

    @Test
    public void aVoiceFromThePeerIsTranscribedOnRequest() throws Exception {
        String me = server.addUser("voice_me", "secret-1", "Me");
        String peer = server.addUser("voice_peer", "secret-1", "Peer");
        Chats.signIn(server, me);
        peerSendsVoice(peer, me, 4);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("Id", peer).putExtra("name", "Peer")).setup().get();
        ViewGroup list = chat.findViewById(R.id.recyclerView);
        Chats.waitFor(() -> chip(list) != null && chip(list).getVisibility() == View.VISIBLE);

        chip(list).performClick();
        Chats.waitFor(() -> shows(list, "[4 秒语音]"));
        assertEquals(View.GONE, chip(list).getVisibility());
    }

    /** The peer's client sends a voice of this length (IM route msg/send). */
    private static void peerSendsVoice(String peer, String me, int seconds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "msg/send").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", ImRoutes.issueToken(peer));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"msg\":{\"recvID\":\"" + me + "\",\"groupID\":\"\",\"contentType\":103,\"msgFrom\":100,"
                    + "\"senderPlatformID\":2,\"soundElem\":{\"duration\":" + seconds + ",\"dataSize\":4096,"
                    + "\"sourceUrl\":\"\"}}}").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body, body.replace(" ", "").contains("\"errCode\":0"));
        }
    }

    private static VoiceTranscriptionActionView chip(View view) {
        if (view instanceof VoiceTranscriptionActionView) return (VoiceTranscriptionActionView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VoiceTranscriptionActionView found = chip(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
