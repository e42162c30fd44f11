package io.openim.android.demo.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.openim.android.demo.model.FavoriteItem;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The favourites screen lists what the account saved on the server and removes items there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class FavoriteListVMTest {
    private StubServer server;
    private String token;

    @Before
    public void signIn() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        String userID = server.addUser("carol_favs", "secret-1", "Carol");
        token = server.signIn(userID, "phone-device");
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        certificate.chatToken = token;
        BaseApp.inst().setLoginCertificate(certificate);
    }

    @After
    public void stopServer() {
        BaseApp.inst().setLoginCertificate(null);
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    @Test
    public void aSavedFavouriteShowsAndRemovingItDeletesItOnTheServer() throws Exception {
        post("account/favorite/add", "{\"item\":{\"id\":\"msg-1\",\"senderID\":\"u-9\","
                + "\"senderName\":\"Dan\",\"contentType\":101,"
                + "\"message\":{\"clientMsgID\":\"msg-1\",\"contentType\":101}}}");

        FavoriteListVM vm = new FavoriteListVM();
        vm.refreshList();
        waitFor(() -> vm.favorites.val().size() == 1 && !vm.loading.val());
        FavoriteItem item = vm.favorites.val().get(0);
        assertEquals("msg-1", item.getId());
        assertEquals("Dan", item.getSenderName());
        assertEquals(101, item.getContentType());

        AtomicBoolean removed = new AtomicBoolean();
        vm.removeById("msg-1", () -> removed.set(true));
        waitFor(removed::get);
        assertTrue(post("account/favorite/list", "{}").replace(" ", "").contains("\"items\":[]"));

        vm.refreshList();
        waitFor(() -> vm.favorites.val().isEmpty() && !vm.loading.val());
    }

    /** Posts a body with the signed-in token; returns the response, failing on a non-zero errCode. */
    private String post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("token", token);
        connection.setRequestProperty("operationID", "test-op");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.replace(" ", "").contains("\"errCode\":0"));
        return body;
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
