package io.openim.android.ouiconversation.ui.fragment;

import static io.openim.android.demo.ui.main.SignedIn.conversationList;
import static io.openim.android.demo.ui.main.SignedIn.rows;
import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouicontact.ContactsKit;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import androidx.fragment.app.Fragment;
import java.lang.reflect.Field;
import java.util.List;
import io.openim.stub.server.ImRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The conversation list of the main screen: pin and delete a conversation, folders, open a chat. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest extends SignedInTest {
    @Test
    public void pinningFromTheLongPressMenuMovesARowFirstAndDeletingRemovesIt() throws Exception {
        String me = SignedIn.as(server, "list_amy", "Amy");
        String bob = server.addUser("list_bob", "secret-2", "Bob");
        String cid = server.addUser("list_cid", "secret-3", "Cid");
        ImRoutes.sendText(bob, me, null, "older");
        Thread.sleep(5);
        ImRoutes.sendText(cid, me, null, "newer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Cid".equals(name(activity, 0)) && "Bob".equals(name(activity, 1)));

        // The long-press menu: pin Bob, then delete Cid (after the confirmation).
        row(activity, 1).performLongClick();
        PopupWindow menu = actionMenu(activity);
        menu.getContentView().findViewById(R.id.pin).performClick();
        waitFor(() -> "Bob".equals(name(activity, 0))
                && row(activity, 0).findViewById(R.id.setTop).getVisibility() == View.VISIBLE);
        assertFalse(menu.isShowing());

        row(activity, 1).performLongClick();
        actionMenu(activity).getContentView().findViewById(R.id.delete).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity) == 1 && "Bob".equals(name(activity, 0)));
        // A fresh read from the server keeps it out.
        Thread.sleep(300);
        waitFor(() -> rows(activity) == 1);
    }

    @Test
    public void tappingARowOpensTheChatWithItsExtras() throws Exception {
        String me = SignedIn.as(server, "open_amy", "Amy");
        String bob = server.addUser("open_bob", "secret-2", "Bob");
        ImRoutes.sendText(bob, me, null, "hi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Bob".equals(name(activity, 0)));
        View bobRow = row(activity, 0);
        bobRow.performClick();
        SignedIn.waitFor(() -> true);
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(bob, started.getStringExtra("Id"));
        assertEquals("Bob", started.getStringExtra("name"));
        assertEquals(1, started.getIntExtra("initial_unread_count", -1));
        assertTrue(started.getStringExtra("conversation_id").contains(bob));
    }

    @Test
    public void aFolderIsCreatedRenamedAndTakesAConversationFromTheLongPressMenu() throws Exception {
        String me = SignedIn.as(server, "folder_amy", "Amy");
        String bob = server.addUser("folder_bob", "secret-2", "Bob");
        ImRoutes.sendText(bob, me, null, "hi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Bob".equals(name(activity, 0)));
        View list = fragment(activity).getView();
        // The new-folder icon shows its word.
        View word = ContactsKit.withText((View) list.findViewById(R.id.createConversationFolder).getParent(),
                activity.getString(R.string.create_conversation_folder));
        assertTrue(word != null && word.isShown());

        Dialog create = createFolder(list, "Work");
        waitFor(() -> !create.isShowing() && tab(list, "Work") != null);
        assertEquals("Work", server.folders.list(me).get(0).get("name"));

        // Long-pressing a folder tab offers rename first.
        tab(list, "Work").performLongClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.folderNameInput) != null);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.folderNameInput)).setText("Clients");
        rename.findViewById(R.id.folderEditorConfirm).performClick();
        waitFor(() -> !rename.isShowing() && tab(list, "Clients") != null && tab(list, "Work") == null);
        assertEquals("Clients", server.folders.list(me).get(0).get("name"));

        // Back on the main tab, the conversation's long-press menu moves it into the folder.
        tab(list, activity.getString(R.string.conversation_folder_main_tab)).performClick();
        waitFor(() -> "Bob".equals(name(activity, 0)));
        row(activity, 0).performLongClick();
        PopupWindow menu = actionMenu(activity);
        menu.getContentView().findViewById(R.id.moveToFolder).performClick();
        SignedIn.waitFor(() -> !menu.isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.folderList) != null);
        LinearLayout destinations = ShadowDialog.getLatestDialog().findViewById(R.id.folderList);
        assertEquals("Clients", ((TextView) destinations.getChildAt(0).findViewById(R.id.folderName)).getText().toString());
        destinations.getChildAt(0).performClick();

        waitFor(() -> rows(activity) == 0);
        List<?> members = (List<?>) server.folders.list(me).get(0).get("conversationIDs");
        assertEquals(1, members.size());
        assertTrue(members.get(0).toString().contains(bob));
        tab(list, "Clients").performClick();
        waitFor(() -> "Bob".equals(name(activity, 0)));
    }

    @Test
    public void aRefusedFolderNameKeepsTheEditorOpenWithTheServersReason() throws Exception {
        String me = SignedIn.as(server, "folder_cat", "Cat");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> fragment(activity) != null && fragment(activity).getView() != null);
        View list = fragment(activity).getView();
        Dialog first = createFolder(list, " Family ");
        waitFor(() -> !first.isShowing() && tab(list, "Family") != null);

        Dialog again = createFolder(list, "Family");
        TextView error = again.findViewById(R.id.folderEditorError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("已有同名分组", error.getText().toString());
        assertTrue(again.isShowing());
        assertTrue(again.findViewById(R.id.folderEditorConfirm).isEnabled());
        assertEquals(1, server.folders.list(me).size());
    }

    @Test
    public void aRetiredUsersConversationLeavesTheListToItsReplacement() throws Exception {
        String me = SignedIn.as(server, "retired_amy", "Amy");
        String old = server.addUser("retired_old", "secret-2", "Otto");
        String replacement = server.addUser("retired_new", "secret-3", "Otto");
        ImRoutes.sendText(old, me, null, "my old account");
        Thread.sleep(5);
        ImRoutes.sendText(replacement, me, null, "my new account");
        server.retireIdentity(old, replacement, "si_" + (me.compareTo(old) < 0 ? me + "_" + old : old + "_" + me),
                "si_" + (me.compareTo(replacement) < 0 ? me + "_" + replacement : replacement + "_" + me));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(activity) == 1 && row(activity, 0) != null && "my new account".contentEquals(
                ((TextView) row(activity, 0).findViewById(R.id.lastMsg)).getText()));
    }

    @Test
    public void aCallRecordBecomesItsChatsLatestMessage() throws Exception {
        String me = SignedIn.as(server, "call_amy", "Amy");
        String ben = server.addUser("call_ben", "secret-2", "Ben");
        ImRoutes.makeFriends(me, ben);
        ImRoutes.sendText(ben, me, null, "Call me when you're free");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Ben".equals(name(activity, 0)));
        // Ben calls and cancels before it is answered; his app sends the call signals online only.
        String call = "{\"roomID\":\"room-list-1\",\"initiateTime\":" + System.currentTimeMillis()
                + ",\"inviterUserID\":\"" + ben + "\",\"inviteeUserIDList\":[\"" + me + "\"],\"mediaType\":\"audio\","
                + "\"sessionType\":1,\"timeout\":30,\"actionUserID\":\"" + ben + "\"}";
        ImRoutes.sendCustomOnline(ben, me, "{\"customType\":200,\"data\":" + call + "}");
        Thread.sleep(500);
        ImRoutes.sendCustomOnline(ben, me, "{\"customType\":203,\"data\":" + call + "}");
        waitFor(() -> row(activity, 0) != null && ((TextView) row(activity, 0).findViewById(R.id.lastMsg))
                .getText().toString().endsWith("Caller cancelled"));
    }

    private static View row(MainActivity activity, int position) {
        RecyclerView list = conversationList(activity);
        if (list == null) return null;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) return null;
        // The swipe list wraps each row; the row's own view is the one with the listeners.
        View content = holder.itemView.findViewById(R.id.nickName);
        while (content != null && content != holder.itemView && !content.hasOnClickListeners()) {
            content = (View) content.getParent();
        }
        return content;
    }

    private static String name(MainActivity activity, int position) {
        View row = row(activity, position);
        return row == null ? null : ((TextView) row.findViewById(R.id.nickName)).getText().toString();
    }

    private static ConversationListFragment fragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) return (ConversationListFragment) f;
        }
        return null;
    }

    /** The list's "new folder" button, a name, confirm; answers the editor. */
    private static Dialog createFolder(View list, String name) {
        list.findViewById(R.id.createConversationFolder).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.folderNameInput)).setText(name);
        editor.findViewById(R.id.folderEditorConfirm).performClick();
        return editor;
    }

    /** The folder tab with this label, or null. */
    private static View tab(View list, String label) {
        LinearLayout tabs = list.findViewById(R.id.folderTabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab instanceof ViewGroup && ((ViewGroup) tab).getChildAt(0) instanceof TextView
                    && label.contentEquals(((TextView) ((ViewGroup) tab).getChildAt(0)).getText())) {
                return tab;
            }
        }
        return null;
    }

    /** The long-press menu the list shows, once it has faded in. */
    private static PopupWindow actionMenu(MainActivity activity) throws Exception {
        Field field = ConversationListFragment.class.getDeclaredField("conversationActionPopupWindow");
        field.setAccessible(true);
        ConversationListFragment list = fragment(activity);
        SignedIn.waitFor(() -> {
            try {
                PopupWindow popup = (PopupWindow) field.get(list);
                return popup != null && popup.isShowing()
                        && popup.getContentView().findViewById(R.id.actionPanel).getAlpha() == 1f;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (PopupWindow) field.get(list);
    }
}
