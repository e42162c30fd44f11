package io.openim.android.ouicalling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Two accounts on the stand-in server: "me", signed in on the app under test, and "peer", whose
 * side of the call the test plays through the IM routes (call signals) and the room transport.
 */
final class CallBed {
    final StubServer server;
    final String me;
    final String peer;
    private final String peerImToken;
    private volatile boolean peerDevice = true;
    private Thread device;
    private Thread third;
    private org.robolectric.android.controller.ActivityController<? extends Activity> screen;
    private final java.util.List<JSONObject> peerSignals = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static int accounts;

    /** The server, started before the app is made (the app reads its address at start). */
    static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
        return server;
    }

    CallBed(StubServer server) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowChoreographer.setPaused(true);
        this.server = server;
        int n = ++accounts;
        me = server.addUser("alice_call" + n, "secret-1", "Alice");
        peer = server.addUser("bob_call" + n, "secret-2", "Bob");
        ImRoutes.makeFriends(me, peer);
        peerImToken = ImRoutes.issueToken(peer);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = me;
        certificate.nickname = "Alice";
        certificate.chatToken = server.signIn(me, "phone-device");
        certificate.imToken = ImRoutes.issueToken(me);
        BaseApp.inst().setLoginCertificate(certificate);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        AtomicBoolean online = new AtomicBoolean();
        OpenIMClient.getInstance().login(new OnBase<String>() {
            @Override public void onSuccess(String data) { online.set(true); }
            @Override public void onError(int code, String error) { }
        }, me, certificate.imToken);
        waitFor("IM login", online::get);
        peerOnline();
    }

    void close() {
        // A call a test left running ends the way the user ends it, so the next test starts idle.
        CallDialog call = service().getActiveCallDialogController();
        if (call != null) call.handleHangup();
        waitFor("no call left", () -> !service().isCalling());
        peerDevice = false;
        try {
            device.join(5_000);
            if (third != null) third.join(5_000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        OpenIMClient.getInstance().logout(new OnBase<String>() {
            @Override public void onSuccess(String data) { }
            @Override public void onError(int code, String error) { }
        });
        idle(500);
        BaseApp.inst().setLoginCertificate(null);
    }

    CallingServiceImp service() {
        return (CallingServiceImp) ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
    }

    /** The system takes the call screen down once it finished itself (as after minimizing). */
    void screenGone() {
        assertTrue("the screen did not finish", screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** Opens the screen the app asked for last (the call screen), as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> type) {
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) idle(100);
        }
        assertTrue("no screen was started", next != null);
        assertTrue("started " + next.getComponent(), type.getName().equals(next.getComponent().getClassName()));
        screen = Robolectric.buildActivity(type, next).setup();
        return (T) screen.get();
    }

    /** The peer's device: online, long-polling its inbox, keeping the call signals it gets. */
    private void peerOnline() {
        device = online(peerImToken, peerSignals);
    }

    private Thread online(String token, java.util.List<JSONObject> signals) {
        Thread thread = new Thread(() -> {
            long seq = 0;
            while (peerDevice) {
                JSONObject answer = imPost("msg/pull", token,
                        new JSONObject().fluentPut("sinceSeq", seq).fluentPut("waitMs", 1_000));
                JSONArray items = answer.getJSONObject("data").getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    seq = Math.max(seq, item.getLongValue("seq"));
                    JSONObject msg = item.getJSONObject("msg");
                    if (msg == null || msg.getJSONObject("customElem") == null) continue;
                    signals.add(JSON.parseObject(msg.getJSONObject("customElem").getString("data")));
                }
            }
        }, "peer-device");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * A third friend, online, who calls this account: its invitation (200); the call signals it
     * gets back land in signals.
     */
    JSONObject thirdCallerInvites(java.util.List<JSONObject> signals) {
        String caller = server.addUser("carol_call" + accounts, "secret-3", "Carol");
        ImRoutes.makeFriends(me, caller);
        third = online(ImRoutes.issueToken(caller), signals);
        idle(300);
        return invite(caller);
    }

    /** The next call signal (custom types 200 to 204) the peer received: {customType, data}. */
    JSONObject peerSignal(int customType) {
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            for (JSONObject envelope : peerSignals) {
                if (envelope.getIntValue("customType") == customType) {
                    peerSignals.remove(envelope);
                    return envelope;
                }
            }
            idle(100);
        }
        throw new AssertionError("the peer got no call signal " + customType);
    }

    /** Whether the peer has received call signal customType (without taking it). */
    boolean peerGot(int customType) {
        return peerSignals.stream().anyMatch(envelope -> envelope.getIntValue("customType") == customType);
    }

    /** The peer sends call signal customType about the call of invitation (a 200's envelope). */
    void peerSends(JSONObject invitation, int customType) {
        JSONObject data = JSON.parseObject(invitation.getJSONObject("data").toJSONString());
        data.put("actionUserID", peer);
        JSONObject envelope = new JSONObject().fluentPut("customType", customType).fluentPut("data", data);
        ImRoutes.sendCustom(peer, me, null, envelope.toJSONString());
    }

    /** The peer calls this account: a call invitation (200) as the peer's app sends it. */
    JSONObject peerInvites() {
        return invite(peer);
    }

    private JSONObject invite(String caller) {
        JSONObject data = new JSONObject()
                .fluentPut("roomID", java.util.UUID.randomUUID().toString().replace("-", ""))
                .fluentPut("initiateTime", System.currentTimeMillis())
                .fluentPut("inviterUserID", caller)
                .fluentPut("inviteeUserIDList", new JSONArray().fluentAdd(me))
                .fluentPut("mediaType", "audio")
                .fluentPut("sessionType", 1)
                .fluentPut("timeout", 30)
                .fluentPut("actionUserID", caller);
        JSONObject envelope = new JSONObject().fluentPut("customType", 200).fluentPut("data", data);
        ImRoutes.sendCustom(caller, me, null, envelope.toJSONString());
        return envelope;
    }

    /** Waits until this account's call history holds the call of invitation as expected. */
    void waitForHistory(JSONObject invitation, java.util.function.Predicate<CallHistory> expected) {
        JSONObject data = invitation.getJSONObject("data");
        String key = data.getString("roomID") + data.getLongValue("initiateTime");
        waitFor("call history of " + key, () -> {
            CallHistory history = BaseApp.inst().realm.where(CallHistory.class)
                    .equalTo("id", key).findFirst();
            return history != null && expected.test(history);
        });
    }

    /**
     * The chat with the peer, opened as from the conversation list: its rows (laid out on a
     * phone's screen) that show text, once one does.
     */
    java.util.List<View> chatRows(String text) {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("Id", peer).putExtra("name", "Bob")).setup().get();
        RecyclerView list = chat.findViewById(io.openim.android.ouiconversation.R.id.recyclerView);
        java.util.List<View> rows = new java.util.ArrayList<>();
        BooleanSupplier found = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shown(list.getChildAt(i)).contains(text)) rows.add(list.getChildAt(i));
            }
            return !rows.isEmpty();
        };
        waitFor("a row showing " + text, found);
        idle(1_000);
        found.getAsBoolean();
        return rows;
    }

    /** The texts a row shows. */
    static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The side a chat row stands on: Gravity.RIGHT for one's own, LEFT for the other's. */
    static int side(View row) {
        return ((LinearLayout) row.findViewById(io.openim.android.ouiconversation.R.id.root)).getGravity()
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** The peer's camera on or off (published, then muted), through the room transport. */
    void peerCamera(String roomToken, boolean on) {
        JSONObject answer = imPost("rtc/camera", roomToken,
                new JSONObject().fluentPut("token", roomToken).fluentPut("muted", !on));
        assertTrue("rtc/camera refused: " + answer, answer.getIntValue("errCode") == 0);
    }

    /** The peer's connection quality (excellent, good, poor, lost) as it reports it through the room transport. */
    void peerQuality(String roomToken, String quality) {
        JSONObject answer = imPost("rtc/quality", roomToken,
                new JSONObject().fluentPut("token", roomToken).fluentPut("quality", quality));
        assertTrue("rtc/quality refused: " + answer, answer.getIntValue("errCode") == 0);
    }

    static String room(JSONObject envelope) {
        return envelope.getJSONObject("data").getString("roomID");
    }

    void idle(long ms) {
        for (long spent = 0; spent < ms; spent += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what);
            idle(100);
        }
    }

    private JSONObject imPost(String path, String token, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("operationID", "test-op");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
