package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;


import io.openim.android.demo.R;
import io.openim.android.ouicore.LayoutCheck;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Common;
import io.openim.stub.server.ImRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** A user's profile in the console: blocking the account, clearing their history of a pair. */
@RunWith(RobolectricTestRunner.class)
public class AuditProfileTest {
    private AuditRig rig;
    private ActivityController<? extends Activity> screen;
    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "message_audit.user.block",
                "message_audit.owner_history.clear");
        alice = rig.server.addUser("alice", "secret-1", "Alice");
        bob = rig.server.addUser("bob", "secret-1", "Bob");
        ImRoutes.sendText(alice, bob, null, "hi");
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        rig.stop();
    }

    @Test
    public void blockingAUserFromTheProfileRefusesTheirSignIn() throws Exception {
        CustomerServiceRepository.AuditProfile profile = new CustomerServiceRepository.AuditProfile();
        profile.userID = bob;
        profile.nickname = "Bob";
        Intent intent = MessageAuditUserProfileActivity.createIntent(RuntimeEnvironment.getApplication(),
                profile, conversationID(), false, false, alice, bob);
        screen = Robolectric.buildActivity(MessageAuditUserProfileActivity.class, intent).setup();
        android.view.View block = screen.get().findViewById(R.id.blockUser);
        AuditRig.watched = screen.get().getWindow().getDecorView();
        AuditRig.waitFor(() -> block.isShown() && block.isEnabled());
        block.performClick();
        AuditRig.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AuditRig.waitFor(() -> rig.server.findUser("bob") != null && banned());

        String login = rig.send("account/login", "{\"identifier\":\"bob\",\"password\":\""
                + Common.md5("secret-1") + "\",\"platform\":2}", "operationID", "login-op");
        assertFalse(login, login.replace(" ", "").contains("\"errCode\":0"));
    }

    @Test
    public void clearingAUsersHistoryCompletesAndTheRowCountDrops() throws Exception {
        ImRoutes.sendText(bob, alice, null, "hello");
        ImRoutes.sendText(alice, bob, null, "how are you");
        MessageAuditFragment console = rig.console();
        androidx.recyclerview.widget.RecyclerView list = AuditRig.list(console);
        AuditRig.waitFor(() -> count(list).equals("3 条消息"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.avatarA).performClick();
        Intent open = org.robolectric.Shadows.shadowOf(rig.host.get()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MessageAuditUserProfileActivity.class, open).setup();
        android.view.View page = screen.get().getWindow().getDecorView();
        android.view.View clear = screen.get().findViewById(R.id.auditHistoryClear);
        AuditRig.waitFor(() -> clear.isShown() && clear.isEnabled() && blockUserShown());
        AuditRig.idle();
        LayoutCheck.assertUsable(page);
        clear.performClick();
        AuditRig.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AuditRig.waitFor(() -> AuditRig.find(page, "清空已生效，等待各设备同步") != null);
        AuditRig.waitFor(() -> count(list).equals("0 条消息"));
    }

    private boolean blockUserShown() {
        return screen.get().findViewById(R.id.blockUser).isShown();
    }

    private static String count(androidx.recyclerview.widget.RecyclerView list) {
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((android.widget.TextView) row.itemView.findViewById(R.id.count)).getText().toString();
    }

    private String conversationID() {
        String a = alice.compareTo(bob) <= 0 ? alice : bob;
        return "si_" + a + "_" + (a.equals(alice) ? bob : alice);
    }

    private boolean banned() {
        try {
            String body = rig.post("customer_service/message_audit/user/block/get",
                    "{\"userID\":\"" + bob + "\"}");
            return body.replace(" ", "").contains("\"blocked\":true");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
