package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.chat.RetentionSettingsActivity;

import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.adapter.MessageAdapter;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.widget.RetentionNoticeView;
import io.openim.android.sdk.models.Message;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The single chat shows the notice of the server's retention cleanup of the pair. */
@RunWith(RobolectricTestRunner.class)
public class RetentionNoticeTest {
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

    /** The notice's 「设置」 opens the pair's settings, whose switch turns the cleanup off on the server. */
    @Test
    public void anEarlierCleanupShowsWhenTheChatOpens() throws Exception {
        String me = server.addUser("ret_open_me", "secret-1", "Me");
        String peer = server.addUser("ret_open_peer", "secret-1", "Peer");
        ImRoutes.makeFriends(me, peer);
        server.retention.setPolicy(peer, me, 7);
        server.retention.clearInactive(me, peer);
        Chats.signIn(server, me);

        ChatActivity chat = openChat(peer);
        RetentionNoticeView notice = chat.findViewById(R.id.retentionNotice);
        Chats.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertTrue(notice.getText().toString().startsWith("因双方已连续7天未联系"));

        Spanned text = (Spanned) notice.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("设置", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(notice);
        Intent started = shadowOf(chat).getNextStartedActivity();
        RetentionSettingsActivity settings = Robolectric.buildActivity(RetentionSettingsActivity.class, started)
                .setup().get();
        SwitchCompat toggle = settings.findViewById(io.openim.android.demo.R.id.retentionSwitch);
        Chats.waitFor(() -> toggle.isChecked() && toggle.isEnabled());
        toggle.performClick();
        // The policy words the confirmation of turning it off.
        CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("关闭后不再自动清理，已开始的清理无法撤销。", confirm.getMainView().tips.getText().toString());
        confirm.getMainView().confirm.performClick();
        Chats.waitFor(() -> server.retention.days(me, peer) == 0);
        Chats.waitFor(() -> toggle.isEnabled());
        assertFalse(toggle.isChecked());
    }

    /** The peer turns the cleanup on from another device: the open settings show it on. */
    @Test
    public void aChangeTheServerAnnouncesReachesTheOpenSettings() throws Exception {
        String me = server.addUser("ret_change_me", "secret-1", "Me");
        String peer = server.addUser("ret_change_peer", "secret-1", "Peer");
        ImRoutes.makeFriends(me, peer);
        Chats.signIn(server, me);
        RetentionSettingsActivity settings = Robolectric.buildActivity(RetentionSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RetentionSettingsActivity.class)
                        .putExtra("peerUserID", peer)).setup().get();
        SwitchCompat toggle = settings.findViewById(io.openim.android.demo.R.id.retentionSwitch);
        Chats.waitFor(toggle::isEnabled);
        assertFalse(toggle.isChecked());

        server.retention.setPolicy(peer, me, 7);
        Chats.waitFor(toggle::isChecked);
        LayoutCheck.assertReadable(settings.findViewById(io.openim.android.demo.R.id.retentionStatus));
    }

    @Test
    public void aCleanupWhileTheChatIsOpenShowsAtOnce() throws Exception {
        String me = server.addUser("ret_live_me", "secret-1", "Me");
        String peer = server.addUser("ret_live_peer", "secret-1", "Peer");
        ImRoutes.makeFriends(me, peer);
        server.retention.setPolicy(me, peer, 7);
        Chats.signIn(server, me);
        ChatActivity chat = openChat(peer);
        RetentionNoticeView notice = chat.findViewById(R.id.retentionNotice);
        // The chat re-reads its notice when the account's recovery round ends: that comes first,
        // and its (empty) read is answered by the time the peer's words show.
        AtomicBoolean recovered = new AtomicBoolean();
        AccountRecoveryCoordinator.getInstance().beforeDisplay(recovered, () -> recovered.set(true));
        Chats.waitFor(recovered::get);
        ImRoutes.sendText(peer, me, null, "still here");
        Chats.waitFor(() -> holdsFrom(chat, peer));
        assertEquals(View.GONE, notice.getVisibility());

        server.retention.clearInactive(me, peer);
        Chats.waitFor(() -> notice.getVisibility() == View.VISIBLE);
    }

    private static ChatActivity openChat(String peer) {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("Id", peer).putExtra("name", "Peer")).setup().get();
    }

    /** Whether the chat's message list holds a text from the peer. */
    private static boolean holdsFrom(ChatActivity chat, String peer) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        List<Message> messages = ((MessageAdapter) list.getAdapter()).getMessages();
        if (messages == null) return false;
        for (Message message : messages) {
            if (message.getContentType() == 101 && peer.equals(message.getSendID())) return true;
        }
        return false;
    }
}
