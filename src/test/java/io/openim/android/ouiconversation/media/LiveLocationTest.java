package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;

import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.ouicontact.ContactsKit;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("Id", bob)).setup().get();
        // The device knows where it is.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.909);
        here.setLongitude(116.397);
        shadowOf((LocationManager) chatScreen.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatVM chat = BaseApp.inst().getVMByCache(ChatVM.class);

        chat.startLiveLocationShare();
        String session = chat.getCurrentLiveLocationSessionId();
        assertTrue(chat.isLiveLocationSharing());
        LiveLocationActivity map = Robolectric.buildActivity(LiveLocationActivity.class).setup().get();
        waitFor(() -> chat.getLiveLocationParticipantsForSession(session).stream()
                .anyMatch(p -> me.equals(p.ownerId)));

        // The map centres on "Me": its marker's bubble stands clear below the header.
        Field markers = LiveLocationActivity.class.getDeclaredField("markers");
        markers.setAccessible(true);
        waitFor(() -> {
            try {
                return ((Map<?, ?>) markers.get(map)).containsKey(me);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Marker mine = (Marker) ((Map<?, ?>) markers.get(map)).get(me);
        View decor = map.getWindow().getDecorView();
        SignedIn.laidOut(decor);
        // The map's size follows the info card's; the second pass lays it out at that size.
        SignedIn.laidOut(decor);
        View mapView = map.findViewById(R.id.mapView);
        View header = (View) map.findViewById(R.id.back).getParent();
        float bubbleTop = mapView.getTop() + mapView.getHeight() / 2f
                - mine.getIconBitmap().getHeight() * mine.getAnchorV();
        assertTrue(bubbleTop + " < " + header.getBottom(), bubbleTop >= header.getBottom());
        // The row under it: "Me", the wait for the other and "Not joined yet", each whole and in
        // type as large as the rest of the card.
        ViewGroup row = map.findViewById(R.id.participantList);
        assertTrue(ContactsKit.withText(row, map.getString(R.string.location_live_me)).isShown());
        for (int text : new int[] {R.string.location_live_waiting, R.string.location_live_not_joined}) {
            TextView label = (TextView) ContactsKit.withText(row, map.getString(text));
            assertTrue(label.getText() + " is not shown", label.isShown() && label.getWidth() > 0);
            Layout lines = label.getLayout();
            int last = lines.getLineCount() - 1;
            assertTrue(label.getText() + " is cut", lines.getLineEnd(last) == label.length()
                    && lines.getEllipsisCount(last) == 0
                    && lines.getHeight() <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom());
            assertTrue(label.getText() + " is in small type", label.getTextSize() >= TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 13, map.getResources().getDisplayMetrics()));
        }

        map.findViewById(R.id.primaryAction).performClick();
        assertTrue(map.isFinishing());
        assertFalse(chat.isLiveLocationSharing());
        waitFor(() -> {
            List<LiveLocationPayload> states = chat.getLiveLocationParticipantsForSession(session);
            return states.size() == 1 && states.get(0).customType != null
                    && states.get(0).customType == IMUtil.CUSTOM_LIVE_LOCATION_END;
        });
        assertEquals(me, chat.getLiveLocationParticipantsForSession(session).get(0).ownerId);
        // Back in the chat, the share's messages show the compact record that it has ended.
        List<String> rows = ContactsKit.texts(SignedIn.laidOut(chatScreen.getWindow().getDecorView())
                .findViewById(R.id.recyclerView));
        assertTrue(rows.toString(), rows.contains("Location sharing ended"));
        assertFalse(rows.toString(), rows.contains(chatScreen.getString(R.string.live_location_sharing)));
    }

    @Test
    public void anEndedShareWithAnUpdateLeavesOneRecordAlsoAfterReopening() throws Exception {
        Session.as(server, "live_cy", "Cy");
        String dee = server.addUser("live_dee", "secret-2", "Dee");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(IMUtil::isLogged);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("Id", dee);
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatVM chat = BaseApp.inst().getVMByCache(ChatVM.class);
        // Start, the update 30 s on, stop: three messages of one share.
        chat.startLiveLocationShare();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> sent(chat) == 2);
        chat.stopLiveLocationShare("user_stop");
        waitFor(() -> sent(chat) == 3);
        assertEquals(1, records(open.get()));
        open.pause().stop().destroy();
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatVM reopened = BaseApp.inst().getVMByCache(ChatVM.class);
        waitFor(() -> sent(reopened) == 3);
        assertEquals(1, records(again));
    }

    private static long sent(ChatVM chat) {
        return chat.messages.val().stream()
                .filter(m -> IMUtil.isLiveLocationCustomMessage(m) && m.getStatus() == 2).count();
    }

    /** How many "Location sharing ended" records the chat's rows show. */
    private static int records(ChatActivity chatScreen) {
        List<String> rows = ContactsKit.texts(SignedIn.laidOut(chatScreen.getWindow().getDecorView())
                .findViewById(R.id.recyclerView));
        return Collections.frequency(rows, chatScreen.getString(R.string.location_live_ended_bubble));
    }
}
