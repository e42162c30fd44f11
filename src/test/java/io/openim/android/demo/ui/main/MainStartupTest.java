package io.openim.android.demo.ui.main;

import static io.openim.android.demo.ui.main.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.openim.android.demo.R;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The main screen's startup state: a failed IM sign-in shows the failure, and retry signs in. */
@RunWith(RobolectricTestRunner.class)
public class MainStartupTest {
    private static StubServer server;
    private static ImLink link;

    @BeforeClass
    public static void startServer() throws IOException {
        server = SignedIn.startServer();
        link = new ImLink(server.baseUrl());
        System.setProperty("openim.im_api_url", link.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        link.http.stop(0);
        server.stop();
    }

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void signOut() throws Exception {
        link.cut = false;
        SignedIn.out();
    }

    @Test
    public void aFailedImSignInShowsTheFailureAndRetrySignsIn() throws Exception {
        SignedIn.as(server, "startup_amy", "Amy");
        link.cut = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View startup = activity.findViewById(R.id.startupContent);
        View retry = activity.findViewById(R.id.startupRetry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.main_startup_failed),
                ((TextView) activity.findViewById(R.id.startupMessage)).getText().toString());
        assertEquals(View.VISIBLE, startup.getVisibility());
        assertFalse(IMUtil.isLogged());

        link.cut = false;
        retry.performClick();
        waitFor(() -> IMUtil.isLogged() && startup.getVisibility() == View.GONE
                && SignedIn.conversationList(activity) != null);
    }

    /** The network between the app and the IM server: forwards every request until it is cut. */
    private static final class ImLink {
        final HttpServer http;
        final HttpClient client = HttpClient.newHttpClient();
        final String target;
        volatile boolean cut;

        ImLink(String target) throws IOException {
            this.target = target.replaceAll("/+$", "");
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::forward);
            http.start();
        }

        String baseUrl() {
            return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
        }

        private void forward(HttpExchange exchange) throws IOException {
            try (exchange) {
                if (cut) {
                    exchange.sendResponseHeaders(503, -1);
                    return;
                }
                HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create(target + exchange.getRequestURI()));
                for (String name : new String[]{"Content-Type", "token", "operationID"}) {
                    String value = exchange.getRequestHeaders().getFirst(name);
                    if (value != null) request.header(name, value);
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                request.method(exchange.getRequestMethod(), body.length == 0
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
                HttpResponse<byte[]> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                answer.headers().firstValue("Content-Type")
                        .ifPresent(type -> exchange.getResponseHeaders().set("Content-Type", type));
                exchange.sendResponseHeaders(answer.statusCode(), answer.body().length == 0 ? -1 : answer.body().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.body());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
