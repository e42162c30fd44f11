package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.search.Session;
import io.openim.android.ouiconversation.ui.ChannelMediaActivity;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.PreviewMediaVM;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** A channel's media entry opens its gallery: the server's media list, by day; a tile opens the preview. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMediaTest {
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
    public void aChannelsPictureShowsInItsGalleryUnderItsDayAndOpensThePreview() throws Exception {
        String url = pictureInANewChannel(server, "gallery_ivy", "gallery_joe", "g_gallery");
        ChannelMediaActivity gallery = openGallery("g_gallery");
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date()),
                ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dateText))
                        .getText().toString());

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PreviewMediaActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        PreviewMediaVM preview = Easy.find(PreviewMediaVM.class);
        assertEquals(1, preview.mediaDataList.size());
        String shown = preview.mediaData.mediaUrl;
        assertTrue(shown, shown.endsWith(url.substring(url.indexOf("object/"))));
    }

    /** Signs in a new member of a new channel in which another member posted a picture (and a text). */
    static String pictureInANewChannel(StubServer server, String me, String poster, String groupID)
            throws Exception {
        String self = Session.as(server, me, "Me");
        String other = server.addUser(poster, "secret-2", "Poster");
        ImRoutes.createGroup(other, groupID, "Pictures", List.of(self, other));
        String url = server.baseUrl() + ImRoutes.putFile(other, "cat.png", "image/png", new byte[]{1, 2, 3});
        String picture = "{\"url\":\"" + url + "\",\"type\":\"image/png\",\"size\":3,\"width\":8,\"height\":8}";
        String body = "{\"msg\":{\"groupID\":\"" + groupID + "\",\"contentType\":102,\"msgFrom\":100,"
                + "\"senderPlatformID\":2,\"pictureElem\":{\"sourcePicture\":" + picture
                + ",\"bigPicture\":" + picture + ",\"snapshotPicture\":" + picture + "}}}";
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "msg/send").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.setRequestProperty("token", ImRoutes.issueToken(other));
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        ImRoutes.sendText(other, null, groupID, "no picture in this one");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);
        return url;
    }

    /** The channel's chat, and the gallery its header's media entry starts. */
    static ChannelMediaActivity openGallery(String groupID) throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("group_id", groupID)).setup().get();
        chat.findViewById(R.id.channelMedia).performClick();
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChannelMediaActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelMediaActivity.class, started).setup().get();
    }
}
