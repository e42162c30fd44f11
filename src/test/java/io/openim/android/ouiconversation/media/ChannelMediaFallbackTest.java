package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.search.Session;
import io.openim.android.ouiconversation.ui.ChannelMediaActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** A server without the media list: the gallery falls back to the channel's history. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMediaFallbackTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Session.startServer();
        server.withdraw("group/media/list");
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
    public void withoutTheServersMediaListTheGalleryShowsThePictureFromHistory() throws Exception {
        String url = ChannelMediaTest.pictureInANewChannel(server, "fallback_kim", "fallback_lee", "g_fallback");
        ChannelMediaActivity gallery = ChannelMediaTest.openGallery("g_fallback");
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        String shown = Easy.find(PreviewMediaVM.class).mediaData.mediaUrl;
        assertTrue(shown, shown.endsWith(url.substring(url.indexOf("object/"))));
    }
}
