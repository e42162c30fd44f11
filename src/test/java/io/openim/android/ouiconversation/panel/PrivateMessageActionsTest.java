package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The private chat's shared pin bar and scheduled sends, through the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageActionsTest {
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
    }

    private static ActivityController<ChatActivity> openChat(String peerID, String name) {
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Id", peerID).putExtra("name", name);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent);
        return controller.setup();
    }

    @Test
    public void aMessageThePeerPinnedShowsInThePinBarAndGoesWhenUnpinned() throws Exception {
        String me = server.addUser("pin_me", "secret-1", "Me");
        String peer = server.addUser("pin_peer", "secret-1", "Peer");
        String serverMsgID = ImRoutes.sendText(peer, me, null, "meet at noon");
        Chats.post(server, peer, "message/actions/pin", "{\"targetUserID\":\"" + me
                + "\",\"serverMsgID\":\"" + serverMsgID + "\",\"expectedRevision\":0}");
        Chats.signIn(server, me);

        ActivityController<ChatActivity> screen = openChat(peer, "Peer");
        ChatActivity chat = screen.get();
        TextView preview = chat.findViewById(R.id.pinnedMessagePreview);
        View bar = (View) preview.getParent();
        Chats.waitFor(() -> "meet at noon".contentEquals(preview.getText()) && bar.isShown());

        Chats.post(server, peer, "message/actions/pin", "{\"targetUserID\":\"" + me
                + "\",\"serverMsgID\":\"\",\"expectedRevision\":1}");
        // The chat re-reads the state when it comes back to the front.
        screen.pause().resume();
        Chats.waitFor(() -> !bar.isShown());
    }
}
