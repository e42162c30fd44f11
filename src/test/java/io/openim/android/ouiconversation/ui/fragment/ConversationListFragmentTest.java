package io.openim.android.ouiconversation.ui.fragment;

import static io.openim.android.demo.ui.main.SignedIn.conversationList;
import static io.openim.android.demo.ui.main.SignedIn.rows;
import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.entity.MsgConversation;
import io.openim.android.ouicore.vm.ContactListVM;
import androidx.fragment.app.Fragment;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowChoreographer;

/** The conversation list of the main screen: pin and delete a conversation, open a chat. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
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
    public void signOut() throws Exception {
        SignedIn.out();
    }

    @Test
    public void pinningMovesARowFirstAndDeletingRemovesIt() throws Exception {
        String me = SignedIn.as(server, "list_amy", "Amy");
        String bob = server.addUser("list_bob", "secret-2", "Bob");
        String cid = server.addUser("list_cid", "secret-3", "Cid");
        ImRoutes.sendText(bob, me, null, "older");
        Thread.sleep(5);
        ImRoutes.sendText(cid, me, null, "newer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Cid".equals(name(activity, 0)) && "Bob".equals(name(activity, 1)));

        // What the long-press menu's pin and delete run once it has faded out.
        ContactListVM vm = listVM(activity);
        MsgConversation bobRow = vm.conversations.val().get(1);
        vm.pinConversation(bobRow.conversationInfo, true);
        waitFor(() -> "Bob".equals(name(activity, 0))
                && row(activity, 0).findViewById(R.id.setTop).getVisibility() == View.VISIBLE);

        vm.deleteConversationByUser(vm.conversations.val().get(1).conversationInfo.getConversationID());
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

    private static ContactListVM listVM(MainActivity activity) throws Exception {
        Field field = BaseFragment.class.getDeclaredField("vm");
        field.setAccessible(true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) return (ContactListVM) field.get(f);
        }
        return null;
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
}
