package io.openim.android.ouicontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.person.AddConversActivity;
import io.openim.android.demo.ui.person.SendVerifyActivity;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.entity.ExUserInfo;
import io.openim.android.ouicore.vm.NotificationVM;
import io.openim.android.ouicore.vm.SocialityVM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A friend request found by ID, sent by one account, shows as the other's dot and is accepted. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
    private ContactsKit kit;

    @Before
    public void setUp() {
        kit = new ContactsKit();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    /** The hit shows name and ID; the request goes with the greeting, which the receiver sees. */
    @Test
    public void aRequestSentByIdAndAcceptedPutsEachInTheOthersList() {
        String ann = kit.user("Ann");
        String bob = kit.user("Bob");

        kit.signIn(ann);
        AddConversActivity add = Robolectric.buildActivity(AddConversActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.friendKeyword)).setText(bob);
        add.findViewById(R.id.friendSearch).performClick();
        ContactsKit.waitFor(() -> ContactsKit.withText(add.findViewById(R.id.friendResults), "Bob") != null);
        LayoutCheck.assertUsable(SignedIn.laidOut(add.getWindow().getDecorView()));
        assertNotNull(ContactsKit.withText(add.findViewById(R.id.friendResults), add.getString(R.string.person_id, bob)));
        TextView request = add.findViewById(R.id.friendResults).findViewById(R.id.sendMessage);
        request.performClick();
        Intent intent = ContactsKit.nextStarted(add);
        SendVerifyActivity greeting = Robolectric.buildActivity(SendVerifyActivity.class, intent).setup().get();
        LayoutCheck.assertUsable(SignedIn.laidOut(greeting.getWindow().getDecorView()));
        ((EditText) greeting.findViewById(R.id.hail)).setText("Hi Bob, Ann from the book club");
        greeting.findViewById(R.id.send).performClick();
        ContactsKit.waitFor(greeting::isFinishing);
        shadowOf(add).receiveResult(intent, Activity.RESULT_OK, null);
        String sent = add.getString(R.string.friend_request_sent);
        ContactsKit.waitFor(() -> sent.contentEquals(request.getText()));

        kit.signIn(bob);
        NotificationVM dot = new NotificationVM();
        ContactsKit.waitFor(() -> dot.friendDot.val() == 1 && dot.hasDot());
        AddConversActivity requests = Robolectric.buildActivity(AddConversActivity.class).setup().get();
        ContactsKit.waitFor(() -> ContactsKit.withText(requests.findViewById(R.id.friendRequests),
                "Ann\nHi Bob, Ann from the book club") != null);
        Button accept = requests.findViewById(R.id.friendRequests).findViewById(R.id.personRowAction);
        accept.performClick();
        ContactsKit.waitFor(() -> !accept.isEnabled() && dot.friendDot.val() == 0);
        assertEquals(List.of(ann), friendsOfSignedIn());
        assertFalse(dot.hasDot());

        kit.signIn(ann);
        assertEquals(List.of(bob), friendsOfSignedIn());
    }

    @Test
    public void aRequestToAnExistingFriendIsRefusedAndCanBeTriedAgain() {
        String ann = kit.user("Ann");
        String bob = kit.user("Bob");
        io.openim.stub.server.ImRoutes.makeFriends(ann, bob);
        kit.signIn(ann);
        AddConversActivity add = Robolectric.buildActivity(AddConversActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.friendKeyword)).setText(bob);
        add.findViewById(R.id.friendSearch).performClick();
        ContactsKit.waitFor(() -> ContactsKit.withText(add.findViewById(R.id.friendResults), "Bob") != null);
        add.findViewById(R.id.friendResults).findViewById(R.id.sendMessage).performClick();
        SendVerifyActivity greeting = Robolectric.buildActivity(SendVerifyActivity.class,
                ContactsKit.nextStarted(add)).setup().get();
        View send = greeting.findViewById(R.id.send);
        send.performClick();
        assertFalse(send.isEnabled());
        ContactsKit.waitFor(send::isEnabled);
        assertFalse(greeting.isFinishing());
    }

    private static List<String> friendsOfSignedIn() {
        SocialityVM vm = new SocialityVM();
        vm.exUserInfo.setValue(null);
        vm.getAllFriend();
        ContactsKit.waitFor(() -> vm.exUserInfo.val() != null);
        List<String> ids = new java.util.ArrayList<>();
        for (ExUserInfo info : vm.exUserInfo.val()) ids.add(info.userInfo.getUserID());
        return ids;
    }
}
