package io.openim.android.ouicontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicontact.ui.fragment.ContactFragment;
import io.openim.android.ouicontact.R;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.person.AddConversActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.demo.ui.person.PersonDetailActivity;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The contacts tab lists the server's channels (own first) and friends by index letter, with
 * official badges and presence dots, and opens profiles, channel chats and the add screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ContactTabTest {
    private ContactsKit kit;

    @Before
    public void setUp() {
        kit = new ContactsKit();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void listsChannelsOwnFirstAndFriendsByLetterWithBadgesAndPresenceThenOpensEach() {
        String me = kit.user("Mia");
        String zoe = kit.user("Zoe");
        String adam = kit.user("Adam");
        ImRoutes.makeFriends(me, zoe);
        ImRoutes.makeFriends(me, adam);
        ImRoutes.createGroup(adam, null, "Alpha club", List.of(me));
        String zeta = ImRoutes.createGroup(me, null, "Zeta team", List.of(adam));
        ImRoutes.updateSelf(zoe, null, null, "{\"badge\":{\"type\":\"official\"}}");
        kit.signIn(me);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactFragment fragment = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String friendCount = host.getResources().getQuantityString(R.plurals.contact_friend_count, 2, 2);
        ContactsKit.waitFor(() -> ContactsKit.texts(fragment.getView()).contains(friendCount)
                && ContactsKit.texts(fragment.getView()).contains("Zeta team"));

        List<String> texts = ContactsKit.texts(fragment.getView());
        int own = texts.indexOf("Zeta team");
        int alpha = texts.indexOf("Alpha club");
        int a = texts.indexOf("Adam");
        int z = texts.indexOf("Zoe");
        assertTrue(texts.toString(), own >= 0 && own < alpha && alpha < a && a < z);
        assertEquals("A", texts.get(a - 1));
        assertEquals("Z", texts.get(z - 1));
        LayoutCheck.assertUsable(SignedIn.laidOut(host.getWindow().getDecorView()));
        // The section labels and the index letters read on their band.
        for (String label : new String[]{host.getString(R.string.contact_channels),
                host.getString(R.string.contact_friends), "A"}) {
            LayoutCheck.assertReadable((TextView) ContactsKit.withText(fragment.getView(), label));
        }
        String official = host.getString(R.string.official_badge_list_label);
        ContactsKit.waitFor(() -> ContactsKit.texts(row(fragment, "Zoe")).contains(official));
        assertFalse(ContactsKit.texts(row(fragment, "Adam")).contains(official));

        // Adam comes online: the pushed presence lights his dot.
        assertEquals(View.GONE, row(fragment, "Adam").findViewById(R.id.statusDot).getVisibility());
        seen(kit.server.baseUrl(), adam);
        ContactsKit.waitFor(() ->
                row(fragment, "Adam").findViewById(R.id.statusDot).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(fragment, "Zoe").findViewById(R.id.statusDot).getVisibility());

        tap(row(fragment, "Zoe"));
        Intent profile = ContactsKit.nextStarted(host);
        assertEquals(PersonDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(zoe, profile.getStringExtra("Id"));

        tap(row(fragment, "Zeta team"));
        Intent chat = ContactsKit.nextStarted(host);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(zeta, chat.getStringExtra("group_id"));

        fragment.getView().findViewById(R.id.addFriend).performClick();
        assertEquals(AddConversActivity.class.getName(),
                ContactsKit.nextStarted(host).getComponent().getClassName());
    }

    /** The list row (the RecyclerView's child) showing text. */
    private static View row(ContactFragment fragment, String text) {
        View row = ContactsKit.withText(fragment.getView(), text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private static void tap(View row) {
        View target = ContactsKit.withText(row, ContactsKit.texts(row).get(0));
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    /** userID's own device calls the IM server (baseUrl ends in "/"), which counts it as online. */
    private static void seen(String baseUrl, String userID) {
        try {
            HttpURLConnection call = (HttpURLConnection) new URL(baseUrl + "auth/check_token").openConnection();
            call.setRequestMethod("POST");
            call.setRequestProperty("token", ImRoutes.issueToken(userID));
            call.setDoOutput(true);
            call.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, call.getResponseCode());
            call.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
