package io.openim.android.demo.ui.user;

import static io.openim.android.demo.ui.user.MeSession.waitFor;
import static org.junit.Assert.assertEquals;

import io.openim.android.demo.model.LoginRecord;
import io.openim.android.demo.vm.LoginRecordsVM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/** Login records list each sign-in of the account, with the device it came from. */
@RunWith(RobolectricTestRunner.class)
public class LoginRecordsTest {
    @BeforeClass
    public static void start() {
        MeSession.startServer();
    }

    @AfterClass
    public static void stop() {
        MeSession.stopServer();
    }

    @Test
    public void bothSignInsAreListed() throws Exception {
        MeSession me = MeSession.signIn("secret-11", "Otto");
        assertEquals(0, MeSession.errCode(me.login("secret-11")));
        LoginRecordsVM vm = new LoginRecordsVM();
        vm.refreshList();
        waitFor(() -> vm.records.val().size() == 2);
        Set<String> devices = new TreeSet<>();
        for (LoginRecord record : vm.records.val()) devices.add(record.getDeviceID());
        assertEquals(Set.of("check-device", "phone-device"), devices);
    }
}
