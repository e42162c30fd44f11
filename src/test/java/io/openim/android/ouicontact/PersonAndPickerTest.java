package io.openim.android.ouicontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.person.PersonDetailActivity;
import io.openim.android.demo.ui.person.SendVerifyActivity;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicontact.ui.AllFriendActivity;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.SelectTargetVM;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** A friend's profile leads to a chat with them; the all-friends picker hands a card to a chat. */
@RunWith(RobolectricTestRunner.class)
public class PersonAndPickerTest {
    private ContactsKit kit;

    @Before
    public void setUp() {
        kit = new ContactsKit();
    }

    @After
    public void tearDown() {
        Easy.delete(SelectTargetVM.class);
        kit.stop();
    }

    @Test
    public void aFriendsProfileShowsTheirNameAndStartsAChatWithThem() {
        String me = kit.user("Mia");
        String kim = kit.user("Kim");
        ImRoutes.makeFriends(me, kim);
        kit.signIn(me);
        Intent open = new Intent().putExtra("Id", kim);
        PersonDetailActivity profile = Robolectric.buildActivity(PersonDetailActivity.class, open).setup().get();
        TextView name = profile.findViewById(R.id.personName);
        ContactsKit.waitFor(() -> "Kim".contentEquals(name.getText()));
        // A friend is offered no friend request.
        assertEquals(View.GONE, profile.findViewById(R.id.personAddFriend).getVisibility());

        profile.findViewById(R.id.personSendMessage).performClick();
        Intent chat = ContactsKit.nextStarted(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(kim, chat.getStringExtra("Id"));
        assertEquals("Kim", chat.getStringExtra("name"));
    }

    @Test
    public void aStrangersProfileOffersAFriendRequest() {
        String me = kit.user("Mia");
        String lee = kit.user("Lee");
        kit.signIn(me);
        PersonDetailActivity profile = Robolectric.buildActivity(PersonDetailActivity.class,
                new Intent().putExtra("Id", lee)).setup().get();
        View add = profile.findViewById(R.id.personAddFriend);
        ContactsKit.waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        Intent greeting = ContactsKit.nextStarted(profile);
        assertEquals(SendVerifyActivity.class.getName(), greeting.getComponent().getClassName());
        assertEquals(lee, greeting.getStringExtra("Id"));
    }

    @Test
    public void theFriendPickerFromAChatHandsThePickedFriendAsACard() {
        String me = kit.user("Mia");
        String kim = kit.user("Kim");
        ImRoutes.makeFriends(me, kim);
        kit.signIn(me);
        SelectTargetVM select = Easy.installVM(SelectTargetVM.class)
                .setIntention(SelectTargetVM.Intention.singleSelect);
        AtomicBoolean finished = new AtomicBoolean();
        select.setOnFinishListener(() -> finished.set(true));

        AllFriendActivity picker = Robolectric.buildActivity(AllFriendActivity.class,
                new Intent().putExtra("formChat", true)).setup().get();
        View root = picker.findViewById(android.R.id.content);
        ContactsKit.waitFor(() -> ContactsKit.withText(root, "Kim") != null);
        ((View) ContactsKit.withText(root, "Kim").getParent()).performClick();

        assertTrue(finished.get());
        assertTrue(picker.isFinishing());
        assertEquals(1, select.metaData.val().size());
        assertEquals(kim, select.metaData.val().get(0).key);
        assertEquals("Kim", select.metaData.val().get(0).name);
    }
}
