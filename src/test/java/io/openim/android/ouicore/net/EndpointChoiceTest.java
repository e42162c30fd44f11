package io.openim.android.ouicore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setting names two loopback endpoints of the stand-in server; the app picks the first and
 * moves to the second when the first stops answering.
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointChoiceTest {
    private static StubServer server;
    private static String first;
    private static String second;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        first = server.baseUrl();
        second = server.openEndpoint();
        System.setProperty("openim.chat_url", first);
        System.setProperty("openim.im_api_url", first);
        System.setProperty(EndpointPolicy.ENDPOINTS_PROPERTY, second);
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(EndpointPolicy.ENDPOINTS_PROPERTY);
        server.stop();
    }

    @Test
    public void movesToTheSecondCandidateWhenTheFirstStopsAnswering() throws Exception {
        waitFor(() -> endpoint(first).equals(AppEndpoints.host()));
        String me = server.addUser("endpoint-me", "secret-1", "Me");
        String peer = server.addUser("endpoint-peer", "secret-1", "Peer");
        OpenIMClient.getInstance().login(new OnBase<String>() {
        }, me, ImRoutes.issueToken(me));
        waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);

        server.closeEndpoint(first);
        // Requests still name the setting's address; the app's client moves them to the endpoint
        // it chose. The first one after the stop fails and sends the choice on.
        waitFor(EndpointChoiceTest::loginAnswers);
        assertEquals(endpoint(second), AppEndpoints.host());

        // The IM SDK follows: a message sent after the switch reaches the signed-in user.
        ImRoutes.sendText(peer, me, null, "sent after the switch");
        AtomicBoolean arrived = new AtomicBoolean();
        waitFor(() -> {
            OpenIMClient.getInstance().conversationManager.getAllConversationList(
                    new OnBase<List<ConversationInfo>>() {
                        @Override
                        public void onSuccess(List<ConversationInfo> list) {
                            for (ConversationInfo c : list)
                                if (String.valueOf(c.getLatestMsg()).contains("sent after the switch"))
                                    arrived.set(true);
                        }
                    });
            return arrived.get();
        });
        OpenIMClient.getInstance().logout(null);
    }

    /** A password login through the app's network layer reaches a server (any envelope). */
    private static boolean loginAnswers() {
        try {
            String answer = N.API(NiService.class).post(Constants.getChatTokenUrl() + "account/login",
                    RequestBody.create("{\"identifier\":\"nobody\",\"password\":\"x\"}",
                            MediaType.get("application/json"))).blockingFirst().string();
            return answer.contains("errCode");
        } catch (Exception stillMoving) {
            return false;
        }
    }

    private static String endpoint(String baseUrl) {
        URI uri = URI.create(baseUrl);
        return uri.getHost() + ":" + uri.getPort();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
