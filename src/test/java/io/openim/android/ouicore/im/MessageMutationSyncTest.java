package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.TextElem;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** An edit and a deletion made by the sender on its client appear on the recipient's client. */
@RunWith(RobolectricTestRunner.class)
public class MessageMutationSyncTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("openim.chat_url", server.baseUrl());
        System.setProperty("openim.im_api_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("openim.chat_url");
        System.clearProperty("openim.im_api_url");
    }

    @Test
    public void theSendersEditAndDeletionReachTheRecipient() throws Exception {
        String hal = server.addUser("hal_edit", "secret-1", "Hal");
        server.addUser("ivy_edit", "secret-2", "Ivy");
        LoginCertificate ivy = login("ivy_edit", "secret-2");
        String halToken = server.signIn(hal, "hal-phone");
        BaseApp.inst().setLoginCertificate(ivy);
        IMLoginCoordinator.login(ivy.userID, ivy.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);

        String first = ImRoutes.sendText(hal, ivy.userID, null, "meet at 5");
        String second = ImRoutes.sendText(hal, ivy.userID, null, "wrong chat");
        post(halToken, "message/actions/edit",
                "{\"serverMsgID\":\"" + first + "\",\"text\":\"meet at 6\"}");
        post(halToken, "message/actions/delete", "{\"serverMsgID\":\"" + second + "\"}");

        Message edited = received(first, hal, ivy.userID, "meet at 5");
        waitFor(() -> {
            Message copy = received(first, hal, ivy.userID, "meet at 5");
            return MessageMutationManager.getInstance().applyToMessage(copy)
                    && "meet at 6".equals(copy.getTextElem().getContent());
        });
        waitFor(() -> !MessageMutationManager.getInstance()
                .applyToMessage(received(second, hal, ivy.userID, "wrong chat")));
        assertTrue(MessageMutationManager.getInstance().applyToMessage(edited));
        assertEquals("meet at 6", edited.getTextElem().getContent());
        assertFalse(MessageMutationManager.getInstance()
                .applyToMessage(received(second, hal, ivy.userID, "wrong chat")));

        // The notices are no messages of the chat: once the deleted text is gone, the first text
        // is its latest message and its only unread one.
        AtomicReference<ConversationInfo> chat = new AtomicReference<>();
        waitFor(() -> {
            OpenIMClient.getInstance().conversationManager.getAllConversationList(
                    new OnBase<List<ConversationInfo>>() {
                        @Override public void onError(int code, String error) { }
                        @Override public void onSuccess(List<ConversationInfo> data) { chat.set(data.get(0)); }
                    });
            return chat.get() != null && chat.get().getUnreadCount() == 1
                    && chat.get().getLatestMsg().contains(first);
        });
    }

    /** The recipient's copy of a message as its SDK holds it. */
    private static Message received(String serverMsgID, String sendID, String recvID, String text) {
        Map<String, Object> stored = ImRoutes.storedMessage(serverMsgID);
        Message message = new Message();
        message.setServerMsgID(serverMsgID);
        message.setClientMsgID(String.valueOf(stored.get("clientMsgID")));
        message.setSendID(sendID);
        message.setRecvID(recvID);
        message.setSessionType(1);
        message.setContentType(101);
        message.setSendTime(((Number) stored.get("sendTime")).longValue());
        TextElem elem = new TextElem();
        elem.setContent(text);
        message.setTextElem(elem);
        return message;
    }

    private static LoginCertificate login(String account, String password) throws Exception {
        JSONObject answer = JSON.parseObject(post(null, "account/login", "{\"identifier\":\""
                + account + "\",\"password\":\"" + Common.md5(password) + "\",\"platform\":2}"));
        return answer.getJSONObject("data").toJavaObject(LoginCertificate.class);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String post(String token, String path, String body) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("token", token);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(answer, 0, JSON.parseObject(answer).getIntValue("errCode"));
            return answer;
        }
    }
}
