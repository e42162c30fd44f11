package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.vm.ChatVM;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.Message;
import io.openim.stub.server.ImRoutes;
import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An auditor's clear of a user's history removes that chat's messages (from the open chat too) and
 * calls up to the clear.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryClearTest extends SignedInTest {
    @Test
    public void theClearRemovesTheChatAndItsCallsUpToTheFloor() throws Exception {
        String mia = SignedIn.as(server, "clr_mia", "Mia");
        String hal = server.addUser("clr_hal", "secret-2", "Hal");
        String ava = server.addUser("clr_ava", "secret-3", "Ava");
        server.setScopes(ava, "message_audit.read", "message_audit.owner_history.clear");
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        IMLoginCoordinator.login(mia, certificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        SignedIn.waitFor(IMUtil::isLogged);
        ImRoutes.sendText(hal, mia, null, "first words");
        ImRoutes.sendText(hal, mia, null, "second words");
        String conversation = "si_" + (mia.compareTo(hal) < 0 ? mia + "_" + hal : hal + "_" + mia);
        SignedIn.waitFor(() -> history(conversation).contains("second words"));
        // The chat with Hal is open while the clear comes.
        Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ChatActivity.class).putExtra("Id", hal)).setup();
        ChatVM chat = (ChatVM) BaseApp.inst().getVMByCache(ChatVM.class);
        SignedIn.waitFor(() -> chat.messages.val().size() == 2);
        long now = System.currentTimeMillis();
        Realm realm = BaseApp.inst().realm;
        realm.executeTransaction(r -> {
            r.insertOrUpdate(new CallHistory("call-hal", hal, "Hal", "", "audio", true, 0, false,
                    now - 60_000, 20));
            r.insertOrUpdate(new CallHistory("call-kim", "clr_kim", "Kim", "", "audio", true, 0,
                    false, now - 60_000, 20));
        });

        post(server.signIn(ava, "ava-desk"), "customer_service/message_audit/conversation/history/clear",
                "{\"conversationID\":\"" + conversation + "\",\"userA\":\"" + mia + "\",\"userB\":\"" + hal
                        + "\",\"selectedOwnerUserID\":\"" + mia + "\",\"clientRequestID\":\"clear-1\"}");
        SignedIn.waitFor(() -> !history(conversation).contains("words")
                && realm.where(CallHistory.class).equalTo("userID", hal).findAll().isEmpty());
        assertEquals(1, realm.where(CallHistory.class).findAll().size());
        SignedIn.waitFor(() -> chat.messages.val().isEmpty());
        ImRoutes.sendText(hal, mia, null, "after the clear");
        SignedIn.waitFor(() -> history(conversation).contains("after the clear"));

        // The floor is also read back from the server (sign-in, reconnect).
        AtomicBoolean synced = new AtomicBoolean();
        HistoryClearManager.getInstance().syncFromServer(() -> synced.set(true));
        SignedIn.waitFor(synced::get);
        assertTrue(HistoryClearManager.getInstance().wasLastSyncSuccessful());
        assertTrue(HistoryClearManager.getInstance().getFloor(conversation).clearSeq >= 2);
    }

    /** The texts of the chat as the signed-in user's SDK pages it. */
    private static String history(String conversationID) {
        AtomicReference<String> texts = new AtomicReference<>();
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(
                new OnBase<AdvancedMessage>() {
                    @Override public void onError(int code, String error) {
                        texts.set("error " + code);
                    }

                    @Override public void onSuccess(AdvancedMessage page) {
                        StringBuilder out = new StringBuilder();
                        if (page != null && page.getMessageList() != null) {
                            for (Message message : page.getMessageList()) {
                                if (message.getTextElem() != null) {
                                    out.append(message.getTextElem().getContent()).append('|');
                                }
                            }
                        }
                        texts.set(out.toString());
                    }
                }, conversationID, null, 50, ViewType.History);
        try {
            SignedIn.waitFor(() -> texts.get() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return texts.get();
    }

    private static void post(String token, String path, String body) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("token", token);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.replace(" ", "").contains("\"errCode\":0"));
        }
    }
}
