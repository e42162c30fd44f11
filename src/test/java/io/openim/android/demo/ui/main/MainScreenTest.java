package io.openim.android.demo.ui.main;

import static io.openim.android.demo.ui.main.SignedIn.rows;
import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.vm.ContactListVM;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** After sign-in the main screen shows the tabs the account may use and the unread total. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SignedInTest {
    @Test
    public void landsOnTheConversationListWithTheUnreadSumAndNoAuditTab() throws Exception {
        String me = SignedIn.as(server, "main_amy", "Amy");
        String bob = server.addUser("main_bob", "secret-2", "Bob");
        String cid = server.addUser("main_cid", "secret-3", "Cid");
        ImRoutes.sendText(bob, me, null, "hi from bob");
        ImRoutes.sendText(bob, me, null, "are you there");
        ImRoutes.sendText(cid, me, null, "hello");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(activity) == 2);
        TextView badge = activity.findViewById(R.id.messageBadge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));
        waitFor(() -> CustomerServiceRepository.getInstance().capabilities.val() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.auditTabContainer).getVisibility());
        LayoutCheck.assertUsable(SignedIn.laidOut(activity.getWindow().getDecorView()));

        // The Me tab scrolled to its end: its last row lies above the tab bar drawn over the tab.
        activity.findViewById(R.id.men3).performClick();
        View feedback = activity.findViewById(R.id.feedbackLy);
        waitFor(feedback::isShown);
        View scroll = feedback;
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        // (ScrollView clamps the offset to its end.)
        SignedIn.laidOut(activity.getWindow().getDecorView());
        scroll.scrollTo(0, Integer.MAX_VALUE / 2);
        int[] row = new int[2];
        int[] bar = new int[2];
        feedback.getLocationInWindow(row);
        activity.findViewById(R.id.bottom_area).getLocationInWindow(bar);
        assertTrue(row[1] + " + " + feedback.getHeight() + " > " + bar[1], row[1] + feedback.getHeight() <= bar[1]);
    }

    @Test
    public void theBadgeFollowsNewMessagesAndAMarkReadWhileTheScreenShows() throws Exception {
        String me = SignedIn.as(server, "badge_amy", "Amy");
        String bob = server.addUser("badge_bob", "secret-2", "Bob");
        ImRoutes.sendText(bob, me, null, "hi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = activity.findViewById(R.id.messageBadge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        ImRoutes.sendText(bob, me, null, "are you there");
        ImRoutes.sendText(bob, me, null, "hello?");
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));

        ContactListVM list = BaseApp.inst().getVMByCache(ContactListVM.class);
        waitFor(() -> !list.conversations.val().isEmpty());
        list.markConversationAsRead(list.conversations.val().get(0).conversationInfo.getConversationID());
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    /** The server's owner-visible answer to a new message reaches the row and the badge. */
    @Test
    public void aSecondMessageInAChatWithOneUnreadShowsTwoOnTheRowAndTheBadge() throws Exception {
        String me = SignedIn.as(server, "second_lena", "Lena");
        String omar = server.addUser("second_omar", "secret-2", "Omar");
        ImRoutes.sendText(omar, me, null, "hi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = activity.findViewById(R.id.messageBadge);
        waitFor(() -> rows(activity) == 1 && "1".equals(firstRowUnread(activity))
                && OwnerVisibleUnreadService.getInstance().isNegotiated());

        ImRoutes.sendText(omar, me, null, "are you there");
        waitFor(() -> "2".equals(firstRowUnread(activity)) && "2".contentEquals(badge.getText()));
    }

    @Test
    public void anAuditorSeesTheAuditTab() throws Exception {
        String me = SignedIn.as(server, "main_auditor", "Ava");
        server.setScopes(me, "message_audit.read");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.auditTabContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backKeepsTheMainScreen() throws Exception {
        SignedIn.as(server, "main_back", "Ben");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows(activity) == 0);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /** The unread count the first conversation row shows, "" when it shows none. */
    private static String firstRowUnread(MainActivity activity) {
        RecyclerView.ViewHolder row = SignedIn.conversationList(activity).findViewHolderForAdapterPosition(0);
        TextView count = row == null ? null : row.itemView.findViewById(R.id.badge);
        return count == null || count.getVisibility() != View.VISIBLE ? "" : count.getText().toString();
    }
}
