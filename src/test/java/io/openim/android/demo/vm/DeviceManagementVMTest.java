package io.openim.android.demo.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.openim.android.demo.model.DeviceSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The login-devices screen lists the account's sessions and signs another one out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class DeviceManagementVMTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        BaseApp.inst().setLoginCertificate(null);
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    @Test
    public void bothDevicesShowAndKickingTheOtherEndsItsSession() throws Exception {
        String userID = server.addUser("bob_devices", "secret-1", "Bob");
        String phoneToken = server.signIn(userID, "phone-device");
        String tabletToken = server.signIn(userID, "tablet-device");
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = phoneToken;
        BaseApp.inst().setLoginCertificate(certificate);

        DeviceManagementVM vm = new DeviceManagementVM();
        vm.refreshList();
        waitFor(() -> vm.devices.val().size() == 2);
        assertTrue(vm.hasOtherDevices());
        DeviceSession other = null;
        for (DeviceSession device : vm.devices.val()) {
            if (!device.isCurrent()) other = device;
        }
        assertEquals("tablet-device", other.getDeviceID());
        assertEquals(0, errCode(tabletToken));

        AtomicBoolean done = new AtomicBoolean();
        vm.kickDevice(other, false, () -> done.set(true));
        waitFor(done::get);

        vm.refreshList();
        waitFor(() -> vm.devices.val().size() == 1);
        List<DeviceSession> left = vm.devices.val();
        assertEquals("phone-device", left.get(0).getDeviceID());
        assertTrue(left.get(0).isCurrent());
        assertNotEquals("the kicked token must be refused", 0, errCode(tabletToken));
        assertEquals(0, errCode(phoneToken));
    }

    /** The server's errCode for a device-list request made with this chat token. */
    private int errCode(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(server.baseUrl() + "account/device/list").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", token);
        connection.setRequestProperty("operationID", "test-op");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        java.io.InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"errCode\"\\s*:\\s*(-?\\d+)").matcher(body);
        assertTrue(body, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
