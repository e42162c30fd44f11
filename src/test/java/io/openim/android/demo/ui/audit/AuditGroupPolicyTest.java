package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Audit list groups: how each is sent to the server and who may open it. */
public class AuditGroupPolicyTest {
    @Test
    public void markGroupsTravelAsMarkScopeOthersAsServerGroup() {
        assertEquals("", AuditGroupPolicy.serverGroup("marked"));
        assertEquals("mine", AuditGroupPolicy.markScope("marked"));
        assertEquals("", AuditGroupPolicy.serverGroup("others_marked"));
        assertEquals("others", AuditGroupPolicy.markScope("others_marked"));
        assertEquals("others_marked_users", AuditGroupPolicy.serverGroup("others_marked_users"));
        assertEquals("", AuditGroupPolicy.markScope("others_marked_users"));
        assertEquals("all", AuditGroupPolicy.serverGroup("all"));
        assertEquals("", AuditGroupPolicy.serverGroup("custom_7"));
        assertFalse(AuditGroupPolicy.isServerGroup("custom_7"));
        assertTrue(AuditGroupPolicy.isServerGroup("marked_users"));
    }

    @Test
    public void otherReviewersGroupsNeedAnAdministratorAndAllNeedGroupAudit() {
        assertTrue(AuditGroupPolicy.canUse("marked", true, false));
        assertTrue(AuditGroupPolicy.canUse("custom_7", true, false));
        assertFalse(AuditGroupPolicy.canUse("others_marked", true, false));
        assertFalse(AuditGroupPolicy.canUse("others_marked_users", true, false));
        assertTrue(AuditGroupPolicy.canUse("others_marked_users", true, true));
        assertFalse(AuditGroupPolicy.canUse("all", false, true));
    }
}
