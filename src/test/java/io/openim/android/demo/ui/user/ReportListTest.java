package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.openim.android.demo.vm.ReportListVM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "My reports" loads 20 at a time, newest first, and says when there are no more. */
@RunWith(RobolectricTestRunner.class)
public class ReportListTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void twentyFiveReportsComeInTwoPages() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Kim");
        for (int i = 1; i <= 25; i++) {
            String body = me.post("mod/report", "{\"reportedUserID\":\"u-" + i + "\",\"reason\":\"spam\",\"type\":\"user\"}");
            assertEquals(body, 0, MeSession.errCode(body));
        }
        ReportListVM vm = new ReportListVM();
        vm.refreshList();
        waitFor(() -> !vm.loading.val() && vm.records.val().size() == 20);
        assertTrue(vm.hasMore.val());
        assertEquals("u-25", vm.records.val().get(0).getReportedUserID());

        vm.loadMore();
        waitFor(() -> !vm.loading.val() && vm.records.val().size() == 25);
        assertFalse(vm.hasMore.val());
        assertEquals("u-1", vm.records.val().get(24).getReportedUserID());
    }
}
