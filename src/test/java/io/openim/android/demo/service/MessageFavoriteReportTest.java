package io.openim.android.demo.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.user.FavoriteActivity;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;
import io.openim.stub.server.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Favouriting and reporting a message from the chat's message menu. */
@RunWith(RobolectricTestRunner.class)
public class MessageFavoriteReportTest {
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
    }

    @After
    public void signOut() {
        OpenIMClient.getInstance().logout(null);
        BaseApp.inst().setLoginCertificate(null);
    }

    @Test
    public void aFavouritedMessageShowsInFavourites() throws Exception {
        String me = server.addUser("fav_me", "secret-1", "Fay");
        String peer = server.addUser("fav_peer", "secret-1", "Pat");
        ImRoutes.sendText(peer, me, null, "the soup recipe");
        ChatActivity chat = openChat(me, peer);

        pick(chat, chat.getString(R.string.favorite_action_add));
        // The add goes out once the favourites the service knows have loaded.
        waitFor(() -> post(me, "account/favorite/list", "{}").contains("the soup recipe"));
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        waitFor(() -> text(favorites.getWindow().getDecorView()).contains("the soup recipe"));
    }

    @Test
    public void aReportedMessageReachesTheServerWithItsReason() throws Exception {
        String me = server.addUser("rep_me", "secret-1", "Rae");
        String peer = server.addUser("rep_peer", "secret-1", "Pim");
        String serverMsgID = ImRoutes.sendText(peer, me, null, "buy cheap coins");
        ChatActivity chat = openChat(me, peer);

        pick(chat, chat.getString(R.string.report_action));
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String fraud = chat.getString(R.string.report_reason_fraud);
        reasons.getListView().performItemClick(null, 1, 1);
        waitFor(() -> {
            String mine = post(me, "mod/report/list_self", "{}");
            return mine.contains(serverMsgID) && mine.contains(fraud) && mine.contains(peer);
        });
    }

    private static ChatActivity openChat(String me, String peer) throws Exception {
        ShadowChoreographer.setPaused(true);
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = me;
        certificate.chatToken = server.signIn(me, "phone-" + me);
        certificate.imToken = ImRoutes.issueToken(me);
        BaseApp.inst().setLoginCertificate(certificate);
        OpenIMClient.getInstance().login(new OnBase<String>() {
        }, me, certificate.imToken);
        waitFor(() -> OpenIMClient.getInstance().getLoginStatus() == 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("Id", peer).putExtra("name", "Peer");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Long-presses the chat's last row and picks the menu entry titled title. */
    private static void pick(ChatActivity chat, String title) throws Exception {
        RecyclerView list = chat.findViewById(io.openim.android.ouiconversation.R.id.recyclerView);
        int[] id = {-1};
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            if (list.getChildCount() == 0) return false;
            list.getChildAt(list.getChildCount() - 1).performLongClick();
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) id[0] = menu.getItem(i).getItemId();
            }
            return id[0] != -1;
        });
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id[0], 0);
    }

    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group instanceof RecyclerView) {
                group.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                group.layout(0, 0, 1080, 1920);
            }
            for (int i = 0; i < group.getChildCount(); i++) out.append(text(group.getChildAt(i)));
        }
        return out.toString();
    }

    /** A business call as userID; the reply's text. */
    private static String post(String userID, String path, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("token", server.signIn(userID, "other-" + userID));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
