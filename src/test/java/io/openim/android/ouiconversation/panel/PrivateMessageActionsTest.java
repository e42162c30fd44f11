package io.openim.android.ouiconversation.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.time.Duration;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The private chat's shared pin bar, edits and scheduled sends, through the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageActionsTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Chats.startServer();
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
        // The bar is one strip above the list: the list and the composer stay on screen.
        View window = chat.getWindow().getDecorView();
        Chats.waitFor(() -> !window.isLayoutRequested() && bar.getHeight() > 0);
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        for (int id : new int[] {R.id.recyclerView, R.id.chatInput}) {
            View part = chat.findViewById(id);
            int[] at = new int[2];
            part.getLocationInWindow(at);
            assertTrue(at[1] + " " + part.getHeight(), part.getHeight() > 0
                    && at[1] >= barAt[1] + bar.getHeight() && at[1] + part.getHeight() <= window.getHeight());
        }
        // And a message can still be sent.
        ((EditText) chat.findViewById(R.id.chatInput)).setText("see you there");
        Chats.waitFor(() -> true);
        chat.findViewById(R.id.chatMoreOrSend).performClick();
        Chats.waitFor(() -> {
            try {
                Message sent = Chats.peerReads(server, peer, me, 101);
                return sent != null && "see you there".equals(sent.getTextElem().getContent());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // On the screen, the own row, with its small receipt mark, is as tall as the received one.
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        Chats.waitFor(() -> !window.isLayoutRequested() && rowHeight(list, "see you there") > 0);
        assertEquals(rowHeight(list, "meet at noon"), rowHeight(list, "see you there"));

        Chats.post(server, peer, "message/actions/pin", "{\"targetUserID\":\"" + me
                + "\",\"serverMsgID\":\"\",\"expectedRevision\":1}");
        // The chat re-reads the state when it comes back to the front.
        screen.pause().resume();
        Chats.waitFor(() -> !bar.isShown());
    }

    @Test
    public void aSentTextEditedFromTheMessageMenuChangesForThePeer() throws Exception {
        String me = server.addUser("edit_me", "secret-1", "Me");
        String peer = server.addUser("edit_peer", "secret-1", "Peer");
        String serverMsgID = ImRoutes.sendText(me, peer, null, "see you at 5");
        Chats.signIn(server, me);
        ChatActivity chat = openChat(peer, "Peer").get();
        String edit = chat.getString(R.string.chat_action_edit);

        // The menu offers the edit once the chat has read the actions' state.
        Chats.waitFor(() -> menuItem(chat, edit) != null);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuItem(chat, edit).getItemId(), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lets the dialog's show listener put the checked save in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        EditText editor = find(dialog.getWindow().getDecorView(), EditText.class, null);
        editor.setText("see you at 6");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Chats.waitFor(() -> !dialog.isShowing());
        assertEquals("see you at 6", Map.class.cast(ImRoutes.storedMessage(serverMsgID).get("textElem")).get("content"));
        String state = Chats.post(server, peer, "message/actions/state", "{\"targetUserID\":\"" + me
                + "\",\"serverMsgIDs\":[\"" + serverMsgID + "\"]}");
        assertTrue(state, state.replace(" ", "").contains("\"publicEdited\":true"));
    }

    @Test
    public void aScheduledTextIsListedAndCanBeCancelled() throws Exception {
        String me = server.addUser("sched_me", "secret-1", "Me");
        String peer = server.addUser("sched_peer", "secret-1", "Peer");
        Chats.signIn(server, me);
        ChatActivity chat = openChat(peer, "Peer").get();
        ((EditText) chat.findViewById(R.id.chatInput)).setText("dinner is ready");
        View send = chat.findViewById(R.id.chatMoreOrSend);

        // A long press on send offers the times once the chat has read the actions' state.
        Chats.waitFor(() -> {
            send.performLongClick();
            return find(latestWindow(), TextView.class, "18:00") != null;
        });
        find(latestWindow(), TextView.class, "18:00").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list of scheduled texts opens with the new one queued.
        Chats.waitFor(() -> find(latestWindow(), TextView.class, "待发送") != null);
        TextView queued = find(latestWindow(), TextView.class, "待发送");
        assertTrue(queued.getText().toString().contains("dinner is ready"));
        assertEquals("", ((EditText) chat.findViewById(R.id.chatInput)).getText().toString());
        queued.performClick();
        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Chats.waitFor(() -> {
            TextView row = find(latestWindow(), TextView.class, "已取消");
            return row != null && row.getText().toString().contains("dinner is ready");
        });
        String list = Chats.post(server, me, "message/actions/schedule/list",
                "{\"targetUserID\":\"" + peer + "\"}");
        assertTrue(list, list.replace(" ", "").contains("\"state\":\"cancelled\""));
    }

    @Test
    public void thePeersEditAndDeletionShowInTheOpenChatAndAfterReopeningIt() throws Exception {
        String me = server.addUser("mut_me", "secret-1", "Me");
        String peer = server.addUser("mut_peer", "secret-1", "Peer");
        String edited = ImRoutes.sendText(peer, me, null, "meet at 5");
        String deleted = ImRoutes.sendText(peer, me, null, "wrong chat");
        Chats.signIn(server, me);
        ActivityController<ChatActivity> screen = openChat(peer, "Peer");
        ChatActivity chat = screen.get();
        Chats.waitFor(() -> find(rows(chat), TextView.class, "wrong chat") != null);

        Chats.post(server, peer, "message/actions/edit", "{\"serverMsgID\":\"" + edited + "\",\"text\":\"meet at 6\"}");
        Chats.post(server, peer, "message/actions/delete", "{\"serverMsgID\":\"" + deleted + "\"}");
        Chats.waitFor(() -> find(rows(chat), TextView.class, "meet at 6") != null
                && find(rows(chat), TextView.class, "wrong chat") == null);

        screen.pause().stop().destroy();
        ChatActivity again = openChat(peer, "Peer").get();
        Chats.waitFor(() -> find(rows(again), TextView.class, "meet at 6") != null);
        assertNull(find(rows(again), TextView.class, "wrong chat"));
    }

    /** The chat's rows, laid out as on a phone. */
    private static RecyclerView rows(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The height of the list's row that shows text, as laid out. */
    private static int rowHeight(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) return list.getChildAt(i).getHeight();
        }
        return -1;
    }

    /** The latest popup's item titled title, after a long press on the chat's last row. */
    private static MenuItem menuItem(ChatActivity chat, String title) {
        RecyclerView list = rows(chat);
        if (list.getChildCount() == 0) return null;
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        if (ShadowPopupMenu.getLatestPopupMenu() == null) return null;
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    private static View latestWindow() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** The first view of the type under root whose text contains part (any text when null). */
    private static <T extends View> T find(View root, Class<T> type, String part) {
        if (root == null) return null;
        if (type.isInstance(root) && (part == null
                || ((TextView) root).getText().toString().contains(part))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, part);
                if (found != null) return found;
            }
        }
        return null;
    }
}
