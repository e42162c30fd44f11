package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.main.SignedIn;
import io.openim.android.demo.ui.main.SignedInTest;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.listener.OnBase;
import io.openim.stub.server.ImRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A friend who removes the user leaves one notice in their chat, on the user's client. */
@RunWith(RobolectricTestRunner.class)
public class FriendRemovalNoticeTest extends SignedInTest {
    private static final String NOTICE = "对方已将您的好友关系解除";
    @Test
    public void aFriendsRemovalShowsOneNoticeInTheOpenChatAndAfterReopening() throws Exception {
        String amy = SignedIn.as(server, "frm_amy", "Amy");
        String bob = server.addUser("frm_bob", "secret-2", "Bob");
        ImRoutes.makeFriends(amy, bob);
        ImRoutes.sendText(bob, amy, null, "so long");
        IMLoginCoordinator.login(amy, BaseApp.inst().loginCertificate.imToken, new OnBase<String>() {
            @Override public void onError(int code, String error) { }
            @Override public void onSuccess(String data) { }
        });
        SignedIn.waitFor(IMUtil::isLogged);
        String conversation = "si_" + (amy.compareTo(bob) < 0 ? amy + "_" + bob : bob + "_" + amy);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("name", "Bob").putExtra("conversation_id", conversation).putExtra("Id", bob);
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        SignedIn.waitFor(() -> shown(open.get()).contains("so long"));

        post(server.signIn(bob, "bob-phone"), "customer_service/friend/delete",
                "{\"friendUserID\":\"" + amy + "\"}");
        SignedIn.waitFor(() -> shown(open.get()).contains(NOTICE));
        open.pause().stop().destroy();

        // Read back from storage: the notice once, the server's notification itself not as a row.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> shown(again).contains("so long") && shown(again).contains(NOTICE));
        assertEquals(shown(again), 3, shown(again).split("\\|", -1).length);
        assertEquals(shown(again), 1, shown(again).split(NOTICE, -1).length - 1);
    }

    /** The texts the chat's rows show, each row's followed by "|". */
    private static String shown(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), out);
            out.append('|');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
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
