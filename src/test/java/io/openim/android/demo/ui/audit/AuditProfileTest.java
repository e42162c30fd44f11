package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;


import io.openim.android.demo.R;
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


/** A user's profile in the console: blocking the account. */
@RunWith(RobolectricTestRunner.class)
public class AuditProfileTest {
    private AuditRig rig;
    private ActivityController<? extends Activity> screen;
    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        rig = new AuditRig("message_audit.read", "message_audit.user.block");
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
