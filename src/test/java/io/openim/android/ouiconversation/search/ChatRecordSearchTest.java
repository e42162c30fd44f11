package io.openim.android.ouiconversation.search;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.search.ChatRecordSearchActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.adapter.RecyclerViewAdapter;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.SearchVM;
import io.openim.android.ouicore.widget.SearchView;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;
import io.openim.stub.server.im.ImData;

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

import java.util.List;

/** Search inside one conversation: a group's server search pages in 20s; a single chat searches locally. */
@RunWith(RobolectricTestRunner.class)
public class ChatRecordSearchTest {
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

    private static long hits(RecyclerViewAdapter<?, ?> adapter) {
        return adapter.getItems().stream().filter(i -> i instanceof SearchVM.MessageSearchResult).count();
    }

    private static ChatRecordSearchActivity search(Intent intent, String keyword) {
        ChatRecordSearchActivity screen = Robolectric.buildActivity(ChatRecordSearchActivity.class, intent)
                .setup().get();
        ((SearchView) screen.findViewById(R.id.searchView)).getEditText().setText(keyword);
        return screen;
    }

    @Test
    public void aSingleChatSearchFindsItsOwnMessagesAndOpensTheChatAtTheHit() throws Exception {
        String me = Session.as(server, "record_cid", "Cid");
        // The keyword is in Dan's name too: only what a message says counts.
        String dan = server.addUser("record_dan", "secret-2", "Dan Otterman");
        String eve = server.addUser("record_eve", "secret-3", "Eve");
        ImRoutes.sendText(dan, me, null, "the otter is here");
        ImRoutes.sendText(dan, me, null, "see you tomorrow");
        ImRoutes.sendText(eve, me, null, "an otter elsewhere");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);

        String conversationID = ImData.singleConversationID(me, dan);
        ChatRecordSearchActivity screen = search(new Intent(RuntimeEnvironment.getApplication(),
                ChatRecordSearchActivity.class).putExtra("conversation_id", conversationID)
                .putExtra("Id", dan), "otter");
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        RecyclerViewAdapter<?, ?> adapter = (RecyclerViewAdapter<?, ?>) list.getAdapter();
        waitFor(() -> hits(adapter) > 0);
        assertEquals(1, hits(adapter));
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(dan, next.getStringExtra("Id"));
        assertTrue(next.getStringExtra("search_message").contains("the otter is here"));

        // A word the chat never had says so, readable on its page by day and by night.
        ((SearchView) screen.findViewById(R.id.searchView)).getEditText().setText("walrus");
        TextView notFind = screen.findViewById(R.id.notFind);
        waitFor(notFind::isShown);
        LayoutCheck.assertReadable(notFind);
        Configuration night = new Configuration(screen.getResources().getConfiguration());
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        View page = LayoutInflater.from(screen.createConfigurationContext(night))
                .inflate(R.layout.activity_search, null);
        LayoutCheck.assertReadable(page.findViewById(R.id.notFind));
    }

    @Test
    public void aGroupSearchPagesTheServerHitsInTwentiesAsTheListScrolls() throws Exception {
        String me = Session.as(server, "record_gia", "Gia");
        String hal = server.addUser("record_hal", "secret-2", "Hal");
        ImRoutes.createGroup(me, "g_record_pages", "Pages", List.of(hal));
        for (int i = 0; i < 25; i++) ImRoutes.sendText(hal, null, "g_record_pages", "badger number " + i);
        ImRoutes.sendText(hal, null, "g_record_pages", "nothing to see");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);

        ChatRecordSearchActivity screen = search(new Intent(RuntimeEnvironment.getApplication(),
                ChatRecordSearchActivity.class).putExtra("group_id", "g_record_pages")
                .putExtra("conversation_id", ImData.groupConversationID("g_record_pages")), "badger");
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        RecyclerViewAdapter<?, ?> adapter = (RecyclerViewAdapter<?, ?>) list.getAdapter();
        waitFor(() -> hits(adapter) == 20 && list.findViewHolderForAdapterPosition(1) != null);
        TextView summary = screen.findViewById(R.id.resultSummary);
        assertTrue(summary.getText().toString().contains("25"));

        list.scrollBy(0, 100000);
        waitFor(() -> hits(adapter) == 25);
        assertTrue(adapter.getItems().stream().noneMatch(i -> i instanceof SearchVM.MessageSearchResult
                && ((SearchVM.MessageSearchResult) i).getMessage().getTextElem().getContent().contains("nothing")));
    }
}
