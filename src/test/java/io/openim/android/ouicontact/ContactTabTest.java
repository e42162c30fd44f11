package io.openim.android.ouicontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.ouicontact.ui.fragment.ContactFragment;
import io.openim.android.ouicontact.R;
import io.openim.android.demo.ui.person.PersonDetailActivity;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The contacts tab lists the server's channels (own first) and friends by index letter. */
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
    public void listsOwnChannelsFirstThenFriendsByLetterWithTheirCount() {
        String me = kit.user("Mia");
        String zoe = kit.user("Zoe");
        String adam = kit.user("Adam");
        ImRoutes.makeFriends(me, zoe);
        ImRoutes.makeFriends(me, adam);
        ImRoutes.createGroup(adam, null, "Alpha club", List.of(me));
        ImRoutes.createGroup(me, null, "Zeta team", List.of(adam));
        kit.signIn(me);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactFragment fragment = new ContactFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String friendCount = host.getResources().getQuantityString(R.plurals.contact_friend_count, 2, 2);
        ContactsKit.waitFor(() -> ContactsKit.texts(fragment.getView()).contains(friendCount)
                && ContactsKit.texts(fragment.getView()).contains("Zeta team"));

        List<String> texts = ContactsKit.texts(fragment.getView());
        int zeta = texts.indexOf("Zeta team");
        int alpha = texts.indexOf("Alpha club");
        int a = texts.indexOf("Adam");
        int z = texts.indexOf("Zoe");
        assertTrue(texts.toString(), zeta >= 0 && zeta < alpha && alpha < a && a < z);
        assertEquals("A", texts.get(a - 1));
        assertEquals("Z", texts.get(z - 1));

        android.view.View row = ContactsKit.withText(fragment.getView(), "Zoe");
        while (!row.hasOnClickListeners()) row = (android.view.View) row.getParent();
        row.performClick();
        Intent profile = ContactsKit.nextStarted(host);
        assertEquals(PersonDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(zoe, profile.getStringExtra("Id"));
    }
}
