package io.openim.android.demo.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.Common;
import io.openim.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Sign-in, FCM's part, polling and plain HTTP for the push tests. */
final class PushTestSupport {
    private PushTestSupport() {
    }

    /** Signs in over account/login as the app does and installs the certificate. */
    static LoginCertificate signIn(StubServer server, String account, String password) throws Exception {
        JSONObject answer = JSON.parseObject(post(server, null, "account/login",
                "{\"identifier\":\"" + account + "\",\"password\":\"" + Common.md5(password)
                        + "\",\"deviceID\":\"phone\",\"platform\":2}"));
        LoginCertificate certificate = answer.getJSONObject("data").toJavaObject(LoginCertificate.class);
        BaseApp.inst().setLoginCertificate(certificate);
        return certificate;
    }

    /** The device is online with a validated network (what WorkManager's CONNECTED waits for). */
    static void online(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * FCM's part in delivering a high-priority data message: Google Play services broadcasts it to
     * the receiver the manifest declares, which starts the app's messaging service.
     */
    static void deliverFcm(Context context, Map<String, String> data) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("google.delivered_priority", "high");
        data.forEach(message::putExtra);
        context.sendBroadcast(message);
        runFcmService();
    }

    /** FCM's part when it is issued a new token: its processor starts the messaging service. */
    static void newFcmToken(Context context, String token) throws InterruptedException {
        new FcmBroadcastProcessor(context).process(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("token", token));
        runFcmService();
    }

    /** The system runs the messaging service FCM started until it has handled its intent. */
    private static void runFcmService() throws InterruptedException {
        AtomicReference<Intent> start = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent() != null && FcmMessagingService.class.getName()
                    .equals(next.getComponent().getClassName())) start.set(next);
            return start.get() != null;
        });
        Service service = Robolectric.buildService(FcmMessagingService.class, start.get())
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String post(StubServer server, String token, String path, String body) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("token", token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("operationID", "test");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
