package io.openim.android.ouiconversation.search;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.search.SearchActivity;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.widget.SearchView;
import io.openim.android.ouicore.vm.SearchVM;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.UserInfo;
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

import java.util.List;

/** Global search: one keyword finds a message, a friend and a group; a message hit opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Session.startServer();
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
        Session.out();
    }

    @Test
    public void aKeywordFindsAMessageAFriendAndAGroupAndOpensTheChatAtTheHit() throws Exception {
        String me = Session.as(server, "search_amy", "Amy");
        String bob = server.addUser("search_bob", "secret-2", "Walrus Bob");
        ImRoutes.makeFriends(me, bob);
        ImRoutes.createGroup(me, "g_walrus", "Walrus fans", List.of(bob));
        ImRoutes.sendText(bob, me, null, "a walrus on the beach");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchView field = search.findViewById(R.id.searchView);
        field.getEditText().setText("walrus");
        RecyclerView list = search.findViewById(R.id.recyclerview);
        RecyclerViewAdapter<?, ?> adapter = (RecyclerViewAdapter<?, ?>) list.getAdapter();
        waitFor(() -> adapter.getItems().stream().anyMatch(i -> i instanceof SearchVM.MessageSearchResult)
                && adapter.getItems().stream().anyMatch(i -> i instanceof UserInfo)
                && adapter.getItems().stream().anyMatch(i -> i instanceof GroupInfo));
        List<?> items = adapter.getItems();
        SearchVM.MessageSearchResult hit = (SearchVM.MessageSearchResult) items.get(1);
        assertEquals("a walrus on the beach", SearchVM.extractMessageContent(hit.getMessage()));
        assertTrue(items.stream().anyMatch(i -> i instanceof UserInfo
                && bob.equals(((UserInfo) i).getUserID())));
        assertTrue(items.stream().anyMatch(i -> i instanceof GroupInfo
                && "g_walrus".equals(((GroupInfo) i).getGroupID())));

        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("Id"));
        assertTrue(next.getStringExtra("search_message").contains("a walrus on the beach"));
    }
}
