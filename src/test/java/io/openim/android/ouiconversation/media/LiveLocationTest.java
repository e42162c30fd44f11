package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.search.Session;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.LiveLocationActivity;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.im.IMUtil;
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

import java.util.List;

/** In a chat, sharing starts (as the input panel's entry does), shows on the map, and stops there. */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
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
    public void theInitiatorStartsSharingAndStopsItFromTheMap() throws Exception {
        String me = Session.as(server, "live_amy", "Amy");
        String bob = server.addUser("live_bob", "secret-2", "Bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);
        Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("Id", bob)).setup();
        ChatVM chat = BaseApp.inst().getVMByCache(ChatVM.class);

        chat.startLiveLocationShare();
        String session = chat.getCurrentLiveLocationSessionId();
        assertTrue(chat.isLiveLocationSharing());
        LiveLocationActivity map = Robolectric.buildActivity(LiveLocationActivity.class).setup().get();
        waitFor(() -> chat.getLiveLocationParticipantsForSession(session).stream()
                .anyMatch(p -> me.equals(p.ownerId)));

        map.findViewById(R.id.primaryAction).performClick();
        assertTrue(map.isFinishing());
        assertFalse(chat.isLiveLocationSharing());
        waitFor(() -> {
            List<LiveLocationPayload> states = chat.getLiveLocationParticipantsForSession(session);
            return states.size() == 1 && states.get(0).customType != null
                    && states.get(0).customType == IMUtil.CUSTOM_LIVE_LOCATION_END;
        });
        assertEquals(me, chat.getLiveLocationParticipantsForSession(session).get(0).ownerId);
    }
}
